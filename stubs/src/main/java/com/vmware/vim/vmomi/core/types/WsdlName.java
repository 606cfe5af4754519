/* Stand-in for the VMOMI client (in-process): the WSDL name that a binding type declares for itself. */
package com.vmware.vim.vmomi.core.types;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WsdlName {

    String value();
}
