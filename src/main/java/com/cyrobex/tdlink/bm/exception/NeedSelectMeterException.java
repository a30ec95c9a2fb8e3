/*
 * Unchecked exception whose fixed message asks for one meter to be selected for import in
 * settings.
 */
package com.cyrobex.tdlink.bm.exception;

public class NeedSelectMeterException extends RuntimeException {
    private static final long serialVersionUID = -6262437209123761970L;

    public NeedSelectMeterException() {
        super("need select one meter to import in setting function.");
    }
}
