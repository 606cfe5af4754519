/* Stand-in for the VMOMI client (in-process): the reference to a managed object, equal by value. */
package com.vmware.vim.binding.vmodl;

public final class ManagedObjectReference {

    private final String _type;
    private final String _value;
    private final String _serverGuid;

    public ManagedObjectReference(String type, String value, String serverGuid) {
        _type = type;
        _value = value;
        _serverGuid = serverGuid;
    }

    /**
     * Only the type has a getter in this stub; the real reference also has getters for its value
     * and server GUID.
     */
    public String getType() {
        return _type;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ManagedObjectReference)) {
            return false;
        }
        ManagedObjectReference other = (ManagedObjectReference) obj;
        return _type.equals(other._type) && _value.equals(other._value)
                && (_serverGuid == null ? other._serverGuid == null : _serverGuid.equals(other._serverGuid));
    }

    @Override
    public int hashCode() {
        return 31 * _type.hashCode() + _value.hashCode();
    }

    @Override
    public String toString() {
        return _type + ":" + _value + (_serverGuid != null ? "@" + _serverGuid : "");
    }
}
