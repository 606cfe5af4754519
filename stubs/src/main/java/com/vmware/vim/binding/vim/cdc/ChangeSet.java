/* Stand-in for the server's change log collector binding types: the changes after a sequence, and the next sequence. */
package com.vmware.vim.binding.vim.cdc;

public class ChangeSet {

    public String sequence;
    public InventoryChange[] inventoryChanges;
    public AlarmChange[] alarmChanges;

    public String getSequence() {
        return sequence;
    }
}
