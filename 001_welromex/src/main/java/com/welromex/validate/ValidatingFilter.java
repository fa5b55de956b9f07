package com.welromex.validate;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * Superclass of the filters that validate the event stream (the validation stack and the content
 * validators). It holds the validation context, the constraint checker and the start tag buffer of
 * the validation episode, and reports validation errors.
 * <p/>
 * When the pipeline recovers from validation errors, each error is reported to the ErrorListener
 * and counted, validation goes on until the error limit is reached, and the document is finally
 * declared invalid by {@link #reportIfInvalid}. Otherwise the first error is reported and thrown.
 */

public abstract class ValidatingFilter extends ProxyReceiver {

    private ValidationContext validationContext;
    private ConstraintChecker constraintChecker;
    private StartTagBufferEE startTagBuffer;

    /**
     * Set when the element being validated by this filter has been found invalid, so that its
     * remaining content is accepted without further checking and without further reports
     */
    protected boolean locallyInvalid = false;

    public ValidatingFilter(Receiver next) {
        super(next);
    }

    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Set the constraint checker that checks the identity constraints
     * @param checker the constraint checker
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Get the constraint checker: the one set on this filter, otherwise the one of the validation
     * context
     * @return the constraint checker, or null
     */

    public ConstraintChecker getConstraintChecker() {
        // A filter with no checker of its own falls back to the checker shared by the validation
        // context.
        if (constraintChecker == null && validationContext != null) {
            return validationContext.getConstraintChecker();
        }
        return constraintChecker;
    }

    public void setStartTagBuffer(StartTagBufferEE buffer) {
        startTagBuffer = buffer;
    }

    /**
     * Get the start tag buffer, which holds the attributes and in-scope namespaces of the element
     * being started: the one set on this filter, otherwise the one of the validation context
     * @return the start tag buffer, or null
     */

    public StartTagBufferEE getStartTagBuffer() {
        if (startTagBuffer == null && validationContext != null) {
            return validationContext.getStartTagBuffer();
        }
        return startTagBuffer;
    }

    /**
     * Report a validation error. The error gets the location identified by locationId (unless it
     * already has one) and the error code of the validation context (unless it already has one),
     * and is passed to the ErrorListener of the pipeline.
     * @param err the error
     * @param isContentError true if the error lies in the content of the element being validated
     * (its children, its text, its attributes against its type); false if it lies in the way the
     * element itself was started (its name, its xsi attributes, or an attribute value in itself).
     * Both kinds are reported in the same way.
     * @param locationId the location of the offending event
     * @throws XPathException if the error is to stop validation: because the pipeline does not
     * recover from validation errors, because the error limit is reached, or because the
     * ErrorListener throws
     */

    protected void reportValidationError(ValidationException err, boolean isContentError, int locationId)
            throws XPathException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        // Only an error with no locator or no line number gets the location of the event. Location
        // information the error already carries is kept.
        if ((err.getLocator() == null || err.getLineNumber() == -1) && pipe.getLocationProvider() != null) {
            // a snapshot: the locator of a parser moves on with the parse
            err.setSourceLocator(new ExpressionLocation(
                    ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider())));
        }
        // An error code already on the error takes precedence over the episode's code.
        if (err.getErrorCodeQName() == null && validationContext != null && validationContext.getErrorCode() != null) {
            err.setErrorCode(validationContext.getErrorCode());
        }
        // An error that has already been reported, for example by another filter it passed
        // through, is neither reported nor counted again.
        if (err.hasBeenReported()) {
            return;
        }
        ErrorListener listener = pipe.getErrorListener();
        // The pipeline's listener is preferred, and the configuration's listener is used only when
        // the pipeline has none.
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        boolean recover = pipe.isRecoverFromValidationErrors();
        try {
            // When recovering, error() lets the listener continue. Otherwise fatalError() is used,
            // and the error is thrown below in any case.
            if (recover) {
                listener.error(err);
            } else {
                listener.fatalError(err);
            }
        } catch (TransformerException e) {
            // The error is marked before it is rethrown, so no filter further up reports it again.
            err.setHasBeenReported(true);
            throw XPathException.makeXPathException(e);
        }
        err.setHasBeenReported(true);
        // The error is counted even when not recovering. Without a validation context the limit is
        // never reached.
        boolean limitReached = validationContext != null && validationContext.incrementErrorCount();
        if (!recover) {
            throw err;
        }
        if (limitReached) {
            ValidationException stop = new ValidationException(
                    "Validation stopped after " + validationContext.getErrorCount() + " errors");
            // The stop exception carries the triggering error's code. It is marked as reported, so
            // it never reaches the listener itself.
            stop.setErrorCode(err.getErrorCodeQName() == null ? null : err.getErrorCodeLocalPart());
            stop.setHasBeenReported(true);
            throw stop;
        }
    }

    /**
     * If validation errors have been reported and recovered from, signal (once) that the document
     * is invalid by throwing an exception
     * @throws ValidationException if errors have been reported
     */

    protected void reportIfInvalid() throws ValidationException {
        // markInvalidityReported is tested last, so the one-shot flag is consumed only when errors
        // exist. The first such call throws, and later calls return quietly.
        if (validationContext != null && validationContext.getErrorCount() > 0
                && validationContext.markInvalidityReported()) {
            int n = validationContext.getErrorCount();
            ValidationException err = new ValidationException(
                    (n == 1 ? "One validation error was" : n + " validation errors were") + " reported");
            if (validationContext.getErrorCode() != null) {
                err.setErrorCode(validationContext.getErrorCode());
            }
            err.setHasBeenReported(true);
            throw err;
        }
    }
}
