/*
 * Declares an empty public class with no fields or methods.
 */
package com.vmware.cdc.transport.vapi;

public class StructDefinitions
{
}
