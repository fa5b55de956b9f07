package com.welromex.functions.extfn;

import com.welromex.functions.map.MapType;
import com.welromex.functions.map.RangeKey;

import java.util.HashSet;
import java.util.TreeMap;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This class implements an extension function
 * saxon:key-map(keyName, document [, min] [, max])
 * which creates a map in which the keys are the keys
 * produced by evaluating the key values referenced as a range-key {@code xsl:key} declaration
 * in the stylesheet, and the values are the nodes in the supplied document that match the
 * key pattern for that key value, limited to keys in the range formed by the optional min
 * and max arguments.
 * <p/>
 * Returns a RangeKey map whose keys are string values and whose values are nodes.
 */

public class KeyMap extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "key-map");

    /**
     * Get the name of the function, as a QName
     *
     * @return the function name
     */
    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    @Override
    public int getMinimumNumberOfArguments() {
        return 2;
    }

    @Override
    public int getMaximumNumberOfArguments() {
        return 4;
    }

    /**
     * Declare the types of the arguments allowed. The types of arguments in positions corresponding to
     * optional arguments should be the type allowed when the argument is present.
     *
     * @return an array of SequenceTypes
     */

    @Override
    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{
                SequenceType.SINGLE_STRING, SequenceType.makeSequenceType(NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE),
                SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_STRING
        };
    }

    /**
     * Declare the type of the result.
     *
     * @param suppliedArgumentTypes the static types of the arguments that will be supplied to the
     *                              call, as declared. These may be more specific than the declared types
     *                              of the arguments in the function signature.
     * @return the declared result type
     */

    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // A map from string keys to node sequences.
        MapType mt = new MapType(BuiltInAtomicType.STRING, SequenceType.NODE_SEQUENCE);
        return SequenceType.makeSequenceType(mt, StaticProperty.EXACTLY_ONE);
    }

    /**
     * Determine whether this extension function is trusted to return a result of the declared type
     * @return true if the declared return type is trustworthy
     */

    @Override
    public boolean trustResultType() {
        // Returning true means the result is taken as matching the declared map type.
        return true;
    }

    /**
     * Create a call on this function. This method is called at compile time.
     *
     * @return an ExtensionFunctionCall: an object that allows the function to be
     *         evaluated at run time
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new KeyMapCall();
    }

    private static class KeyMapCall extends ExtensionFunctionCall {

        /**
         * After supplyStaticContext, exactly one of these two fields is set, depending on whether
         * the key name was a string literal.
         */
        KeyDefinitionSet staticKeySet = null;
        NamespaceResolver nsContext = null;

        /**
         * Resolve the key definition at compile time if the key name is a string literal; otherwise
         * save the namespace context for resolving it at run time
         *
         * @param context    the static context
         * @param locationId the location of the call
         * @param arguments  the supplied arguments to the function call
         * @throws XPathException if a static error is detected
         */
        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // A literal key name is resolved at compile time, and an invalid or undefined name is
            // reported as XTDE1260. For any other expression, only the namespace resolver is kept,
            // so that the prefix can be resolved at run time.
            if (arguments[0] instanceof StringLiteral) {
                StructuredQName keyName;
                try {
                    keyName = StructuredQName.fromLexicalQName(
                            ((StringLiteral) arguments[0]).getStringValue(), false, true,
                            context.getConfiguration().getNameChecker(), context.getNamespaceResolver());
                } catch (XPathException e) {
                    XPathException err = new XPathException("Error in key name " +
                            ((StringLiteral) arguments[0]).getStringValue() + ": " +
                            e.getMessage());
                    err.setErrorCode("XTDE1260");
                    throw err;
                }

                // The static context is taken to be a stylesheet ExpressionContext, and the key
                // set comes from its executable's key manager.
                staticKeySet = ((ExpressionContext) context).getExecutable().getKeyManager().getKeyDefinitionSet(keyName);
                if (staticKeySet == null) {
                    XPathException err = new XPathException("Key " +
                            ((StringLiteral) arguments[0]).getStringValue() +
                            " has not been defined");
                    err.setErrorCode("XTDE1260");
                    throw err;
                }
            } else {
                nsContext = context.getNamespaceResolver();
            }

        }

        /**
         * Call the extension function.
         *
         * @param context   The XPath dynamic evaluation context
         * @param arguments The values of the arguments passed to the extension function.
         *                  Generally, it is advisable (though not essential) to call the argument evaluate() methods
         *                  lazily only when the value of the argument is actually required. Note that the types of the
         *                  arguments will have been checked statically.
         * @return the result returned by the extension function.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments)
                throws XPathException {
            StringValue keyName = (StringValue) arguments[0].head();
            DocumentInfo doc = (DocumentInfo) arguments[1].head();
            StringValue min = (arguments.length > 2 ? (StringValue) arguments[2].head() : null);
            StringValue max = (arguments.length > 3 ? (StringValue) arguments[3].head() : null);
            KeyManager km = context.getController().getKeyManager();
            TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
            // When the name was not a literal, it is resolved through the controller's key
            // manager, and an unknown name fails without an error code.
            KeyDefinitionSet kds = staticKeySet;
            if (kds == null) {
                String lex = keyName.getStringValue();
                StructuredQName keyQName = StructuredQName.fromLexicalQName(lex, false, true,
                        context.getConfiguration().getNameChecker(), nsContext);
                kds = km.getKeyDefinitionSet(keyQName);
                if (kds == null) {
                    throw new XPathException("Key definition " + keyName.getStringValue() + " not found");
                }
            }
            // The rules are checked on every call, including for a key set resolved at compile
            // time.
            checkKeyDefinition(th, kds, keyName.getStringValue());

            // The index is requested for string keys only. The result is cast to TreeMap, which
            // RangeKey requires.
            HashSet<BuiltInAtomicType> typeSet = new HashSet<BuiltInAtomicType>(1);
            typeSet.add(BuiltInAtomicType.STRING);
            // An empty min or max argument is passed to RangeKey as null.
            String minS = (min == null ? null : min.getStringValue());
            String maxS = (max == null ? null : max.getStringValue());
            return new RangeKey(minS, maxS, (TreeMap)
                    km.obtainIndex(kds, doc, context, typeSet, BuiltInAtomicType.STRING));
        }

        /**
         * Copy local data from the original function call expression to the optimized expression
         *
         * @param destination the expression returned as a result of the optimization
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((KeyMapCall) destination).staticKeySet = staticKeySet;
            ((KeyMapCall) destination).nsContext = nsContext;
        }
    }




    private static void checkKeyDefinition(TypeHierarchy th, KeyDefinitionSet kds, final String keyName)
            throws XPathException {

        // A key set with no collation name is accepted.
        if (kds.getCollationName() != null && !kds.getCollationName().equals(NamespaceConstant.CODEPOINT_COLLATION_URI)) {
            throw new XPathException("Key definition " + keyName + " does not use codepoint collation");
        }

        if (!kds.isRangeKey()) {
            throw new XPathException("Key definition " + keyName + " is not defined as a range key");
        }

        for (KeyDefinition def : kds.getKeyDefinitions()) {
            ItemType it = def.getUse().getItemType(th);
            if (it == BuiltInAtomicType.UNTYPED_ATOMIC || it == BuiltInAtomicType.STRING || th.isSubType(it, BuiltInAtomicType.STRING)) {
                // ok
            } else {
                throw new XPathException("Key definition " + keyName + " has non-string key values");
            }
        }
    }
}
