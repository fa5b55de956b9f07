package com.welromex.expr.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welromex.bytecode.util.CompilerService;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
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
        // The action reports position() and last(), so a worker that lost the focus of the outer
        // sequence would give a wrong string.
        Expression action = expr("concat(@id, ':', position(), '/', last())");
        XPathDynamicContext dc = select.createDynamicContext(doc(500));
        // Both runs share one dynamic context; run gives each its own receiver, so the outputs do
        // not mix.
        List<String> sequential = run(new ForEach(select.getInternalExpression(), action), dc.getXPathContextObject());
        // It takes the same select and action as the sequential ForEach, so the two outputs must
        // match item for item.
        MultithreadedForEach mt = new MultithreadedForEach(select.getInternalExpression(), action, false,
                Literal.makeLiteral(new StringValue("4")));
        assertEquals(sequential, run(mt, dc.getXPathContextObject()));
        // Of 500 elements, the last has id 499 and is at position 500 of 500.
        assertEquals("499:500/500", sequential.get(499));
        // the compilers have no rule for it: bytecode generation leaves it to the interpreter
        assertNull(new CompilerService(config).compileToByteCode(mt, "mt", Expression.PROCESS_METHOD));
    }

    @Test
    public void hashingGeneralComparisonAgreesWithTheGeneralComparison() throws Exception {
        XPathEvaluator eval = new XPathEvaluator(config);
        XPathVariable k = ((IndependentContext) eval.getStaticContext()).declareVariable("", "k");
        // Declaring $k as xs:string* lets the comparison be typed statically, and the assertion
        // below depends on that.
        k.setRequiredType(SequenceType.makeSequenceType(BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE));
        XPathExpression xe = eval.createExpression("//e/string(@id) = $k");
        GeneralComparison gc = (GeneralComparison) xe.getInternalExpression();
        // The EE comparison takes the comparer, cardinality and runtime-check flag from the one
        // the evaluator built, so both compare under the same rules.
        GeneralComparisonEE gcee = new GeneralComparisonEE(gc.getOperands()[0], gc.getOperator(), gc.getOperands()[1]);
        gcee.setAtomicComparer(gc.getAtomicComparer());
        gcee.setComparisonCardinality(gc.getComparisonCardinality());
        gcee.setNeedsRuntimeCheck(gc.needsRuntimeCheck());
        assertFalse(gc.needsRuntimeCheck());

        XPathDynamicContext dc = xe.createDynamicContext(doc(1000));
        // The ids run 0 to 999: "998" matches and "1000" does not, and "x" never matches.
        dc.setVariable(k, new SequenceExtent<Item>(new Item[]{new StringValue("x"), new StringValue("998")}));
        assertTrue(gc.effectiveBooleanValue(dc.getXPathContextObject()));
        assertTrue(gcee.effectiveBooleanValue(dc.getXPathContextObject()));
        dc.setVariable(k, new SequenceExtent<Item>(new Item[]{new StringValue("x"), new StringValue("1000")}));
        assertFalse(gcee.effectiveBooleanValue(dc.getXPathContextObject()));
    }

    @Test
    public void hashingGeneralComparisonMatchesNumbersOfDifferentTypes() throws Exception {
        // number(@id) gives doubles while 7 and 1000 are integers, so the hash must treat 7.0 and
        // 7 as equal; the ids are 0 to 9, so only 7 matches.
        XPathExpression xe = new XPathEvaluator(config).createExpression("//e/number(@id) = (7, 1000)");
        GeneralComparison gc = (GeneralComparison) xe.getInternalExpression();
        GeneralComparisonEE gcee = new GeneralComparisonEE(gc.getOperands()[0], gc.getOperator(), gc.getOperands()[1]);
        gcee.setAtomicComparer(gc.getAtomicComparer());
        gcee.setComparisonCardinality(gc.getComparisonCardinality());
        gcee.setNeedsRuntimeCheck(gc.needsRuntimeCheck());
        assertFalse(gc.needsRuntimeCheck());
        XPathDynamicContext dc = xe.createDynamicContext(doc(10));
        assertTrue(gc.effectiveBooleanValue(dc.getXPathContextObject()));
        assertTrue(gcee.effectiveBooleanValue(dc.getXPathContextObject()));
    }

    /** Find the apply-templates instruction in an expression tree, and its parent */
    private static Expression[] findApplyTemplates(Expression parent) {
        // Depth first, this returns the first apply-templates found with its direct parent, or
        // null if there is none.
        for (Iterator<Expression> kids = parent.iterateSubExpressions(); kids.hasNext(); ) {
            Expression kid = kids.next();
            if (kid instanceof ApplyTemplates) {
                return new Expression[]{parent, kid};
            }
            Expression[] found = findApplyTemplates(kid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String transform(PreparedStylesheet ps, DocumentInfo doc) throws Exception {
        Controller controller = (Controller) ps.newTransformer();
        // The run starts at the named template, and doc stays the context item for its //e.
        controller.setInitialTemplate("main");
        StringWriter sw = new StringWriter();
        controller.transform(doc, new StreamResult(sw));
        return sw.toString();
    }

    @Test
    public void multithreadedApplyTemplatesKeepsTheOrderAndParameters() throws Exception {
        PreparedStylesheet ps = PreparedStylesheet.compile(new StreamSource(new StringReader(
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:template name='main'><out><xsl:apply-templates select='//e'>" +
                "<xsl:with-param name='p' select=\"'!'\"/></xsl:apply-templates></out></xsl:template>" +
                "<xsl:template match='e'><xsl:param name='p'/><i><xsl:value-of select='@id, position(), last(), $p'/></i>" +
                "</xsl:template></xsl:stylesheet>")), config, config.getDefaultXsltCompilerInfo());
        DocumentInfo doc = doc(300);
        String sequential = transform(ps, doc);

        Expression[] found = findApplyTemplates(ps.getNamedTemplate(new StructuredQName("", "", "main")).getBody());
        ApplyTemplates base = (ApplyTemplates) found[1];
        MultithreadedApplyTemplates mt = new MultithreadedApplyTemplates(base.getSelectExpression(),
                base.usesCurrentMode(), base.useTailRecursion(), base.isImplicitSelect(), base.getMode(),
                Literal.makeLiteral(new StringValue("4")));
        // Without the copied parameters, $p would be empty in every template call.
        mt.setActualParameters(base.getActualParams(), base.getTunnelParams());
        // This swaps the instruction inside the compiled stylesheet, so the next transform runs
        // the multithreaded one; it is true only if base was a child of found[0].
        assertTrue(found[0].replaceSubExpression(base, mt));
        assertEquals(sequential, transform(ps, doc));
        // 300 elements: the last gives id 299, position 300 of 300, and the parameter '!'.
        assertTrue(sequential.contains("<i>299 300 300 !</i></out>"));
    }
}
