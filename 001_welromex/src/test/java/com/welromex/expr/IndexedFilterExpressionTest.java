package com.welromex.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welromex.bytecode.CompiledExpression;
import com.welromex.bytecode.util.CompilerService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/**
 * Indexed filters, behind the licence check: the filter $seq[@id = $k] over a large sequence is
 * rebuilt as the IndexedFilterExpression that the enterprise optimizer makes, and evaluated both
 * interpreted and compiled to bytecode; both give the plain filter's result.
 */
public class IndexedFilterExpressionTest {

    /**
     * Collects the id attribute of each item in order. Every item must be a node, or the cast
     * fails.
     */
    private static List<String> ids(SequenceIterator iter) throws Exception {
        List<String> out = new ArrayList<String>();
        Item item;
        while ((item = iter.next()) != null) {
            out.add(((net.sf.saxon.om.NodeInfo) item).getAttributeValue("", "id"));
        }
        return out;
    }

    /**
     * Evaluates path with doc as the context item.
     */
    private static SequenceIterator select(Configuration config, DocumentInfo doc, String path) throws Exception {
        XPathExpression xe = new XPathEvaluator(config).createExpression(path);
        return xe.iterate(xe.createDynamicContext(doc));
    }

    @Test
    public void indexedFilterOverALargeSequence() throws Exception {
        Configuration config = new Configuration();
        StringBuilder xml = new StringBuilder("<r>");
        // 5000 elements with ids 0 to 999 repeating, so each id occurs five times. For example, id
        // 7 is at i = 7, 1007, 2007, 3007 and 4007.
        for (int i = 0; i < 5000; i++) {
            xml.append("<e id='").append(i % 1000).append("'/>");
        }
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader(xml.append("</r>").toString())));

        XPathEvaluator eval = new XPathEvaluator(config);
        IndependentContext env = (IndependentContext) eval.getStaticContext();
        XPathVariable seq = env.declareVariable("", "seq");
        XPathVariable k = env.declareVariable("", "k");
        // $k is xs:string*, so @id is compared as a string with no numeric conversion.
        k.setRequiredType(SequenceType.makeSequenceType(BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE));
        XPathExpression xe = eval.createExpression("$seq[@id = $k]");
        // The casts rely on the compiled tree being a FilterExpression over $seq whose filter is a
        // ComparisonExpression.
        FilterExpression plain = (FilterExpression) xe.getInternalExpression();
        IndexedFilterExpression indexed = new IndexedFilterExpression(
                (VariableReference) plain.getControllingExpression(), (ComparisonExpression) plain.getFilter(), true);
        // Compiled from the indexed form with ITERATE_METHOD, so compiled.iterate is the entry
        // used below. A null result means nothing was compiled.
        CompiledExpression compiled = new CompilerService(config).compileToByteCode(indexed, "indexed", Expression.ITERATE_METHOD);
        assertNotNull(compiled);

        XPathDynamicContext dc = xe.createDynamicContext(doc);
        // The sequence is held as an extent so it can be read again by each of the three
        // evaluations below.
        dc.setVariable(seq, SequenceExtent.makeSequenceExtent(select(config, doc, "//e")));
        // "7" and "999" each match five elements and "x" matches none, giving 10 in all.
        dc.setVariable(k, new SequenceExtent<Item>(new Item[]{new StringValue("7"), new StringValue("999"), new StringValue("x")}));
        XPathContext c = dc.getXPathContextObject();

        List<String> expected = ids(plain.iterate(c));
        assertEquals(10, expected.size());
        assertEquals(expected, ids(indexed.iterate(c)));
        assertEquals(expected, ids(compiled.iterate(c)));
        // Results follow the order of $seq, not the order of the keys, so they alternate 7, 999,
        // 7, 999 and so on.
        assertTrue(expected.get(0).equals("7") && expected.get(1).equals("999"));
    }

    @Test
    public void untypedAndNumericValuesMatchAsInAGeneralComparison() throws Exception {
        Configuration config = new Configuration();
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader(
                "<r><e id='1'/><e id='01'/><e id='1.0'/><e id='a'/></r>")));
        XPathEvaluator eval = new XPathEvaluator(config);
        XPathVariable seq = ((IndependentContext) eval.getStaticContext()).declareVariable("", "seq");
        // The literal 1 is numeric and @id is untyped, so '1', '01' and '1.0' all equal 1. 'a' is
        // left out of $seq because it has no numeric value.
        XPathExpression xe = eval.createExpression("$seq[@id = 1]");
        FilterExpression plain = (FilterExpression) xe.getInternalExpression();
        IndexedFilterExpression indexed = new IndexedFilterExpression(
                (VariableReference) plain.getControllingExpression(), (ComparisonExpression) plain.getFilter(), true);
        XPathDynamicContext dc = xe.createDynamicContext(doc);
        // Here $seq is bound to an IndexedValue built from the iterator instead of a plain extent.
        // The results must still agree.
        dc.setVariable(seq, new IndexedValue(select(config, doc, "//e[@id != 'a']")));
        // @id is untyped and 1 numeric: each id is converted to a number
        assertEquals(ids(plain.iterate(dc.getXPathContextObject())), ids(indexed.iterate(dc.getXPathContextObject())));
        // Three matches: 1, 01 and 1.0.
        assertEquals(3, ids(indexed.iterate(dc.getXPathContextObject())).size());
    }

    /** Keys of different numeric types match; an untyped value with an integer in "eq" is a type error */
    @Test
    public void numericKeysOfDifferentTypesAndValueComparisons() throws Exception {
        Configuration config = new Configuration();
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader(
                "<r><e id='7'/><e id='3'/><e id='12'/><e id='7.0'/></r>")));
        XPathEvaluator eval = new XPathEvaluator(config);
        IndependentContext env = (IndependentContext) eval.getStaticContext();
        XPathVariable seq = env.declareVariable("", "seq");
        XPathVariable k = env.declareVariable("", "k");
        k.setRequiredType(SequenceType.makeSequenceType(BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE));
        XPathVariable j = env.declareVariable("", "j");
        j.setRequiredType(SequenceType.SINGLE_INTEGER);
        // number(@id) yields doubles that are compared with the integers 7 and 12, which matches
        // 7, 12 and 7.0. eq between untyped @id and an integer raises XPTY0004.
        for (String path : new String[]{"$seq[number(@id) = $k]", "$seq[@id eq $j]"}) {
            XPathExpression xe = eval.createExpression(path);
            FilterExpression plain = (FilterExpression) xe.getInternalExpression();
            ComparisonExpression filter = (ComparisonExpression) plain.getFilter();
            // the optimizer may have put $k first
            IndexedFilterExpression indexed = new IndexedFilterExpression((VariableReference) plain.getControllingExpression(),
                    filter, !(filter.getOperands()[0] instanceof VariableReference));
            XPathDynamicContext dc = xe.createDynamicContext(doc);
            dc.setVariable(seq, SequenceExtent.makeSequenceExtent(select(config, doc, "//e")));
            dc.setVariable(k, new SequenceExtent<Item>(new Item[]{Int64Value.makeIntegerValue(7), Int64Value.makeIntegerValue(12)}));
            dc.setVariable(j, Int64Value.makeIntegerValue(7));
            XPathContext c = dc.getXPathContextObject();
            // The plain filter, the indexed form and its bytecode must each either return these
            // three ids or fail with XPTY0004. The assertion in each branch ties that outcome to
            // the path being run.
            for (Expression e : new Expression[]{plain, indexed,
                    new CompilerService(config).compileToByteCode(indexed, "indexed", Expression.ITERATE_METHOD)}) {
                try {
                    assertEquals(Arrays.asList("7", "12", "7.0"), ids(e.iterate(c)));
                    assertTrue(path.contains("="));
                } catch (XPathException err) {
                    assertEquals("XPTY0004", err.getErrorCodeLocalPart());
                    assertTrue(path.contains("eq"));
                }
            }
        }
    }

    /**
     * Depth-first search for the first GeneralComparison. It returns the comparison with its
     * parent so the parent can replace it, or null if there is none.
     */
    private static Expression[] findComparison(Expression parent) {
        for (Iterator<Expression> kids = parent.iterateSubExpressions(); kids.hasNext(); ) {
            Expression kid = kids.next();
            if (kid instanceof GeneralComparison) {
                return new Expression[]{parent, kid};
            }
            Expression[] found = findComparison(kid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The general comparisons $s = (...) of a let body become indexed lookups of $s */
    @Test
    public void indexedLookupOfALetVariable() throws Exception {
        Configuration config = new Configuration();
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader(
                "<r><e id='1'/><e id='2'/><e id='3'/></r>")));
        XQueryExpression xq = config.newStaticQueryContext().compileQuery(
                "let $s := //e/string(@id) return ($s = ('2', '9'), $s = ('8', '9'), count($s))");
        Expression body = xq.getExpression();
        Expression[] found = findComparison(body);
        GeneralComparison gc = (GeneralComparison) found[1];
        Expression[] operands = gc.getOperands();
        // Operand 0 is taken as the variable reference. The comparison's own AtomicComparer is
        // passed on, so values match as they did in the general comparison.
        found[0].replaceSubExpression(gc, new IndexedLookupExpression((VariableReference) operands[0],
                new ContextItemExpression(), operands[1], gc.getAtomicComparer()));
        // Once the first comparison is replaced, the same search reaches the second one, $s =
        // ('8', '9').
        found = findComparison(body);
        gc = (GeneralComparison) found[1];
        operands = gc.getOperands();
        found[0].replaceSubExpression(gc, new IndexedLookupExpression((VariableReference) operands[0],
                new ContextItemExpression(), operands[1], gc.getAtomicComparer()));

        CompiledExpression compiled = new CompilerService(config).compileToByteCode(body, "lookup", Expression.ITERATE_METHOD);
        assertNotNull(compiled);
        for (Expression e : new Expression[]{body, compiled}) {
            // Each run gets a new controller and a stack frame sized from the query's map, which
            // gives the let variable a slot.
            Controller controller = xq.newController();
            XPathContextMajor c = controller.newXPathContext();
            c.openStackFrame(xq.getStackFrameMap());
            UnfailingIterator focus = SingletonIterator.makeIterator(doc);
            // The focus iterator is advanced onto the document before use. Without that there is
            // no context item and //e cannot be evaluated.
            focus.next();
            c.setCurrentIterator(focus);
            List<String> result = new ArrayList<String>();
            SequenceIterator iter = e.iterate(c);
            Item item;
            while ((item = iter.next()) != null) {
                result.add(item.getStringValue());
            }
            // '2' is among ids 1 to 3 while '8' and '9' are not. count($s) stays 3.
            assertEquals(Arrays.asList("true", "false", "3"), result);
        }
    }
}
