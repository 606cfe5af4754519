/* Stand-in for the vAPI runtime (in-process, no network): a structure constraint; only the type is used. */
package com.vmware.vapi.internal.data;

public interface ConstraintValidator {
}
