package com.vmware.cdc.vcenter.listener;

import com.vmware.cdc.vcenter.ResourceChange;

import java.util.Collection;

/**
 * Application-defined for receiving inventory changes.
 */
public interface ResourceChangeListener {

   /**
    * Called with the resource changes collected from the change log provider.
    */
   public void onChanges(ChangeNotifier changeNotifier, Collection<ResourceChange> resourceChanges);

   /**
    * Called when tracking resource changes failed.
    * @see ChangeNotifier#listeners()
    */
   public void onError(ChangeNotifier changeNotifier, IllegalStateException exc);
}
