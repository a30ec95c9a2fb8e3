/*
 * Unchecked exception with a fixed message, so callers need not declare or catch it.
 */
package com.cyrobex.tdlink.bm.exception;

public class NoInternetException extends RuntimeException {
    private static final long serialVersionUID = -4367686906003892334L;

    public NoInternetException() {
        super("No Internet Exception");
    }
}
