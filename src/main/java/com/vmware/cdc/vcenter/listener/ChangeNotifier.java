package com.vmware.cdc.vcenter.listener;

/**
 * Used by clients to register new listeners and unregister existing ones. Listener specs must be committed for the
 * changes to take effect.
 */
public interface ChangeNotifier extends AutoCloseable {

   /**
    * Returns a builder of a listener spec which may be committed to trigger the actual registration with a concrete
    * change log provider (see {@link ChangeNotifierFactory}).
    */
   public ListenerSpecBuilder listeners();

   /**
    * Stops polling for changes. Doesn't throw any checked exception.
    */
   @Override
   public void close();
}
