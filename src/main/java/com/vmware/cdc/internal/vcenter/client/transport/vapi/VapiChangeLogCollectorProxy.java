/*
 * Implements ChangeLogCollector over a vapi ChangeLog service stub. initializeSequence ignores the
 * requested logs and returns the service's current sequence. exchangeSequence returns its token
 * untouched. waitForChanges fetches the changes after a token and turns each event into a
 * ResourceChange, with an empty alarm list. An Unauthorized error yields the dummy sequence or an
 * empty change set, while InvalidArgument becomes SequenceExpiredException.
 */
package com.vmware.cdc.internal.vcenter.client.transport.vapi;

import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.vcenter.ChangeLogCollector;
import com.vmware.cdc.internal.vcenter.ChangeSet;
import com.vmware.cdc.transport.vapi.ChangeLogTypes;
import com.vmware.cdc.vcenter.AlarmChange;
import com.vmware.cdc.vcenter.ResourceChange;
import com.vmware.cdc.vcenter.listener.vapi.VapiServiceStubFactory;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.Unauthorized;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VapiChangeLogCollectorProxy
   implements ChangeLogCollector
{

   private static final Logger _logger =
      LoggerFactory.getLogger(VapiChangeLogCollectorProxy.class);

   /**
    * Also the sequence of EMPTY_CHANGE_SET, so an unauthorized caller that keeps polling sends
    * this same token back.
    */
   private static final String DUMMY_SEQUENCE = "0";

   /**
    * One shared instance returned on every unauthorized wait; its lists are unmodifiable views of
    * empty lists.
    */
   private static final ChangeSet EMPTY_CHANGE_SET =
      new ChangeSet(DUMMY_SEQUENCE, Collections.<ResourceChange> emptyList(),
         Collections.<AlarmChange> emptyList());

   /**
    * Fully qualified because, inside this class, the simple name ChangeLog refers to the collector
    * interface's nested enum.
    */
   private final com.vmware.cdc.transport.vapi.ChangeLog _stub;


   public VapiChangeLogCollectorProxy(VapiServiceStubFactory vapiServiceStubFactory) {
      assert vapiServiceStubFactory != null;

      _stub = vapiServiceStubFactory
         .createServiceStub(com.vmware.cdc.transport.vapi.ChangeLog.class);
   }


   /**
    * Returns a dummy sequence when the user is unauthorized to listen for
    * changes.
    */
   @Override
   public String initializeSequence(ChangeLog[] changeLogs) {
      try {
         return _stub.getCurrentSequence();
      } catch (Unauthorized e) {
         _logger.debug("Return dummy change sequence because user is unauthorized");
         return DUMMY_SEQUENCE;
      }
   }


   /**
    * Returns the given sequence token unchanged.
    */
   @Override
   public String exchangeSequence(String sequenceToken, ChangeLog[] add, ChangeLog[] remove) {
      return sequenceToken;
   }


   @Override
   public ChangeSet waitForChanges(String sequenceToken)
      throws SequenceExpiredException
   {
      try {
         // A change list with zero events gives a ChangeSet with empty lists but the service's new
         // sequence.
         ChangeLogTypes.ChangeList changes = _stub.getChanges(sequenceToken);
         return toChangeSet(changes);
      } catch (InvalidArgument e) {
         final String msg = "Invalid token '{}' used, will signal SequenceExpiredException: ";
         if (_logger.isDebugEnabled()) {
            _logger.debug(msg, sequenceToken, e);
         } else {
            _logger.warn(msg + e.getMessage(), sequenceToken);
         }
         throw new SequenceExpiredException(sequenceToken);
      } catch (Unauthorized e) {
         _logger.debug("Return empty change set because user is unauthorized");
         return EMPTY_CHANGE_SET;
      }
   }


   /**
    * Keeps the event order, producing one ResourceChange per event with none dropped. The sequence
    * is copied from the service's list.
    */
   private static ChangeSet toChangeSet(ChangeLogTypes.ChangeList changeList) {
      assert changeList != null;

      final List<ResourceChange> resourceChanges =
         new ArrayList<ResourceChange>(changeList.getChanges().size());

      for (ChangeLogTypes.ChangeEvent changeEvent : changeList.getChanges()) {
         final ResourceChange resourceChange = toResourceChange(changeEvent);
         resourceChanges.add(resourceChange);
      }

      return new ChangeSet(changeList.getSequence(), resourceChanges,
         Collections.<AlarmChange> emptyList());
   }


   private static ResourceChange toResourceChange(ChangeLogTypes.ChangeEvent changeEvent) {
      assert changeEvent != null;
      final ResourceChange.Kind kind;
      // Any kind outside CREATE, UPDATE and DELETE throws IllegalArgumentException, which escapes
      // waitForChanges because only InvalidArgument and Unauthorized are caught.
      switch (changeEvent.getKind().getEnumValue()) {
      case CREATE:
         kind = ResourceChange.Kind.CREATE;
         break;
      case UPDATE:
         kind = ResourceChange.Kind.UPDATE;
         break;
      case DELETE:
         kind = ResourceChange.Kind.DELETE;
         break;
      default:
         throw new IllegalArgumentException(
            "Unsupported resource change kind: " + changeEvent.getKind().getEnumValue());
      }

      // The id string and type come from the DynamicID, and the properties list is passed on as
      // returned by the service.
      DynamicID resourceId = changeEvent.getResource();
      return new ResourceChange(kind, resourceId.getId(), resourceId.getType(),
         changeEvent.getProperties());
   }

}
