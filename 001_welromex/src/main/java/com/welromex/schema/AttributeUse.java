package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * An attribute use: the appearance of an attribute declaration (local, or a reference to a global
 * declaration) within a complex type or attribute group, with the properties that belong to the
 * use rather than the declaration: whether the attribute is required, optional or prohibited, its
 * default or fixed value, and whether it is inheritable.
 */

public class AttributeUse extends SimpleComponentReference implements UserSchemaComponent {

    /**
     * Value of the use property: the attribute is required
     */
    public static final short REQUIRED = 5;

    /**
     * Value of the use property: the attribute is optional (the default)
     */
    public static final short OPTIONAL = 3;

    /**
     * Value of the use property: the attribute is prohibited
     */
    public static final short PROHIBITED = 4;

    /**
     * Use defaults to OPTIONAL, so a use that never calls setUse allows zero or one occurrence of
     * the attribute.
     */
    private short use = OPTIONAL;
    private String defaultValue = null;
    private AtomicSequence fixedValue = null;
    private NamespaceResolver namespaceResolver;
    /**
     * 1 if the use says inheritable="true", 0 for "false", -1 if the use does not say, in which case
     * the attribute declaration decides.
     */
    private int inheritable = -1;

    /**
     * Create an attribute use
     * @param config the configuration
     */

    public AttributeUse(EnterpriseConfiguration config) {
        setConfiguration(config);
        // Placing the use in the attribute symbol space makes its reference resolve only among
        // attribute declarations.
        symbolSpace = SymbolSpace.ATTRIBUTE;
    }

    /**
     * Set the value of the use property
     * @param use one of {@link #REQUIRED}, {@link #OPTIONAL}, {@link #PROHIBITED}
     */

    public void setUse(short use) {
        this.use = use;
    }

    /**
     * Get the value of the use property
     * @return one of {@link #REQUIRED}, {@link #OPTIONAL}, {@link #PROHIBITED}
     */

    public short getUse() {
        return use;
    }

    public boolean isRequired() {
        return use == REQUIRED;
    }

    public boolean isProhibited() {
        return use == PROHIBITED;
    }

    /**
     * Set whether the attribute is inheritable
     * @param inheritable 1 for true, 0 for false, -1 to take the value from the declaration
     */

    public void setInheritable(int inheritable) {
        this.inheritable = inheritable;
    }

    /**
     * Ask whether the attribute is inheritable. Unless the use says otherwise, this is the
     * inheritable property of the attribute declaration.
     * @return true if the attribute is inheritable
     */

    public boolean isInheritable() {
        if (inheritable == -1) {
            // With no value of its own, the use defers to the declaration, which requires the
            // reference to be resolved. Otherwise this throws UnresolvedReferenceException.
            return getAttributeDeclaration().isInheritable();
        }
        return inheritable == 1;
    }

    /**
     * Record the attribute group in which this use appears
     * @param group the containing attribute group
     */

    public void setContainingAttributeGroupDecl(AttributeGroupDecl group) {
        // Nothing is recorded until the reference is resolved. A global declaration can be
        // referenced from many places, so only a local declaration is tied to this group.
        if (isResolved()) {
            AttributeDecl decl = getAttributeDeclaration();
            if (!decl.isGlobal()) {
                decl.setContainingAttributeGroup(group);
            }
        }
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Get the default value defined on the use itself
     * @return the default value of the use, or null
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setFixedValue(AtomicSequence value) {
        fixedValue = value;
    }

    /**
     * Get the fixed value defined on the use itself
     * @return the fixed value of the use, or null
     */

    public AtomicSequence getFixedValue() {
        return fixedValue;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Get the effective default value: the one on the use, or failing that (if the use has no
     * value constraint of its own) the one on the attribute declaration
     * @return the effective default value, or null
     */

    public String getUnderlyingDefaultValue() {
        // A default on the use always wins.
        if (defaultValue != null) {
            return defaultValue;
        }
        // A fixed value on the use replaces the declaration's value constraint entirely. For
        // example, use fixed="a" with declaration default="b" gives no default at all.
        if (fixedValue != null) {
            return null;
        }
        return getAttributeDeclaration().getDefaultValue();
    }

    /**
     * Get the effective fixed value: the one on the use, or failing that the one on the attribute
     * declaration
     * @return the effective fixed value, or null
     */

    public AtomicSequence getUnderlyingFixedValue() {
        // A fixed value on the use wins. Otherwise the declaration's fixed value applies, even if
        // the use has a default; validate rejects that combination.
        if (fixedValue != null) {
            return fixedValue;
        }
        return getAttributeDeclaration().getFixedValue();
    }

    /**
     * Get the attribute declaration
     * @return the declaration referred to by this use
     * @throws UnresolvedReferenceException if the reference has not been resolved
     */

    public AttributeDecl getAttributeDeclaration() throws UnresolvedReferenceException {
        return (AttributeDecl) getTarget();
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Get the cardinality of the attribute use
     * @return exactly one for a required attribute, zero or one for an optional attribute, zero
     * for a prohibited attribute
     */

    public int getCardinality() {
        switch (use) {
            case REQUIRED:
                return StaticProperty.EXACTLY_ONE;
            case PROHIBITED:
                return StaticProperty.ALLOWS_ZERO;
            default:
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }
    }

    /**
     * Resolve the reference to the attribute declaration
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // The status changes before the declaration is fixed up, so a call that reaches this use
        // again meanwhile skips the resolution.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            AttributeDecl decl = (AttributeDecl) PreparedSchema.validateReference(this, compiler);
            if (decl == null || !decl.fixup(compiler)) {
                setFixupStatus(4);
                return false;
            }
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate the attribute use: the declaration must be valid, and a value constraint on the use
     * must conform to the attribute's type and be consistent with a fixed value on the declaration.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A use already being validated reports success, so a cycle of references ends instead of
        // recursing.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID:
                return false;
        }
        AttributeDecl decl = (AttributeDecl) PreparedSchema.validateReference(this, compiler);
        // An unresolvable reference makes the use invalid without touching its value constraints.
        if (decl == null) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }
        // This is set before validating the declaration, so that re-entry during decl.validate
        // takes the early return above.
        setValidationStatus(SchemaComponent.VALIDATING);
        boolean result = decl.validate(compiler);
        if (result && (fixedValue != null || defaultValue != null)) {
            SimpleType type = decl.getSimpleType();
            ConversionRules rules = compiler.getConfiguration().getConversionRules();
            if (defaultValue != null) {
                // The default is stored in normalized form, which is also what serialize emits.
                // For example, with collapse, " a  b " becomes "a b".
                defaultValue = Whitespace.applyWhitespaceNormalization(type.getWhitespaceAction(), defaultValue).toString();
                ValidationFailure err = type.validateContent(defaultValue, namespaceResolver, rules);
                if (err != null) {
                    compiler.error("Default value " + Err.wrap(defaultValue, Err.VALUE) +
                            " does not conform to the type of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                            ": " + err.getMessage(), this);
                    result = false;
                }
            }
            if (fixedValue != null) {
                String lexical = fixedValue.getStringValue();
                try {
                    // The raw lexical form is checked first. Only if it conforms is it normalized
                    // and retyped, replacing fixedValue with a value of the attribute's type.
                    ValidationFailure err = type.validateContent(lexical, namespaceResolver, rules);
                    if (err != null) {
                        compiler.error("Fixed value " + Err.wrap(lexical, Err.VALUE) +
                                " does not conform to the type of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                                ": " + err.getMessage(), this);
                        result = false;
                    } else {
                        String normalized = Whitespace.applyWhitespaceNormalization(type.getWhitespaceAction(), lexical).toString();
                        fixedValue = type.getTypedValue(normalized, namespaceResolver, rules);
                    }
                } catch (ValidationException e) {
                    // Failure to build the typed value is reported as a schema error rather than
                    // thrown.
                    compiler.error(e.getMessage(), this);
                    result = false;
                }
            }
            // A fixed value on the declaration may be restated on the use only with the same value
            AtomicSequence declFixed = decl.getFixedValue();
            // Only when everything so far is valid: a declaration's fixed value forbids a default
            // on the use and requires an equal fixed value there.
            if (result && declFixed != null) {
                if (fixedValue == null) {
                    compiler.error("Attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                            " has a fixed value in its declaration, so the attribute use cannot define a default", this);
                    result = false;
                } else if (!fixedValue.getSchemaComparable().equals(declFixed.getSchemaComparable())) {
                    compiler.error("The fixed value of attribute use " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                            " differs from the fixed value in the attribute declaration", this);
                    result = false;
                }
            }
        }
        // Both an invalid default and an invalid fixed value are reported before the status is
        // settled.
        setValidationStatus(result ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        return result;
    }

    /**
     * Test whether a given value satisfies the fixed value constraint, if any: that of the use
     * if it has one, otherwise that of the declaration.
     * @param value the value of the attribute in the instance
     * @param resolver the namespace context of the instance
     * @return true if there is no fixed value or the value equals it
     * @throws ValidationException if the value is not valid against the attribute's type
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver) throws ValidationException {
        if (fixedValue == null) {
            // Without a fixed value on the use, the declaration alone decides, including when it
            // has none.
            return getAttributeDeclaration().testFixedValue(value, resolver);
        }
        Configuration config = getConfiguration();
        SimpleType type = getAttributeDeclaration().getSimpleType();
        // An instance value invalid for the type throws ValidationException here, before any
        // comparison.
        AtomicSequence actual = type.getTypedValue(value, resolver, config.getConversionRules());
        try {
            XPathContext context = config.getConversionContext();
            // Both sides are compared item by item with codepoint collation, so list-typed values
            // must match in length and order.
            return DeepEqual.deepEquals(
                    fixedValue.iterate(), actual.iterate(),
                    new GenericAtomicComparer(CodepointCollator.getInstance(), context),
                    context, 0);
        } catch (XPathException err) {
            // An XPathException from the comparison is rethrown as an unchecked AssertionError,
            // since the method declares only ValidationException.
            throw new AssertionError(err);
        }
    }

    /**
     * Serialize the attribute use, as a child of the component (complex type or attribute group)
     * that contains it
     * @param serializer the serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // The target must be resolved here; getTarget throws otherwise.
        String ref = serializer.getId(getTarget(), false);
        serializer.startElement("attributeUse");
        serializer.emitAttribute("ref", ref);
        // "required" is always emitted, while "prohibited" appears only when true.
        serializer.emitAttribute("required", isRequired() ? "true" : "false");
        if (isProhibited()) {
            serializer.emitAttribute("prohibited", "true");
        }
        // An inheritable value that was never set is omitted, so the declaration's value still
        // applies when this is read back.
        if (inheritable != -1) {
            serializer.emitAttribute("inheritable", inheritable == 1 ? "true" : "false");
        }
        if (defaultValue != null) {
            serializer.emitAttribute("default", defaultValue);
        }
        if (fixedValue != null) {
            // The fixed value goes out as a typed child element, keeping its type, while the
            // default is written as its string.
            serializer.startElement("fixed");
            serializer.emitTypedValue(fixedValue);
            serializer.endElement();
        }
        serializer.endElement();
    }

    public FunctionItem getComponentAsFunction() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Attribute Use");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(AttributeUse.this);
                } else if (key.equals("required")) {
                    return BooleanValue.get(isRequired());
                } else if (key.equals("attribute declaration")) {
                    return getAttributeDeclaration().getComponentAsFunction();
                } else if (key.equals("value constraint")) {
                    // The constraint reported is the effective one, from the use or else the
                    // declaration. A fixed value takes precedence over a default.
                    final AtomicSequence fixed = getUnderlyingFixedValue();
                    final String dflt = getUnderlyingDefaultValue();
                    if (fixed == null && dflt == null) {
                        return EmptySequence.getInstance();
                    }
                    Callable constraintFunction = new Callable() {
                        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                            String key = arguments[0].head().getStringValue();
                            if (key.equals("class")) {
                                return new StringValue("Value Constraint");
                            } else if (key.equals("variety")) {
                                return new StringValue(fixed != null ? "fixed" : "default");
                            } else if (key.equals("value")) {
                                // A default is returned as a string, not as a typed value.
                                return fixed != null ? fixed : new StringValue(dflt);
                            } else if (key.equals("lexical form")) {
                                return new StringValue(fixed != null ? fixed.getStringValueCS() : dflt);
                            } else {
                                return EmptySequence.getInstance();
                            }
                        }
                    };
                    return new CallableFunctionItem(null, 1, constraintFunction, COMPONENT_FUNCTION_TYPE);
                } else if (key.equals("inheritable")) {
                    return BooleanValue.get(isInheritable());
                } else {
                    // Any key not listed yields an empty sequence rather than an error.
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
