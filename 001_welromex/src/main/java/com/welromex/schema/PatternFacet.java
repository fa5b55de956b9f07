package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A pattern facet corresponding to an xs:pattern element in a simple type
 * definition. At run time, this is stored inside a facet chain within the
 * type of an element or attribute.
 */

public class PatternFacet extends Facet {

    Configuration config;
    StringValue requiredValue;
    RegularExpression regex;
    /**
     * Flags default to the empty string, so no regex flags apply unless set.
     */
    String flags = "";
    /**
     * When set, this facet is to be kept separate and not merged with other pattern facets.
     */
    boolean noMerge;

    public PatternFacet(Configuration config) {
        this.config = config;
    }

    public String getName() {
        return "pattern";
    }

    public String getValue() {
        return requiredValue.getStringValue();
    }

    public void setValue(String value) throws SchemaException {
        requiredValue = StringValue.makeStringValue(value);
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getFlags() {
        return flags;
    }


    public void compile(List<String> warnings) throws SchemaException {
        try {
            // The regex dialect follows the configured XSD version; version 11 selects the XSD 1.1
            // syntax and anything else falls back to the XSD 1.0 syntax.
            String lang = config.getXsdVersion() == 11 ? "XSD11" : "XSD10";
            regex = Configuration.getPlatform().compileRegularExpression(getValue(), flags, lang, warnings);
        } catch (XPathException e) {
            // Regex compile errors are rethrown as schema errors, keeping only the message.
            throw new SchemaException(e.getMessage());
        }
    }

    public void setDoNotMerge(boolean dont) {
        noMerge = dont;
    }

    public boolean isDoNotMerge() {
        return noMerge;
    }

    /**
     * Merge this pattern facet with another pattern facet, by oring the patterns
     * @param pat a pattern in the form of a regular expression
     */

    public void addBranch(String pat) {
        try {
            // Each pattern is wrapped in parentheses before the OR is formed, so the alternation
            // cannot change how either pattern is read. For example, a and b give (a)|(b).
            setValue('(' + getValue() + ")|(" + pat + ')');
            // Recompiling with null warnings drops any warnings from the merged pattern. A compile
            // failure is raised as an AssertionError, since both branches are expected to have
            // compiled on their own already.
            compile(null);
        } catch (SchemaException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Check that this facet is a valid restriction of an inherited facet, and if it is,
     * combine the two facets (if necessary)
     *
     *
     * @param st the type annotated by the facet
     * @param base the simpleType from which this one is derived; may itself be a UserSimpleType
     * @param compiler the schema compiler
     */

    @Override
    public void checkFacetRestriction(UserSimpleType st, SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // always valid
    }

    public boolean testAtomicValue(AtomicValue value) {
        // The regex is tested against the canonical lexical form of the value, and compile must
        // have run first to set the regex.
        return (regex.matches(value.getCanonicalLexicalRepresentation()));
    }

    /**
     * Return a representation of this facet as a function item
     * @return Return a FunctionItem that represents the facet. The return value of the function when
     * called depends on the argument given. The argument may be the keyword "class",
     * "implementation" or "value".
     */

    public FunctionItem getFacetAsFunctionItem() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue(PatternFacet.this);
                } else if (key.equals("value")) {
                    // The stored StringValue is returned as is, holding the pattern text as it
                    // stands after any merging by addBranch.
                    return requiredValue;
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
