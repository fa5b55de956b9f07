/*
 * Defines the saxon:query extension function, which runs a query that arrives as a wrapped object
 * in its first argument. A call takes one to three arguments: the compiled query, an optional
 * context item and a sequence of nodes that supply external parameters. Each evaluation builds a
 * fresh dynamic context from these, so nothing is shared between calls. The query's results are
 * returned as a lazy sequence.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * This implements the saxon:query() function.
 */
public class QueryFn extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("", "http://saxon.sf.net/", "query");

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    @Override
    public int getMinimumNumberOfArguments() {
        return 1;
    }

    @Override
    public int getMaximumNumberOfArguments() {
        return 3;
    }

    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * Types are positional: the first argument must match the compiled-query type declared by
     * CompileQuery, the second is zero or one item, and the third is any number of nodes.
     */
    private static SequenceType[] argumentTypes = new SequenceType[]{
        CompileQuery.compiledQueryType,
        SequenceType.OPTIONAL_ITEM,
        SequenceType.NODE_SEQUENCE
    };

    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public boolean dependsOnFocus() {
        // Returning true tells the compiler that the call reads the focus, which the one-argument
        // form does when it passes on the caller's context item.
        return true;
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new QueryFnCall();
    }

    private static class QueryFnCall extends ExtensionFunctionCall {

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // Runs at compile time, so a configuration that lacks the feature rejects the
            // expression before it is evaluated.
            context.getConfiguration().checkLicensedFeature(8, "saxon:query");
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            NamePool pool = context.getController().getNamePool();
            ObjectValue queryExpression = (ObjectValue) arguments[0].head();
            // An empty first argument yields an empty result instead of an error.
            if (queryExpression == null) {
                return EmptySequence.getInstance();
            }
            XQueryExpression exp = (XQueryExpression) queryExpression.getObject();
            DynamicQueryContext dqc = new DynamicQueryContext(context.getConfiguration());

            //set the context item
            if (arguments.length >= 2) {
                Item source = arguments[1].head();
                if (source != null) {
                    dqc.setContextItem(source);
                }
            } else {
                Item co = context.getContextItem();
                if (co != null) {
                    dqc.setContextItem(context.getContextItem());
                }
            }

            //set parameters
            if (arguments.length == 3) {
                SequenceIterator iter = arguments[2].iterate();
                Item param;
                while ((param = iter.next()) != null) {
                    // Any atomic value or function item in the third argument stops the call
                    // before the query is started.
                    if (!(param instanceof NodeInfo)) {
                        throw new XPathException("Parameters passed to saxon:query() must be nodes");
                    }
                    switch (((NodeInfo) param).getNodeKind()) {
                        case Type.ELEMENT:
                        case Type.ATTRIBUTE:
                            // An element or attribute supplies one parameter, named by the node's
                            // name in Clark notation, whose value is the node's atomized value.
                            // For an untyped attribute x="5", the query's $x gets the untyped
                            // value "5".
                            Sequence val = ((NodeInfo) param).atomize();
                            dqc.setParameterValue(pool.getClarkName(((NodeInfo) param).getNameCode()), val);
                            break;
                        case Type.DOCUMENT:
                            // child axis: each element child supplies one parameter
                            AxisIterator kids = ((NodeInfo) param).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
                            NodeInfo kid;
                            while ((kid = kids.next()) != null) {
                                Sequence val2 = kid.atomize();
                                dqc.setParameterValue(pool.getClarkName(kid.getNameCode()), val2);
                            }
                            break;
                        default:
                            throw new XPathException("Parameters passed to saxon:query() must be element, attribute, or document nodes");
                    }
                }
            }
            // The query is started here, but its items are produced only as the caller consumes
            // them, so dynamic errors may surface later.
            return SequenceTool.toLazySequence(exp.iterator(dqc));
        }
    }
}
