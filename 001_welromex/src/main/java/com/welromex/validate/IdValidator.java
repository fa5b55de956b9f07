/*
 * Sits in an event pipeline as a pass-through filter that checks XML Schema ID and IDREF rules
 * while forwarding every event to the next receiver. For each element or attribute type it picks a
 * small checker object, caches it per type, and uses it to find IDs, IDREFs, lists of them or
 * union members in the value. Attribute values are checked as they arrive, while element content
 * is buffered through characters and checked at endElement. IDs go into one document-wide set and
 * references to IDs not yet seen are held as unresolved. close reports any reference still
 * unresolved before closing the next receiver.
 */
package com.welromex.validate;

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
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * The Id Validator checks that ID attributes are unique within a document, and that ID references
 * (IDREF values) all match some ID.
 */


public class IdValidator extends ProxyReceiver {

    private ConstraintChecker constraintChecker;

    /**
     * One set per open element level, holding the IDs defined on that element, so processId can
     * tell a repeat on the same element from a clash with another element; sets are cleared and
     * reused rather than reallocated.
     */
    private Set<String>[] stack = new HashSet[20];  // using a stack avoids creating and discarding
                          // sets for each element node
    private int level = 0;

    /**
     * Every ID defined so far in the document; a value is added only the first time it is defined.
     */
    private HashSet<String> idValues = new HashSet<String>(100);
    /**
     * IDREF values seen before any matching ID; processId removes a value when its ID turns up
     * later, so only references still here at close are errors.
     */
    private HashSet<String> unresolvedRefs = new HashSet<String>(100);

    // The following instance variables relate to the element currently being processed

    private IdValueChecker currentElementChecker = null;
    /**
     * Collects the text content of the current element only when its type needs ID checking; it is
     * emptied at every endElement.
     */
    private FastStringBuffer buffer = new FastStringBuffer(64);
    private long textLocationId = 0;


    // Hashmap recording the implementation to be used for each type encountered
    private Map<SchemaType, IdValueChecker> checkerMap = new HashMap<SchemaType, IdValueChecker>(10);

    /**
     * Constructor
     *
     * @param next the next receiver in the pipeline
     */

    public IdValidator(Receiver next) {
        super(next);
    }

    public void setConstraintChecker(ConstraintChecker checker) {
        this.constraintChecker = checker;
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, int location, int properties)
            throws XPathException {
        // Checkers are shared between elements and attributes by type, so allocateChecker runs
        // only the first time a type is met.
        currentElementChecker = checkerMap.get(typeCode);
        if (currentElementChecker == null) {
            currentElementChecker = allocateChecker(typeCode);
            checkerMap.put(typeCode, currentElementChecker);
        }

        // Mapping the no-op checker to null lets characters skip buffering for elements whose
        // content can hold no ID or IDREF.
        if (currentElementChecker == SINGLETON_NON_ID_CHECKER) {
            currentElementChecker = null;
        }

        // The stack doubles when full, so entering a twenty-first nested element with 20 slots
        // copies the sets into an array of 40.
        if (stack.length <= level) {
            Set<String>[] s2 = new HashSet[stack.length * 2];
            System.arraycopy(stack, 0, s2, 0, stack.length);
            stack = s2;
        }
        if (stack[level] == null) {
            stack[level] = new HashSet<String>(4);
        } else {
            stack[level].clear();
        }
        // level now counts open elements including this one, so this element's attributes use
        // stack[level - 1], its own set.
        level++;

        nextReceiver.startElement(nameCode, typeCode, location, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (currentElementChecker != null) {
            buffer.append(chars);
        }
        // Text is forwarded whether or not it was buffered, and its location is kept so endElement
        // can report against the last text event.
        nextReceiver.characters(chars, locationId, properties);
        textLocationId = locationId;
    }

    public void endElement() throws XPathException {
        // Decrementing first means an ID held in element content is recorded in the parent's set,
        // and for the outermost element it leaves level at 0, which processId rejects.
        level--;
        if (currentElementChecker != null) {
            currentElementChecker.checkValue(buffer, textLocationId);
        }
        // Buffer and checker are reset after every element end, whether or not a check ran, so the
        // next element starts empty.
        buffer.setLength(0);
        currentElementChecker = null;
        nextReceiver.endElement();
    }

    public void attribute(NodeName nameCode, SimpleType type, CharSequence value, int locationId, int properties)
            throws XPathException {
        IdValueChecker checker = checkerMap.get(type);
        if (checker == null) {
            checker = allocateChecker(type);
            checkerMap.put(type, checker);
        }
        // Attribute values are checked before forwarding, using the same per-type cache as
        // elements.
        checker.checkValue(value, locationId);
        nextReceiver.attribute(nameCode, type, value, locationId, properties);
    }

    /**
     * One strategy per type: checkValue receives the lexical value and records IDs through
     * processId, records missing references in unresolvedRefs, or does nothing.
     */
    private interface IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException;
    }

    private class SimpleIdChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            // Surrounding whitespace is trimmed, so " a1 " and "a1" define the same ID.
            String id = Whitespace.trimWhitespace(value).toString();
            processId(id, locationId);
        }
    }

    private class SimpleIdrefChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            String id = Whitespace.trimWhitespace(value).toString();
            // A reference to an ID already defined needs no record; otherwise it waits in
            // unresolvedRefs until processId sees that ID.
            if (!idValues.contains(id)) {
                unresolvedRefs.add(id);
            }
        }
    }

    private class IdListChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            String ids = value.toString();
            // Splits on space, tab, newline and carriage return with the delimiters dropped, so
            // "a1  b2\n" yields "a1" and "b2", each checked for uniqueness in turn.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                processId(id, locationId);
            }
        }
    }

    private class IdrefListChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            String ids = value.toString();
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                if (!idValues.contains(id)) {
                    unresolvedRefs.add(id);
                }
            }
        }
    }

    /**
     * Used for list types whose item type is not itself derived from ID or IDREF, and for other
     * non-atomic simple types, when the type reports ID or IDREF content; the value is converted
     * to typed atomic values and each is classified by its own type.
     */
    private class UnionChecker implements IdValueChecker {
        private SimpleType type;
        public UnionChecker(SimpleType type) {
            this.type = type;
        }
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            Configuration config = getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            // Conversion errors propagate as XPathException; DummyNamespaceResolver is passed
            // because no in-scope namespaces are tracked here.
            SequenceIterator iter = type.getTypedValue(value, DummyNamespaceResolver.getInstance(),
                    config.getConversionRules()).iterate();
            AtomicValue val;
            while (true) {
                val = (AtomicValue)iter.next();
                if (val == null) {
                    // no more atomic values
                    return;
                }
                // otherwise check the value
                AtomicType itemType = val.getItemType();
                // Each member value is classified separately, so one value may define IDs and
                // reference others in the same call.
                if (th.isSubType(itemType, BuiltInAtomicType.ID)) {
                    processId(val.getStringValue(), locationId);
                } else if (th.isSubType(itemType, BuiltInAtomicType.IDREF)) {
                    String idref = val.getStringValue();
                    if (!idValues.contains(idref)) {
                        unresolvedRefs.add(idref);
                    }
                } // else do nothing

            }
        }
    }

    private static class NonIdChecker implements IdValueChecker {
        public void checkValue(CharSequence value, long locationId) throws XPathException {
            // no-op
        }
    }

    /**
     * One shared stateless instance; startElement recognises it by identity.
     */
    private static NonIdChecker SINGLETON_NON_ID_CHECKER = new NonIdChecker();

    /**
     * Create a checker for a given type.
     */

    private IdValueChecker allocateChecker(SchemaType type) {
        int fingerprint = type.getFingerprint();
        // The three built-in types are matched directly by fingerprint before any type-hierarchy
        // test.
        switch (fingerprint) {
            case StandardNames.XS_ID: // xs:ID
                return new SimpleIdChecker();
            case StandardNames.XS_IDREF: // xs:IDREF
                return new SimpleIdrefChecker();
            case StandardNames.XS_IDREFS: // xs:IDREFS
                return new IdrefListChecker();
            default:
                // ignore
        }
        // Any other type with a fingerprint below 1023 gets the no-op checker without further
        // inspection.
        if (fingerprint < 1023) {
            // it's not a user-defined type
            return SINGLETON_NON_ID_CHECKER;
        }
        // Or might be a union or list type or a user-defined atomic types

        Configuration config = getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        SimpleType stype;
        // For complex types only simple content can carry an ID; element-only or mixed content is
        // never checked.
        if (type.isComplexType()) {
            if (!((ComplexType) type).isSimpleContent()) {
                return SINGLETON_NON_ID_CHECKER;
            }
            stype = ((ComplexType) type).getSimpleContentType();
            assert stype != null;
        } else {
            stype = (SimpleType) type;
        }

        // The atomic test uses the original type, while the list test below uses stype, the simple
        // content type for complex types.
        if (type.isAtomicType()) {
            if (type.isIdType()) {
                return new SimpleIdChecker();
            } else if (type.isIdRefType()) {
                return new SimpleIdrefChecker();
            } else {
                return SINGLETON_NON_ID_CHECKER;
            }
        } else if (stype.isListType()) {
            SimpleType componentType = ((ListType) stype).getItemType();
            // A list whose item type derives from xs:ID is checked one whitespace-separated token
            // at a time, just as IdrefListChecker does for IDREF items.
            if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.ID)) {
                return new IdListChecker();
            } else if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.IDREF)) {
                return new IdrefListChecker();
            } else if (type.isIdType() || type.isIdRefType()) {
                return new UnionChecker(stype);
            } else {
                return SINGLETON_NON_ID_CHECKER;
            }
        } else {
            if (type.isIdType() || type.isIdRefType()) {
                return new UnionChecker(stype);
            } else {
                return SINGLETON_NON_ID_CHECKER;
            }
        }
    }

    public void close() throws XPathException {
        // If any reference is unresolved the error is reported and thrown, and the next receiver
        // is not closed; otherwise closing passes straight on.
        if (!unresolvedRefs.isEmpty()) {
            int count = unresolvedRefs.size();
            String howMany;
            String value;
            if (count == 1) {
                howMany = " is one";
                value = "value";
            } else {
                // For two or more the count is spelled in words, with a hyphen joining tens and
                // units.
                Numberer_en num = new Numberer_en();
                num.setTensUnitsSeparatorCardinal("-");
                howMany = " are " + num.toWords(count, 1);
                value = "values";
            }
            StringBuilder err = new StringBuilder("There" + howMany + " IDREF " + value + " with no corresponding ID");
            // At most ten values are listed, in the set's iteration order, which need not be
            // document order.
            if (count > 10) {
                err.append(". First ten:");
            } else {
                err.append(':');
            }
            int i = 0;
            for (String id : unresolvedRefs) {
                err.append("\n    ");
                err.append(id);
                if (++i >= 10) {
                    break;
                }
            }
            ValidationException ve = new ValidationException(err.toString());
            int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-id", "1");
            // Location 0 is passed because the unresolved references are not tied to one node.
            reportValidationError(ve, 0);
            throw ve;
        }
        nextReceiver.close();
    }

    public boolean usesTypeAnnotations() {
        return true;
    }

    /**
     * Report a validation error.
     * @param err the validation error
     * @param locationId location of the context node
     */

    protected void reportValidationError(ValidationException err, long locationId) throws ValidationException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        // An error code already set on the exception is kept; only otherwise is one chosen from
        // the host language, and other host languages leave it unset.
        if (err.getErrorCodeQName() == null) {
            int language = pipe.getHostLanguage();
            if (language == Configuration.XSLT) {
                err.setErrorCode("XTTE1555");
            } else if (language == Configuration.XQUERY) {
                err.setErrorCode("XQDY0027");
            }
        }

        SaxonLocator locator = ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        // If the listener returns normally the exception is still thrown by the caller, so
        // reporting never lets validation continue.
        try {
            listener.fatalError(err);
            err.setHasBeenReported(true);    // to inhibit any second attempt to report it
        } catch (TransformerException e) {
            err.setHasBeenReported(true);
            // When the listener itself throws, the ValidationException it carries directly or as
            // its cause is rethrown in preference to a new wrapper.
            if (e instanceof ValidationException) {
                throw (ValidationException) e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException) e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
    }

    private void processId(String id, long locationId) throws XPathException {
        // level is 0 when content of the outermost validated element is checked, because
        // endElement decrements before calling the checker.
        if (level == 0) {
            ValidationException ve = new ValidationException("An element of type xs:ID must have a parent element within the tree being validated");
            int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-id", "2");
            reportValidationError(ve, locationId);
            throw ve;
        }
        // Under XSD 1.0 any repeat is an error; otherwise a repeat passes only if the current
        // element's set already holds it, e.g. two xs:ID attributes on one element both with value
        // "x".
        if (idValues.contains(id)) {
            // it's not an error to define the same ID twice on the same element,
            // except under 1.0.
            Set<String> idsForElement = stack[level - 1];
            if (getConfiguration().getXsdVersion() == Configuration.XSD10 ||
                    !idsForElement.contains(id)) {

                ValidationException ve = new ValidationException("ID value '" + id + "' is not unique");
                int hostLanguage = getPipelineConfiguration().getHostLanguage();
                if (hostLanguage == Configuration.XSLT) {
                    ve.setErrorCode("XTTE1555");
                } else if (hostLanguage == Configuration.XQUERY) {
                    ve.setErrorCode("XQDY0027");
                }
                ve.setConstraintReference(1, "cvc-id", "2");
                reportValidationError(ve, locationId);
                throw ve;
            }
        } else {
            idValues.add(id);
            if (level >= 1) {
                stack[level - 1].add(id);
            }
        }
        // Defining an ID, new or repeated, settles any earlier forward reference, so an IDREF "x"
        // seen before its ID "x" leaves nothing to report at close.
        unresolvedRefs.remove(id);
    }
}
