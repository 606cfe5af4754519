/*
 * Adapts a remote ChangeLogCollector managed object, reached through a vmomi Client stub, to the
 * ChangeLog interface. The constructor builds the stub once, and both public methods reuse it.
 * getCurrentSequence asks the collector for a new token covering only the resource log. getChanges
 * sends a token to waitForChanges and converts the returned binding ChangeSet into an
 * ImmutableChangeList of ChangeEvents. An InvalidArgument fault for the token is reported as
 * SequenceExpiredException.
 */
package com.vmware.cdc.internal.client.transport.vmomi;

import com.vmware.cdc.ChangeEvent;
import com.vmware.cdc.ChangeList;
import com.vmware.cdc.ChangeLog;
import com.vmware.cdc.exception.SequenceExpiredException;
import com.vmware.cdc.internal.ImmutableChangeEvent;
import com.vmware.cdc.internal.ImmutableChangeList;
import com.vmware.vim.binding.vim.cdc.ChangeLogCollector;
import com.vmware.vim.binding.vim.cdc.ChangeSet;
import com.vmware.vim.binding.vim.cdc.InventoryChange;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VmomiChangeLogProxy implements ChangeLog {

   /**
    * Used as the value of the managed object reference in createStub, paired with the collector's
    * WSDL type name.
    */
   private static final String CHANGE_LOG_COLLECTOR_MO_NAME = "ChangeLogCollector";

   private static final Logger _logger = LoggerFactory.getLogger(VmomiChangeLogProxy.class);

   /**
    * Created once in the constructor and shared by every call, so stub creation errors surface
    * when the proxy is built.
    */
   private final ChangeLogCollector _changeLogCollectorStub;

   public VmomiChangeLogProxy(VmodlContext vmodlContext, Client vlsiClient) {
      assert vmodlContext != null;
      assert vlsiClient != null;

      this._changeLogCollectorStub = createStub(vmodlContext, vlsiClient);
   }

   @Override
   public ChangeList getChanges(String sequenceToken)
      throws SequenceExpiredException
   {
      try {
         // The token is passed unchanged; the sequence in the returned ChangeSet is copied into
         // the ChangeList, so the caller uses it for the next call.
         ChangeSet vmodlChangeSet =
            this._changeLogCollectorStub.waitForChanges(sequenceToken);

         return convertFromBinding(vmodlChangeSet);
      } catch (InvalidArgument e) {
         final String msg = "Invalid token '{}' used, will signal SequenceExpiredException: ";
         // With debug on, the exception is logged with its stack trace, because SLF4J treats a
         // trailing Throwable as the exception. Otherwise only its message is appended to a
         // warning, and the token stays the one placeholder argument.
         if (_logger.isDebugEnabled()) {
            _logger.debug(msg, sequenceToken, e);
         } else {
            _logger.warn(msg + e.getMessage(), sequenceToken);
         }
         throw new SequenceExpiredException(sequenceToken);
      }
   }

   private ChangeList convertFromBinding(ChangeSet vmodlChangeSet) {
      List<ChangeEvent> changeEvents;
      // ArrayUtils.isEmpty is true for both a null and a zero-length array, so either gives an
      // empty list.
      if (ArrayUtils.isEmpty(vmodlChangeSet.inventoryChanges)) {
         changeEvents = Collections.emptyList();
      } else {
         changeEvents = new ArrayList<ChangeEvent>(vmodlChangeSet.inventoryChanges.length);
         for (InventoryChange vmodlInventoryChange : vmodlChangeSet.inventoryChanges) {
            final ChangeEvent event = convertFromBinding(vmodlInventoryChange);
            // Unrecognised kinds come back as null and are skipped, so the list can be shorter
            // than the array. Example: kinds created, foo, deleted give two events, CREATE then
            // DELETE.
            if (event != null) {
               changeEvents.add(event);
            }
         }
      }

      return new ImmutableChangeList(vmodlChangeSet.sequence, changeEvents);
   }

   private ChangeEvent convertFromBinding(InventoryChange vmodlInventoryChange) {
      final ChangeEvent.ChangeKind kind;
      // The wire kind is a string compared with the binding enum's constant names. A null kind
      // matches none of them and falls through to the ignore branch.
      if (InventoryChange.Kind.created.name().equals(vmodlInventoryChange.kind)) {
         kind = ChangeEvent.ChangeKind.CREATE;
      } else if (InventoryChange.Kind.updated.name().equals(vmodlInventoryChange.kind)) {
         kind = ChangeEvent.ChangeKind.UPDATE;
      } else if (InventoryChange.Kind.deleted.name().equals(vmodlInventoryChange.kind)) {
         kind = ChangeEvent.ChangeKind.DELETE;
      } else {
         _logger.info("Ignoring ChangeEvent with unexpected ChangeKind = {}", vmodlInventoryChange.kind);
         return null;
      }

      final ManagedObjectReference resourceId = vmodlInventoryChange.getObject();
      // A null or empty properties array becomes null rather than an empty list. A non-empty array
      // is wrapped by Arrays.asList, which is backed by that array.
      final List<String> properties =
         ArrayUtils.isEmpty(vmodlInventoryChange.properties) ?
         null : Arrays.asList(vmodlInventoryChange.properties);

      // The resource type is read from the reference itself, so it always equals
      // resourceId.getType().
      return new ImmutableChangeEvent(
         kind, resourceId, resourceId.getType(), properties
      );
   }

   @Override
   public String getCurrentSequence() {
      // Requests a fresh token subscribed only to the RESOURCE log, whose wire value is
      // "inventory"; the fully qualified name is needed because the binding ChangeLogCollector is
      // imported under the same simple name.
      return this._changeLogCollectorStub.initializeSequence(
         new String[] {com.vmware.cdc.internal.vcenter.ChangeLogCollector.ChangeLog.RESOURCE.value()}
      );
   }

   private ChangeLogCollector createStub(VmodlContext vmodlContext, Client client) {
      // The reference type is the WSDL name that the VmodlContext maps to the ChangeLogCollector
      // binding class.
      String changeLogTypeName = vmodlContext.getVmodlTypeMap()
                                             .getVmodlType(ChangeLogCollector.class)
                                             .getWsdlName();
      ManagedObjectReference ref =
         new ManagedObjectReference(changeLogTypeName, CHANGE_LOG_COLLECTOR_MO_NAME, null);

      return client.createStub(ChangeLogCollector.class, ref);
   }

}
