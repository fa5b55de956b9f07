package com.welromex.validate;

import com.welromex.schema.TypeReference;
import com.welromex.schema.UserUnionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
* This class checks element and attribute values that have entity-valued
 * types.
 * We record all the unparsed entities, in order to check
 * that the entity names used are declared in the DTD
*/

public class EntityValidator extends ProxyReceiver {

    /**
     * Entity declarations normally arrive before the elements, which is the order this lookup
     * relies on.
     */
    private Set<String> declaredEntities = new HashSet<String>(10);
        // set of declared entity names, to validate that references to
        // unparsed entities are declared
    private EntityChecker currentElementChecker = null;
        // EntityChecker for the current element, if applicable
    private FastStringBuffer buffer = new FastStringBuffer(64);
        // accumulates the text content of an element
    private long textLocationId = 0;
        // location id of the text node
    private Map<SchemaType, EntityChecker> checkerMap = new HashMap<SchemaType, EntityChecker>(10);
        // set of entity checkers allocates for known schema types
        // key is object schema type, value is checker

    public EntityValidator(Receiver next) {
        super(next);
    }

    public void setUnparsedEntity(String name, String uri, String publicId) throws XPathException {
        declaredEntities.add(name);
    }

    public void startElement (NodeName nameCode, SchemaType typeCode, int locationId, int properties)
    throws XPathException {
        // Checkers are cached per type, and non-entity types share a singleton that is mapped to
        // null, so characters() does not buffer text for them.
        currentElementChecker = checkerMap.get(typeCode);
        if (currentElementChecker==null) {
            currentElementChecker = allocateChecker(typeCode);
            checkerMap.put(typeCode, currentElementChecker);
        }
        if (currentElementChecker==SINGLETON_NON_ENTITY_CHECKER) {
            currentElementChecker = null;
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (currentElementChecker!=null) {
            // Text is buffered only for entity-typed elements, and the buffer is cleared at every
            // endElement, so the check covers only the text since the last end tag.
            buffer.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        // The position of the last text chunk is the one used when the value is reported.
        textLocationId = locationId;
    }


    public void endElement() throws XPathException {
        if (currentElementChecker != null) {
            currentElementChecker.checkValue(buffer, textLocationId);
        }
        // The buffer and the checker are reset at every end tag, including the end tags of nested
        // elements.
        buffer.setLength(0);
        currentElementChecker = null;
        nextReceiver.endElement();
    }

    public void attribute (NodeName nameCode, SimpleType typeCode, CharSequence value,
                                       int locationId, int properties) throws XPathException {
        EntityChecker checker = checkerMap.get(typeCode);
        if (checker==null) {
            checker = allocateChecker(typeCode);
            checkerMap.put(typeCode, checker);
        }
        // Every attribute is checked; for a non-entity type the checker is the singleton that does
        // nothing.
        checker.checkValue(value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    private EntityChecker allocateChecker(SchemaType type) {
        final int fingerprint = type.getFingerprint();
        switch (fingerprint) {
            // These are the built-in fingerprints of xs:ENTITY and xs:ENTITIES, as their labels
            // show.
            case StandardNames.XS_ENTITY:   // xs:ENTITY
                 return new SimpleEntityChecker();
            case StandardNames.XS_ENTITIES:   // xs:ENTITIES
                return new EntityListChecker();
        }
        // Fingerprints below 1023 belong to built-in types; the two entity types were handled
        // above, so no other built-in type is treated as an entity type.
        if (fingerprint<1023) {
            // it's a built-in type that definitely isn't an entity type
            return SINGLETON_NON_ENTITY_CHECKER;
        }

        Configuration config = getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        if (type.isComplexType()) {
            return SINGLETON_NON_ENTITY_CHECKER;
        }
        SimpleType stype = (SimpleType)type;
        if (type.isAtomicType()) {
            if (th.isSubType((AtomicType)type, BuiltInAtomicType.ENTITY)) {
                return new SimpleEntityChecker();
            } else {
                return SINGLETON_NON_ENTITY_CHECKER;
            }
        } else if (stype.isListType()) {
            if (isEntityType(stype, th)) {
                return new EntityListChecker();
            } else {
                return SINGLETON_NON_ENTITY_CHECKER;
            }
        } else {
             if (isEntityType(stype, th)) {
                return new UnionChecker(stype);
            } else {
                return SINGLETON_NON_ENTITY_CHECKER;
            }
        }
    }

    /**
     * Recurses through list item types and union member types; the result is true if any atomic
     * type reached derives from xs:ENTITY.
     */
    private static boolean isEntityType(SimpleType type, TypeHierarchy th) {
        if (type.isAtomicType()) {
            return th.isSubType((AtomicType)type, BuiltInAtomicType.ENTITY);
        } else if (type.isListType()) {
            return isEntityType(((ListType)type).getItemType(), th);
        } else if (type.isUnionType()) {
            UserUnionType union = (UserUnionType)type;
            for (TypeReference ref : union.getMemberTypeReferences()) {
                SimpleType mem = (SimpleType)ref.getTarget();
                if (isEntityType(mem, th)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean usesTypeAnnotations() {
        return true;
    }

       /**
     * Report a validation error, leaving the client to decide what do to about it. The client
     * may throw an exception to cause validation to be abandoned, or may return normally to
     * allow validation to continue after recording the error (or warning).
     * @param err The exception containing details of the error
     * @param locationId identifies the location of the error
     * @throws ValidationException if the client decides that validation must be abandoned
     */

    protected void reportValidationError(
            ValidationException err, long locationId) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        SaxonLocator locator = ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        try {
            // Every entity error is passed to fatalError; if the listener returns normally, the
            // caller still throws the error.
            listener.fatalError(err);
            err.setHasBeenReported(true);
        } catch (TransformerException e) {
            // The error is marked as reported before it is rethrown, so it is not reported a
            // second time further up.
            err.setHasBeenReported(true);
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
    }

    private void processEntityRef(String eref, long locationId) throws XPathException {
        if (!declaredEntities.contains(eref)) {
            ValidationException ve = new ValidationException("Value '" + eref + "' is not declared in the DTD as an unparsed entity name");
            ve.setConstraintReference(1, "cvc-simple-type", "3");
            reportValidationError(ve, locationId);
            throw ve;
        }
    }

    private interface EntityChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException;
    }

    private class SimpleEntityChecker implements EntityChecker {
        /**
        * Check the validity of an element or attribute of simple type xs:ENTITY
         * @param value the string value of the element or attribute node
         * @param locationId identifies the location of the node
         * @throws XPathException If the value is not a declared unparsed entity name
        */
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            // Leading and trailing whitespace is trimmed before the name is looked up.
            String id = Whitespace.trimWhitespace(value).toString();
            processEntityRef(id, locationId);
        }
    }

    private class EntityListChecker implements EntityChecker {
        /**
         * Check the validity of an element or attribute of type xs:ENTITY*
         * @param value the string value of the attribute or element (whitespace-separated list of tokens)
         * @param locationId identifies the location of the node
         * @throws XPathException if any of the tokens is not a declared unparsed entity name
         */
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            String ids = value.toString();
            // The value is split on space, tab, newline and carriage return, so an empty value
            // checks nothing.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                processEntityRef(id, locationId);
            }
        }
    }

    private class UnionChecker implements EntityChecker {

        private SimpleType type;

        public UnionChecker(SimpleType type) {
            this.type = type;
        }

        /**
        * Check the validity of an element or attribute that has a union type
         * involving xs:ENTITY and xs:ENTITIES
        */
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            Configuration config = getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            // The value is typed against the union, and only the atomic values whose type is
            // entity-based are checked; no namespace prefixes are resolved while typing.
            SequenceIterator iter = type.getTypedValue(value, DummyNamespaceResolver.getInstance(),
                    config.getConversionRules()).iterate();
            while (true) {
                AtomicValue val = (AtomicValue)iter.next();
                if (val==null) break;
                AtomicType itemType = val.getItemType();
                if (isEntityType(itemType, th)) {
                    processEntityRef(val.getStringValue(), locationId);
                }
            }
        }
    }


    private static class NonIdChecker implements EntityChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            // no action
        }
    }

    private static NonIdChecker SINGLETON_NON_ENTITY_CHECKER = new EntityValidator.NonIdChecker();

}
