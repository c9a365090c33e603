package com.welromex.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * The base class of the filters in a validation pipeline: it reports validation errors.
 */

public abstract class ValidatingFilter extends ProxyReceiver {

    private boolean isOutput = false;
    private String errorCode = null;
    private boolean invalid = false;

    public void reportValidationError(ValidationException err, boolean recoverable, int locationId)
            throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void setIsOutput(boolean isOutput) {
        this.isOutput = isOutput;
    }

    public boolean isOutput() {
        return isOutput;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isInvalid() {
        return invalid;
    }
}
