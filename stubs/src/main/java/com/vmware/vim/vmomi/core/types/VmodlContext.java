/* Stand-in for the VMOMI client (in-process): answers the VMODL type of a binding class, read from the class itself. */
package com.vmware.vim.vmomi.core.types;

public class VmodlContext {

    public VmodlTypeMap getVmodlTypeMap() {
        return new VmodlTypeMap();
    }

    public static final class VmodlTypeMap {

        public VmodlType getVmodlType(Class<?> bindingClass) {
            WsdlName wsdlName = bindingClass.getAnnotation(WsdlName.class);
            if (wsdlName == null) {
                throw new IllegalArgumentException(bindingClass.getName() + " is not a VMODL binding type");
            }
            return new VmodlType(wsdlName.value());
        }
    }

    public static final class VmodlType {

        private final String _wsdlName;

        VmodlType(String wsdlName) {
            _wsdlName = wsdlName;
        }

        public String getWsdlName() {
            return _wsdlName;
        }
    }
}
