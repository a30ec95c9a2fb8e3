/*
 * Unchecked exception whose fixed message reports that no meter is paired.
 */
package com.cyrobex.tdlink.bm.exception;

public class NoPairMeterException extends RuntimeException {
    private static final long serialVersionUID = 1588355691711556733L;

    public NoPairMeterException() {
        super("no pair meter exception.");
    }
}
