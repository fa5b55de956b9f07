package com.welromex.validate;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * Handles the attributes in the schema-instance namespace of each element start tag before the
 * element reaches the validation stack: xsi:schemaLocation and xsi:noNamespaceSchemaLocation cause
 * the schema documents they name to be loaded (unless a schema for the namespace is already
 * available, or the parse options say they are to be ignored); xsi:type is resolved to a schema
 * type, recorded in the validation context; xsi:nil tells the validation stack whether the element
 * is nilled. Errors found here are handed to the validation stack, which reports them unless the
 * element turns out to be skipped.
 * <p/>
 * The attributes are read from the start tag buffer, which is upstream of this filter and holds the
 * whole start tag when the startElement event arrives here.
 */

public class XSIAttributeHandler extends ProxyReceiver {

    private ValidationContext validationContext;

    public XSIAttributeHandler(Receiver next) {
        super(next);
    }

    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties)
            throws XPathException {
        // The buffer comes from the shared context and must sit upstream, so that the whole start
        // tag is already buffered here.
        StartTagBufferEE stb = validationContext.getStartTagBuffer();
        // A fresh list is created for every element, even when it stays empty. This replaces the
        // previous element's errors in the validation stack.
        List<ValidationException> errors = new ArrayList<ValidationException>(2);
        boolean nilled = false;
        SchemaType xsiType = null;
        // Without any schema-instance attribute, all the lookups are skipped. The type is then
        // null and the element is not nilled.
        if (stb != null && stb.hasAttributeInNamespace(NamespaceConstant.SCHEMA_INSTANCE)) {
            PipelineConfiguration pipe = getPipelineConfiguration();
            // Schemas are loaded before xsi:type is resolved, so a type defined in a newly loaded
            // schema can be found.
            if (pipe.getParseOptions().isUseXsiSchemaLocation()) {
                String locations = stb.getAttribute(NamespaceConstant.SCHEMA_INSTANCE, "schemaLocation");
                if (locations != null) {
                    loadSchemas(locations, false, locationId);
                }
                String noNamespace = stb.getAttribute(NamespaceConstant.SCHEMA_INSTANCE, "noNamespaceSchemaLocation");
                if (noNamespace != null) {
                    loadSchemas(noNamespace, true, locationId);
                }
            }
            String type = stb.getAttribute(NamespaceConstant.SCHEMA_INSTANCE, "type");
            if (type != null) {
                xsiType = resolveType(Whitespace.trim(type), stb, errors);
            }
            String nil = stb.getAttribute(NamespaceConstant.SCHEMA_INSTANCE, "nil");
            if (nil != null) {
                String n = Whitespace.trim(nil);
                // Only "true" and "1", after trimming, count as nilled. Any other value, valid or
                // not, leaves the element not nilled, and no error is raised here.
                nilled = "true".equals(n) || "1".equals(n);
            }
        }
        // The type is set on every element, including to null, so an earlier element's xsi:type
        // never carries over.
        validationContext.setXSIType(xsiType);
        // Errors and the nil flag are handed on only when the next receiver is the validation
        // stack.
        if (nextReceiver instanceof ValidationStack) {
            ((ValidationStack) nextReceiver).setXsiValidationErrors(errors);
            ((ValidationStack) nextReceiver).setIsNilled(nilled);
        }
        nextReceiver.startElement(elemName, typeCode, locationId, properties);
    }

    /**
     * Resolve the value of xsi:type to a schema type
     * @return the type, or null (after recording an error) if the name is invalid or no such type
     * is known
     */

    private SchemaType resolveType(String lexicalName, StartTagBufferEE stb, List<ValidationException> errors) {
        NameChecker checker = getConfiguration().getNameChecker();
        String[] parts;
        try {
            // parts[0] is the prefix, empty when there is none, and parts[1] is the local name.
            // For example, "xs:integer" gives "xs" and "integer".
            parts = checker.getQNameParts(lexicalName);
        } catch (QNameException e) {
            ValidationException ve = new ValidationException(
                    "The value of xsi:type " + Err.wrap(lexicalName, Err.VALUE) + " is not a valid QName");
            ve.setConstraintReference(1, "cvc-elt", "4.1");
            errors.add(ve);
            return null;
        }
        // The true flag lets an empty prefix take the default namespace.
        String uri = stb.getURIForPrefix(parts[0], true);
        if (uri == null) {
            ValidationException ve = new ValidationException(
                    "The prefix of the xsi:type value " + Err.wrap(lexicalName, Err.VALUE) + " is not declared");
            ve.setConstraintReference(1, "cvc-elt", "4.1");
            errors.add(ve);
            return null;
        }
        // The fingerprint drops the prefix, so the type is found whatever prefix names it.
        int fp = getNamePool().allocate(parts[0], uri, parts[1]) & NamePool.FP_MASK;
        SchemaType type = getConfiguration().getSchemaType(fp);
        if (type == null) {
            ValidationException ve = new ValidationException(
                    "Unknown type " + Err.wrap(lexicalName) + " named in xsi:type");
            ve.setConstraintReference(1, "cvc-elt", "4.2");
            errors.add(ve);
        }
        return type;
    }

    /**
     * Load the schema documents named in xsi:schemaLocation (pairs of namespace and location) or
     * xsi:noNamespaceSchemaLocation, for each namespace whose schema is not yet available. A
     * document that cannot be loaded gives a warning: the locations are only hints.
     */

    private void loadSchemas(String value, boolean noNamespace, int locationId) throws XPathException {
        // The linked map keeps namespaces in order of first appearance. All locations given for
        // one namespace are loaded together.
        Map<String, List<String>> byNamespace = new LinkedHashMap<String, List<String>>();
        StringTokenizer st = new StringTokenizer(value, " \t\r\n");
        while (st.hasMoreTokens()) {
            // For schemaLocation, tokens alternate between namespace and location. For example, "a
            // b c" gives the pair (a, b), then a warning for "c", and any later tokens are
            // ignored. For noNamespaceSchemaLocation, each token is a location for the empty
            // namespace.
            String ns = noNamespace ? "" : st.nextToken();
            if (!st.hasMoreTokens()) {
                warning("The xsi:schemaLocation attribute must contain pairs of namespace and location", locationId);
                break;
            }
            String location = st.nextToken();
            List<String> list = byNamespace.get(ns);
            if (list == null) {
                list = new ArrayList<String>(1);
                byNamespace.put(ns, list);
            }
            list.add(location);
        }
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        // Relative locations are resolved against this filter's system id, or else against the
        // system id of the event's location.
        String base = getSystemId();
        if (base == null) {
            base = getPipelineConfiguration().getLocationProvider() == null ? null :
                    getPipelineConfiguration().getLocationProvider().getSystemId(locationId);
        }
        for (Map.Entry<String, List<String>> entry : byNamespace.entrySet()) {
            // A namespace whose schema is already available is skipped, even if different
            // locations are given.
            if (config.isSchemaAvailable(entry.getKey())) {
                continue;
            }
            try {
                config.readMultipleSchemas(getPipelineConfiguration(), base, entry.getValue(), entry.getKey());
            } catch (SchemaException e) {
                warning("Failed to load a schema document from " + entry.getValue() + ": " + e.getMessage(), locationId);
            }
        }
    }

    private void warning(String message, int locationId) throws XPathException {
        ValidationException ve = new ValidationException(message);
        if (getPipelineConfiguration().getLocationProvider() != null) {
            ve.setSourceLocator(new ExpressionLocation(ExpressionLocation.getSourceLocator(
                    locationId, getPipelineConfiguration().getLocationProvider())));
        }
        try {
            getPipelineConfiguration().getErrorListener().warning(ve);
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }
    }
}
