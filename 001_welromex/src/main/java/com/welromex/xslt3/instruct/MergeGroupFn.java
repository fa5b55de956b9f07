package com.welromex.xslt3.instruct;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

/**
 * The XSLT 3.0 functions current-merge-group() (all the items of the current merge group),
 * current-merge-group($source) (its items from the named xsl:merge-source) and current-merge-key()
 * (the values of the merge keys of the current group), available within xsl:merge-action. They
 * are entered in the engine's table of standard functions (for XSLT 3.0) by {@link #register()}.
 */

public class MergeGroupFn extends SystemFunctionCall {

    /**
     * These operation codes are passed to register and read back through operation in call.
     */
    private static final int GROUP = 0;
    private static final int KEY = 1;

    /**
     * This flag is read and set only inside the synchronized register method, so the table is
     * filled at most once, even when several threads call register.
     */
    private static boolean registered = false;

    /**
     * Enter the functions in the table of standard functions, once.
     */

    public static synchronized void register() {
        if (registered) {
            return;
        }
        // current-merge-group takes zero or one argument, a single string naming a merge source.
        // current-merge-key takes no argument.
        StandardFunction.register("current-merge-group", MergeGroupFn.class, GROUP, 0, 1,
                AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.XSLT30, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.register("current-merge-key", MergeGroupFn.class, KEY, 0, 0,
                BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.XSLT30, 0);
        registered = true;
    }

    @Override
    public int getIntrinsicDependencies() {
        // This declares that the result varies with the group being processed, not just with the
        // context focus.
        return StaticProperty.DEPENDS_ON_CURRENT_GROUP;
    }

    /**
     * Never evaluated at compile time: the value depends on the merge group being processed.
     */
    @Override
    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Each argument is declared as exactly one string, so evaluating it as a single item is
        // enough.
        Sequence[] args = new Sequence[argument.length];
        for (int i = 0; i < argument.length; i++) {
            args[i] = argument[i].evaluateItem(context);
        }
        return call(context, args).iterate();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        GroupIterator gi = context.getCurrentGroupIterator();
        // Only a merge group iterator that is positioned on a group is accepted; any other group
        // iterator gives the same error. The code is XTDE3480 for current-merge-group and XTDE3510
        // for current-merge-key.
        if (!(gi instanceof MergeInstr.MergeGroupIterator) || !gi.hasCurrentGroup()) {
            XPathException err = new XPathException("There is no current merge group",
                    operation == GROUP ? "XTDE3480" : "XTDE3510");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
        MergeInstr.MergeGroupIterator mgi = (MergeInstr.MergeGroupIterator) gi;
        if (operation == KEY) {
            AtomicValue[] keys = mgi.getCurrentMergeKey();
            // A group without key values gives the empty sequence rather than an empty extent.
            return keys.length == 0 ? EmptySequence.getInstance() : new SequenceExtent<AtomicValue>(keys);
        }
        // With no argument, sourceName stays null, which asks for the items of the whole current
        // merge group.
        String sourceName = arguments.length == 0 ? null : arguments[0].head().getStringValue();
        List<Item> items = mgi.getCurrentMergeGroup(sourceName);
        return new SequenceExtent<Item>(items);
    }
}
