/*
 * Unchecked exception for a failed upload that keeps the HTTP status code and a server result code
 * alongside the message, so handlers can branch on either. Both codes are set once in the
 * constructor and are only read afterwards.
 */
package com.cyrobex.tdlink.bm.exception;

public class UploadException extends RuntimeException {
    private static final long serialVersionUID = 9161189939238995313L;

    private int mHttpResponseStatusCode;
    private String mResponseResultCode;

    public UploadException(String detailMessage, int httpResponseStatusCode, String responseResultCode) {
        super(detailMessage);
        mHttpResponseStatusCode = httpResponseStatusCode;
        mResponseResultCode = responseResultCode;
    }

    public int getHttpResponseStatusCode() {
        return mHttpResponseStatusCode;
    }

    public String getResponseResultCode() {
        return mResponseResultCode;
    }
}
