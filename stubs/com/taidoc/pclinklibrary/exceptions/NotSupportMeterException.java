// Stand-in for the Bluetooth thermometer SDK's exception of this name, written from this app's callers.
package com.taidoc.pclinklibrary.exceptions;

/**
 * Thrown when the connected meter is not one this library supports.
 * Unchecked, as the callers catch it around calls that declare nothing.
 */
public class NotSupportMeterException extends RuntimeException {
}
