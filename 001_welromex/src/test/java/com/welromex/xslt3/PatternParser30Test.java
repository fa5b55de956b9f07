package com.welromex.xslt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.parser.ExpressionParser;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternParser;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.SimpleContainer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/**
 * XSLT 3.0 patterns, parsed by the pattern parser that the configuration hands out for
 * language version 3.0.
 */

public class PatternParser30Test {

    private static Pattern parse(Configuration config, String pattern) throws XPathException {
        IndependentContext env = new IndependentContext(config);
        env.setXPathLanguageLevel(DecimalValue.THREE);
        ExpressionParser parser = config.newExpressionParser("PATTERN", false, DecimalValue.THREE);
        parser.setDefaultContainer(new SimpleContainer(new Executable(config)));
        return ((PatternParser) parser).parsePattern(pattern, env);
    }

    @Test
    public void xslt30Patterns() throws XPathException {
        Configuration config = new EnterpriseConfiguration();
        XPathContext context = new Controller(config).newXPathContext();
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader("<a><b/></a>")));
        NodeInfo b = doc.iterateAxis(AxisInfo.DESCENDANT, NodeKindTest.ELEMENT).next().iterateAxis(AxisInfo.CHILD).next();

        Pattern type = parse(config, "~xs:integer");
        assertTrue(type.matches(Int64Value.makeIntegerValue(3), context));
        assertFalse(type.matches(new StringValue("3"), context));

        assertTrue(parse(config, "descendant::b[. instance of element()]").matches(b, context));
        assertTrue(parse(config, "(a|c)/b").matches(b, context));
        try {
            parse(config, "preceding::b");
            fail();
        } catch (XPathException e) {
            assertEquals("XTSE0340", e.getErrorCodeLocalPart());
        }
    }
}
