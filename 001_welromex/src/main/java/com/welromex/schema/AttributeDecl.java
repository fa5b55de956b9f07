package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;
import com.welromex.schema.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAttributeTest;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Memory representation of a compiled global or local attribute declaration.
 */

public final class AttributeDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration {

    private UserComplexType containingComplexType = null;
    private AttributeGroupDecl containingAttributeGroup = null;
    /**
     * Stored as a string; validate() replaces it with its whitespace-normalized form.
     */
    private String defaultValue = null;
    /**
     * Holds the value as first supplied until makeFixedValueTyped() converts it to the attribute's
     * type.
     */
    private AtomicSequence fixedValue = null;
    private boolean global; // means that the declaration is global
    private int nameCode;
    private TypeReference simpleTypeRef = null;
    private NamespaceResolver namespaceResolver;

    private boolean inheritable; // means that the attribute is inheritable to descendant elements

    /**
     * Create an attribute Decl
     *
     * @param config the Configuration
     * @param global true if the declaration is global
     */

    public AttributeDecl(EnterpriseConfiguration config, boolean global) {
        this.global = global;
        setConfiguration(config);
    }

    /**
     * Determine if the declaration is global (at the level of the target namespace)
     */

    public boolean isGlobal() {
        return global;
    }

    /**
     * Set the complex type that contains this declaration
     */

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Get the complex type that contains this declaration
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Set the AttributeGroup in which this declaration appears - reverse linkage
     */

    public void setContainingAttributeGroup(AttributeGroupDecl type) {
        containingAttributeGroup = type;
    }

    /**
     * Get the AttributeGroup in which this declaration appears
     */

    public AttributeGroupDecl getContainingAttributeGroup() {
        return containingAttributeGroup;
    }

    /**
     * Get the attribute's name.
     *
     * @return the local name of the attribute, without a prefix
     */

    public String getName() {
        // The name comes from the name pool via nameCode, so setNameCode() must be called before
        // any name accessor.
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of this component.
     *
     * @return the target namespace
     */

    public String getNamespace() {
        return getTargetNamespace();
    }

    /**
     * Get the target namespace of this attribute declaration.
     *
     * @return "" for the non-namespace; the namespace URI otherwise.
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }


    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the name code
     *
     * @param nameCode the name code to be associated with the attribute name
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Set the simple type of the attribute (at this stage the simple type might be a reference)
     */

    public void setTypeReference(TypeReference type) {
        simpleTypeRef = type;
    }

    /**
     * Get the fingerprint of this name, giving a unique identifier for a local name within
     * its namespace.
     *
     * @return the fingerprint
     */

    public int getFingerprint() {
        // Keeps the low 20 bits of the name code. E.g. a name code of 0x00300184 gives fingerprint
        // 0x184.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Get the nameCode of this attribute declaration (which includes the prefix)
     *
     * @return the namecode
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Get the simple type of the attribute.
     *
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *          if the type reference cannot be resolved
     */

    /*@NotNull*/
    public SimpleType getSimpleType() throws UnresolvedReferenceException {
        return (SimpleType) simpleTypeRef.getTarget();
    }

    /**
     * Return the type of the attribute declaration
     */

    public SimpleType getType() throws UnresolvedReferenceException {
        return getSimpleType();
    }

    /**
     * Get the default value, if there is one
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the fixed value, if there is one
     */

    public AtomicSequence getFixedValue() {
        return fixedValue;
    }

    /**
     * Set the simple type of the attribute.
     */

    public void setSimpleType(/*@NotNull*/ SimpleType simpleType) {
        // When no reference exists yet, one is created from the type's own fingerprint and
        // immediately bound to the type.
        if (simpleTypeRef != null) {
            simpleTypeRef.setTarget(simpleType);
        } else {
            simpleTypeRef = new TypeReference(simpleType.getFingerprint(), getConfiguration(), null);
            simpleTypeRef.setTarget(simpleType);
        }
    }

    /**
     * Set the default value
     */

    public void setDefaultValue(/*@NotNull*/ String value) {
        defaultValue = value;
    }

    /**
     * Set the fixed value
     */

    public void setFixedValue(AtomicSequence value) {
        this.fixedValue = value;
    }

    /**
     * Save the namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Provide an attribute test to match this attribute
     */

    /*@NotNull*/
    public NodeTest makeSchemaNodeTest() {
        return new SchemaAttributeTest(this);
    }

    /**
     * Set whether the attribute is inheritable.
     *
     * @param inherit true if the inheritable attribute is present and true
     */

    public void setInheritable(boolean inherit) {
        this.inheritable = inherit;
    }

    /**
     * Determine whether the attribute was marked as inheritable
     * @return the saved value
     */

    public boolean isInheritable() {
        return this.inheritable;
    }

    /**
     * Complete construction of this attribute declaration, resolving the type reference
     * into a SimpleType object.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Status 2 is set before resolving the type, so a re-entrant call for this declaration
        // skips the block and returns true instead of recursing.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);

            SchemaType decl = (SchemaType) PreparedSchema.validateReference(simpleTypeRef, compiler);
            if (decl instanceof UserSchemaComponent) {
                boolean b = ((UserSchemaComponent) decl).fixup(compiler);
                if (!b) {
                    // A type whose own fixup fails is treated like an unresolved one.
                    decl = null;
                }
            }

            if (decl == null) {
                // Status 4 makes validate() fail at once without reporting again.
                setFixupStatus(4);
                return false;
            }
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate this attribute declaration. This in particular will validate any simple type associated
     * with the attribute
     *
     * @param compiler the compiler
     * @return true if the validation produced no errors
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == 4) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        boolean result = true;
        SchemaType type = (SchemaType) PreparedSchema.validateReference(simpleTypeRef, compiler);
        // Attributes may only have simple types; a complex type is an error and nothing else is
        // checked.
        if (type.isComplexType()) {
            String err = "The complex type " + type.getDescription() +
                    " cannot be used as the type of an attribute";
            compiler.error(err, this);
            return false;
        } else {
            SimpleType simpleType = (SimpleType) type;
            if (simpleType instanceof SimpleTypeDefinition) {
                // A type still held as its schema-document definition is replaced by its compiled
                // simple type, and the reference is retargeted so later getSimpleType() calls
                // return it.
                simpleType = ((SimpleTypeDefinition) simpleType).getSimpleType();
                simpleTypeRef.setTarget(simpleType);
            }
            SimpleType stype = simpleType;
            if (stype == null) {
                String err = "The type of attribute " + Err.wrap(getDisplayName(), 2) +
                        " has not been specified";
                compiler.error(err, this);
                result = false;
                return result;
            }
            if (stype instanceof UserSimpleType) {
                result = ((UserSimpleType) stype).validate(compiler);
            }

            // 388 is xml:id, 560 is xs:ID
            if (getFingerprint() == StandardNames.XML_ID && stype.getFingerprint() != StandardNames.XS_ID) {
                compiler.error("If the xml:id attribute is used, it must be of type xs:ID", this);
                result = false;
                return result;
            }

            // Only under language version 10 is an attribute whose built-in base is xs:ID barred
            // from having a fixed or default value.
            if (result && compiler.getLanguageVersion() == 10 &&
                    (getFixedValue() != null || getDefaultValue() != null) &&
                    stype.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
                result = false;
                return result;
            }

            // The fixed value is typed only when every earlier check passed, since conversion
            // needs a valid type.
            if (result) {
                if (getFixedValue() != null) {
                    result = makeFixedValueTyped(compiler, stype);
                }
            }

            // Runs even when result is already false, so a bad default is reported alongside
            // earlier errors. The normalized form is stored before checking, and is what later
            // serialization emits.
            if (getDefaultValue()!=null) {
                ConversionRules rules = compiler.getConfiguration().getConversionRules();
                setDefaultValue(Whitespace.applyWhitespaceNormalization(stype.getWhitespaceAction(), getDefaultValue()).toString());
                ValidationFailure err = stype.validateContent(getDefaultValue(), namespaceResolver, rules);
                if (err != null) {
                    compiler.error("Default value " + Err.wrap(getDefaultValue(), 4) +
                            " does not not conform to the attribute's type: " + err.getMessage(), this);
                    result = false;
                }
            }

            return result;
        }
    }


    /**
     * Make the fixed value typed
     *
     * @param compiler the schema compiler
     * @param stype    the simple type
     * @return true unless there was an error
     * @throws SchemaException if reporting an error fails
     */

    private boolean makeFixedValueTyped(SchemaCompiler compiler, SimpleType stype) throws SchemaException {
        boolean result = true;
        AtomicSequence fixedValue = getFixedValue();
        assert (fixedValue != null);
        // The fixed value is checked through its canonical lexical form, so the facets of the type
        // apply to that string.
        CharSequence fixedStringValue = fixedValue.getCanonicalLexicalRepresentation();
        ConversionRules rules = compiler.getConfiguration().getConversionRules();
        ValidationFailure err =
                stype.validateContent(fixedStringValue, namespaceResolver, rules);
        if (err != null) {
            String val = Err.wrap(fixedStringValue, 4);
            compiler.error("Fixed value " + val + " does not not conform to the attribute's type: " + err.getMessage(), this);
            result = false;
        }

        if (result) {
            try {
                // Namespace-sensitive types need the saved resolver to interpret prefixes in the
                // fixed value.
                if (stype.isNamespaceSensitive()) {
                    setFixedValue(
                            stype.getTypedValue(fixedValue.getStringValue(), namespaceResolver, rules));
                } else if (stype.isAtomicType()) {
                    // An atomic type converts only the first item; a fixed value for an atomic
                    // type holds one item.
                    AtomicValue v = Converter.convert(fixedValue.head(), (AtomicType) stype, rules);
                    setFixedValue(v);
                } else if (stype instanceof AnySimpleType) {
                    // Against xs:anySimpleType the value stays untyped, so comparisons are done on
                    // the string.
                    setFixedValue(new UntypedAtomicValue(fixedValue.getStringValue()));
                } else {
                    // For other types (e.g. lists or unions) the value is re-typed only if it
                    // currently holds exactly one item; otherwise it is left as it is.
                    if (getFixedValue().getLength() == 1) {
                        setFixedValue(stype.getTypedValue(fixedValue.getStringValue(), null, rules));
                    }
                }
            } catch (XPathException e) {
                compiler.error(e.getMessage(), this);
                result = false;
            }
        }
        return result;
    }

    /**
     * Test whether a given value satisfies the constraint defined by the fixed attribute.
     * The caller must supply the value of the item to be checked.
     *
     * @param value    the value to be tested
     * @param resolver the namespace declarations
     * @return true if either no fixed value is defined, or if the in-scope value is the same
     *         as the fixed value.
     * @throws net.sf.saxon.type.ValidationException
     *          if the value does not satisfy the facets of the
     *          attribute type
     */

    public boolean testFixedValue(/*@NotNull*/ CharSequence value, NamespaceResolver resolver) throws ValidationException {
        if (fixedValue == null) {
            return true;
        }
        Configuration config = getConfiguration();
        SimpleType type = getSimpleType();
        // Throws ValidationException if the instance value does not conform to the attribute's
        // type, before any comparison.
        AtomicSequence actual = type.getTypedValue(value, resolver, config.getConversionRules());
        try {
            XPathContext context = config.getConversionContext();
            // Typed values are compared, not strings: for xs:decimal a fixed value of 1 matches an
            // instance value of 1.0. Strings compare by codepoint.
            return (DeepEqual.deepEquals(
                    fixedValue.iterate(), actual.iterate(),
                    new GenericAtomicComparer(CodepointCollator.getInstance(), context),
                    context, 0));
        } catch (XPathException err) {
            // A comparison failure is treated as impossible here and escalates to an
            // AssertionError.
            throw new AssertionError(err);
        }
    }

    /**
     * Distinct objects count as the same declaration when name and source location (line, column,
     * system id) agree; this declaration's system id must not be null.
     */
    public boolean isSameDeclaration(/*@NotNull*/ AttributeDecl other) {
        return (this == other) ||
                (getFingerprint() == other.getFingerprint() &&
                        getLineNumber() == other.getLineNumber() &&
                        getColumnNumber() == other.getColumnNumber() &&
                        getSystemId().equals(other.getSystemId()));
    }

    public boolean isNillable() {
        return false;
    }

    public boolean isAbstract() {
        return false;
    }

    /**
     * Produce a serialized representation of the attribute declaration
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Registers this declaration with the serializer so other components can refer to it by
        // id.
        String id = serializer.getId(this, true);
        serializer.startElement("attribute");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            // An empty target namespace, meaning no namespace, is not written.
            if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
              serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        // Throws if the type reference is still unresolved, so serialize only after fixup.
        SimpleType type = getType();
        serializer.emitAttribute("type", serializer.getTypeLink(type));
        serializer.emitAttribute("global", isGlobal() ? "true" : "false");
        serializer.emitAttribute("inheritable", isInheritable() ? "true" : "false");
        // Only a local declaration records its containing complex type; one inside an attribute
        // group is not linked.
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }
        if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }
        if (getFixedValue() != null) {
            serializer.startElement("fixed");
            serializer.emitTypedValue(getFixedValue());
            serializer.endElement();
        }

        serializer.endElement();
    }

    public FunctionItem getComponentAsFunction() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // The property name must be a string; any other item type gives a
                // ClassCastException.
                String key = ((StringValue)arguments[0].head()).getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Attribute Declaration");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(AttributeDecl.this);
                } else if (key.equals("name")) {
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(getTargetNamespace());
                } else if (key.equals("type definition")) {
                    return UserSchemaComponent.componentAsFunction(getType());
                } else if (key.equals("scope")) {
                    Callable scopeFunction = new Callable() {
                        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                            String key = ((StringValue)arguments[0].head()).getStringValue();
                            if (key.equals("class")) {
                                return new StringValue("Scope");
                            } else if (key.equals("variety")) {
                                return new StringValue(isGlobal() ? "global" : "local");
                            } else if (key.equals("parent")) {
                                // A global declaration has no parent; a local one reports its
                                // complex type first, then its attribute group, else the empty
                                // sequence.
                                if (isGlobal()) {
                                    return EmptySequence.getInstance();
                                } else {
                                    if (getContainingComplexType() != null) {
                                        return getContainingComplexType().getComponentAsFunction();
                                    } else if (getContainingAttributeGroup() != null) {
                                        return getContainingAttributeGroup().getComponentAsFunction();
                                    } else {
                                        return EmptySequence.getInstance();
                                    }
                                }
                            } else {
                                return EmptySequence.getInstance();
                            }
                        }
                    };
                    return new CallableFunctionItem(null, 1, scopeFunction, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
                } else if (key.equals("value constraint")) {
                    // Without a fixed or default value the property is absent rather than an empty
                    // record.
                    if (getFixedValue() == null && getDefaultValue() == null) {
                        return EmptySequence.getInstance();
                    }
                    Callable constraintFunction = new Callable() {
                        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                            String key = ((StringValue)arguments[0].head()).getStringValue();
                            if (key.equals("class")) {
                                return new StringValue("Value Constraint");
                            } else if (key.equals("variety")) {
                                // When both are set, the fixed value takes precedence over the
                                // default in every property of the record.
                                return new StringValue(getFixedValue() != null ? "fixed" : "default");
                            } else if (key.equals("value")) {
                                return (getFixedValue() == null ?
                                    new StringValue(getDefaultValue()) :
                                    getFixedValue());
                            } else if (key.equals("lexical form")) {
                                // The lexical form of a fixed value is the string value of its
                                // typed form, which may differ from the text written in the
                                // schema.
                                return (getFixedValue() == null ?
                                        new StringValue(getDefaultValue()) :
                                        new StringValue(getFixedValue().getStringValueCS()));
                            } else {
                                return EmptySequence.getInstance();
                            }                            
                        }
                    };
                    return new CallableFunctionItem(null, 1, constraintFunction, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
                } else if (key.equals("inheritable")) {
                    return BooleanValue.get(isInheritable());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);
    }

}
