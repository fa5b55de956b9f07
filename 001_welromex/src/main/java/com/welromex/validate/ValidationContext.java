package com.welromex.validate;

import net.sf.saxon.Controller;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;

/**
 * The state shared by the components of one validation episode (the validation stack, the content
 * validators, the xsi attribute handler, the constraint checker): the conversion rules in force,
 * the error code to be used for validation errors, the count of errors reported and the limit on
 * it, the controller and validation parameters under which assertions are evaluated, the start tag
 * buffer, and the type named by xsi:type on the element currently being started.
 */

public class ValidationContext extends ConversionRules {

    /**
     * Integer.MAX_VALUE stands for no limit.
     */
    private int errorLimit = Integer.MAX_VALUE;
    private int errorCount = 0;
    private boolean invalidityReported = false;
    private String errorCode = null;
    private Controller controller;
    private ValidationParams validationParams = new ValidationParams();
    private ConstraintChecker constraintChecker;
    private StartTagBufferEE startTagBuffer;
    private SchemaType xsiType;

    /**
     * Create a validation context
     * @param rules the conversion rules of the configuration, which are copied
     */

    public ValidationContext(ConversionRules rules) {
        // The context is itself the ConversionRules passed to validators. It starts with the
        // configuration's rules.
        rules.copyTo(this);
    }

    /**
     * Set the number of validation errors after which validation stops
     * @param limit the limit; values below 1 mean no limit
     */

    public void setErrorLimit(int limit) {
        // For example, 0 or -5 give no limit, and 1 stops validation at the first error.
        errorLimit = (limit < 1 ? Integer.MAX_VALUE : limit);
    }

    /**
     * Count a validation error that has been reported
     * @return true if the error limit has now been reached, so validation must stop
     */

    public boolean incrementErrorCount() {
        // The count is incremented before the test, so with a limit of 3 the third call returns
        // true.
        return ++errorCount >= errorLimit;
    }

    /**
     * @return the number of validation errors reported so far
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Record that the invalidity of the document has been signalled, and ask whether it had been
     * signalled before
     * @return true if this is the first call
     */

    boolean markInvalidityReported() {
        // Only the first call returns true, so the document's invalidity is signalled once per
        // episode.
        boolean first = !invalidityReported;
        invalidityReported = true;
        return first;
    }

    /**
     * Set the error code to be used for validation errors, which depends on the host language and
     * on how validation was requested
     * @param code the local part of the error code, or null
     */

    public void setErrorCode(String code) {
        errorCode = code;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Set the values supplied for the schema's global parameters (saxon:param)
     * @param params the parameter values; null is taken as none
     */

    public void setValidationParams(ValidationParams params) {
        // The parameters are never null, so readers need no null check.
        validationParams = (params == null ? new ValidationParams() : params);
    }

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    public ConstraintChecker getConstraintChecker() {
        return constraintChecker;
    }

    public void setStartTagBuffer(StartTagBufferEE buffer) {
        startTagBuffer = buffer;
    }

    public StartTagBufferEE getStartTagBuffer() {
        return startTagBuffer;
    }

    /**
     * Set the type named by the xsi:type attribute of the element being started
     * @param type the type, or null if there is no xsi:type attribute
     */

    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    /**
     * @return the type named by xsi:type on the element being started, or null
     */

    public SchemaType getXSIType() {
        return xsiType;
    }
}
