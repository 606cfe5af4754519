/* Stand-in for the vAPI runtime (in-process, no network): a value as it crosses between client and provider. */
package com.vmware.vapi.data;

public interface DataValue {
}
