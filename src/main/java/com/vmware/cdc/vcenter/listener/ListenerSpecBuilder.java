package com.vmware.cdc.vcenter.listener;

import com.vmware.cdc.internal.vcenter.listener.ChangeNotifierImpl;
import com.vmware.cdc.internal.vcenter.listener.ListenerSpec;

import org.apache.commons.lang.Validate;

/**
 * Builds a spec of which listeners should be registered and which ones should be unregistered, and commits it to the
 * notifier. At most one listener of each kind can be added or removed per spec.
 */
public final class ListenerSpecBuilder {

   private final ChangeNotifierImpl _changeNotifier;
   private ResourceChangeListener _resourceListenerToAdd;
   private ResourceChangeListener _resourceListenerToRemove;
   private AlarmChangeListener _alarmListenerToAdd;
   private AlarmChangeListener _alarmListenerToRemove;

   /**
    * Used solely internally.
    */
   public ListenerSpecBuilder(ChangeNotifierImpl changeNotifier) {
      // The builder holds state for one spec only, and commit does not reset it. Calling
      // listeners() again is the way to start a fresh spec.
      _changeNotifier = changeNotifier;
   }

   /**
    * Adds a resource change listener. Not more than one such listener can be added, and it cannot be combined with
    * removing one.
    * @see #commit()
    */
   public ListenerSpecBuilder add(ResourceChangeListener resourceChangeListener) {
      Validate.notNull(resourceChangeListener);

      // Both checks reject input before any field is set, so a failed call leaves the builder
      // unchanged.
      if (_resourceListenerToAdd != null) {
         throw new IllegalArgumentException("Only one ResourceChangeListener allowed to be added.");
      }

      // Adding and removing the same kind of listener in one spec would leave the intended result
      // ambiguous, so each kind carries either an add or a remove, never both.
      if (_resourceListenerToRemove != null) {
         throw new IllegalArgumentException("Not possible to both add and remove a ResourceChangeListener.");
      }

      _resourceListenerToAdd = resourceChangeListener;

      return this;
   }

   /**
    * Removes a resource change listener added earlier with {@link #add(ResourceChangeListener)}. Not more than one
    * such listener can be removed, and it cannot be combined with adding one.
    * @see #commit()
    */
   public ListenerSpecBuilder remove(ResourceChangeListener resourceChangeListener) {
      Validate.notNull(resourceChangeListener);

      // Removal is the mirror of add. A second remove of the same kind, or a remove after an add,
      // throws.
      if (_resourceListenerToRemove != null) {
         throw new IllegalArgumentException("Only one ResourceChangeListener allowed to be removed.");
      }

      if (_resourceListenerToAdd != null) {
         throw new IllegalArgumentException("Not possible to both add and remove a ResourceChangeListener.");
      }

      _resourceListenerToRemove = resourceChangeListener;

      return this;
   }

   /**
    * Adds an alarm change listener. Not more than one such listener can be added, and it cannot be combined with
    * removing one.
    * @see #commit()
    */
   public ListenerSpecBuilder add(AlarmChangeListener alarmChangeListener) {
      Validate.notNull(alarmChangeListener);

      // Alarm and resource listeners are tracked apart, so one spec may add a resource listener
      // while it removes an alarm listener.
      if (_alarmListenerToAdd != null) {
         throw new IllegalArgumentException("Only one AlarmChangeListener allowed to be added.");
      }

      if (_alarmListenerToRemove != null) {
         throw new IllegalArgumentException("Not possible to both add and remove an AlarmChangeListener.");
      }

      _alarmListenerToAdd = alarmChangeListener;

      return this;
   }

   /**
    * Removes an alarm change listener added earlier with {@link #add(AlarmChangeListener)}. Not more than one such
    * listener can be removed, and it cannot be combined with adding one.
    * @see #commit()
    */
   public ListenerSpecBuilder remove(AlarmChangeListener alarmChangeListener) {
      Validate.notNull(alarmChangeListener);

      if (_alarmListenerToRemove != null) {
         throw new IllegalArgumentException("Only one AlarmChangeListener allowed to be removed.");
      }

      if (_alarmListenerToAdd != null) {
         throw new IllegalArgumentException("Not possible to both add and remove an AlarmChangeListener.");
      }

      _alarmListenerToRemove = alarmChangeListener;

      return this;
   }

   /**
    * Submits the configured listener spec to the notifier.
    * @throws IllegalArgumentException No listener was added or removed.
    */
   public void commit() {
      // Validation happens in build, so an empty spec throws before anything reaches the notifier.
      ListenerSpec listenerSpec = build();
      _changeNotifier.commit(listenerSpec);
   }

   private ListenerSpec build() {
      // At least one of the four slots must be set. Any mix of adds and removes across the two
      // kinds is allowed, within the one-per-slot rule.
      if (_resourceListenerToAdd == null && _resourceListenerToRemove == null && _alarmListenerToAdd == null
            && _alarmListenerToRemove == null) {
         throw new IllegalArgumentException("Cannot submit an empty list of listeners.");
      }

      // Null slots mean no change for that kind of listener.
      return new ListenerSpec(_resourceListenerToAdd, _resourceListenerToRemove, _alarmListenerToAdd,
            _alarmListenerToRemove);
   }
}
