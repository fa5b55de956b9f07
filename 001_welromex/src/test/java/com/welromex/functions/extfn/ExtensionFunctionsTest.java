package com.welromex.functions.extfn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.functions.hof.FunctionLookup;
import com.welromex.functions.map.ImmutableMap;
import com.welromex.functions.map.MapItem;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/**
 * The vendor extension functions, which only a licensed configuration binds: these tests begin
 * behind the licence check, binding through a library they build themselves and evaluating the
 * bound calls directly (the compile-time check in each call is not reached).
 */
public class ExtensionFunctionsTest {

    private final Configuration config = new Configuration();
    private final IndependentContext env = new IndependentContext(config);
    private final ExtraFunctionLibrary library = new ExtraFunctionLibrary(config);
    /**
     * This context comes from a controller with no stylesheet, which is enough for calls that need
     * no keys.
     */
    private final XPathContext context = new net.sf.saxon.Controller(config).newXPathContext();

    private Expression bind(String local, Expression... args) throws XPathException {
        // The arity is the number of arguments; a null result means the library does not bind that
        // name and arity.
        Expression call = library.bind(new StructuredQName("saxon", NamespaceConstant.SAXON, local),
                args.length, args, env, null);
        assertTrue("saxon:" + local + " is bound", call != null);
        return call;
    }

    private static String join(SequenceIterator iter) throws XPathException {
        StringBuilder sb = new StringBuilder();
        Item item;
        while ((item = iter.next()) != null) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    /** saxon:function makes a function item from a name and arity, which saxon:call then calls */
    @Test
    public void functionItemAndDynamicCall() throws XPathException {
        // Bound with literal arguments, saxon:function comes back as a Literal holding the
        // function item, which is why the casts work.
        FunctionItem concat = (FunctionItem) ((Literal) bind("function",
                new StringLiteral("concat"), Literal.makeLiteral(Int64Value.makeIntegerValue(3)))).getValue();
        assertEquals(3, concat.getArity());
        assertEquals("abc", join(bind("call", Literal.makeLiteral(concat), new StringLiteral("a"),
                new StringLiteral("b"), new StringLiteral("c")).iterate(context)));
        try {
            // Concat has arity 3 and gets one argument: XPTY0004 is raised by the first next() at
            // the latest.
            bind("call", Literal.makeLiteral(concat), new StringLiteral("a")).iterate(context).next();
            fail();
        } catch (XPathException e) {
            assertEquals("XPTY0004", e.getErrorCodeLocalPart());
        }
        try {
            // An unknown name fails at bind time with XPST0017, before anything is evaluated.
            bind("function", new StringLiteral("no-such-function"), Literal.makeLiteral(Int64Value.makeIntegerValue(1)));
            fail();
        } catch (XPathException e) {
            assertEquals("XPST0017", e.getErrorCodeLocalPart());
        }
    }

    /** saxon:highest and saxon:lowest keep every item with the extreme key, in input order */
    @Test
    public void highestAndLowest() throws XPathException {
        FunctionItem length = (FunctionItem) ((Literal) bind("function",
                new StringLiteral("string-length"), Literal.makeLiteral(Int64Value.makeIntegerValue(1)))).getValue();
        Sequence words = new SequenceExtent(new Item[]{
                new StringValue("ab"), new StringValue("abc"), new StringValue("x"), new StringValue("xyz")});
        Sequence[] args = new Sequence[]{words, length};
        // The keys are lengths 2, 3, 1 and 3: both items of length 3 are kept in input order, and
        // only "x" has length 1.
        assertEquals("abc xyz", join(makeCall(new Highest()).call(context, args).iterate()));
        assertEquals("x", join(makeCall(new Lowest()).call(context, args).iterate()));
        // with one argument the key is the item atomized, by the function that supplyStaticContext makes
        HighestOrLowest highest = makeCall(new Highest());
        // With one argument the key is the string itself, so under codepoints "xyz" is the
        // highest.
        highest.atomizer = FunctionLookup.getFunctionItem(env.getFunctionLibrary(),
                new StructuredQName("fn", NamespaceConstant.FN, "data"), 1, env);
        assertEquals("xyz", join(highest.call(context, new Sequence[]{words}).iterate()));
    }

    /** the saxon:subsequence-* functions split a sequence at the first item that passes the test */
    @Test
    public void subsequenceTests() throws XPathException {
        Literal test = (Literal) bind("function", new StringLiteral("boolean"), Literal.makeLiteral(Int64Value.makeIntegerValue(1)));
        Literal items = Literal.makeLiteral(new SequenceExtent(new Item[]{Int64Value.makeIntegerValue(0),
                Int64Value.makeIntegerValue(3), Int64Value.makeIntegerValue(0)}));
        // The items are 0, 3, 0 and boolean() is first true for the 3 at position 2: before gives
        // "0", until "0 3", from "3 0" and after "0".
        assertEquals("0", join(bind("subsequence-before", items, test).iterate(context)));
        assertEquals("0 3", join(bind("subsequence-until", items, test).iterate(context)));
        assertEquals("3 0", join(bind("subsequence-from", items, test).iterate(context)));
        assertEquals("0", join(bind("subsequence-after", items, test).iterate(context)));
    }

    /**
     * The call as the library makes it; the default collation is what the static context would
     * supply at compile time
     */
    private static HighestOrLowest makeCall(GeneralFilterFunction definition) {
        HighestOrLowest call = (HighestOrLowest) definition.makeCallExpression();
        call.setDefinition(definition, null);
        // Without a collation, comparing string keys would have no default to fall back on.
        call.defaultCollation = NamespaceConstant.CODEPOINT_COLLATION_URI;
        return call;
    }

    /** saxon:index makes a map from each key to the items having it; saxon:find looks a key up */
    @Test
    public void indexAndFind() throws XPathException {
        FunctionItem length = (FunctionItem) ((Literal) bind("function",
                new StringLiteral("string-length"), Literal.makeLiteral(Int64Value.makeIntegerValue(1)))).getValue();
        Sequence words = new SequenceExtent(new Item[]{
                new StringValue("ab"), new StringValue("xyz"), new StringValue("cd"), new StringValue("ef")});
        Sequence index = new Index().makeCallExpression().call(context, new Sequence[]{words, length});
        net.sf.saxon.lib.ExtensionFunctionCall find = new Find().makeCallExpression();
        // The lengths are 2, 3, 2 and 2: key 2 finds three words in input order, and the absent
        // key 5 finds nothing.
        assertEquals("ab cd ef", join(find.call(context, new Sequence[]{index, Int64Value.makeIntegerValue(2)}).iterate()));
        assertEquals("", join(find.call(context, new Sequence[]{index, Int64Value.makeIntegerValue(5)}).iterate()));
        // string keys are found under the index's collation
        FunctionItem string = (FunctionItem) ((Literal) bind("function",
                new StringLiteral("string"), Literal.makeLiteral(Int64Value.makeIntegerValue(1)))).getValue();
        Sequence caseless = new Index().makeCallExpression().call(context, new Sequence[]{
                words, string, new StringValue("http://saxon.sf.net/collation?ignore-case=yes")});
        // Under the ignore-case collation, "XYZ" finds the word indexed as "xyz".
        assertEquals("xyz", join(find.call(context, new Sequence[]{caseless, new StringValue("XYZ")}).iterate()));
    }

    /** saxon:compile-query compiles a query that saxon:query then runs */
    @Test
    public void compileAndRunQuery() throws XPathException {
        Sequence query = new CompileQuery().makeCallExpression().call(context,
                new Sequence[]{new StringValue("for $i in 1 to 3 return $i * 2")});
        assertEquals("2 4 6", join(new QueryFn().makeCallExpression().call(context,
                new Sequence[]{query, EmptySequence.getInstance()}).iterate()));
        // With no compiled query given, the call returns the empty sequence and does not raise an
        // error.
        assertEquals("", join(new QueryFn().makeCallExpression().call(context,
                new Sequence[]{EmptySequence.getInstance()}).iterate()));
        try {
            // "1 +" is incomplete, so compilation fails with the static syntax error XPST0003.
            new CompileQuery().makeCallExpression().call(context, new Sequence[]{new StringValue("1 +")});
            fail();
        } catch (XPathException e) {
            assertEquals("XPST0003", e.getErrorCodeLocalPart());
        }
    }

    /** saxon:dynamic-error-info describes the error being handled, and nothing outside a catch */
    @Test
    public void dynamicErrorInfo() throws XPathException {
        // A new major context keeps the exception set below off the shared context.
        XPathContextMajor c = context.newContext();
        net.sf.saxon.lib.ExtensionFunctionCall info = new DynamicErrorInfo().makeCallExpression();
        // Outside a catch there is no current exception, so every property is empty.
        assertEquals("", join(info.call(c, new Sequence[]{new StringValue("code")}).iterate()));
        c.setCurrentException(new XPathException("it failed", "FOER0000"));
        // The code comes back as a QName with the err prefix.
        assertEquals("err:FOER0000 it failed", join(info.call(c, new Sequence[]{new StringValue("code")}).iterate()) + " " +
                join(info.call(c, new Sequence[]{new StringValue("description")}).iterate()));
    }

    /** saxon:parse builds a document; text that is not well-formed is an error */
    @Test
    public void parse() throws XPathException {
        DocumentInfo doc = (DocumentInfo) bind("parse", new StringLiteral("<a><b>1</b><b>2</b></a>")).evaluateItem(context);
        assertEquals("12", doc.getStringValue());
        try {
            bind("parse", new StringLiteral("<a><b></a>")).evaluateItem(context);
            fail();
        } catch (XPathException e) {
            // The mismatched end tag makes the text not well-formed, and the parse fails.
            assertTrue(e.getMessage().contains("well-formed"));
        }
    }

    /** saxon:validate reports an attribute whose value does not match the type option as invalid */
    @Test
    public void validateAttributeAgainstType() throws XPathException {
        Orphan attribute = new Orphan(config);
        attribute.setNodeKind(Type.ATTRIBUTE);
        attribute.setNodeName(new NoNamespaceName("n"));
        // "ten" is not an xs:integer, so the result has valid false and one error.
        attribute.setStringValue("ten");
        ImmutableMap options = new ImmutableMap();
        options.inSituPut(new StringValue("type"), new QNameValue("xs", NamespaceConstant.SCHEMA, "integer"), context);
        MapItem result = (MapItem) new ValidateFn().makeCallExpression().call(context, new Sequence[]{attribute, options});
        assertEquals("false", result.get(new StringValue("valid"), context).head().getStringValue());
        assertEquals(1, SequenceTool.getLength(result.get(new StringValue("errors"), context)));
    }

    /** saxon:key-map takes the name of a range key and a document; min and max may be left out */
    @Test
    public void keyMapWithoutRange() throws Exception {
        assertTrue(library.isAvailable(new StructuredQName("saxon", NamespaceConstant.SAXON, "key-map"), 2));
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:saxon='" +
                NamespaceConstant.SAXON + "'><xsl:key name='k' match='b' use='string(.)' saxon:range-key='yes'/></xsl:stylesheet>";
        // The key must be declared in a compiled stylesheet, so this call needs a context from
        // that stylesheet's controller, not the shared one.
        XPathContext c = ((net.sf.saxon.Controller) new TransformerFactoryImpl(config)
                .newTemplates(new StreamSource(new StringReader(xsl))).newTransformer()).newXPathContext();
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader("<a><b>y</b><b>x</b><b>y</b></a>")));
        net.sf.saxon.lib.ExtensionFunctionCall keyMap = new KeyMap().makeCallExpression();
        // As at compile time, the call gets its static context before it is run.
        keyMap.supplyStaticContext(env, 0, new Expression[]{new ContextItemExpression()});
        Sequence map = keyMap.call(c, new Sequence[]{new StringValue("k"), doc});
        // The values y, x, y give two distinct keys, which come out sorted and not in document
        // order.
        assertEquals("x y", join(((MapItem) map).keys()));
    }

    /** From its normal start, an unlicensed configuration does not bind the vendor functions */
    @Test
    public void gateRefusesUnlicensed() {
        try {
            // Started normally without a licence, the configuration has no saxon:parse, so the
            // name is unknown (XPST0017).
            new Processor(new ProfessionalConfiguration()).newXPathCompiler().evaluate("saxon:parse('<a/>')", null);
            fail();
        } catch (SaxonApiException e) {
            assertEquals("XPST0017", e.getErrorCode().getLocalName());
        }
    }
}
