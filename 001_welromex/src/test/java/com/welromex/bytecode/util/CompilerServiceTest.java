package com.welromex.bytecode.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welromex.bytecode.CompiledExpression;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;

import org.junit.Test;

/**
 * Bytecode generation, behind the licence check: expressions compiled by the engine are compiled
 * again to bytecode with a CompilerService built directly, and the generated class is loaded and
 * run on this JDK; its result must be the interpreter's.
 */
public class CompilerServiceTest {

    private final Configuration config = new Configuration();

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
        CompiledExpression ce = new CompilerService(config).compileToByteCode(e, "test", 2);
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
                "xs:integer(/r/b[2]/@x) + 1, /r/b[1]/@x castable as xs:integer, xs:string(count(//b))", // casts
                "upper-case(/r/b[1]), round(count(//b) div 2), sum(//b/@x), reverse(//b/@x), tokenize(/r/b[1], 'n')" // calls
        };
        for (String xpath : expressions) {
            compilesLikeInterpreter(xpath);
        }
    }
}
