package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A user-defined List Type in a schema. (More strictly, a List simple type
 * defined in a Schema using the syntax &lt;list itemType='base'&gt;...&lt;facets&gt;...&lt;/list&gt;)
 */

public class UserListType
        extends UserSimpleType
        implements ListType {

    private TypeReference itemType = null;
       // the type of items in the list

    public UserListType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }


    /**
     * Test whether this SimpleType is an atomic type
     *
     * @return false: it is not an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    public boolean isIdType() {
        return getItemType().isIdType();
    }

    public boolean isIdRefType() {
        return getItemType().isIdRefType();
    }

    /**
     * Ask whether this is a built-in type (that is, a pre-defined type in a system-defined schema)
     *
     * @return false: all user-defined types are user-defined
     */

    public boolean isBuiltInType() {
        return false;
    }


    public boolean isListType() {
        return true;
    }


    /**
     * Add the inherited facets to the local facets. If no length or minLength facet is present
     * and the type is derived from a built-in list type, an implicit minLength facet of 1 is added.
     *
     * @param localFacets the facets defined locally on this type
     * @return the extended list of facets
     */

    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        // Inherited facets are merged in first, so a length or minLength facet from either this
        // type or an ancestor blocks the implicit minimum.
        localFacets = super.addInheritedFacets(localFacets);
        for (int i=0; i<localFacets.size(); i++) {
            Facet f = localFacets.get(i);
            if (f instanceof LengthFacet  ||
                    f instanceof MinLengthFacet) {
                // An explicit length or minLength facet always takes precedence, so no implicit
                // facet is added.
                return localFacets;
            }
        }
        // The whole base-type chain is walked, not just the immediate base. The first step moves
        // from this type to its base, and the loop ends when getBaseType returns null.
        SchemaType base = this;
        while (base != null) {
            base = base.getBaseType();
            if (base instanceof BuiltInListType) {
                // The implicit facet goes on a copy, so the list returned by the superclass is not
                // modified.
                List<Facet> extendedFacets = new ArrayList<Facet>(localFacets);
                MinLengthFacet minLength = new MinLengthFacet();
                minLength.setNumericValue(1);
                extendedFacets.add(minLength);
                return extendedFacets;
            }
        }
        return localFacets;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // The item type is elaborated before the superclass elaborates this type.
        SimpleType st = (SimpleType)(itemType.getTarget());
        if (st instanceof UserSimpleType) {
            ((UserSimpleType)st).elaborate(compiler);
        }
        super.elaborate(compiler);
    }

    /**
     * Get the reference to the item type of this list type
     *
     * @return the item type reference
     */

    public TypeReference getItemTypeReference() {
        return itemType;
    }


    /**
     * Get the item type of this list type
     *
     * @return the item type
     */

    public SimpleType getItemType()
    throws UnresolvedReferenceException{
        // The reference must already be resolved; this is declared to throw
        // UnresolvedReferenceException otherwise.
        return (SimpleType)itemType.getTarget();
    }

    /**
     * Set the reference to the item type of this list type
     *
     * @param type the item type reference
     */

    public void setItemTypeReference(TypeReference type) {
        itemType = type;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        // pass each of the items in the sequence to the item type for validation
        SimpleType itemType = getItemType();
        // The value is split into whitespace-separated tokens. An empty or all-whitespace value
        // yields no items and a count of zero, which only the facets can then reject (for example
        // an implicit minLength of 1).
        StringTokenIterator iter = new StringTokenIterator(value.toString());
        int count = 0;
        while (true) {
            StringValue val = iter.next();
            if (val == null) {
                // Facets are checked only after every item has passed. Count is the number of
                // tokens, e.g. "1 2 3" gives 3.
                return checkAgainstListFacets(value, nsResolver, rules, count);
            }
            // The first failing item's failure is returned, and later items are not examined.
            ValidationFailure err = itemType.validateContent(val.getStringValueCS(), nsResolver, rules);
            if (err != null) {
                return err;
            }
            count++;
        }
    }

    public ValidationFailure checkAgainstListFacets(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules, int count) {
        List facets = getExtendedFacetList();

        Iterator iter = facets.iterator();
        while (iter.hasNext()) {
            Facet f = (Facet)iter.next();

            if (f instanceof PatternFacet) {
                // A pattern applies to the whole list's lexical form after whitespace collapsing,
                // e.g. "  1   2 " is tested as "1 2".
                boolean match = f.testAtomicValue(StringValue.makeStringValue(Whitespace.collapseWhitespace(value)));
                if (!match) {
                    return new ValidationFailure("List " + Err.wrap(value) + " contravenes the pattern facet " +
                                        Err.wrap(f.getValue()));
                }
            } else if (f instanceof EnumerationFacetSet) {
                // do the conversion using the base type
                try {
                    // Enumeration and assertion facets compare typed values obtained through the
                    // base type.
                    AtomicSequence typedValue = ((SimpleType)getBaseType()).getTypedValue(value, nsResolver, rules);
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        String message = "List " + Err.wrap(value) +
                                " does not match any of the values in the enumeration facet " +
                                Err.wrap(f.getValue());
                        if (f.getMessage() != null) {
                            message += ". " + f.getMessage();
                        }
                        return new ValidationFailure(message);
                    }
                } catch (XPathException e) {
                    return new ValidationFailure("List " + Err.wrap(value) +
                            " cannot be compared against the enumeration facet " + Err.wrap(f.getValue()) + ": " + e.getMessage());
                }
            } else if (f instanceof AssertionFacet) {
                // do the conversion using the base type
                try {
                    AtomicSequence typedValue = ((SimpleType)getBaseType()).getTypedValue(value, nsResolver, rules);
                    boolean match = ((AssertionFacet)f).testListValue(typedValue, rules);
                    if (!match) {
                        String message = f.getMessage();
                        if (message == null) {
                            message = "List " + Err.wrap(value) +
                                " does not satisfy the assertion " + Err.wrap(f.getValue());
                        }
                        return new ValidationFailure(message);
                    }
                } catch (XPathException e) {
                    return new ValidationFailure("List " + Err.wrap(value) +
                            " cannot be compared against the assertion facet " + Err.wrap(f.getValue()) + ": " + e.getMessage());
                }

            }
            // The length test is applied to every facet in the list, after any value test for that
            // facet.
            if (!f.testLength(count)) {
                return new ValidationFailure("Length of list " + Err.wrap(count+"") + " contravenes " +
                        f.getName() + " facet " + Err.wrap(f.getValue()));
            }
        }

        return null;
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
        UnfailingIterator<StringValue> iter = new StringTokenIterator(value.toString());
        UserListMappingFunction map = new UserListMappingFunction();
        map.resolver = resolver;
        map.itemType = getItemType();
        map.rules = rules;
        try {
            // The AtomicArray is built from the whole iterator here, so conversion failures
            // surface inside this try. Each token may map to several atomic values, and these are
            // flattened in order.
            return new AtomicArray(new MappingIterator(iter, map));
        } catch (XPathException err) {
            throw new ValidationException(err);
        }
    }

    public boolean isNamespaceSensitive() {
        return getItemType().isNamespaceSensitive();
    }

    /**
     * Converts one token through the item type. All three fields must be set before map is called.
     */
    private static class UserListMappingFunction implements MappingFunction<StringValue, AtomicValue> {

        public NamespaceResolver resolver;
        public SimpleType itemType;
        public ConversionRules rules;

        public SequenceIterator map(StringValue item) throws XPathException {
            try {
                return itemType.getTypedValue(item.getStringValueCS(), resolver, rules).iterate();
            } catch (ValidationException err) {
                // The ValidationException is wrapped because map may only throw XPathException.
                // getTypedValue unwraps it again as a ValidationException.
                throw new XPathException(err);
            }
        }

    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }

    public String toString() {
        return getNamePool().getEQName(getNameCode());
    }


}
