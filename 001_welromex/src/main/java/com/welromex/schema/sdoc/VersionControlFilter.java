/*
 * Removes elements from a schema document's event stream when their attributes in the schema
 * versioning namespace rule them out for this compiler's XSD version or for the types and facets
 * it knows. At each start tag it reads the buffered attributes and decides whether to skip the
 * element. From then on, depthOfHole counts nesting inside the skipped subtree, so its events are
 * swallowed until the count returns to zero. An excluded xs:schema element is kept but emptied.
 * Bad attribute values are reported as they are met and become one exception at endDocument.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.SchemaCompiler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.DecimalValue;

public class VersionControlFilter extends ProxyReceiver {

    /**
     * Gives the current start tag's full attribute set and namespaces at startElement time, before
     * the attribute events themselves arrive; it must be set before the first startElement.
     */
    private StartTagBuffer startTag;
    private SchemaCompiler compiler;
    /**
     * Zero while events pass through, otherwise the depth inside a dropped subtree: a dropped
     * element with one child goes 1, 2, 1, 0 across its start, the child's start, the child's end
     * and its own end.
     */
    private int depthOfHole = 0;
    /**
     * Set when xs:schema itself is excluded, so that its descendants are dropped while the schema
     * tag stays.
     */
    private boolean emptySchemaElement = false;
    private NameChecker nameChecker;
    private DecimalValue thisVersion;
    private boolean isXSD11;
    /**
     * Lets every bad attribute be reported before endDocument fails once.
     */
    private boolean foundErrors;


    public VersionControlFilter(SchemaCompiler compiler, Receiver next) {
        super(next);
        this.compiler = compiler;
        int xsdVersion = compiler.getLanguageVersion();
        // Version 10 maps to 1.0 and any other value maps to 1.1 for the version comparisons,
        // whereas isXSD11 requires exactly 11.
        thisVersion = new DecimalValue(new BigDecimal(xsdVersion == 10 ? "1.0" : "1.1"));
        isXSD11 = xsdVersion == 11;
    }

    public void setStartTagBuffer(StartTagBuffer startTag) {
        this.startTag = startTag;
    }

    public void open() throws XPathException {
        // open must run before any startElement that parses a QName list, because the parsing uses
        // this checker.
        nameChecker = getConfiguration().getNameChecker();
        nextReceiver.open();
    }

    public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties)
            throws XPathException {
        // Inside an emptied schema, every start tag deepens the hole and endElement undoes it, so
        // the schema's own end tag arrives at depth zero and is forwarded.
        if (emptySchemaElement) {
            depthOfHole++;
            return;
        }
        boolean ignore = false;
        if (depthOfHole == 0) {
            AttributeCollection atts = startTag.getAllAttributes();
            int numberOfAttributes = atts.getLength();
            attributeLoop:
            for (int index = 0; index < numberOfAttributes; index++) {
                if (atts.getNodeName(index).isInNamespace("http://www.w3.org/2007/XMLSchema-versioning")) {
                    String localName = atts.getNodeName(index).getLocalPart();
                    try {
                        if (localName.equals("minVersion")) {
                            DecimalValue dv = parseDecimalValue(atts.getValue(index));
                            // minVersion is inclusive: with thisVersion 1.0 and minVersion 1.1 the
                            // comparison is negative and the element is skipped, while minVersion
                            // 1.0 keeps it.
                            if (thisVersion.compareTo(dv) < 0) {
                                ignore = true;
                                break;
                            }
                        } else if (localName.equals("maxVersion")) {
                            DecimalValue dv = parseDecimalValue(atts.getValue(index));
                            // maxVersion is exclusive: thisVersion 1.1 against maxVersion 1.1
                            // compares equal, so the element is skipped, while maxVersion 1.2
                            // keeps it.
                            if (thisVersion.compareTo(dv) >= 0) {
                                ignore = true;
                                break;
                            }
                        } else if (localName.equals("typeAvailable")) {
                            // Prefixes resolve against the start tag's namespaces. One unknown
                            // type drops the element, and an empty list keeps it. The labelled
                            // break stops the check of further attributes.
                            Set<StructuredQName> typesAvailable = parseListOfQNames(atts.getValue(index), nameChecker, startTag);
                            for (StructuredQName name : typesAvailable) {
                                if (!isAutomaticallyKnownTypeName(name)) {
                                    ignore = true;
                                    break attributeLoop;
                                }
                            }

                        } else if (localName.equals("typeUnavailable")) {
                            Set<StructuredQName> typesUnavailable = parseListOfQNames(atts.getValue(index), nameChecker, startTag);
                            // The element is dropped if all listed types are known, because then
                            // none is unavailable. An unknown type means this attribute keeps the
                            // element, and its other attributes are still checked.
                            boolean allTypesKnown = true;
                            for (StructuredQName name : typesUnavailable) {
                                if (!isAutomaticallyKnownTypeName(name)) {
                                    allTypesKnown = false;
                                    break;
                                }
                            }
                            if (allTypesKnown) {
                                ignore = true;
                                break;
                            }
                        } else if (localName.equals("facetAvailable")) {
                            // Same rule as typeAvailable, with the names tested as facets.
                            Set<StructuredQName> facetsAvailable = parseListOfQNames(atts.getValue(index), nameChecker, startTag);
                            for (StructuredQName name : facetsAvailable) {
                                if (!isKnownFacetName(name)) {
                                    ignore = true;
                                    break attributeLoop;
                                }
                            }
                        } else if (localName.equals("facetUnavailable")) {
                            Set<StructuredQName> facetsUnavailable = parseListOfQNames(atts.getValue(index), nameChecker, startTag);
                            // An empty list leaves this true, so an empty facetUnavailable drops
                            // the element, as does a list of facets that isKnownFacetName all
                            // accepts.
                            boolean allFacetsKnown = true;
                            for (StructuredQName name : facetsUnavailable) {
                                if (!isKnownFacetName(name)) {
                                    allFacetsKnown = false;
                                    break;
                                }
                            }
                            if (allFacetsKnown) {
                                ignore = true;
                                break;
                            }
                        } else {
                            ExpressionLocation loc = new ExpressionLocation(getPipelineConfiguration().getLocationProvider(), locationId);
                            // Unknown names in the versioning namespace only warn and do not
                            // decide whether the element is kept.
                            compiler.warning("Unrecognized attribute name " + atts.getQName(index), loc);
                        }

                    } catch (XPathException e) {
                        ExpressionLocation loc = new ExpressionLocation(getPipelineConfiguration().getLocationProvider(), locationId);
                        try {
                            compiler.error("Invalid value for attribute " + atts.getQName(index) + ": " + e.getMessage(), loc);
                            foundErrors = true;
                        } catch (SchemaException err) {
                            // no action
                        }
                    }
                }
            }
            if (ignore) {
                // The schema tag is still forwarded, so downstream sees an empty schema element;
                // any other excluded element is withheld and opens a hole of depth 1.
                if (elemName.equals(XS_SCHEMA)) {
                    emptySchemaElement = true;
                } else {
                    depthOfHole = 1;
                    return;
                }
            }
            nextReceiver.startElement(elemName, typeCode, locationId, properties);

        } else {
            depthOfHole++;
        }

    }

    private static FingerprintedQName XS_SCHEMA = new FingerprintedQName(
            "xs", "http://www.w3.org/2001/XMLSchema", "schema", StandardNames.XS_SCHEMA);

    /**
     * Namespace, attribute, startContent and character events belong to the current element or its
     * content, so each is forwarded only at depth zero.
     */
    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.namespace(namespaceBinding, properties);
        }
    }

    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    public void startContent() throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.startContent();
        }
    }

    public void endElement() throws XPathException {
        // A dropped element's own end tag brings the depth from 1 to 0 and is not forwarded.
        if (depthOfHole > 0) {
            depthOfHole--;
        } else {
            nextReceiver.endElement();
        }
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

    /**
     * Processing instructions and comments are dropped everywhere, not only inside holes.
     */
    public void processingInstruction(String target, CharSequence data, int locationId, int properties) {
        // ignore
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        // ignore
    }

    public void endDocument() throws XPathException {
        // The document end goes downstream first; only then does the error flag fail the run.
        super.endDocument();
        if (foundErrors) {
            throw new XPathException("One or more errors were found in the content of schema versioning attributes");
        }
    }

    private DecimalValue parseDecimalValue(String value) throws ValidationException {
        // asAtomic throws ValidationException when the text is not a valid decimal.
        return (DecimalValue) DecimalValue.makeDecimalValue(value, true).asAtomic();
    }

    private Set<StructuredQName> parseListOfQNames(String value, NameChecker checker, NamespaceResolver resolver) throws XPathException {
        Set<StructuredQName> result = new HashSet<StructuredQName>(4);
        // Splits on XML whitespace. The set collapses duplicates, and a blank value gives an empty
        // set.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            StructuredQName val = StructuredQName.fromLexicalQName(tok, true, false, checker, resolver);
            result.add(val);
        }
        return result;
    }

    private boolean isKnownFacetName(StructuredQName name) {
        String localName = name.getLocalPart();
        // Known means an XSD-namespace facet for the active version, or Saxon's preprocess facet.
        return ("http://www.w3.org/2001/XMLSchema".equals(name.getURI()) && Facet.isFacetName(localName, isXSD11 ? 11 : 10)) ||
                ("http://saxon.sf.net/".equals(name.getURI()) && localName.equals("preprocess"));
    }

    private boolean isAutomaticallyKnownTypeName(StructuredQName name) {
        int fp = StandardNames.getFingerprint(name.getURI(), name.getLocalPart());
        // A fingerprint of -1 means the name is not standard; xs:error counts as known only under
        // XSD 1.1.
        return fp != -1
                && BuiltInType.getSchemaType(fp) != null
                && ( isXSD11 || fp != StandardNames.XS_ERROR);
    }

}
