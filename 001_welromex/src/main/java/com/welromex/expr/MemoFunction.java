package com.welromex.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * A user-defined function declared as a memo function: the result of each call is remembered,
 * and a later call with the same arguments returns the remembered result without evaluating the
 * body again. The results are kept for the lifetime of one Controller (one transformation or
 * query run).
 */

public class MemoFunction extends UserFunction {

    /**
     * Ask whether this function is a memo function
     * @return true
     */

    public boolean isMemoFunction() {
        return true;
    }

    /**
     * Call this function, using the remembered result if the same arguments were supplied before
     * @param context the dynamic context, a clean context allocated by the caller
     * @param actualArgs the argument values
     * @return the result of the function
     * @throws XPathException if a dynamic error occurs evaluating the function
     */

    public Sequence call(XPathContextMajor context, Sequence[] actualArgs) throws XPathException {
        // The arguments may be lazily evaluated closures: they are read once, both to form the
        // key and to supply the values used by the body.
        Sequence[] args = new Sequence[actualArgs.length];
        // Each argument is read once into a materialized value, so a lazily evaluated closure is
        // not evaluated twice, once for the key and once for the body.
        for (int i = 0; i < actualArgs.length; i++) {
            args[i] = SequenceExtent.makeSequenceExtent(actualArgs[i].iterate());
        }
        // The key is built from the materialized arguments, so it matches exactly the values the
        // body will see.
        List<Object> key = getKey(args, context);

        Controller controller = context.getController();
        // The cache is stored per Controller and per function object, so each memo function has
        // its own cache and no result outlives one run.
        Map<List<Object>, GroundedValue> cache =
                (Map<List<Object>, GroundedValue>) controller.getUserData(this, "memo-function-cache");
        if (cache == null) {
            cache = new HashMap<List<Object>, GroundedValue>();
            controller.setUserData(this, "memo-function-cache", cache);
        } else {
            GroundedValue value = cache.get(key);
            // A missing entry comes back as null and falls through to evaluating the body.
            if (value != null) {
                return value;
            }
        }
        // The result is materialized, since a lazy value would depend on the stack frame of this
        // call.
        GroundedValue value = SequenceExtent.makeSequenceExtent(super.call(context, args).iterate());
        // If the body throws, nothing is stored, so a failing call is evaluated again the next
        // time.
        cache.put(key, value);
        return value;
    }

    /**
     * Make the key under which the result of a call is remembered. Atomic values are compared by
     * value (as the eq operator compares them, using the codepoint collation); nodes and other
     * items by identity.
     * @param args the materialized arguments
     * @param context the dynamic context
     * @return a list with one list of item keys per argument
     * @throws XPathException if an argument cannot be read
     */

    private static List<Object> getKey(Sequence[] args, XPathContextMajor context) throws XPathException {
        List<Object> key = new ArrayList<Object>(args.length);
        for (Sequence arg : args) {
            List<Object> argKey = new ArrayList<Object>();
            SequenceIterator iter = arg.iterate();
            Item item;
            while ((item = iter.next()) != null) {
                if (item instanceof AtomicValue) {
                    // Equal atomic values give equal keys. For example, two separate string values
                    // "a" give the same key, compared by codepoints.
                    argKey.add(((AtomicValue) item).getXPathComparable(false, CodepointCollator.getInstance(), context));
                } else {
                    argKey.add(item);
                }
            }
            // There is one list per argument, so the arguments ("a","b") and () give a different
            // key from ("a") and ("b").
            key.add(argKey);
        }
        return key;
    }
}
