/*
 * Builds the vAPI type descriptions that the change-log client stub and both server skeletons use
 * to convert between Java binding objects and generic struct values. Each struct is assembled from
 * an ordered field map plus a map of FieldNameDetails that links a field's wire name to its Java
 * property and accessors. References between structs go through TypeReference, so a definition is
 * looked up only when resolve is called, not while these static fields are initialised.
 */
package com.vmware.cdc.transport.vapi;

import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.StructType;

public class ChangeLogDefinitions {

    /**
     * Built once when the class initialises; changeList and the output reference reach it through
     * TypeReference.
     */
    public static final com.vmware.vapi.bindings.type.StructType changeEvent = changeEventInit();

    private static com.vmware.vapi.bindings.type.StructType changeEventInit() {
        com.vmware.vapi.bindings.type.StructType.FieldNameDetails details = null;
        java.util.List<com.vmware.vapi.internal.data.ConstraintValidator> validators = null;
        // A LinkedHashMap keeps fields in declaration order: resource, kind, properties,
        // parent_resources.
        java.util.Map<String, com.vmware.vapi.bindings.type.Type> fields = new java.util.LinkedHashMap<String, com.vmware.vapi.bindings.type.Type>();
        java.util.Map<String, com.vmware.vapi.bindings.type.StructType.FieldNameDetails> fieldNameDetails = new java.util.HashMap<String, com.vmware.vapi.bindings.type.StructType.FieldNameDetails>();
        // Required field whose type is the standard dynamic identifier struct from the vAPI std
        // definitions.
        fields.put("resource" , new com.vmware.vapi.bindings.type.TypeReference<StructType>(){
            @Override
            public com.vmware.vapi.bindings.type.StructType resolve() {
                return com.vmware.vapi.std.StructDefinitions.dynamicID;
            }
        });
        details = new com.vmware.vapi.bindings.type.StructType.FieldNameDetails("resource" , "resource" , "getResource" , "setResource");
        // Keyed by the canonical name, so each field gets one entry; a repeated name would replace
        // the earlier details.
        fieldNameDetails.put(details.getCanonicalName(), details);
        // Binds kind to the nested ChangeKind enum class, so values convert to and from that enum.
        fields.put("kind" , new com.vmware.vapi.bindings.type.EnumType("com.vmware.cdc.change_log.change_event.change_kind", ChangeLogTypes.ChangeEvent.ChangeKind.class));
        details = new com.vmware.vapi.bindings.type.StructType.FieldNameDetails("kind" , "kind" , "getKind" , "setKind");
        fieldNameDetails.put(details.getCanonicalName(), details);
        // OptionalType lets properties be absent, unlike resource and kind; when present it is a
        // list of strings.
        fields.put("properties" , new com.vmware.vapi.bindings.type.OptionalType(
        new ListType(new com.vmware.vapi.bindings.type.StringType())));
        details = new com.vmware.vapi.bindings.type.StructType.FieldNameDetails("properties" , "properties" , "getProperties" , "setProperties");
        fieldNameDetails.put(details.getCanonicalName(), details);
        fields.put("parent_resources" , new com.vmware.vapi.bindings.type.OptionalType(
        new ListType(new com.vmware.vapi.bindings.type.TypeReference<StructType>(){
            @Override
            public com.vmware.vapi.bindings.type.StructType resolve() {
                return com.vmware.vapi.std.StructDefinitions.dynamicID;
            }
        })));
        // Here the wire name differs from the Java name: parent_resources maps to parentResources
        // with getParentResources and setParentResources.
        details = new com.vmware.vapi.bindings.type.StructType.FieldNameDetails("parent_resources" , "parentResources" , "getParentResources" , "setParentResources");
        fieldNameDetails.put(details.getCanonicalName(), details);
        // Binds the finished struct to the ChangeEvent class with no validators.
        return new com.vmware.vapi.bindings.type.StructType("com.vmware.cdc.change_log.change_event" , fields, ChangeLogTypes.ChangeEvent.class, validators , false, null, fieldNameDetails);
    }

    public static final com.vmware.vapi.bindings.type.StructType changeList = changeListInit();

    private static com.vmware.vapi.bindings.type.StructType changeListInit() {
        com.vmware.vapi.bindings.type.StructType.FieldNameDetails details = null;
        java.util.List<com.vmware.vapi.internal.data.ConstraintValidator> validators = null;
        java.util.Map<String, com.vmware.vapi.bindings.type.Type> fields = new java.util.LinkedHashMap<String, com.vmware.vapi.bindings.type.Type>();
        java.util.Map<String, com.vmware.vapi.bindings.type.StructType.FieldNameDetails> fieldNameDetails = new java.util.HashMap<String, com.vmware.vapi.bindings.type.StructType.FieldNameDetails>();
        fields.put("sequence" , new com.vmware.vapi.bindings.type.StringType());
        details = new com.vmware.vapi.bindings.type.StructType.FieldNameDetails("sequence" , "sequence" , "getSequence" , "setSequence");
        fieldNameDetails.put(details.getCanonicalName(), details);
        // changes may be absent, while sequence is required; each element's type is resolved
        // through a reference to changeEvent.
        fields.put("changes" , new com.vmware.vapi.bindings.type.OptionalType(
        new ListType(new com.vmware.vapi.bindings.type.TypeReference<StructType>(){
            @Override
            public com.vmware.vapi.bindings.type.StructType resolve() {
                return com.vmware.cdc.transport.vapi.ChangeLogDefinitions.changeEvent;
            }
        })));
        details = new com.vmware.vapi.bindings.type.StructType.FieldNameDetails("changes" , "changes" , "getChanges" , "setChanges");
        fieldNameDetails.put(details.getCanonicalName(), details);
        return new com.vmware.vapi.bindings.type.StructType("com.vmware.cdc.change_log.change_list" , fields, ChangeLogTypes.ChangeList.class, validators , false, null, fieldNameDetails);
    }

    public static final com.vmware.vapi.bindings.type.StructType __getChangesInput = __getChangesInputInit();

    private static com.vmware.vapi.bindings.type.StructType __getChangesInputInit() {
        java.util.List<com.vmware.vapi.internal.data.ConstraintValidator> validators = null;
        java.util.Map<String, com.vmware.vapi.bindings.type.Type> fields = new java.util.HashMap<String, com.vmware.vapi.bindings.type.Type>();
        fields.put("sequence_token" , new com.vmware.vapi.bindings.type.StringType());
        // Operation inputs are untyped StructValue holders named operation-input; this one has a
        // single required string field, the token passed by the caller.
        return new com.vmware.vapi.bindings.type.StructType("operation-input" , fields, com.vmware.vapi.data.StructValue.class, validators , false, null, null);
    }

    /**
     * The output is a reference rather than changeList itself, so it resolves to the ChangeList
     * struct only when a converter asks for it.
     */
    public static final com.vmware.vapi.bindings.type.Type __getChangesOutput =         new com.vmware.vapi.bindings.type.TypeReference<StructType>() {

            public com.vmware.vapi.bindings.type.StructType resolve() {
                return com.vmware.cdc.transport.vapi.ChangeLogDefinitions.changeList;
            }
        };

    public static final com.vmware.vapi.bindings.type.StructType __getCurrentSequenceInput = __getCurrentSequenceInputInit();

    private static com.vmware.vapi.bindings.type.StructType __getCurrentSequenceInputInit() {
        java.util.List<com.vmware.vapi.internal.data.ConstraintValidator> validators = null;
        java.util.Map<String, com.vmware.vapi.bindings.type.Type> fields = new java.util.HashMap<String, com.vmware.vapi.bindings.type.Type>();
        // An empty field map, since get_current_sequence takes no arguments.
        return new com.vmware.vapi.bindings.type.StructType("operation-input" , fields, com.vmware.vapi.data.StructValue.class, validators , false, null, null);
    }

    /**
     * The operation returns a bare string token, not a struct.
     */
    public static final com.vmware.vapi.bindings.type.Type __getCurrentSequenceOutput =         new com.vmware.vapi.bindings.type.StringType();
}
