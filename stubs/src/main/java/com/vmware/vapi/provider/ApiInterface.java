/*
 * Stand-in for the vAPI runtime (in-process, no network): a served interface. It is itself an ApiProvider, so what a provider builds is what a
 * client stub takes, in one process.
 */
package com.vmware.vapi.provider;

import com.vmware.vapi.core.ApiProvider;

public interface ApiInterface extends ApiProvider {
}
