/*
 * Validates the children of an element whose complex type has an xs:all content model, and passes
 * each event on with the type annotation it chose. The constructor reads the group's count tables.
 * startElement counts each child against its declared particle, then against the group's element
 * wildcards, then against the type's open-content wildcard, and picks a child validator.
 * characters enforces mixed or element-only content, and endElement compares the counters with the
 * minima. setPipelineConfiguration must run before characters, because it sets the
 * whitespace-stripping flag.
 */
package com.welromex.validate;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntToIntMap;

/**
 * Validator class for validating that the sequence of child elements matches the allowed
 * values defined in an <code>xs:all</code> group.
 * <p/>
 * This version of the class accepts elements declared in the expanded content, and also
 * elements declared in the wildcard content.
 */

public class AllElementValidator extends AttributeValidator {

    private UserComplexType type;
    private AllModelGroup allGroup;
    boolean mixed;
    /**
     * Starts true and is cleared by any child element or by character data in mixed content;
     * whitespace in element-only content leaves it set, so such an element can still pass as empty
     * when the group is emptiable.
     */
    boolean empty = true;
    /**
     * True when the xs:all particle can match no content at all; together with empty it decides
     * whether the minOccurs checks in endElement run.
     */
    boolean emptiable;
    /**
     * The first slots count matches for each group wildcard, in list order, and the remaining
     * slots count matches for declared element particles; a slot is set to Integer.MIN_VALUE once
     * an excess has been reported for it.
     */
    int[] counters;
    /**
     * Set from the configuration, not from the schema.
     */
    boolean ignoreIgnorable;
    /**
     * Becomes true once a child matches open content with mode=suffix; after that, any child that
     * matches a particle or a group wildcard is reported.
     */
    boolean inOpenSuffix;

    /**
     * Construct an AllElementValidator for a complex type whose content is an xs:all group
     *
     * @param type            the complex type against which content is validated
     * @param nextReceiver    The next receiver in the pipeline
     * @throws ValidationException if the type contains unresolved references
     */

    protected AllElementValidator(UserComplexType type, Receiver nextReceiver)
            throws ValidationException {
        super(nextReceiver);
        try {
            this.type = type;
            mixed = type.isMixedContent();
            setAnnotation(type);
            setAttributeGroup(type.getCombinedAttributeGroup());
            ModelGroupParticle allParticle = type.getAllCompositor();
            // A missing compositor raises IllegalStateException, not a ValidationException, so
            // callers must only use this validator for types that have an xs:all group.
            if (allParticle == null) {
                throw new IllegalStateException("Calling xs:all validator, cannot find xs:all compositor");
            }
            allGroup = (AllModelGroup) allParticle.getGroup();
            emptiable = allParticle.isEmptiable();
            // The minima array covers both wildcard slots and particle slots, so sizing by it
            // gives every slot a zero-initialised counter.
            counters = new int[allGroup.getMinima().length];
        } catch (UnresolvedReferenceException e) {
            // Unresolved schema references surface to callers as validation failures.
            throw new ValidationException(e);
        }
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // A non-zero stripping setting means whitespace-only text in element-only content is
        // dropped instead of being forwarded.
        ignoreIgnorable = getConfiguration().getStripsWhiteSpace() != 0;
    }

    /**
     * Get the type against which this validator is validating.
     *
     * @return the type
     */

    public SchemaType getSchemaType() {
        return type;
    }

    public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties) throws XPathException {
        Configuration config = getConfiguration();
        NamePool pool = config.getNamePool();
        SchemaType annotation = null;
        final int nameCode = elemName.allocateNameCode(pool);
        // Only the fingerprint part of the name code is used, and it is the key for both the
        // counter map and the declaration map.
        final int key = nameCode & NamePool.FP_MASK;
        empty = false;

        IntToIntMap counterMap = allGroup.getCounterMap();
        int counter = counterMap.get(key);
        // The map returns its default value when no particle declares this name, which is how an
        // undeclared child is detected.
        boolean foundElementParticle = counter != counterMap.getDefaultValue();
        boolean exhausted = !foundElementParticle;
        if (foundElementParticle) {
            // declared in a particle
            int count = ++counters[counter];
            final int max = allGroup.getMaxima()[counter];
            // A maximum of -1 means unbounded. For example, with maxOccurs 1 the second occurrence
            // gives count 2 > 1, so exhausted is true and the element is tried against the
            // wildcards, which may still accept it.
            exhausted = (max != -1 && count > max);
        }

        if (exhausted) {
            // not declared in any particle, or its maxOccurs has been exceeded

            // see if there is a matching element wildcard

            List<ElementWildcard> wildcards = allGroup.getWildcards();
            int w = 0;
            // Wildcards are tried in list order and the first match wins; its position w is also
            // its counter slot.
            for (ElementWildcard wildcard : wildcards) {
                if (wildcard.getWildcard().matches(nameCode & NamePool.FP_MASK, true, config, type)) {
                    if (inOpenSuffix) {
                        reportNotAllowedInSuffix(nameCode, locationId);
                    }
                    int found = ++counters[w];
                    int wmax = wildcard.getMaxOccurs();
                    if (wmax != -1 && found > wmax) {
                        reportExcess(pool, nameCode, locationId, wmax);
                        // Setting the slot to MIN_VALUE keeps later counts negative, so the same
                        // wildcard is not reported as in excess again, and endElement skips its
                        // minOccurs check.
                        counters[w] = Integer.MIN_VALUE;
                    }
                    annotation = processWildcardTerm(wildcard.getWildcard(), nameCode, locationId);
                    break;
                }
                w++;
            }

            if (annotation == null) {

                // see if there is matching open content wildcard
                Wildcard openWildcard = type.getOpenContentWildcard();
                if (openWildcard != null &&
                        openWildcard.matches(nameCode & NamePool.FP_MASK, true, config, type)) {
                    annotation = processWildcardTerm(openWildcard, nameCode, locationId);
                    // open content mode 3 is mode=suffix
                    inOpenSuffix = type.getOpenContentMode() == 3;
                }

            }

            if (annotation == null) {
                // still not matched
                if (foundElementParticle) {
                    // matched a particle but its maxOccurs was exceeded
                    reportExcess(pool, nameCode, locationId, allGroup.getMaxima()[counter]);
                    // From here on, further occurrences of this name are not exhausted (MIN_VALUE
                    // + 1 is not above the maximum), so they are validated against the declaration
                    // without another report.
                    counters[counter] = Integer.MIN_VALUE;
                } else {
                    String reason = "";
                    // A detailed reason is added only when there is exactly one wildcard; with
                    // none or several, the message has no reason suffix.
                    if (wildcards.size() == 1) {
                        Iterator it = wildcards.iterator();
                        ElementWildcard wildcard = (ElementWildcard) it.next();
                        reason = ". " + wildcard.getWildcard().reasonForNonMatch(
                                nameCode & NamePool.FP_MASK, true, config, type);
                    }
                    reportNotAllowed(pool, nameCode, locationId, reason);
                }
                // If reporting returns, the unmatched child is validated laxly as xs:anyType so
                // that validation can continue through its subtree.
                childValidator = new AnyTypeValidator(getUnderlyingReceiver());
                annotation = AnyType.getInstance();
            }

        } else {
            if (inOpenSuffix) {
                reportNotAllowedInSuffix(nameCode, locationId);
            }
            // The particle is within its maximum, so its declaration is looked up by fingerprint;
            // makeChildValidator sets childValidator, and that validator's annotation is what gets
            // passed downstream.
            ElementDecl contextDeterminedDeclaration = (ElementDecl)allGroup.getDeclarationMap().get(key);
            makeChildValidator(contextDeterminedDeclaration, nameCode, locationId, 0);
            annotation = childValidator.getAnnotation();
        }
        super.startElement(elemName, annotation, locationId, properties);
    }

    private void reportExcess(NamePool pool, int nameCode, int locationId, int maxAllowed) throws XPathException {
        ValidationException ve = new ValidationException("Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                " exceeds limits defined in xs:all group: maxOccurs is " + maxAllowed);
        // Both excess cases, from a wildcard or from a particle, cite the same constraint and show
        // the maximum that was exceeded.
        ve.setConstraintReference(1, "cvc-model-group", "1");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    private void reportNotAllowed(NamePool pool, int nameCode, int locationId, String reason) throws XPathException {
        ValidationException ve = new ValidationException("Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                " is not allowed in the content of the xs:all group" + reason);
        ve.setConstraintReference(1, "cvc-complex-content", "1");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    private void reportNotAllowedInSuffix(int nameCode, int locationId) throws XPathException {
        ValidationException ve = new ValidationException("Element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                " cannot appear in the content of the xs:all group after an element that matches open content with mode=suffix");
        ve.setConstraintReference(1, "cvc-complex-content", "2");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    /**
     * Get the active child validator, if it has been determined
     */

    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {

        // The nil check runs before the mixed test, so it applies to both mixed and element-only
        // content.
        noCharactersWhenNil(locationId);

        if (mixed) {
            nextReceiver.characters(chars, locationId, properties);
            empty = false;
        } else {
            // In element-only content, whitespace is allowed and any other text is an error.
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                ValidationException ve = new ValidationException(
                    "The content model for the type " + type.getDescription() +
                    " does not allow character content");
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                ve.setSchemaType(type);
                reportValidationError(ve, true, locationId);
            }
        }
    }


    public void endElement() throws XPathException {
        // The checks are skipped only when the element had no children and the particle is
        // emptiable, or when the element is nil.
        if (!empty || !emptiable) {
            if (!isNil()) {
                // check that all the elements that were required have appeared
                List<ElementWildcard> wildcards = allGroup.getWildcards();
                int[] minima = allGroup.getMinima();
                // Particle slots start after the wildcard slots, so the loop begins at the number
                // of wildcards.
                for (int i = wildcards.size(); i < counters.length; i++) {
                    int found = counters[i];
                    if (found < minima[i]) {
                        // A negative count marks a slot already reported as in excess, so no
                        // minimum error is added for it.
                        if (found >= 0) {
                            String name = getConfiguration().getNamePool().getDisplayName(allGroup.getNameCodes()[i]);
                            String container;
                            // With no containing element recorded, the message names the type
                            // instead: its declaring element if the type is anonymous, otherwise
                            // its description.
                            if (getContainingElement() == -1) {
                                if (type.isAnonymousType()) {
                                    int nc = type.getContainingDeclarationName();
                                    container = "element " + getNamePool().getDisplayName(nc);
                                } else {
                                    container = "element of type " + type.getDescription();
                                }
                            } else {
                                container = getContainingElementName();
                            }
                            // For example, minOccurs 2 with one occurrence gives "has 1 occurrence
                            // but minOccurs is 2", and zero occurrences give "is not present".
                            String msg = "In content of " + container + ": " +
                                    "element " + Err.wrap(name, Err.ELEMENT) +
                                    (found == 0 ? " is not present" :
                                     " has " + found + " occurrence" + (found == 1 ? "" : "s") +
                                     " but minOccurs is " + allGroup.getMinima()[i]);
                            ValidationException ve = new ValidationException(msg);
                            ve.setConstraintReference(1, "cvc-model-group", "3");
                            ve.setSchemaType(type);
                            reportValidationError(ve, true, getContainingElementLocationId());
                        }
                    }
                }
                int index = 0;
                // Wildcard minima are checked separately, from their own slots at the start of the
                // counters array.
                for (ElementWildcard wildcard : wildcards) {
                    int found = counters[index++];
                    int min = wildcard.getMinOccurs();
                    if (found < min && found >= 0) {
                        String msg = "In content of " + Err.wrap(getNamePool().getDisplayName(getContainingElement()), Err.ELEMENT) +
                                ": " + (found == 0 ? "No" : "Only " + found) + " child element" + (found == 1 ? "" : "s") +
                                " found to match element wildcard with minOccurs=" + min;
                        ValidationException ve = new ValidationException(msg);
                        ve.setConstraintReference(1, "cvc-model-group", "3");
                        ve.setSchemaType(type);
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                }
            }
        }
        // The end event is always forwarded, after any errors have been reported.
        nextReceiver.endElement();
    }

}
