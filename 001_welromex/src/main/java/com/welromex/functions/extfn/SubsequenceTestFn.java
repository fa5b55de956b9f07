/*
 * Defines the saxon:subsequence-before, -after, -until and -from extension functions, each of
 * which returns part of an input sequence, split at the first item for which a boolean test
 * function holds. The shared base fixes the signature and wraps each subclass's compute iterator
 * as a lazy sequence. Each subclass gives an ItemMappingIterator a stateful mapping whose found
 * flag flips at the first match. From then on the mapping either drops or keeps items. For input
 * (1,2,3,4) with a test true only for 3: before gives (1,2), until gives (1,2,3), from gives
 * (3,4), and after gives (4).
 */
package com.welromex.functions.extfn;

import com.welromex.functions.hof.SpecificFunctionType;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Implements the saxon:subsequence-before(), saxon:subsequence-after(),
 * saxon:subsequence-until(), saxon:subsequence-from() functions
 */

public abstract class SubsequenceTestFn extends ExtensionFunctionDefinition {

    /**
     * Unlike the other extension names in this package, these QNames carry the "saxon" prefix.
     */
    private static StructuredQName BEFORE =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "subsequence-before");
    private static StructuredQName AFTER =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "subsequence-after");
    private static StructuredQName UNTIL =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "subsequence-until");
    private static StructuredQName FROM =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "subsequence-from");

    /**
     * Get the minimum number of arguments ({@link #getMaximumNumberOfArguments})
     */
    public int getMinimumNumberOfArguments() {
        return 2;
    }

    /**
     * Get the maximum number of arguments ({@link #getMinimumNumberOfArguments})
     */
    public int getMaximumNumberOfArguments() {
        return 2;
    }

    /**
     * Returning true tells Saxon that results need no run-time check against the declared result
     * type.
     */
    public boolean trustResultType() {
        return true;
    }

    /**
     * Get the required types for the arguments: any sequence, and a function item(item()) as xs:boolean
     */
    public SequenceType[] getArgumentTypes() {
        // Builds a new array on each call; the second argument must be exactly one function that
        // takes one item and returns a boolean.
        return new SequenceType[]{
                SequenceType.ANY_SEQUENCE,
                SequenceType.makeSequenceType(
                        new SpecificFunctionType(
                                new SequenceType[] { SequenceType.SINGLE_ITEM },
                                SequenceType.SINGLE_BOOLEAN
                        ),
                        StaticProperty.ALLOWS_ONE
                ),
        };
    }

    /**
     * Get the type of the result: zero or more items of the primary type of the first argument
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // Keeps the item type of the input but allows any cardinality, because the split part may
        // be empty.
        return SequenceType.makeSequenceType(suppliedArgumentTypes[0].getPrimaryType(),
                StaticProperty.ALLOWS_ZERO_OR_MORE);
    }

    /**
     * Create a call to this extension function
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // The result is lazy, so the test function runs only as far as items are consumed.
                return SequenceTool.toLazySequence(compute(arguments[0].iterate(),
                       (FunctionItem)arguments[1].head(), context));
            }
        };
    }

    /**
     * Each call returns a new iterator over input; the mapping inside it keeps state, so one
     * iterator must not be reused for a second pass.
     */
    protected abstract SequenceIterator compute(final SequenceIterator input,
                                        final FunctionItem test, final XPathContext context) throws XPathException;

    /**
     * The test result is reduced to its effective boolean value, so an empty result counts as
     * false.
     */
    private static boolean matches(Item item, FunctionItem test, XPathContext context) throws XPathException {
        Sequence result = test.call(context, new Sequence[]{item});
        return ExpressionTool.effectiveBooleanValue(result.iterate());
    }


    public static class SubsequenceBeforeFn extends SubsequenceTestFn {

        public StructuredQName getFunctionQName() {
            return BEFORE;
        }

        protected SequenceIterator compute(final SequenceIterator input,
                                            final FunctionItem test, final XPathContext context) {
            // The test is no longer called once found is true; every later item maps to null and
            // is dropped.
            ItemMappingFunction mapping = new ItemMappingFunction() {
                boolean found = false;
                public Item mapItem(Item item) throws XPathException {
                    if (!found) {
                        found = matches(item, test, context);
                        // The input is closed as soon as the first match is seen, because no
                        // further items can be returned.
                        if (found) {
                            input.close();
                        }
                    }
                    // The matching item itself is excluded, which is what separates before from
                    // until.
                    return (found ? null : item);
                }
            };
            return new ItemMappingIterator(input, mapping);
        }

    }

    public static class SubsequenceUntilFn extends SubsequenceTestFn {

        public StructuredQName getFunctionQName() {
            return UNTIL;
        }

        protected SequenceIterator compute(final SequenceIterator input,
                                            final FunctionItem test, final XPathContext context) {
            ItemMappingFunction mapping = new ItemMappingFunction() {
                boolean found = false;
                public Item mapItem(Item item) throws XPathException {
                    if (found) {
                        return null;
                    } else {
                        // Unlike before, the matching item is still returned; the input is closed
                        // only after the test succeeds.
                        found = matches(item, test, context);
                        if (found) {
                            input.close();
                        }
                        return item;
                    }
                }
            };
            return new ItemMappingIterator(input, mapping);
        }

    }

    public static class SubsequenceFromFn extends SubsequenceTestFn {

        public StructuredQName getFunctionQName() {
            return FROM;
        }

        protected SequenceIterator compute(final SequenceIterator input, final FunctionItem test, final XPathContext context) {
            ItemMappingFunction mapping = new ItemMappingFunction() {
                boolean found = false;
                public Item mapItem(Item item) throws XPathException {
                    // Items before the first match map to null; the matching item and all that
                    // follow pass through, and the test is never called again.
                    if (!found) {
                        found = matches(item, test, context);
                        return (found ? item : null);
                    } else {
                        return item;
                    }
                }
            };
            return new ItemMappingIterator(input, mapping);
        }

    }

    public static class SubsequenceAfterFn extends SubsequenceTestFn {

        public StructuredQName getFunctionQName() {
            return AFTER;
        }

        protected SequenceIterator compute(final SequenceIterator input,
                                            final FunctionItem test, final XPathContext context) {
            ItemMappingFunction<Item, Item> mapping = new ItemMappingFunction<Item, Item>() {
                boolean found = false;
                public Item mapItem(Item item) throws XPathException {
                    if (!found) {
                        // Even the matching item maps to null, so output starts with the item
                        // after it; the input is never closed early.
                        found = matches(item, test, context);
                        return null;
                    } else {
                        return item;
                    }
                }
            };
            return new ItemMappingIterator<Item, Item>(input, mapping);
        }

    }

}
