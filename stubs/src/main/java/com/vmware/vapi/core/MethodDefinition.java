/* Stand-in for the vAPI runtime (in-process, no network): only the task support kinds that method skeletons declare. */
package com.vmware.vapi.core;

public final class MethodDefinition {

    public enum TaskSupport {
        NONE
    }

    private MethodDefinition() {
    }
}
