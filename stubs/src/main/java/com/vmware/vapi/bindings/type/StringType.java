/* Stand-in for the vAPI runtime (in-process, no network): the string type. */
package com.vmware.vapi.bindings.type;

public final class StringType implements Type {
}
