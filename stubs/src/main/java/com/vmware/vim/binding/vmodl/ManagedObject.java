/* Stand-in for the VMOMI client (in-process): a managed object on the server. */
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
}
