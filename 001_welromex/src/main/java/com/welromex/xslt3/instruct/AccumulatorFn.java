package com.welromex.xslt3.instruct;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SavedNamespaceContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.IAccumulatorManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * The XSLT 3.0 functions accumulator-before($name) and accumulator-after($name): the value of the
 * named accumulator for the context node, before or after its descendants are visited. The name is a
 * lexical QName, resolved against the namespaces in scope where the call appears; the accumulator is
 * looked up in the accumulator manager of the running stylesheet.
 *
 * <p>The functions are in the standard function namespace, so they are entered in the engine's table
 * of standard functions (for XSLT 3.0) by {@link #register()}.</p>
 */

public class AccumulatorFn extends SystemFunctionCall {

    /**
     * Values of the inherited operation field passed to register(): BEFORE marks
     * accumulator-before and AFTER marks accumulator-after. call() tests operation == AFTER.
     */
    private static final int BEFORE = 0;
    private static final int AFTER = 1;

    /**
     * Guarded by the class lock in register(), so the table is filled once however many managers
     * call it.
     */
    private static boolean registered = false;

    private NamespaceResolver nsContext;

    /**
     * Enter the two functions in the table of standard functions, once.
     */

    public static synchronized void register() {
        if (registered) {
            return;
        }
        StandardFunction.register("accumulator-before", AccumulatorFn.class, BEFORE, 1, 1,
                AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.XSLT30, StandardFunction.FOCUS)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.register("accumulator-after", AccumulatorFn.class, AFTER, 1, 1,
                AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.XSLT30, StandardFunction.FOCUS)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        registered = true;
    }

    @Override
    public void bindStaticContext(StaticContext env) throws XPathException {
        // The name is resolved only when the function is called, so the namespaces in scope at the
        // call are kept here for that.
        nsContext = new SavedNamespaceContext(env.getNamespaceResolver());
    }

    @Override
    public int getIntrinsicDependencies() {
        // The result is the accumulator's value at the context node, so the call must be
        // re-evaluated whenever the focus changes.
        return StaticProperty.DEPENDS_ON_CONTEXT_ITEM;
    }

    /**
     * Never evaluated at compile time: the value depends on the document being processed.
     */
    @Override
    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    /**
     * The value is held by the accumulator: it is not read from the context node, whatever the
     * result type (item()*) would let the default assume
     */
    @Override
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        // The name argument may read nodes itself, so its paths are still recorded.
        argument[0].addToPathMap(pathMap, pathMapNodeSet);
        return new PathMap.PathMapNodeSet();
    }

    @Override
    public Expression copy() {
        AccumulatorFn f = (AccumulatorFn) super.copy();
        // The copy resolves names against the same namespaces as the original.
        f.nsContext = nsContext;
        return f;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The argument is declared as exactly one string, so a single item is evaluated.
        return call(context, new Sequence[]{argument[0].evaluateItem(context)}).iterate();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String lexicalName = arguments[0].head().getStringValue();
        // An unprefixed name takes no default namespace, and the Q{uri}local form is accepted.
        StructuredQName name = StructuredQName.fromLexicalQName(lexicalName, false, true,
                context.getConfiguration().getNameChecker(), nsContext);
        Executable exec = context.getController().getExecutable();
        // If either test fails, the manager or accumulator is null, and that is reported below as
        // an unknown accumulator, like an undeclared name.
        IAccumulatorManager manager = exec instanceof PreparedStylesheet ?
                ((PreparedStylesheet) exec).getAccumulatorManager() : null;
        Accumulator accumulator = manager instanceof AccumulatorManagerPE ?
                ((AccumulatorManagerPE) manager).getAccumulator(name) : null;
        if (accumulator == null) {
            XPathException err = new XPathException("Unknown accumulator " + lexicalName, "XTDE3340");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
        // Checked after the name, so an unknown name is reported even when there is no context
        // item.
        Item item = context.getContextItem();
        if (!(item instanceof NodeInfo)) {
            // XPDY0002 when the focus is absent; XPTY0004 when the context item is not a node,
            // such as an atomic value.
            XPathException err = new XPathException(getDisplayName() + "() requires the context item to be a node",
                    item == null ? "XPDY0002" : "XPTY0004");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
        // The cast holds because accumulator is non-null only when manager is an
        // AccumulatorManagerPE.
        return ((AccumulatorManagerPE) manager).getAccumulatorValue(accumulator, (NodeInfo) item, operation == AFTER, context);
    }
}
