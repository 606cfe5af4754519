/*
 * Defines the vAPI binding structures for a change log. ChangeEvent describes one change to a
 * resource: its DynamicID, a ChangeKind, the affected property names and its parent resources.
 * ChangeList pairs a sequence string with a list of ChangeEvents. Each structure keeps its
 * declared (static) fields as Java fields and any other fields in a separate StructValue of
 * dynamic fields. _getDataValue copies that StructValue and writes the static fields into the
 * copy, and validation, equality, hashing and conversion run through BindingsUtil or the
 * StructType held in ChangeLogDefinitions.
 */
package com.vmware.cdc.transport.vapi;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.DynamicID;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Acts only as a container for the two nested structure classes and declares no methods of its
 * own.
 */
public interface ChangeLogTypes
{
   /**
    * Mutable structure; every static field starts null until a setter or the Builder assigns it.
    */
   final public static class ChangeEvent
            implements Serializable, StaticStructure
   {

      private static final long serialVersionUID = 1L;

      /**
       * Open enumeration: besides the three shared constants, valueOf can create instances with
       * any other name, so compare with equals or getEnumValue rather than assuming one of the
       * three.
       */
      final public static class ChangeKind extends com.vmware.vapi.bindings.ApiEnumeration<ChangeKind>
      {

         final public static ChangeKind CREATE = new ChangeKind("CREATE"); //$NON-NLS-1$
         final public static ChangeKind UPDATE = new ChangeKind("UPDATE"); //$NON-NLS-1$
         final public static ChangeKind DELETE = new ChangeKind("DELETE"); //$NON-NLS-1$
         private static final long serialVersionUID = 1L;
         /**
          * Must stay below the three constants, because static fields initialise in textual order
          * and an earlier declaration would capture nulls.
          */
         private static final ChangeKind[] $VALUES = new ChangeKind[] { CREATE, UPDATE, DELETE };
         /**
          * Maps each predefined name to its shared instance, which lets valueOf return CREATE
          * itself rather than a new object for the string "CREATE".
          */
         private static final Map<String, ChangeKind> $NAME_TO_VALUE_MAP
                  = com.vmware.vapi.bindings.ApiEnumeration
                           .<ChangeKind> buildNameMap($VALUES);

         /**
          * Names the instance after Values._UNKNOWN, so getEnumValue returns _UNKNOWN and
          * isUnknown is true.
          */
         private ChangeKind()
         {
            super(Values._UNKNOWN.name());
         }

         private ChangeKind(String name)
         {
            super(name);
         }

         /**
          * Returns a copy so that callers cannot change the shared array behind the name map.
          */
         public static ChangeKind[] values()
         {
            return $VALUES.clone();
         }

         /**
          * For example, valueOf("UPDATE") returns the shared UPDATE constant, while
          * valueOf("MOVE") returns a new instance named "MOVE" whose isUnknown is true; a null
          * name throws NullPointerException.
          */
         public static ChangeKind valueOf(String name)
         {
            if (name == null) {
               throw new NullPointerException();
            }
            ChangeKind predefined = $NAME_TO_VALUE_MAP.get(name);
            if (predefined != null) {
               return predefined;
            }
            return new ChangeKind(name);
         }

         public boolean isUnknown()
         {
            return getEnumValue() == Values._UNKNOWN;
         }

         /**
          * Any name outside the Values constants, such as "MOVE", makes Values.valueOf throw
          * IllegalArgumentException, which is mapped to _UNKNOWN.
          */
         public Values getEnumValue()
         {
            try {
               return Values.valueOf(name());
            }
            catch (IllegalArgumentException ex) {
               return Values._UNKNOWN;
            }

         }

         /**
          * Closed counterpart of the open enumeration for use in switch statements; _UNKNOWN
          * stands for every name not listed here.
          */
         public static enum Values
         {
            CREATE,
            UPDATE,
            DELETE,
            _UNKNOWN
         }

         /**
          * Swaps a deserialized object for the shared constant of the same name, so identity
          * checks such as kind == CREATE keep working after serialization.
          */
         private Object readResolve()
         {
            return valueOf(this.name());
         }
      }

      private DynamicID resource;
      private ChangeKind kind;
      private List<String> properties;
      private List<DynamicID> parentResources;
      /**
       * Holds only fields that are not declared in the struct type; static fields live in the Java
       * fields above and join these only in copies made by _getDataValue.
       */
      final protected StructValue __dynamicStructureFields;

      public ChangeEvent()
      {
         // Starts with an empty StructValue named after the changeEvent type, so _getCanonicalName
         // returns that type name.
         this(createEmptyStructValue());
      }

      /**
       * Rejects null with IllegalArgumentException; the StructValue is stored as given and not
       * copied.
       */
      protected ChangeEvent(StructValue __dynamicStructureFields)
      {
         Validate.notNull(__dynamicStructureFields);
         this.__dynamicStructureFields = __dynamicStructureFields;
      }

      public DynamicID getResource()
      {
         return resource;
      }

      public void setResource(DynamicID resource)
      {
         this.resource = resource;
      }

      public ChangeKind getKind()
      {
         return kind;
      }

      public void setKind(ChangeKind kind)
      {
         this.kind = kind;
      }

      public List<String> getProperties()
      {
         return properties;
      }

      public void setProperties(List<String> properties)
      {
         this.properties = properties;
      }

      public List<DynamicID> getParentResources()
      {
         return parentResources;
      }

      public void setParentResources(List<DynamicID> parentResources)
      {
         this.parentResources = parentResources;
      }

      @Override
      public com.vmware.vapi.bindings.type.StructType _getType()
      {
         return com.vmware.cdc.transport.vapi.ChangeLogDefinitions.changeEvent;
      }

      @Override
      public StructValue _getDataValue()
      {
         // Works on a copy, so writing the static fields never adds them to the dynamic store, and
         // a static value overwrites any same-named entry in the copy.
         StructValue dataValue = __dynamicStructureFields.copy();
         _updateDataValue(dataValue);
         return dataValue;
      }

      /**
       * Writes under wire names, not Java names; for example, parentResources is written as
       * "parent_resources", and each value is converted using the declared type of its field.
       */
      protected void _updateDataValue(StructValue structValue)
      {
         structValue.setField("resource", //$NON-NLS-1$
                  com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(
                           resource,
                           _getType().getField("resource"))); //$NON-NLS-1$
         structValue.setField("kind", //$NON-NLS-1$
                  com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(
                           kind,
                           _getType().getField("kind"))); //$NON-NLS-1$
         structValue.setField("properties", //$NON-NLS-1$
                  com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(
                           properties,
                           _getType().getField("properties"))); //$NON-NLS-1$
         structValue.setField("parent_resources", //$NON-NLS-1$
                  com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(
                           parentResources,
                           _getType().getField("parent_resources"))); //$NON-NLS-1$
      }

      @Override
      public void _validate()
      {
         // Validates the merged value from _getDataValue, so both static and dynamic fields are
         // checked against the struct type.
         _getType().validate(_getDataValue());
      }

      @Override
      public boolean equals(Object obj)
      {
         // Both equals and hashCode delegate to BindingsUtil, so change them together or not at
         // all.
         return com.vmware.vapi.internal.bindings.BindingsUtil.areEqual(this, obj);
      }

      @Override
      public int hashCode()
      {
         return com.vmware.vapi.internal.bindings.BindingsUtil.computeHashCode(this);
      }

      @Override
      public String toString()
      {
         return com.vmware.vapi.internal.bindings.BindingsUtil.convertToString(this,
                  __dynamicStructureFields);
      }

      @Override
      public boolean _hasTypeNameOf(Class<? extends com.vmware.vapi.bindings.Structure> clazz)
      {
         return com.vmware.vapi.internal.bindings.BindingsUtil.hasTypeNameOf(
                  __dynamicStructureFields, clazz);
      }

      @Override
      public <T extends com.vmware.vapi.bindings.Structure> T _convertTo(Class<T> clazz)
      {
         return com.vmware.vapi.internal.bindings.BindingsUtil.convertTo(this, clazz);
      }

      @Override
      public void _setDynamicField(String fieldName, DataValue fieldValue)
      {
         // Refuses declared names such as "kind" with a BindingsException, so a dynamic entry can
         // never shadow a static field; any other name is added or overwritten.
         if (_getType().getFieldNames().contains(fieldName)) {
            throw new com.vmware.vapi.client.exception.BindingsException(
                     "The structure contains static field with name " + fieldName); //$NON-NLS-1$
         }
         __dynamicStructureFields.setField(fieldName, fieldValue);
      }

      @Override
      public DataValue _getDynamicField(String fieldName)
      {
         // Throws for an absent name instead of returning null.
         if (!__dynamicStructureFields.getFieldNames().contains(fieldName)) {
            throw new com.vmware.vapi.client.exception.BindingsException(
                     "The structure doesn't contain dynamic field with name " + fieldName); //$NON-NLS-1$
         }
         return __dynamicStructureFields.getField(fieldName);
      }

      @Override
      public Set<String> _getDynamicFieldNames()
      {
         return __dynamicStructureFields.getFieldNames();
      }

      public static StructType _getClassType()
      {
         return com.vmware.cdc.transport.vapi.ChangeLogDefinitions.changeEvent;
      }

      @Override
      public String _getCanonicalName()
      {
         // Taken from the dynamic StructValue, not from the type, so an instance made by
         // _newInstance reports the name of the StructValue it was given.
         return __dynamicStructureFields.getName();
      }

      public static String _getCanonicalTypeName()
      {
         return _getClassType().getName();
      }

      /**
       * The given StructValue becomes the dynamic store as is, and every static field stays null
       * until it is set.
       */
      public static ChangeEvent _newInstance(StructValue structValue)
      {
         return new ChangeEvent(structValue);
      }

      private static StructValue createEmptyStructValue()
      {
         StructValue structValue = new StructValue(
                  ChangeLogDefinitions.changeEvent.getName());
         return structValue;
      }

      /**
       * Builder class for ChangeEvent structure type.
       * 
       * @see ChangeEvent
       */
      public static final class Builder
      {

         private DynamicID resource;
         private ChangeKind kind;
         private List<String> properties;

         /**
          * resource and kind are taken up front and properties is optional; parentResources cannot
          * be set here and stays null in the built event.
          */
         public Builder(DynamicID resource, ChangeKind kind)
         {
            this.resource = resource;
            this.kind = kind;
         }

         public Builder setProperties(List<String> properties)
         {
            this.properties = properties;
            return this;
         }

         /**
          * Each call makes a new ChangeEvent, but the properties list is handed over by reference,
          * so events built from one Builder share it.
          */
         public ChangeEvent build()
         {
            ChangeEvent result = new ChangeEvent();
            result.setResource(this.resource);
            result.setKind(this.kind);
            result.setProperties(this.properties);
            return result;
         }
      }
   }

   /**
    * Groups a sequence string with a list of ChangeEvents and follows the same static and dynamic
    * field split as ChangeEvent.
    */
   final public static class ChangeList
            implements Serializable, StaticStructure
   {

      private static final long serialVersionUID = 1L;

      private String sequence;
      private List<ChangeEvent> changes;
      final protected StructValue __dynamicStructureFields;

      public ChangeList()
      {
         this(createEmptyStructValue());
      }

      protected ChangeList(StructValue __dynamicStructureFields)
      {
         Validate.notNull(__dynamicStructureFields);
         this.__dynamicStructureFields = __dynamicStructureFields;
      }

      public String getSequence()
      {
         return sequence;
      }

      public void setSequence(String sequence)
      {
         this.sequence = sequence;
      }

      public List<ChangeEvent> getChanges()
      {
         return changes;
      }

      public void setChanges(List<ChangeEvent> changes)
      {
         this.changes = changes;
      }

      @Override
      public com.vmware.vapi.bindings.type.StructType _getType()
      {
         return com.vmware.cdc.transport.vapi.ChangeLogDefinitions.changeList;
      }

      @Override
      public StructValue _getDataValue()
      {
         // As in ChangeEvent, the copy keeps the static fields out of the dynamic store; the
         // changes list is converted element by element according to the declared field type.
         StructValue dataValue = __dynamicStructureFields.copy();
         _updateDataValue(dataValue);
         return dataValue;
      }

      protected void _updateDataValue(StructValue structValue)
      {
         structValue.setField("sequence", //$NON-NLS-1$
                  com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(
                           sequence,
                           _getType().getField("sequence"))); //$NON-NLS-1$
         structValue.setField("changes", //$NON-NLS-1$
                  com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(
                           changes,
                           _getType().getField("changes"))); //$NON-NLS-1$
      }

      @Override
      public void _validate()
      {
         _getType().validate(_getDataValue());
      }

      @Override
      public boolean equals(Object obj)
      {
         return com.vmware.vapi.internal.bindings.BindingsUtil.areEqual(this, obj);
      }

      @Override
      public int hashCode()
      {
         return com.vmware.vapi.internal.bindings.BindingsUtil.computeHashCode(this);
      }

      @Override
      public String toString()
      {
         return com.vmware.vapi.internal.bindings.BindingsUtil.convertToString(this,
                  __dynamicStructureFields);
      }

      @Override
      public boolean _hasTypeNameOf(Class<? extends com.vmware.vapi.bindings.Structure> clazz)
      {
         return com.vmware.vapi.internal.bindings.BindingsUtil.hasTypeNameOf(
                  __dynamicStructureFields, clazz);
      }

      @Override
      public <T extends com.vmware.vapi.bindings.Structure> T _convertTo(Class<T> clazz)
      {
         return com.vmware.vapi.internal.bindings.BindingsUtil.convertTo(this, clazz);
      }

      @Override
      public void _setDynamicField(String fieldName, DataValue fieldValue)
      {
         // Same rule as ChangeEvent: the names "sequence" and "changes" are rejected with a
         // BindingsException.
         if (_getType().getFieldNames().contains(fieldName)) {
            throw new com.vmware.vapi.client.exception.BindingsException(
                     "The structure contains static field with name " + fieldName); //$NON-NLS-1$
         }
         __dynamicStructureFields.setField(fieldName, fieldValue);
      }

      @Override
      public DataValue _getDynamicField(String fieldName)
      {
         if (!__dynamicStructureFields.getFieldNames().contains(fieldName)) {
            throw new com.vmware.vapi.client.exception.BindingsException(
                     "The structure doesn't contain dynamic field with name " + fieldName); //$NON-NLS-1$
         }
         return __dynamicStructureFields.getField(fieldName);
      }

      @Override
      public Set<String> _getDynamicFieldNames()
      {
         return __dynamicStructureFields.getFieldNames();
      }

      public static StructType _getClassType()
      {
         return com.vmware.cdc.transport.vapi.ChangeLogDefinitions.changeList;
      }

      @Override
      public String _getCanonicalName()
      {
         return __dynamicStructureFields.getName();
      }

      public static String _getCanonicalTypeName()
      {
         return _getClassType().getName();
      }

      /**
       * Wraps the given StructValue directly; sequence and changes start null.
       */
      public static ChangeList _newInstance(StructValue structValue)
      {
         return new ChangeList(structValue);
      }

      private static StructValue createEmptyStructValue()
      {
         StructValue structValue = new StructValue(
                  ChangeLogDefinitions.changeList.getName());
         return structValue;
      }

      /**
       * Builder class for ChangeList structure type.
       * 
       * @see ChangeList
       */
      public static final class Builder
      {

         private String sequence;
         private List<ChangeEvent> changes;

         /**
          * Only sequence is needed to start; changes stays null unless setChanges is called.
          */
         public Builder(String sequence)
         {
            this.sequence = sequence;
         }

         public Builder setChanges(List<ChangeEvent> changes)
         {
            this.changes = changes;
            return this;
         }

         /**
          * The changes list is passed by reference into each built ChangeList.
          */
         public ChangeList build()
         {
            ChangeList result = new ChangeList();
            result.setSequence(this.sequence);
            result.setChanges(this.changes);
            return result;
         }
      }
   }

}
