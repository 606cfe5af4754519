/* Stand-in for the vAPI runtime (in-process, no network): the identifier of a resource of some type. */
package com.vmware.vapi.std;

public final class DynamicID {

    private String _type;
    private String _id;

    public DynamicID() {
    }

    public DynamicID(String type, String id) {
        _type = type;
        _id = id;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DynamicID)) {
            return false;
        }
        DynamicID other = (DynamicID) obj;
        return (_type == null ? other._type == null : _type.equals(other._type))
                && (_id == null ? other._id == null : _id.equals(other._id));
    }

    @Override
    public int hashCode() {
        return 31 * (_type == null ? 0 : _type.hashCode()) + (_id == null ? 0 : _id.hashCode());
    }

    @Override
    public String toString() {
        return _type + ":" + _id;
    }
}
