package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Class representing a notation in the schema
 */

public class Notation extends SchemaStructure
    implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Either identifier may be null; serialize and the function view both leave a null identifier
     * out.
     */
    private String notationSystemId;
    private int nameCode;
    private String notationPublicId;

    /**
     * Constructor
     */

    public Notation(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    /**
     * Set the name code
     * @param nameCode name code of the notation
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the fingerprint of the notation
     *
     * @return the fingerprint
     */

    public int getFingerprint() {
        // Masking with FP_MASK leaves only the fingerprint part of the name code.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Set the system identifier
     *
     * @param systemId the system identifier
     */

    public void setNotationSystemId(String systemId) {
        this.notationSystemId = systemId;
    }

    /**
     * Set the public identifier
     *
     * @param publicId the public identifier
     */

    public void setNotationPublicId(String publicId) {
        this.notationPublicId = publicId;
    }

    /**
     * Get the system identifier
     *
     * @return the system identifier of this notation
     */

    public String getNotationSystemId() {
        return notationSystemId;
    }

    /**
     * Get the public identifier
     *
     * @return the public identifier of this notation
     */

    public String getNotationPublicId() {
        return notationPublicId;
    }

    /**
     * Get the name of this notation
     *
     * @return the name of this notation
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Check that this declaration is self-consistent. A notation needs no checks,
     * so this always succeeds.
     *
     * @param compiler the schema compiler
     */

    public boolean validate(SchemaCompiler compiler) {
        return true;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        setFixupStatus(3);
        return true;
    }

    public void elaborate(SchemaCompiler compiler) {
        // no action
    }

    /**
     * Method required by the serializable interface
     *
     * @param serializer the model serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("notation");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is omitted when the namespace is null or empty.
        if (getTargetNamespace()!=null && getTargetNamespace().length()>0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        if (notationPublicId != null) {
            serializer.emitAttribute("publicId", notationPublicId);
        }
        if (notationSystemId != null) {
            serializer.emitAttribute("systemId", notationSystemId);
        }
        serializer.endElement();
    }

    /**
     * Return a representation of this schema component as a function item (of XDM type function(kv:kvmap) as item()*)
     *
     * @return a FunctionItem (specifically, a Callable wrapped in a CallableFunctionItem) that,
     * when called, takes an argument whose string value is the
     * property name of an overview function defined in the XDM Schema specification,
     * and returns the value of that overview function. This is represented in its property form.
     */
    @Override
    public FunctionItem getComponentAsFunction() {
        // An unrecognised key returns an empty sequence. A null identifier also gives an empty
        // sequence rather than an anyURI value.
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Notation Declaration");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(Notation.this);
                }  else if (key.equals("name")) {
                    return new StringValue(Notation.this.getName(), BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(Notation.this.getTargetNamespace());
                } else if (key.equals("system identifier")) {
                    return Notation.this.getNotationSystemId() == null ?
                            EmptySequence.getInstance() : new AnyURIValue(Notation.this.getNotationSystemId());
                } else if (key.equals("public identifier")) {
                    return Notation.this.getNotationPublicId() == null ?
                            EmptySequence.getInstance() : new AnyURIValue(Notation.this.getNotationPublicId());

                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);
    }


}
