package com.welromex.stream.adjunct;

import com.welromex.stream.feed.BufferingFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.trans.XPathException;

/**
 * An adjunct to an expression adds streaming capabilities.
 */

public class StreamingAdjunct {

    /**
     * This is set by makeStreamingAdjunct each time it is called, so it may be replaced on a
     * shared adjunct.
     */
    private Configuration config;

    /**
     * Set the Configuration object
     *
     * @param config the Configuration
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Get the Configuration to which this adjunct belongs
     *
     * @return the Configuration
     */

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * The default returns null, meaning the expression has no watch-based streaming.
     */
    public WatchMaker getWatchMaker(Expression expression, List<String> reasonsForFailure) throws XPathException {
        return null;
    }

    /**
     * Default feed maker: copies the expression and puts a supplied-parameter reference in place
     * of operand number arg. BufferingFeed then evaluates the copy against the buffered items that
     * stand in for that operand. The copy is made each time a feed is made, at run time: variable
     * references and range variables take their stack frame slots in a copy from the original, and
     * the original has them only once its template has allocated its slots, after optimization
     * (when this method is called); slot allocation never reaches a copy held here.
     */
    public FeedMaker getFeedMaker(final Expression orig, final int arg) throws XPathException {
        try {
            // A trial copy, so that the check is made at compile time. Expressions without copy
            // support cannot stream here, so the failure becomes an XPathException.
            orig.copy();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            throw new XPathException("Streaming is not supported for expression " +
                    e.getMessage() + " in " + orig.getExpressionName() + " (no copy operation)", orig);
        }
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                Expression exp2 = orig.copy();
                // Location info is copied so that errors raised by the copy point to the original
                // source position.
                ExpressionTool.copyLocationInfo(orig, exp2);
                ExpressionTool.replaceNthSubexpression(exp2, arg, new SuppliedParameterReference(-1));
                return new BufferingFeed(exp2, out, contextStack);
            }
        };
    }


    /**
     * Factory method to retrieve a streaming adjunct for a given expression
     * @param exp the expression for which a Streaming adjunct is required
     * @param config the Saxon Configuration
     * @return the Streaming Adjunct
     */

    public static StreamingAdjunct makeStreamingAdjunct(Expression exp, Configuration config) {
        // The expression's own adjunct is used if it has one; otherwise the base class provides
        // only the default behaviour.
        StreamingAdjunct ec = getStreamingAdjunct(exp);
        if (ec == null) {
            ec = new StreamingAdjunct();
        }
        // The configuration is set on every call, so a reused adjunct takes the latest
        // configuration passed in.
        ec.setConfiguration(config);
        return ec;
    }


    /**
     * Expression classes whose adjunct has a different name from the class
     */
    private static final Map<String, String> ADJUNCT_NAMES = new HashMap<String, String>();

    static {
        ADJUNCT_NAMES.put("FixedElement", "ElementInstrAdjunct");
        ADJUNCT_NAMES.put("ComputedElement", "ElementInstrAdjunct");
        // a path expression maps each selected node through its step, as a for-each does
        ADJUNCT_NAMES.put("SlashExpression", "ForEachAdjunct");
        ADJUNCT_NAMES.put("IterateInstr", "IterateAdjunct");
    }

    private static final Map<Class, Class> ADJUNCT_CLASSES = new ConcurrentHashMap<Class, Class>();

    /**
     * Get a new instance of the adjunct of an expression: the class in this package named after the
     * expression class with "Adjunct" appended (ElementInstrAdjunct for the element constructors,
     * ForEachAdjunct for path expressions, IterateAdjunct for xsl:iterate), looked for on the expression's
     * class and then on its superclasses
     *
     * @param exp the expression
     * @return a new adjunct, or null if there is none for the expression's class
     */
    private static StreamingAdjunct getStreamingAdjunct(Expression exp) {
        Class expClass = exp.getClass();
        Class adjunctClass = ADJUNCT_CLASSES.get(expClass);
        if (adjunctClass == null) {
            adjunctClass = StreamingAdjunct.class;
            for (Class c = expClass; c != null && c != Expression.class; c = c.getSuperclass()) {
                String name = ADJUNCT_NAMES.get(c.getSimpleName());
                if (name == null) {
                    name = c.getSimpleName() + "Adjunct";
                }
                try {
                    adjunctClass = Class.forName(StreamingAdjunct.class.getPackage().getName() + "." + name);
                    break;
                } catch (ClassNotFoundException e) {
                    // try the superclass
                }
            }
            ADJUNCT_CLASSES.put(expClass, adjunctClass);
        }
        if (adjunctClass == StreamingAdjunct.class) {
            return null;
        }
        try {
            return (StreamingAdjunct) adjunctClass.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

}
