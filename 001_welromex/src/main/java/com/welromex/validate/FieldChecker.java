package com.welromex.validate;

import com.welromex.stream.om.FleetingNode;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * This class gets control once it is known that a field of an identity constraint is selected.
 * The task is to extract the field value and pass it to the selectorWatch for storage in the
 * appropriate {@code currentRow}.
 */

public class FieldChecker extends Checker {

    private SelectorWatch parentWatch;
    private NamespaceResolver namespaceResolver;
    private AtomicSequence[] currentRow;
    private int column;
    private boolean matchElements;

    public FieldChecker(SelectorWatch parentWatch, Pattern selection, AtomicSequence[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.currentRow = currentRow;
        this.column = column;
        // Only node tests that can match an element (element() or node()) collect text content;
        // attribute selections arrive through notifySelectedAttribute instead.
        matchElements = ((selection.getNodeKind() == Type.ELEMENT) ||
                (selection.getNodeKind() == Type.NODE));
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    // true while processing a content of an element registered as a field
    private boolean active = false;

    // true if the most recent text event carried the nilled property
    private boolean nillableElement = false;

    // Remember the element type when the element is registered as a field.
    private SchemaType elementType;

    // accumulate the string value of the content of the element.

    private FastStringBuffer buffer = new FastStringBuffer(64);
    private long textLocationId = 0;

    int depth = 0;

    /**
     * Receive notification that the start of an element has been reached
     *
     * @param nameCode   the name of the element
     * @param typeCode   the type annotation of the element
     * @param location   integer identifying the location of this node
     * @param properties properties of the element node
     */

    public void startElement(NodeName nameCode, SchemaType typeCode, int location, int properties) throws XPathException {
        // Reset per element so a nilled flag seen on an earlier element cannot leak into this one.
        nillableElement = false;
        if (matchElements) {
            // A nonzero depth here means a nested element start inside the field element, which a
            // field value may not contain.
            if (depth > 0) {
                throw new ValidationException(
                        "An element participating as a field in a constraint cannot have child elements");
            }
            elementType = typeCode;
            active = true;
            // Clear text left over from any earlier field element handled by this checker.
            buffer.setLength(0);
        }
        depth++;
    }

    /**
     * Notify selection of an attribute node
     *
     * @param attribute the attribute node
     */

    public void notifySelectedAttribute(FleetingNode attribute, int locationId) throws XPathException {
        Configuration config = getConfiguration();
        ConversionRules rules = config.getConversionRules();
        SimpleType type = (SimpleType)attribute.getSchemaType();
        CharSequence value = attribute.getStringValue();
        // Untyped attributes are recorded as untypedAtomic values without conversion.
        if (!type.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
            AtomicSequence val;
            try {
                // Namespace-sensitive types such as QName need the resolver to expand prefixes, so
                // they are tested before the generic atomic path.
                if (type.isNamespaceSensitive()) {
                    val = type.getTypedValue(value, namespaceResolver, rules);
                } else if (type.isAtomicType()) {
                    StringConverter converter = rules.getStringConverter((AtomicType) type);
                    val = converter.convertString(value).asAtomic();
                } else {
                    val = type.getTypedValue(value, namespaceResolver, rules);
                }
            } catch (XPathException e) {
                // Conversion failures are rethrown as validation errors so they are reported as
                // invalid instance content.
                throw new ValidationException(e);
            }
            // Attributes cannot be nilled, so the nilled argument is always false here.
            parentWatch.addFieldValue(currentRow, column, val, false, locationId);
        } else {
            parentWatch.addFieldValue(currentRow, column, new UntypedAtomicValue(value), false, locationId);
        }
    }

    /**
     * Notify character data
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (active && matchElements) {
            // Only text directly inside the field element (depth 1) forms its value.
            if (depth == 1) {
                buffer.append(chars);
            }
        }
        nillableElement = (properties & ReceiverOptions.NILLABLE_ELEMENT) != 0;
        // The location of the last text event is kept and later used to report where the field
        // value came from.
        textLocationId = locationId;
    }


    /**
     * Notify the end of an element.
     */

    public void endElement() throws XPathException {
        if (active && matchElements) {
            if (depth == 1) {
                AtomicSequence val;
                SchemaType eltype = elementType;
                // With no type annotation, or an xs:anySimpleType annotation, the raw text is kept
                // untyped and not converted.
                if (eltype == null || eltype instanceof AnySimpleType) {
                    val = new UntypedAtomicValue(buffer.toString());
                } else {
                    SchemaType contentType = eltype;
                    if (eltype instanceof ComplexType) {
                        // An element-only or mixed complex type has no single atomic value to
                        // compare, which breaks cvc-identity-constraint clause 3.
                        if (!((ComplexType) eltype).isSimpleContent()) {
                            ValidationException err = new ValidationException(
                                    "The value of a field participating in an identity constraint " +
                                            "must have a simple type, or a complex type with simple content");
                            err.setConstraintReference(1, "cvc-identity-constraint", "3");
                            throw err;
                        }
                        contentType = ((ComplexType) eltype).getSimpleContentType();
                    }
                    assert contentType != null;
                    // xs:string is built directly from the buffer because no conversion is needed.
                    if (contentType.getFingerprint() == StandardNames.XS_STRING) {
                        val = StringValue.makeStringValue(buffer.toString());
                    } else if (((SimpleType)contentType).isNamespaceSensitive()) {
                        val = ((SimpleType)contentType).getTypedValue(buffer, namespaceResolver,
                                getConfiguration().getConversionRules());
                    } else if (contentType.isAtomicType()) {
                        StringConverter converter = getConfiguration().getConversionRules()
                                .getStringConverter((AtomicType) contentType);
                        // Unlike the attribute path, conversion errors here are not wrapped and
                        // propagate as the original XPathException.
                        val = converter.convertString(buffer).asAtomic();
                    } else {
                        val = ((SimpleType)contentType).getTypedValue(buffer, namespaceResolver,
                                getConfiguration().getConversionRules());
                    }
                }

                parentWatch.addFieldValue(currentRow, column, val, nillableElement, textLocationId);
            }
        }
        // Decrement for every element, matched or not, so depth stays balanced with startElement.
        depth--;
    }

    /**
     * Close the stream.
     */

    public void close() {
        active = false;
    }

    public boolean usesTypeAnnotations() {
        return true;
    }

}
