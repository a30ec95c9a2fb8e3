// Stand-in for the Bluetooth thermometer SDK's exception of this name, written from this app's callers.
package com.taidoc.pclinklibrary.exceptions;

/**
 * Thrown when a meter command got no answer after its retries.
 * Unchecked, as the callers catch it around calls that declare nothing.
 */
public class ExceedRetryTimesException extends RuntimeException {
}
