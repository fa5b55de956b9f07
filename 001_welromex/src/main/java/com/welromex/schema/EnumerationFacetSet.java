/*
 * Gathers every enumeration value of one simple type into a single facet. Each value is kept in
 * three forms: the typed sequence, its schema-comparable key and the original lexical string, and
 * addEnumerationValue fills all three together. testAtomicValue and testListValue check membership
 * through the comparable keys, so a value matches when it is equal under schema comparison even if
 * it is written differently. The typed list drives getValue and serialization, while the strings
 * feed getSharedInstance and the function-item view.
 */
package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

public class EnumerationFacetSet extends Facet {

    /**
     * The set of comparable keys gives hash lookups for membership tests. A duplicate value
     * collapses to one key here but is still added to both lists.
     */
    HashSet<Comparable> allowedValues = new HashSet<Comparable>(20);
    List<AtomicSequence> allowedTypedValues = new ArrayList<AtomicSequence>(20);
    List<String> stringValues = new ArrayList<String>(20);

    public EnumerationFacetSet() {

    }

    public String getName() {
        return "enumeration";
    }

    public void addEnumerationValue(AtomicSequence val, String stringValue) {
        allowedTypedValues.add(val);
        allowedValues.add(val.getSchemaComparable());
        stringValues.add(stringValue);
    }

    /**
     * Appends each typed value followed by ", " and then cuts off the last two characters. For
     * example, the values a and b produce "a, b".
     */
    public String getValue() {
        FastStringBuffer sb = new FastStringBuffer(64);
        for (AtomicSequence v : allowedTypedValues) {
            sb.append(v.getStringValue());
            sb.append(", "); //$NON-NLS-1$
        }
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    /**
     * Each value was already checked by its own EnumerationFacet before being added here, so this
     * method does nothing.
     */
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // no action; already done in each enumeration facet
    }

    public boolean testAtomicValue(AtomicValue value) {
        return allowedValues.contains(value.getSchemaComparable());
    }

    public boolean testListValue(AtomicSequence value) {
        return allowedValues.contains(value.getSchemaComparable());
    }

    /**
     * Returns the stored string that equals value, so callers can reuse one String instance per
     * enumeration value. A string not in the list is returned as passed. The search is linear in
     * the number of values.
     */
    public String getSharedInstance(String value) {
        for (String s : stringValues) {
            if (s.equals(value)) {
                return s;
            }
        }
        return value;
    }

    /**
	 * Serialize this facet
	 * 
	 * @param serializer
	 *            The serializer used to produce the output
	 * @throws XPathException
	 *             When serializing fails
	 */
	public void serializeFacet(SchemaModelSerializer serializer)
			throws XPathException {
		// Writes one enumeration element per typed value, including duplicates. Every item of the
		// value is scanned so that each QName item's prefix and URI are declared on the element.
		// The namespaceSensitive attribute tells a reader that the value string depends on those
		// bindings.
		for (AtomicSequence v : allowedTypedValues) {
			serializer.startElement("enumeration");
			boolean namespaceSensitive = false;
			SequenceIterator iter = v.iterate();
			while (true) {
				AtomicValue av = (AtomicValue) iter.next();
				if (av == null) {
					break;
				}
				if (av instanceof QualifiedNameValue) {
					String prefix = ((QualifiedNameValue) av).getPrefix();
					String uri = ((QualifiedNameValue) av).getNamespaceURI();
					serializer.declareNamespace(prefix, uri);
					namespaceSensitive = true;
				}
			}

			serializer.emitAttribute("value", v.getStringValue());
			if (namespaceSensitive) {
				serializer.emitAttribute("namespaceSensitive", "true");
			}

			serializer.endElement();
		}
	}

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        // The function takes one key string. "class" gives the facet name, "implementation" wraps
        // this object, "value" gives the lexical strings in the order they were added, and any
        // other key gives an empty sequence.
        Callable callable = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue(EnumerationFacetSet.this);
                } else if (key.equals("value")) {
                    List<StringValue> list = new ArrayList<StringValue>();
                    for (String s : stringValues) {
                        list.add(new StringValue(s));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
