// Stand-in for the Bluetooth thermometer SDK's exception of this name, written from this app's callers.
package com.taidoc.pclinklibrary.exceptions;

/**
 * Thrown when the meter's reply is malformed.
 * Unchecked, as the callers catch it around calls that declare nothing.
 */
public class MeterCmdWrongException extends RuntimeException {
}
