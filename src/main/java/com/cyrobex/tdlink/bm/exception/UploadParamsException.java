/*
 * Unchecked exception with a fixed message whose detail lives in an UploadParamErrorCode. The code
 * is set at construction and read back through getErrorCode, so callers switch on the code rather
 * than on the text.
 */
package com.cyrobex.tdlink.bm.exception;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum.UploadParamErrorCode;

public class UploadParamsException extends RuntimeException {
    private static final long serialVersionUID = -6154959608717839835L;

    private UploadParamErrorCode mErrorCode;

    public UploadParamsException(UploadParamErrorCode errorCode) {
        super("Upload Params Error Exception");
        mErrorCode = errorCode;
    }

    public UploadParamErrorCode getErrorCode() {
        return mErrorCode;
    }
}
