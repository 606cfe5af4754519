/* Stand-in for the server's change log collector binding types: the collector, as clients call it. */
package com.vmware.vim.binding.vim.cdc;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.WsdlName;

@WsdlName("CDCChangeLogCollector")
public interface ChangeLogCollector extends ManagedObject {

    String initializeSequence(String[] changeLogs);

    void initializeSequence(String[] changeLogs, Future<String> result);

    String exchangeSequence(String sequence, String[] add, String[] remove);

    void exchangeSequence(String sequence, String[] add, String[] remove, Future<String> result);

    ChangeSet waitForChanges(String sequence);

    void waitForChanges(String sequence, Future<ChangeSet> result);
}
