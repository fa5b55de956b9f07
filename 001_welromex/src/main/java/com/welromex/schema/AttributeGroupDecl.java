package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntToIntArrayMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * The class representing an attribute group definition (attributeGroup element), holding its
 * locally declared attribute uses, its attribute group references and its attribute wildcard
 */
public final class AttributeGroupDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Locally declared attribute uses in declaration order; null uses are dropped by
     * addAttributeUse, so the list never holds null.
     */
    private List<AttributeUse> attributes;
    /**
     * References to other attribute groups, in declaration order; their attribute uses are
     * appended after the local ones by gatherAttributeUses.
     */
    private List<AttributeGroupReference> references;
    private AttributeWildcard anyAttribute = null;
    /**
     * Name pool code of the group's name; -1 until setNameCode is called, so the name accessors
     * need the code set first.
     */
    private int nameCode = -1;
    /**
     * Lazily built on the first getDeclaredAttributes call and never rebuilt, so uses added after
     * that call are missing from it.
     */
    private IntHashMap<AttributeUse> declaredAttributes = null;
    /**
     * Maps each attribute fingerprint to its position in the gathered list of attribute uses; null
     * until buildCounterMap runs.
     */
    private IntToIntMap counterMap;
    /**
     * Set only when this group redefines another group; validate then checks this group as a
     * restriction of it.
     */
    private AttributeGroupDecl redefinedAttributeGroup;

    /**
     * The constructor.
     */

    public AttributeGroupDecl(EnterpriseConfiguration config) {
        setConfiguration(config);
        attributes = new ArrayList<>(10);
        references = new ArrayList<>(10);
    }

    /**
     * Get the name of the attribute group
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the targetnamespace of the attribute group
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    public void addAttributeUse(AttributeUse use) {
        if (use == null) {
            return;
        }
        attributes.add(use);
    }


    public void addAttributeGroupReference(AttributeGroupReference attrGroup) {
        if (attrGroup == null) {
            return;
        }
        references.add(attrGroup);
    }

    public void setRedefinedAttributeGroupDecl(AttributeGroupDecl other) {
        redefinedAttributeGroup = other;
    }

    /**
     * Get the attribute uses declared directly within this attribute group
     *
     * @return the list of AttributeUse
     */

    public List<AttributeUse> getLocalAttributes() {
        return attributes;
    }

    public List<AttributeGroupReference> getLocalAttributeGroupReferences() {
        return references;
    }

    /**
     * Check whether the attribute group references contain cycles, and throw an exception if they do.
     *
     * @param references a stack of the components currently being checked, initially empty
     * @param compiler Details of prepared schema
     */

    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // Cycle detection applies only to XSD 1.0; under 1.1 circular attribute group references
        // are permitted.
        if (compiler.getLanguageVersion() == 11) return;
        // for XSD 1.1, it's now OK to have cycles in attribute group definitions

        if (references.contains(this)) {
            throw new SchemaException("The definition of attribute group " +
                    Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) + " is circular", this);
        }
        // This group stays on the stack while its references are walked, so a reference back to it
        // is detected and reported as circular.
        references.push(this);
        for (AttributeGroupReference group : getLocalAttributeGroupReferences()) {
            group.lookForCycles(references, compiler);
        }
        // Popped after the walk so that sibling branches which reach this group through different
        // paths are not taken for cycles.
        references.pop();
    }

    /**
     * Get the wildcard as actually defined within this attribute group
     */

    public AttributeWildcard getLocalAttributeWildcard() {
        return anyAttribute;
    }

    /**
     * Get the intersection of the attribute wildcards in this AttributeGroupDecl
     *
     * @return the intersection of all the attribute wildcards declared in local attributeGroup
     * references or immediate xs:anyAttribute children. The result is null if there is no attribute
     * wildcard
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler)
            throws UnresolvedReferenceException {
        // A fresh stack per top-level call; the stack only guards the current recursion path.
        return getAttributeWildcard(compiler, new Stack<AttributeGroupDecl>());
    }

    /**
     * @param compiler the prepared schema
     * @param stack    a stack of AttributeGroupDecl used to guard against infinite recursion
     * @throws UnresolvedReferenceException
     */

    protected AttributeWildcard getAttributeWildcard(SchemaCompiler compiler, Stack<AttributeGroupDecl> stack)
            throws UnresolvedReferenceException {
        AttributeWildcard awc = getLocalAttributeWildcard();
        Wildcard wat = (awc == null ? null : awc.getWildcard());
        // Returns null if this group is already on the path, so a cycle adds no wildcard instead
        // of recursing forever.
        if (stack.contains(this)) {
            return null;
        }
        stack.push(this);
        for (AttributeGroupReference ref : getLocalAttributeGroupReferences()) {
            AttributeWildcard gawc = ref.getAttributeWildcard(compiler, stack);
            Wildcard gat = (gawc == null ? null : gawc.getWildcard());
            if (gat != null) {
                if (wat == null) {
                    wat = gat;
                } else {
                    // Wildcards from several sources combine by intersection: a name must be
                    // allowed by every contributing wildcard.
                    wat = Wildcard.makeIntersection(wat, gat, getConfiguration().getNamePool());
                }
            }
        }
        stack.pop();
        // Null when neither this group nor any referenced group defines a wildcard.
        return (wat == null ? null : new AttributeWildcard(wat));
    }


    /**
     * Get the list of attribute uses. This includes all attributes declared locally within this
     * attribute group, or in child attributeGroup references.
     *
     * @return the attribute uses, as a list containing objects of type
     *         <code>AttributeUse</code>.
     */

    public List<AttributeUse> getAttributeUses() {
        List<AttributeUse> list = new ArrayList<>(20);
        gatherAttributeUses(list);
        return list;
    }

    private void gatherAttributeUses(List<AttributeUse> list) {
        gatherAttributeUses(list, new Stack<AttributeGroupDecl>());
    }

    /**
     * Depth-first walk: local uses come first, then each referenced group's uses in reference
     * order. Duplicates are not removed here; validate reports them.
     */
    private void gatherAttributeUses(List<AttributeUse> list, Stack<AttributeGroupDecl> stack) {
        for (AttributeUse a : attributes) {
            list.add(a);
        }
        for (AttributeGroupReference reference : references) {
            // getTarget throws if the reference is still unresolved, so this must run only after
            // fixup has resolved the references.
            AttributeGroupDecl decl = (AttributeGroupDecl) reference.getTarget();
            stack.push(this);
            // Skips a group already on the current path, so circular groups allowed in XSD 1.1 are
            // gathered only once per path.
            if (!stack.contains(decl)) {
                decl.gatherAttributeUses(list, stack);
            }
            stack.pop();
        }
    }


    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    /**
     * Get a displayable name for use in error messages
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }


    /**
     * Set the attribute wildcard
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        anyAttribute = wildcard;
    }

    /**
     * Ensure that the components contained in this one are all resolved
     *
     * @param compiler Details of prepared schema
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status 0 means not yet fixed up. 2 marks this group as in progress while its parts are
        // resolved. 4 records a failure and 3 records success.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            for (AttributeUse use : attributes) {
                AttributeDecl decl = (AttributeDecl) PreparedSchema.validateReference(use, compiler);
                if (decl == null) {
                    // Continue after a failure so that every unresolved reference is resolved or
                    // marked in one pass.
                    setFixupStatus(4);
                    continue;
                }
                boolean b = decl.fixup(compiler);
                if (!b) {
                    setFixupStatus(4);
                }
            }
            for (AttributeGroupReference ref : references) {
                AttributeGroupDecl decl = (AttributeGroupDecl) PreparedSchema.validateReference(ref, compiler);
                if (decl == null) {
                    // The reference itself is also marked failed, so a later validate on it
                    // returns false without trying again.
                    ref.setFixupStatus(4);
                    setFixupStatus(4);
                    continue;
                }
                boolean b = decl.fixup(compiler);
                if (!b) {
                    setFixupStatus(4);
                }
            }

            // A failed group returns before cycle checking, which relies on resolved references.
            if (getFixupStatus() == 4) {
                return false;
            }

            // check for attributeGroup-reference loops

            lookForCycles(new Stack<AttributeGroupDecl>(), compiler);
        }
        if (getFixupStatus() == 4) {
            return false;
        }
        // Reached either after a successful first pass or when the status is already nonzero and
        // not failed. A group that is still in progress (2) is therefore reported as resolved to
        // a recursive caller.
        setFixupStatus(3);
        return true;
    }

    /**
     * Dispatch the attribute validation to each of the component parts
     * of this group. Throw an exception if this group is fundamentally
     * invalid.
     *
     * @throws net.sf.saxon.type.SchemaException
     *          if this group is fundamentally invalid.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        boolean result = true;
        if (getFixupStatus() == 0) {
            result = fixup(compiler);
        }

        // Fixup failed, now or earlier, so the failure is recorded as a validation failure and no
        // further checks are made.
        if (getFixupStatus() == 4) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        switch(getValidationStatus()) {
            // Validation status VALIDATING means this group is already being validated higher up
            // the call stack, so it has been reached again through its own references.
            case SchemaComponent.VALIDATING:
                compiler.error("The definition of attribute group " +
                        Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) + " is circular", this);
                return false;
            case SchemaComponent.VALIDATED:
              return true;
            case SchemaComponent.INVALID:
              return false;
            default:
              // Set before the parts are validated so that reentry through a circular reference
              // reaches the VALIDATING case.
              setValidationStatus(SchemaComponent.VALIDATING);
        }

        Iterator iter = attributes.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            UserSchemaComponent structure = (UserSchemaComponent) obj;
            // &= keeps validating the remaining parts after a failure, so all errors are reported
            // in one pass.
            result &= structure.validate(compiler);
        }

        iter = references.iterator();
        while (iter.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference) iter.next();
            result &= ref.validate(compiler);
        }

        // Wildcard and duplicate checks are skipped if any part is invalid, since they depend on
        // resolved, valid parts.
        if (!result) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }
        AttributeWildcard wild = getAttributeWildcard(compiler);
        if (wild != null) {
            result = wild.validate(compiler);
        }

        if (result) {
            String foundID = null;
            List<AttributeUse> attributeList = new ArrayList<>();
            gatherAttributeUses(attributeList);
            Iterator<AttributeUse> agi = attributeList.iterator();
            IntHashSet fingerprintSet = new IntHashSet(attributeList.size() * 2);
            TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
            while (agi.hasNext()) {
                AttributeUse att = agi.next();
                result &= att.validate(compiler);
                if (result) {
                    // Check that there are not two attribute uses in this attribute
                    // group whose types are derived from xs:ID (XSD 1.0 only)
                    AttributeDecl decl = (AttributeDecl) att.getTarget();
                    SimpleType stype = decl.getSimpleType();
                    // Fingerprint 573 is excluded from the ID check here; any other atomic type
                    // derived from xs:ID counts as an ID attribute.
                    if (stype.isAtomicType() && stype.getFingerprint() != StandardNames.XS_ANY_SIMPLE_TYPE &&
                            th.isSubType((AtomicType) stype, BuiltInAtomicType.ID)) {
                        // Two ID attributes are an error only for language version 10. Under 11
                        // foundID is simply overwritten.
                        if (foundID != null && compiler.getLanguageVersion() == 10) {
                            compiler.error("Attribute group contains more than one ID attribute (" + foundID +
                                    ", " + att.getDisplayName() + ')', this);
                            result = false;

                        }
                        foundID = att.getDisplayName();
                    }

                    // Check there are no duplicate attribute uses

                    int key = att.getFingerprint();
                    // The same attribute name reached twice is an error, whether it is repeated
                    // locally or comes in through another group.
                    if (fingerprintSet.contains(key)) {
                        compiler.error("Attribute " +
                                Err.wrap(att.getDisplayName(), 2) + " appears more than once in attribute group", this);
                        result = false;
                    }
                    fingerprintSet.add(key);
                }
            }

            // Rebuilt after a successful check, so counter indexes follow the same gathering order
            // that was just validated.
            buildCounterMap();
        }

        if (redefinedAttributeGroup != null) {
            result &= isValidRestriction(redefinedAttributeGroup, compiler);
        }

        // Builds the declared-attribute map now so later lookups see the validated set.
        getDeclaredAttributes();
        // Status INVALID records a failure, so a second validate call returns false from the switch
        // above.
        setValidationStatus(result ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        return result;
    }

    /**
     * Build the Counter map.
     */
    public void buildCounterMap() {
        List<AttributeUse> attributeList = new ArrayList<>();
        gatherAttributeUses(attributeList);
        int size = attributeList.size();
        // Small groups use an array-backed map and larger ones a hash map. The +2 leaves spare
        // capacity, for example 5 uses give a capacity of 7.
        if (size < 8) {
            counterMap = new IntToIntArrayMap(size + 2);
        } else {
            counterMap = new IntToIntHashMap(size + 2);
        }
        int counterIndex = 0;
        for (AttributeUse att : attributeList) {
            int key = att.getFingerprint();
            // If a fingerprint appears twice, the later position overwrites the earlier one. With
            // uses a, b, a the map is a→2, b→1.
            counterMap.put(key, counterIndex++);
        }
    }

    /**
     * Check whether the attributeGroup within the redefinition is a valid redefinition of the base one
     *
     * @param baseAttGroup the base attribute group
     * @throws net.sf.saxon.type.SchemaException
     *
     */

    public boolean isValidRestriction(AttributeGroupDecl baseAttGroup,
                                      SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        for (AttributeUse att : getAttributeUses()) {
            // A prohibited use in the restriction allows nothing, so it needs no counterpart in
            // the base.
            if (att.isProhibited()) {
                continue;
            }
            int fp = att.getFingerprint();
            AttributeUse baseAtt = baseAttGroup.getAttributeUse(fp);
            // A base use that is prohibited counts as absent. The attribute is then allowed only
            // if the base wildcard matches its name.
            if (baseAtt == null || baseAtt.isProhibited()) {
                AttributeWildcard wild = baseAttGroup.getAttributeWildcard(compiler);
                if (wild == null) {
                    compiler.error("Invalid restriction: attribute " +
                            Err.wrap(att.getDisplayName(), 2) + " is " +
                            (baseAtt == null ? "not defined" : "prohibited") + " in the base type", this);
                    result = false;
                } else {
                    // test whether there is a matching wildcard
                    if (!wild.getWildcard().matches(fp, false, getConfiguration(), null)) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), 2) + " is " +
                                (baseAtt == null ? "not defined" : "prohibited") + " in the base type", this);
                        result = false;
                    }
                }
            } else {
                // the attribute declared in the base is not prohibited
                // check "required"

                if (baseAtt.isRequired() && !att.isRequired()) {
                    compiler.error("Invalid restriction: attribute " +
                            Err.wrap(att.getDisplayName(), 2) + " is optional but the base attribute is required", this);
                    result = false;
                }
                if (baseAtt.isInheritable() != att.isInheritable()) {
                    if (att.isInheritable()) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), 2) + " is inheritable, but " +
                                "the corresponding attribute in the base type is not", this);
                    } else {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), 2) + " is not inheritable, but " +
                                "the corresponding attribute in the base type is", this);
                    }
                    result = false;
                }

                // check the datatype of the attribute

                AttributeDecl decl = (AttributeDecl) att.getTarget();
                AttributeDecl baseDecl = (AttributeDecl) baseAtt.getTarget();
                String reason = UserSimpleType.isTypeDerivationOK(
                        decl.getSimpleType(), baseDecl.getSimpleType(), 0);
                if (reason != null) {
                    compiler.error("Invalid restriction: attribute " +
                            Err.wrap(att.getDisplayName(), 2) + " is inconsistent with the base type. " +
                            reason, this);
                    result = false;
                }


                // if the base attribute is fixed, this must have the same fixed value
                // (apply this test even if the base attribute came from the base declaration, not as a child use)

                AtomicSequence baseFixed = baseAtt.getFixedValue();
                // If the base use has no fixed value, the fixed value on the base declaration
                // applies instead.
                if (baseFixed == null) {
                    baseFixed = baseDecl.getFixedValue();
                }
                if (baseFixed != null) {
                    if (att.getUnderlyingDefaultValue() != null) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), 2) + " has a default value but the base attribute is fixed", this);
                        result = false;
                    }
                    AtomicSequence attFixed = att.getUnderlyingFixedValue();
                    // Fixed values are compared by schema comparable rather than by lexical form,
                    // so equal values with different spellings match.
                    if (attFixed != null && !attFixed.getSchemaComparable().equals(baseFixed.getSchemaComparable())) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), 2) + " has a fixed value different from that of the base attribute", this);
                        result = false;
                    } else if (attFixed == null) {
                        compiler.error("Invalid restriction: attribute " +
                                Err.wrap(att.getDisplayName(), 2) + " must have the same fixed value as the base attribute", this);
                        result = false;
                    }

                }

            }
        }
        // check all required attributes in the base have corresponding entries in the restriction
        for (AttributeUse baseAtt : baseAttGroup.getAttributeUses()) {
            if (baseAtt.isRequired()) {
                // A required base attribute must also appear in the restriction. Here it may be
                // present but prohibited, because getAttributeUse includes prohibited uses.
                final AttributeUse thisAtt = getAttributeUse(baseAtt.getFingerprint());
                if (thisAtt == null) {
                    compiler.error("Invalid restriction: base type has a required attribute " +
                            Err.wrap(baseAtt.getDisplayName(), 2), this);
                    result = false;
                }
            }
        }
        // check the prohibitions and wildcards
        AttributeWildcard wild = getAttributeWildcard(compiler);
        if (wild != null) {
            AttributeWildcard baseWild = baseAttGroup.getAttributeWildcard(compiler);
            if (baseWild == null) {
                compiler.error("Invalid restriction: this type has an <xs:anyAttribute> but the base type does not", this);
                return false;
            } else if (!wild.getWildcard().isSubset(baseWild.getWildcard(), compiler.getNamePool())) {
                compiler.error("Invalid restriction: this type has an <anyAttribute> wildcard " +
                        "which allows attribute names that are not permitted by the <anyAttribute> on the " +
                        "base type", this);
                return false;
            } else if (baseWild.getWildcard().compareStrength(wild.getWildcard()) > 0) {
                compiler.error("Invalid <anyAttribute> restriction: this type has a weaker processContents than the base type",
                        this);
                return false;
            }
        }
        return result;
    }

    /**
     * Say whether this group is the same as another attribute group: true if it is the same object,
     * or has the same name and the same source location
     */

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        // Two distinct objects count as the same declaration when both the name and the source
        // position match. This requires a non-null system ID on this object.
        return (this == other) ||
                (getFingerprint() == other.getFingerprint() &&
                getLineNumber() == other.getLineNumber() &&
                getColumnNumber() == other.getColumnNumber() &&
                getSystemId().equals(other.getSystemId()));
    }

    /**
     * Get the (masked) fingerprint of this attribute group
     */

    public int getFingerprint() {
        // Keeps only the low 20 bits of the name code. If nameCode is still -1, the result is
        // 0xfffff.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Set the nameCode of this AttributeGroupDecl
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the declared attributes
     *
     * @return a map of AttributeUse, keyed by fingerprint
     */

    public IntHashMap<AttributeUse> getDeclaredAttributes() {
        if (declaredAttributes == null) {
            IntHashMap<AttributeUse> map = new IntHashMap<>(10);
            for (AttributeUse att : getAttributeUses()) {
                map.put(att.getFingerprint(), att);
            }
            declaredAttributes = map;
        }
        return declaredAttributes;
    }

    /**
     * Lookup an attribute with a given fingerprint
     *
     * @param fingerprint The required fingerprint
     * @return The AttributeUse found
     */

    public final AttributeUse getAttributeUse(int fingerprint) {
        // Linear search over a freshly gathered list on each call, not the cached map. It also
        // returns prohibited uses.
        for (AttributeUse att : getAttributeUses()) {
            if (att.getFingerprint() == fingerprint) {
                return att;
            }
        }
        return null;
    }

    /**
     * Save the schema in XML format
     *
     * @throws XPathException for any failure of the save
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attributeGroup");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // targetNamespace is omitted when it is null or empty, which stands for no namespace.
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        serializeContents(serializer);
        serializer.endElement();
    }

    public void serializeContents(SchemaModelSerializer serializer) throws XPathException {
        for (AttributeUse att : getAttributeUses()) {
            att.serialize(serializer);
        }
        // A null compiler is passed. References then resolve only through the super schema, and an
        // unresolved one throws.
        if (getAttributeWildcard(null) != null) {
            getAttributeWildcard(null).serialize(serializer);
        }
    }

    /**
     * Complete the component once references are resolved: builds the counter map.
     */
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        buildCounterMap();
    }

    /**
     * Get this component as a function item, which maps a property name to the value of that
     * property of the attribute group
     */
    public FunctionItem getComponentAsFunction() {
        net.sf.saxon.expr.Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the first argument is read, as the property name. Unknown
                // names yield the empty sequence.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Attribute Group Definition");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(AttributeGroupDecl.this);
                } else if (key.equals("name")) {
                    return new StringValue(AttributeGroupDecl.this.getName(),
                            BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(getTargetNamespace());
                } else if (key.equals("attribute uses")) {
                    List<FunctionItem> uses = new ArrayList<>();
                    for (AttributeUse use : getAttributeUses()) {
                        uses.add(use.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(uses);
                } else if (key.equals("attribute wildcard")) {
                    // This returns only the wildcard declared directly in this group, not the
                    // intersection with wildcards of referenced groups.
                    if (getLocalAttributeWildcard() != null) {
                        return getLocalAttributeWildcard().getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);
    }


}
