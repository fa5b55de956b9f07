package com.welromex.pull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.ProfessionalConfiguration;

import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

import org.junit.Test;

/**
 * Lazy construction: with lazyConstructionMode set, the configuration makes element and document
 * constructors return unconstructed nodes, built from the saved context when their content is
 * first needed.
 */
public class UnconstructedParentTest {

    /**
     * Each call builds its own configuration with lazy construction on, so the nodes the query
     * returns stay unconstructed until something reads their content.
     */
    private SequenceIterator run(String query) throws Exception {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        config.setConfigurationProperty(FeatureKeys.LAZY_CONSTRUCTION_MODE, true);
        XQueryExpression exp = config.newStaticQueryContext().compileQuery(query);
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        // Binding $n to 5 gives attribute x the value "5" and the text content {$n + 1} the value
        // "6".
        dqc.setParameter("n", new Int64Value(5));
        return exp.iterator(dqc);
    }

    @Test
    public void nodesAreBuiltWhenTheirContentIsNeeded() throws Exception {
        SequenceIterator iter = run("declare variable $n external; " +
                "let $e := <a x='{$n}'>{$n + 1}<b/></a> return ($e, document {$e})");
        NodeInfo e = (NodeInfo) iter.next();
        NodeInfo d = (NodeInfo) iter.next();
        assertTrue(e instanceof UnconstructedElement);
        assertTrue(d instanceof UnconstructedDocument);
        assertEquals("a", e.getDisplayName());
        assertEquals("5", e.getAttributeValue("", "x"));
        // The document's string value is just "6", because the b child is empty.
        assertEquals("6", d.getStringValue());
        assertEquals("a", ((NodeInfo) d.iterateAxis(AxisInfo.CHILD).next()).getLocalPart());
    }

    @Test
    public void anErrorInTheContentIsRaisedOnlyWhenItIsBuilt() throws Exception {
        NodeInfo e = (NodeInfo) run("declare variable $n external; <a>{error()}</a>").next();
        assertEquals("a", e.getLocalPart());
        try {
            // Copying to a Sink forces the content to be built and throws away the output; only at
            // this point does error() raise FOER0000.
            e.copy(new Sink(e.getConfiguration().makePipelineConfiguration()), 0, 0);
            fail();
        } catch (XPathException err) {
            assertEquals("FOER0000", err.getErrorCodeLocalPart());
        }
    }
}
