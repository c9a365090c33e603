package com.welromex.validate;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.expr.ExpressionLocation;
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

    /**
     * Report a validation error to the pipeline's error listener, and mark this filter invalid
     * @param err the error
     * @param recoverable false if validation cannot continue, in which case the error is thrown
     * @param locationId identifies the location of the error in the instance, through the
     * pipeline's LocationProvider
     */

    public void reportValidationError(ValidationException err, boolean recoverable, int locationId)
            throws XPathException {
        SourceLocator loc = locate(locationId);
        // an error that already carries a location (for example one noted earlier) keeps it
        if (loc != null && err.getLineNumber() <= 0) {
            err.setSystemId(loc.getSystemId());
            err.setLineNumber(loc.getLineNumber());
            err.setColumnNumber(loc.getColumnNumber());
        }
        if (errorCode != null) {
            err.setErrorCode(errorCode);
        }
        try {
            getPipelineConfiguration().getErrorListener().error(err);
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }
        setInvalid(true);
        if (!recoverable) {
            err.setHasBeenReported();
            throw err;
        }
    }

    /**
     * Get the location of an event in the instance, from the pipeline's LocationProvider
     * @return the location, or null if there is no LocationProvider
     */

    protected SourceLocator locate(int locationId) {
        LocationProvider lp = getPipelineConfiguration().getLocationProvider();
        return (lp == null ? null : new ExpressionLocation(lp, locationId));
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
