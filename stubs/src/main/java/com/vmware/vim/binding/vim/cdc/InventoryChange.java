/* Stand-in for the server's change log collector binding types: a created, updated or deleted inventory object. */
package com.vmware.vim.binding.vim.cdc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InventoryChange {

    public enum Kind {
        created, updated, deleted
    }

    public String kind;
    public ManagedObjectReference object;
    public String[] properties;

    public InventoryChange(String kind, ManagedObjectReference object, String[] properties) {
        this.kind = kind;
        this.object = object;
        this.properties = properties;
    }

    public ManagedObjectReference getObject() {
        return object;
    }
}
