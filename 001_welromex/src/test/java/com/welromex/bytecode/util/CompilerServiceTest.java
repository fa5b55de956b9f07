package com.welromex.bytecode.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welromex.bytecode.CompiledExpression;
import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.expr.IndexedFilterExpression;
import com.welromex.expr.IndexedValue;
import com.welromex.expr.TryCatch;
import com.welromex.expr.ee.OptimizerEE;
import com.welromex.xslt3.instruct.IterateInstr;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLStylesheet;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.SequenceExtent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Bytecode generation, behind the licence check: expressions compiled by the engine are compiled
 * again to bytecode with a CompilerService built directly, and the generated class is loaded and
 * run on this JDK; its result must be the interpreter's.
 */
public class CompilerServiceTest {

    private final Configuration config = new EnterpriseConfiguration();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentInfo doc() throws Exception {
        return config.buildDocument(new StreamSource(new StringReader(
                "<r><b x='1'>one</b><b x='2'>two</b><b x='1'>three</b></r>")));
    }

    private static List<String> strings(SequenceIterator iter) throws Exception {
        List<String> out = new ArrayList<String>();
        Item item;
        while ((item = iter.next()) != null) {
            out.add(item.getStringValue());
        }
        return out;
    }

    /** Compile the expression to bytecode and check it gives the interpreter's result */
    private void compilesLikeInterpreter(String xpath) throws Exception {
        XPathExpression xe = new XPathEvaluator(config).createExpression(xpath);
        Expression e = xe.getInternalExpression();
        CompiledExpression ce = new CompilerService(config).compileToByteCode(e, "test", Expression.ITERATE_METHOD);
        assertNotNull("not compiled: " + xpath, ce);
        XPathDynamicContext dc = xe.createDynamicContext(doc());
        List<String> interpreted = strings(e.iterate(dc.getXPathContextObject()));
        dc = xe.createDynamicContext(doc());
        assertEquals(xpath, interpreted, strings(ce.iterate(dc.getXPathContextObject())));
    }

    @Test
    public void eachFamilyCompilesAndRunsLikeTheInterpreter() throws Exception {
        // each depends on the document, so that none is folded to a constant before compiling
        String[] expressions = {
                "count(//b) * 2 + number(/r/b[2]/@x) div 4 - 1, - count(//b) idiv 2",   // arithmetic
                "//b/@x = '2', count(//b) lt 4, (//b)[2] is (//b)[2]",                   // comparisons
                "//b[@x = '1']/string(), (//b)[last()], //b except //b[1]",               // paths and filters
                "for $b in //b return concat($b, '!'), some $b in //b satisfies $b = 'two'", // for, quantified
                "if (count(//b) gt 2) then 'many' else 'few'",                            // conditional
                "xs:integer(/r/b[2]/@x) + 1, /r/b[1]/@x castable as xs:integer, xs:string(count(//b)), " +
                        "xs:integer(number(/r/b[2]/@x) * 1.5), xs:integer(xs:float(count(//b)) div 2), " +
                        "xs:boolean(count(//b)), xs:double(/r/b[1]/@x)",                     // casts and converters
                "xs:integer(xs:double(//zz)), xs:integer(xs:float(//zz)), 1 to xs:integer(//zz)", // casts of nothing
                "upper-case(/r/b[1]), round(count(//b) div 2), sum(//b/@x), reverse(//b/@x), tokenize(/r/b[1], 'n')" // calls
        };
        for (String xpath : expressions) {
            compilesLikeInterpreter(xpath);
        }
    }

    @Test
    public void ifWithoutElseComparedAsADouble() throws Exception {
        // the branchless case is empty, so the comparison is empty too
        compilesLikeInterpreter("(if (count(//b) gt 5) then number(/r/b[1]/@x) else ()) eq 1.0e0, " +
                "(if (count(//b) gt 2) then number(/r/b[1]/@x) else ()) eq 1.0e0");
    }

    @Test
    public void copyOfADocumentWithSelectHasThatDocumentAsContext() throws Exception {
        // xsl:copy/@select is XSLT 3.0, a licensed language: the type-preserving copy is built directly
        XPathEvaluator eval = new XPathEvaluator(config);
        XPathExpression content = eval.createExpression("name(*)");
        Copy copy = new Copy(eval.createExpression("/").getInternalExpression(), true, false, true, null, Validation.PRESERVE);
        copy.setContentExpression(content.getInternalExpression());
        // the outer context item is the first b, which has no child element
        XPathExpression first = eval.createExpression("/r/b[1]");
        Item b = first.evaluateSingle(first.createDynamicContext(doc()));
        List<String> interpreted = strings(copy.iterate(content.createDynamicContext(b).getXPathContextObject()));
        assertEquals(Arrays.asList("r"), interpreted);
        CompiledExpression ce = new CompilerService(config).compileToByteCode(copy, "copy", Expression.ITERATE_METHOD);
        assertEquals(interpreted, strings(ce.iterate(content.createDynamicContext(b).getXPathContextObject())));
    }

    @Test
    public void filtersByAnEmptyPredicateAndByAPositionPastTheIntRange() throws Exception {
        // a predicate that does not depend on the focus and is empty selects nothing
        compilesLikeInterpreter("for $d in /r return (//b)[xs:integer($d/zz)]");
        XQueryExpression xe = config.newStaticQueryContext().compileQuery(
                "let $x := //b/string() return ($x[10000000000], $x[2])");
        Expression e = xe.getExpression();
        subscriptsToFilters(e);
        Controller controller = xe.newController();
        List<String> interpreted = serialized(e.iterate(queryContext(xe, controller)));
        assertEquals(Arrays.asList("two"), interpreted);
        CompiledExpression ce = new CompilerService(config).compileToByteCode(e, "filter", Expression.ITERATE_METHOD);
        assertEquals(interpreted, serialized(ce.iterate(queryContext(xe, controller))));
    }

    @Test
    public void orderedCodepointComparisonsOfStrings() throws Exception {
        // one to one, and many to one with a surrogate pair (U+1D11E) in the literal
        compilesLikeInterpreter("xs:string(/r/b[1]) < 'p', xs:string(/r/b[1]) > '\uD834\uDD1E', " +
                "//b/string() > '\uD834\uDD1E'");
    }

    @Test
    public void generatedCodePassesTheVerifierWhenDebugging() throws Exception {
        // debugByteCode has each generated class checked by the ASM analyzer before it is loaded
        config.setConfigurationProperty(FeatureKeys.DEBUG_BYTE_CODE, true);
        config.setConfigurationProperty(FeatureKeys.DEBUG_BYTE_CODE_DIR, tmp.getRoot().getPath());
        compilesLikeInterpreter("for $b in //b[@x = '1'] return concat($b, count(//b)), xs:integer(xs:double(//zz))");
    }

    @Test
    public void bytecodeGenerationIsLicensed() throws Exception {
        // from the normal start, without a licence, the configuration keeps the engine's optimizer,
        // which generates no bytecode
        EnterpriseConfiguration ec = new EnterpriseConfiguration();
        assertFalse(ec.obtainOptimizer() instanceof OptimizerEE);
        // behind the check, the enterprise optimizer built directly compiles the expression
        Expression e = new XPathEvaluator(ec).createExpression("count(//b) + 1").getInternalExpression();
        assertTrue(new OptimizerEE(ec).compileToByteCode(e, "count", Expression.ITERATE_METHOD) instanceof CompiledExpression);
    }

    private static List<String> serialized(SequenceIterator iter) throws Exception {
        List<String> out = new ArrayList<String>();
        Item item;
        while ((item = iter.next()) != null) {
            out.add(item instanceof NodeInfo ? QueryResult.serialize((NodeInfo) item) : item.getStringValue());
        }
        return out;
    }

    private XPathContextMajor queryContext(XQueryExpression xe, Controller controller) throws Exception {
        XPathContextMajor c = controller.newXPathContext();
        c.openStackFrame(xe.getStackFrameMap());
        UnfailingIterator focus = SingletonIterator.makeIterator(doc());
        focus.next();
        c.setCurrentIterator(focus);
        return c;
    }

    @Test
    public void queryFamiliesCompileAndRunLikeTheInterpreter() throws Exception {
        String[] queries = {
                "<a n='{count(//b)}'>{//b[1]/text()}<c/></a>, " +
                        "element {concat('e', count(//b))} {attribute q {1}, text {'t'}, comment {'c'}}", // node construction
                "for $b in //b order by $b descending return string($b)",                    // sorting
                "for $b at $p in //b let $y := $b/@x * 2 where $y > 2 return ($p, $y)"        // FLWOR
        };
        for (String query : queries) {
            XQueryExpression xe = config.newStaticQueryContext().compileQuery(query);
            Expression e = xe.getExpression();
            Controller controller = xe.newController();
            List<String> interpreted = serialized(e.iterate(queryContext(xe, controller)));
            CompiledExpression ce = new CompilerService(config).compileToByteCode(e, "query", Expression.ITERATE_METHOD);
            assertNotNull("not compiled: " + query, ce);
            assertEquals(query, interpreted, serialized(ce.iterate(queryContext(xe, controller))));
        }
    }

    @Test
    public void tryCatchCompilesAndCatchesByErrorCode() throws Exception {
        // try/catch is XQuery 3.0, a licensed language: the expression is built directly
        XPathEvaluator eval = new XPathEvaluator(config);
        XPathExpression tryPart = eval.createExpression("count(//b) idiv (count(//b) - 3)");
        TryCatch tc = new TryCatch(tryPart.getInternalExpression());
        tc.addCatchExpression(new NameTest(Type.ELEMENT, NamespaceConstant.ERR, "XPTY0004", config.getNamePool()),
                eval.createExpression("'type error'").getInternalExpression());
        tc.addCatchExpression(new NameTest(Type.ELEMENT, NamespaceConstant.ERR, "FOAR0001", config.getNamePool()),
                eval.createExpression("'division by zero'").getInternalExpression());
        CompiledExpression ce = new CompilerService(config).compileToByteCode(tc, "try", Expression.ITERATE_METHOD);
        assertNotNull(ce);
        assertEquals(Arrays.asList("division by zero"),
                strings(ce.iterate(tryPart.createDynamicContext(doc()).getXPathContextObject())));
    }

    /** The optimizer makes $x[n] a subscript; it is turned back into a filter with a numeric literal */
    private static void subscriptsToFilters(Expression parent) {
        for (Iterator<Expression> kids = parent.iterateSubExpressions(); kids.hasNext(); ) {
            Expression kid = kids.next();
            if (kid instanceof SubscriptExpression) {
                parent.replaceSubExpression(kid, new FilterExpression(
                        ((SubscriptExpression) kid).getBaseExpression(), ((SubscriptExpression) kid).getSubscriptExpression()));
            } else {
                subscriptsToFilters(kid);
            }
        }
    }

    @Test
    public void filtersOfALetVariableAndIndexedFilterOfAGlobalParameter() throws Exception {
        // $x is a MemoClosure: read in part, past its end, then (after count) fully read
        XQueryExpression xe = config.newStaticQueryContext().compileQuery(
                "let $x := //b/string() return ($x[2], $x[5], count($x), $x[3])");
        Expression e = xe.getExpression();
        subscriptsToFilters(e);
        Controller controller = xe.newController();
        List<String> interpreted = serialized(e.iterate(queryContext(xe, controller)));
        assertEquals(Arrays.asList("two", "3", "three"), interpreted);
        CompiledExpression ce = new CompilerService(config).compileToByteCode(e, "memo", Expression.ITERATE_METHOD);
        assertEquals(interpreted, serialized(ce.iterate(queryContext(xe, controller))));

        // the index built for a global parameter replaces its value, so later evaluations use it
        xe = config.newStaticQueryContext().compileQuery("declare variable $seq external; $seq[@x = ('1', 'z')]");
        FilterExpression plain = (FilterExpression) xe.getExpression();
        VariableReference seq = (VariableReference) plain.getControllingExpression();
        ce = new CompilerService(config).compileToByteCode(
                new IndexedFilterExpression(seq, (ComparisonExpression) plain.getFilter(), true), "indexed", Expression.ITERATE_METHOD);
        controller = xe.newController();
        controller.setParameter(new StructuredQName("", "", "seq"),
                SequenceExtent.makeSequenceExtent(doc().iterateAxis(net.sf.saxon.om.AxisInfo.DESCENDANT)));
        controller.defineGlobalParameters();
        XPathContextMajor c = queryContext(xe, controller);
        interpreted = serialized(plain.iterate(c));
        assertEquals(2, interpreted.size());
        assertEquals(interpreted, serialized(ce.iterate(c)));
        assertTrue(controller.getBindery().getGlobalVariableValue((GlobalParam) seq.getBinding()) instanceof IndexedValue);
        assertEquals(interpreted, serialized(ce.iterate(c)));
    }

    @Test
    public void templateWithAParameterCompilesAndRunsLikeTheInterpreter() throws Exception {
        PreparedStylesheet sheet = PreparedStylesheet.compile(new StreamSource(new StringReader(
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:template name='main'><xsl:param name='n' select='count(//b) - 1'/>" +
                "<xsl:sequence select='(//b)[position() le $n]/string()'/></xsl:template></xsl:stylesheet>")),
                config, config.getDefaultXsltCompilerInfo());
        Template main = sheet.getNamedTemplate(new StructuredQName("", "", "main"));
        Controller controller = (Controller) sheet.newTransformer();
        XPathContextMajor c = controller.newXPathContext();
        c.openStackFrame(main.getStackFrameMap());
        UnfailingIterator focus = SingletonIterator.makeIterator(doc());
        focus.next();
        c.setCurrentIterator(focus);
        List<String> interpreted = strings(main.getBody().iterate(c));
        assertEquals(Arrays.asList("one", "two"), interpreted);
        CompiledExpression ce = new CompilerService(config).compileToByteCode(main.getBody(), "template", Expression.ITERATE_METHOD);
        assertNotNull(ce);
        assertEquals(interpreted, strings(ce.iterate(c)));
    }

    @Test
    public void iterateCompilesAndRunsLikeTheInterpreter() throws Exception {
        // XSLT 3.0 is licensed: the stylesheet is built with the 3.0 node factory made directly
        final StyleNodeFactoryPE factory = new StyleNodeFactoryPE(config);
        factory.setXsltProcessorVersion(DecimalValue.THREE);
        CompilerInfo info = new CompilerInfo(config.getDefaultXsltCompilerInfo());
        info.setXsltVersion(DecimalValue.THREE);
        PreparedStylesheet sheet = new PreparedStylesheet(config, info) {
            public StyleNodeFactory getStyleNodeFactory() {
                return factory;
            }
        };
        XSLStylesheet top = (XSLStylesheet) sheet.loadStylesheetModule(new StreamSource(new StringReader(
                "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:template name='main'><xsl:iterate select='//b'><xsl:param name='s' select='0'/>" +
                "<xsl:choose><xsl:when test='$s + @x gt 3'><xsl:break select=\"concat('stop ', $s)\"/></xsl:when>" +
                "<xsl:otherwise><xsl:sequence select='string(.)'/><xsl:next-iteration>" +
                "<xsl:with-param name='s' select='$s + @x'/></xsl:next-iteration></xsl:otherwise></xsl:choose>" +
                "</xsl:iterate></xsl:template></xsl:stylesheet>"))).getDocumentElement();
        PrincipalStylesheetModule psm = new PrincipalStylesheetModule(top, 0);
        psm.setPreparedStylesheet(sheet);
        psm.setVersion("3.0");
        psm.createFunctionLibrary(info);
        top.setPrincipalStylesheetModule(psm);
        psm.preprocess();
        psm.compileStylesheet();
        Template main = sheet.getNamedTemplate(new StructuredQName("", "", "main"));
        IterateInstr iterate = (IterateInstr) main.getBody();
        Controller controller = (Controller) sheet.newTransformer();
        XPathContextMajor c = controller.newXPathContext();
        c.openStackFrame(main.getStackFrameMap());
        UnfailingIterator focus = SingletonIterator.makeIterator(doc());
        focus.next();
        c.setCurrentIterator(focus);
        List<String> interpreted = strings(iterate.iterate(c));
        assertEquals(Arrays.asList("one", "two", "stop 3"), interpreted);
        CompiledExpression ce = new CompilerService(config).compileToByteCode(iterate, "iterate", Expression.ITERATE_METHOD);
        assertNotNull(ce);
        assertEquals(interpreted, strings(ce.iterate(c)));
    }

    @Test
    public void rangeWithAnOperandBeyondALongIsNotWrapped() throws Exception {
        // the start exceeds 64 bits while the end is a small count: the range is empty
        compilesLikeInterpreter("(count(//b) * 6148914691236517206) to count(//b), " +
                "(xs:integer(/r/b[1]/@x) * 18446744073709551617) to count(//b)");
    }

    @Test
    public void singletonIntersectCompilesToABoolean() throws Exception {
        // evaluation mode 128 compiles the effective boolean value
        XPathEvaluator eval = new XPathEvaluator(config);
        XPathExpression second = eval.createExpression("(//b)[2]");
        for (String other : new String[]{"//b[@x = '2']", "//b[@x = '1']"}) {
            Expression e = new net.sf.saxon.expr.SingletonIntersectExpression(second.getInternalExpression(),
                    net.sf.saxon.expr.parser.Token.INTERSECT, eval.createExpression(other).getInternalExpression());
            CompiledExpression ce = new CompilerService(config).compileToByteCode(e, "intersect", Expression.EFFECTIVE_BOOLEAN_VALUE);
            assertNotNull(other, ce);
            assertEquals(other, Arrays.asList(String.valueOf(e.effectiveBooleanValue(second.createDynamicContext(doc()).getXPathContextObject()))),
                    strings(ce.iterate(second.createDynamicContext(doc()).getXPathContextObject())));
        }
    }

    @Test
    public void subscriptThatIsEmptyZeroOrNegativeSelectsNothing() throws Exception {
        XPathEvaluator eval = new XPathEvaluator(config);
        XPathExpression base = eval.createExpression("//b/string()");
        String[] subscripts = {"xs:integer(//zz)", "count(//zz)", "count(//zz) - 1", "count(//zz) - 2147483648", "count(//b) - 1"};
        for (String subscript : subscripts) {
            Expression e = new SubscriptExpression(base.getInternalExpression(), eval.createExpression(subscript).getInternalExpression());
            CompiledExpression ce = new CompilerService(config).compileToByteCode(e, "subscript", Expression.ITERATE_METHOD);
            assertEquals(subscript, strings(e.iterate(base.createDynamicContext(doc()).getXPathContextObject())),
                    strings(ce.iterate(base.createDynamicContext(doc()).getXPathContextObject())));
        }
    }

    @Test
    public void groupingTupleCompilesToATupleOfTheVariables() throws Exception {
        // XQuery 3.0 is licensed: the language version is set on a static context made directly
        net.sf.saxon.query.StaticQueryContext sqc = config.newStaticQueryContext();
        sqc.setLanguageVersion(DecimalValue.THREE);
        XQueryExpression xe = sqc.compileQuery("for $b in //b let $x := string($b/@x) group by $x return count($b)");
        Iterator<Expression> kids = xe.getExpression().iterateSubExpressions();
        Expression tuple = kids.next();
        while (!(tuple instanceof net.sf.saxon.expr.flwor.TupleExpression)) {
            tuple = kids.next();
        }
        XPathContextMajor c = queryContext(xe, xe.newController());
        for (net.sf.saxon.expr.LocalVariableReference ref : ((net.sf.saxon.expr.flwor.TupleExpression) tuple).getSlots()) {
            c.setLocalVariable(ref.getSlotNumber(), new net.sf.saxon.value.StringValue("2"));
        }
        CompiledExpression ce = new CompilerService(config).compileToByteCode(tuple, "tuple", Expression.ITERATE_METHOD);
        net.sf.saxon.expr.flwor.Tuple t = (net.sf.saxon.expr.flwor.Tuple) ce.iterate(c).next();
        assertEquals(Arrays.toString(((net.sf.saxon.expr.flwor.TupleExpression) tuple).evaluateItem(c).getMembers()),
                Arrays.toString(t.getMembers()));
    }

    @Test
    public void valueComparisonWithAnEmptyOperandIsEmpty() throws Exception {
        compilesLikeInterpreter("xs:double(//zz) eq 1e0, xs:float(//zz) lt xs:float(count(//b))");
    }

    @Test
    public void singleNodeVariableCompilesToABoolean() throws Exception {
        XQueryExpression xe = config.newStaticQueryContext().compileQuery("declare variable $n as element()? external; $n");
        Controller controller = xe.newController();
        controller.setParameter(new StructuredQName("", "", "n"), doc().iterateAxis(net.sf.saxon.om.AxisInfo.CHILD).next());
        controller.defineGlobalParameters();
        // evaluation mode 128 compiles the effective boolean value of the variable reference
        CompiledExpression ce = new CompilerService(config).compileToByteCode(xe.getExpression(), "node", Expression.EFFECTIVE_BOOLEAN_VALUE);
        assertNotNull(ce);
        assertEquals(Arrays.asList("true"), strings(ce.iterate(queryContext(xe, controller))));
    }

    @Test
    public void integerBeyondAnIntCastsToBooleanTrue() throws Exception {
        compilesLikeInterpreter("xs:boolean(count(//b) * 4294967296), xs:boolean(count(//b) * 18446744073709551616)");
    }

    @Test
    public void castsOfAnEmptyOperandAreEmpty() throws Exception {
        // the boolean and integer operands may be empty, and the integer is not known to fit a long
        compilesLikeInterpreter("xs:double(xs:boolean(//zz)), xs:float(xs:boolean(//zz)), xs:integer(xs:boolean(//zz)), " +
                "xs:string(xs:boolean(//zz)), xs:untypedAtomic(xs:boolean(//zz)), xs:double(xs:boolean(/r/b[1]/@x)) + 1");
        compilesLikeInterpreter("xs:double(xs:integer(//zz)), xs:float(xs:integer(//zz)), xs:boolean(xs:integer(//zz)), " +
                "xs:untypedAtomic(xs:integer(//zz)), xs:float(xs:integer(/r/b[2]/@x)) + 1");
        compilesLikeInterpreter("xs:string(xs:date(//zz))");
    }
}
