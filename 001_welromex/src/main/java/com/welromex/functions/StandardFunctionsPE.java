/*
 * Registers the signatures of a set of XPath 3.0 and XSLT 3.0 functions in Saxon's static
 * StandardFunction table. Each entry maps a function name to its implementing class, its range of
 * argument counts, its result item type and cardinality, and the type and cardinality of each
 * argument. Each register call returns an entry, and chained arg calls then describe the arguments
 * by zero-based position. Arguments that take a function are typed with a SpecificFunctionType
 * held in the local variable ft. That variable is rebuilt before each registration that needs a
 * different callback signature, so the order of those assignments and registrations matters.
 */
package com.welromex.functions;

import com.welromex.functions.hof.FilterFn;
import com.welromex.functions.hof.FoldLeftFn;
import com.welromex.functions.hof.FoldRightFn;
import com.welromex.functions.hof.ForEachFn;
import com.welromex.functions.hof.ForEachPairFn;
import com.welromex.functions.hof.FunctionLookup;
import com.welromex.functions.hof.SpecificFunctionType;
import com.welromex.functions.map.MapType;
import com.welromex.functions.xpath3.AnalyzeStringFn;
import com.welromex.functions.xpath3.AvailableEnvironmentVariables;
import com.welromex.functions.xpath3.EnvironmentVariable;
import com.welromex.functions.xpath3.FormatInteger;
import com.welromex.functions.xpath3.FunctionArity;
import com.welromex.functions.xpath3.FunctionName;
import com.welromex.functions.xpath3.HasChildren;
import com.welromex.functions.xpath3.HeadFn;
import com.welromex.functions.xpath3.Innermost;
import com.welromex.functions.xpath3.Outermost;
import com.welromex.functions.xpath3.ParseJsonFn;
import com.welromex.functions.xpath3.ParseXml;
import com.welromex.functions.xpath3.ParseXmlFragment;
import com.welromex.functions.xpath3.Path;
import com.welromex.functions.xpath3.Serialize;
import com.welromex.functions.xpath3.SerializeJsonFn;
import com.welromex.functions.xpath3.TailFn;
import com.welromex.functions.xpath3.UnparsedTextLines;
import com.welromex.functions.xslt3.CopyOfFn;
import com.welromex.functions.xslt3.SnapshotFn;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.UriCollection;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.SequenceType;

/**
 * Additional function signatures for functions defined in either XPath 3.0 or XSLT 3.0 where the
 * signature requires the availability of PEI types
 */
public class StandardFunctionsPE {

    /**
     * All work is done through side effects on StandardFunction's static registrations, and
     * nothing is returned.
     */
    public static void init() {

        // Takes two or three arguments, matching the three arg entries; with two arguments the
        // flags string is absent, and the result is exactly one element node.
        StandardFunction.register("analyze-string", AnalyzeStringFn.class, 0, 2, 3,
                NodeKindTest.ELEMENT, StaticProperty.ALLOWS_ONE, 16, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null)
                .arg(2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        // Takes no arguments, so no arg entries follow; the result is any number of strings.
        StandardFunction.register("available-environment-variables", AvailableEnvironmentVariables.class,
                0, 0, 0,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE, 20, 0);

        // Takes one required string argument, and the result may be empty or one string.
        StandardFunction.register("environment-variable", EnvironmentVariable.class, 0, 1, 1,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, 20, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        // Takes zero or one argument; the single optional node argument carries
        // StandardFunction.EMPTY instead of null, and snapshot below uses the same shape.
        StandardFunction.register("copy-of", CopyOfFn.class, 0, 0, 1,
                AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 64, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, StandardFunction.EMPTY);

        // Callback type for filter: one item in, exactly one boolean out.
        SpecificFunctionType ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN);

        // The predicate at position 1 must be exactly one function matching the ft built just
        // above, and the input sequence comes first.
        StandardFunction.register("filter", FilterFn.class, 0, 2, 2,
                AnyItemType.getInstance(),
                StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.EMPTY)
                .arg(1, ft, StaticProperty.ALLOWS_ONE, null);

        // Callback type for fold-left: the first parameter is the accumulated sequence, the second
        // a single item, and the result is the new accumulated sequence.
        ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM},
                SequenceType.ANY_SEQUENCE);

        // All three arguments are required: the input sequence, the initial value, then a function
        // typed by the ft assigned just above. Reordering the ft assignments would give fold-left
        // the wrong callback shape.
        StandardFunction.register("fold-left", FoldLeftFn.class, 0, 3, 3,
                AnyItemType.getInstance(),
                StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, ft, StaticProperty.ALLOWS_ONE, null);

        // Callback type for fold-right swaps fold-left's parameter order, so the single item comes
        // first and the accumulated sequence second.
        ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM, SequenceType.ANY_SEQUENCE},
                SequenceType.ANY_SEQUENCE);

        // Same argument layout as fold-left, differing only in the callback type that ft now
        // holds.
        StandardFunction.register("fold-right", FoldRightFn.class, 0, 3, 3,
                AnyItemType.getInstance(),
                StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, ft, StaticProperty.ALLOWS_ONE, null);

        // Takes two or three arguments: an integer that may be empty, a required picture string,
        // and an optional third string. The result is exactly one item.
        StandardFunction.register("format-integer", FormatInteger.class, 0, 2, 3,
                AnyItemType.getInstance(),
                StaticProperty.ALLOWS_ONE, 16, 0)
                .arg(0, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null)
                .arg(2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // function-arity and function-name below both take exactly one function item of any
        // function type.
        StandardFunction.register("function-arity", FunctionArity.class, 0, 1, 1,
                BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ONE, 16, 0)
                .arg(0, AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ONE, null);

        // Takes a QName and an integer arity, and the declared result allows the empty sequence as
        // well as one function item.
        StandardFunction.register("function-lookup", FunctionLookup.class, 0, 2, 2,
                AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 16, 60)
                .arg(0, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ONE, null)
                .arg(1, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ONE, null);

        // The result is an optional QName, so the empty sequence is allowed.
        StandardFunction.register("function-name", FunctionName.class, 0, 1, 1,
                BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, 16, 0)
                .arg(0, AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ONE, null);

        // Two separate entries share HasChildren and are told apart by the #0 and #1 suffixes on
        // the name. This form takes no argument and returns exactly one boolean.
        StandardFunction.register("has-children#0", HasChildren.class, 0, 0, 0,
                BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ONE, 16, 0);

        // The one-argument form takes a node, and its boolean result may be empty.
        StandardFunction.register("has-children#1", HasChildren.class, 0, 1, 1,
                BuiltInAtomicType.BOOLEAN, StaticProperty.ALLOWS_ZERO_OR_ONE, 16, 0)
                .arg(0, AnyNodeTest.getInstance(),
                     33579008, null);

        // head returns at most one item from its single sequence argument.
        StandardFunction.register("head", HeadFn.class, 0, 1, 1,
                AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 16, 0)
                .arg(0, AnyItemType.getInstance(), 67166208, null);

        // innermost and outermost below share one signature: a node sequence in, a node sequence
        // out.
        StandardFunction.register("innermost", Innermost.class, 0, 1, 1,
                AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyNodeTest.getInstance(), 67166208, null);

        // Callback type for for-each: one item in, any sequence out.
        ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM},
                SequenceType.ANY_SEQUENCE);

        // As with filter, the input sequence comes first and the function second.
        StandardFunction.register("for-each", ForEachFn.class, 0, 2, 2,
                AnyItemType.getInstance(),
                StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.EMPTY)
                .arg(1, ft, StaticProperty.ALLOWS_ONE, null);

        // Callback type for for-each-pair: it takes one item from each of the two input sequences.
        ft = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM, SequenceType.SINGLE_ITEM},
                SequenceType.ANY_SEQUENCE);

        // Takes two input sequences, then the two-parameter function typed by ft.
        StandardFunction.register("for-each-pair", ForEachPairFn.class, 0, 3, 3,
                AnyItemType.getInstance(),
                StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.EMPTY)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, StandardFunction.EMPTY)
                .arg(2, ft, StaticProperty.ALLOWS_ONE, null);

        // Same signature as innermost above.
        StandardFunction.register("outermost", Outermost.class, 0, 1, 1,
                AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyNodeTest.getInstance(), 67166208, null);

        // Takes one or two arguments: the JSON text as one string, then an options value of any
        // map type.
        StandardFunction.register("parse-json", ParseJsonFn.class, 0, 1, 2,
                AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 16, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null)
                .arg(1, MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ONE, null);

        // parse-xml and parse-xml-fragment below share one signature: one string in, exactly one
        // document node out.
        StandardFunction.register("parse-xml", ParseXml.class, 0, 1, 1,
                NodeKindTest.DOCUMENT, StaticProperty.ALLOWS_ONE, 16, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        StandardFunction.register("parse-xml-fragment", ParseXmlFragment.class, 0, 1, 1,
                NodeKindTest.DOCUMENT, StaticProperty.ALLOWS_ONE, 16, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        // path takes zero or one node argument, and its string result may be empty.
        StandardFunction.register("path", Path.class, 0, 0, 1,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, 16, 0)
                .arg(0, AnyNodeTest.getInstance(),
                     16801792, null);

        // Takes one or two arguments: any sequence to serialize, then serialization parameters
        // given as zero or more element nodes.
        StandardFunction.register("serialize", Serialize.class, 0, 1, 2,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, 16, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, NodeKindTest.ELEMENT, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // Same shape as serialize, except that the options are a single map instead of elements.
        StandardFunction.register("serialize-json", SerializeJsonFn.class, 0, 1, 2,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, 16, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ONE, null);

        // Same shape as copy-of above: an optional node in, an optional node out.
        StandardFunction.register("snapshot", SnapshotFn.class, 0, 0, 1,
                AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 64, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, StandardFunction.EMPTY);

        // tail returns the items of its sequence argument after the first, possibly none.
        StandardFunction.register("tail", TailFn.class, 0, 1, 1,
                AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, AnyItemType.getInstance(), 67166208, null);

        // Takes one or two arguments: an optional string, then a required string; the result is
        // any number of strings.
        StandardFunction.register("unparsed-text-lines", UnparsedTextLines.class, 0, 1, 2,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 8)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        // Bound to Saxon's own UriCollection class, not a class from this project's packages. It
        // takes zero or one optional string argument and returns any number of xs:anyURI values.
        StandardFunction.register("uri-collection", UriCollection.class, 0, 0, 1,
                BuiltInAtomicType.ANY_URI, StaticProperty.ALLOWS_ZERO_OR_MORE, 16, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

    }
}
