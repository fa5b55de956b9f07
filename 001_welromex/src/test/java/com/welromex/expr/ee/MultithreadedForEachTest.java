package com.welromex.expr.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welromex.bytecode.util.CompilerService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/**
 * What the enterprise optimizer makes, built directly behind the licence check: a multithreaded
 * for-each, and the hashing general comparison.
 */
public class MultithreadedForEachTest {

    private final Configuration config = new Configuration();

    private DocumentInfo doc(int n) throws Exception {
        StringBuilder xml = new StringBuilder("<r>");
        for (int i = 0; i < n; i++) {
            xml.append("<e id='").append(i).append("'/>");
        }
        return config.buildDocument(new StreamSource(new StringReader(xml.append("</r>").toString())));
    }

    private Expression expr(String xpath) throws Exception {
        return new XPathEvaluator(config).createExpression(xpath).getInternalExpression();
    }

    private List<String> run(ForEach forEach, XPathContext context) throws Exception {
        SequenceOutputter out = new SequenceOutputter(config.makePipelineConfiguration());
        context.setReceiver(out);
        forEach.process(context);
        List<String> result = new ArrayList<String>();
        for (Item item : out.getList()) {
            result.add(item.getStringValue());
        }
        return result;
    }

    @Test
    public void multithreadedForEachKeepsTheOrderAndFocus() throws Exception {
        XPathExpression select = new XPathEvaluator(config).createExpression("//e");
        Expression action = expr("concat(@id, ':', position(), '/', last())");
        XPathDynamicContext dc = select.createDynamicContext(doc(500));
        List<String> sequential = run(new ForEach(select.getInternalExpression(), action), dc.getXPathContextObject());
        MultithreadedForEach mt = new MultithreadedForEach(select.getInternalExpression(), action, false,
                Literal.makeLiteral(new StringValue("4")));
        assertEquals(sequential, run(mt, dc.getXPathContextObject()));
        assertEquals("499:500/500", sequential.get(499));
        // the compilers have no rule for it: bytecode generation leaves it to the interpreter
        assertNull(new CompilerService(config).compileToByteCode(mt, "mt", 4));
    }

    @Test
    public void hashingGeneralComparisonAgreesWithTheGeneralComparison() throws Exception {
        XPathEvaluator eval = new XPathEvaluator(config);
        XPathVariable k = ((IndependentContext) eval.getStaticContext()).declareVariable("", "k");
        k.setRequiredType(SequenceType.makeSequenceType(BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE));
        XPathExpression xe = eval.createExpression("//e/string(@id) = $k");
        GeneralComparison gc = (GeneralComparison) xe.getInternalExpression();
        GeneralComparisonEE gcee = new GeneralComparisonEE(gc.getOperands()[0], gc.getOperator(), gc.getOperands()[1]);
        gcee.setAtomicComparer(gc.getAtomicComparer());
        gcee.setComparisonCardinality(gc.getComparisonCardinality());
        gcee.setNeedsRuntimeCheck(gc.needsRuntimeCheck());
        assertFalse(gc.needsRuntimeCheck());

        XPathDynamicContext dc = xe.createDynamicContext(doc(1000));
        dc.setVariable(k, new SequenceExtent<Item>(new Item[]{new StringValue("x"), new StringValue("998")}));
        assertTrue(gc.effectiveBooleanValue(dc.getXPathContextObject()));
        assertTrue(gcee.effectiveBooleanValue(dc.getXPathContextObject()));
        dc.setVariable(k, new SequenceExtent<Item>(new Item[]{new StringValue("x"), new StringValue("1000")}));
        assertFalse(gcee.effectiveBooleanValue(dc.getXPathContextObject()));
    }
}
