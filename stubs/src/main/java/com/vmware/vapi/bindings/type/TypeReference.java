/* Stand-in for the vAPI runtime (in-process, no network): a type resolved only when it is used, so definitions may refer to each other. */
package com.vmware.vapi.bindings.type;

public abstract class TypeReference<T extends Type> implements Type {

    public abstract T resolve();
}
