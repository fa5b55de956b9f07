package com.welromex.stream;

import com.welromex.stream.om.FleetingNode;
import com.welromex.stream.watch.AccumulatorWatch;
import com.welromex.stream.watch.WatchManager;
import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorRule;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.style.StylesheetModule;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.Int64Value;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Expressions inverted with ExpressionInverter, and an accumulator, run by pushing parse events
 * through a WatchManager by hand
 */
public class WatchManagerTest {

    private Configuration config = new Configuration();

    /**
     * Invert an expression whose context item is the streamed document node, push
     * &lt;items&gt;&lt;item a="1"&gt;x&lt;b&gt;y&lt;/b&gt;&lt;/item&gt;&lt;item a="2"/&gt;&lt;/items&gt;
     * and return the result
     */
    private List<Item> push(String xpath) throws XPathException {
        XPathEvaluator ev = new XPathEvaluator(config);
        ((IndependentContext) ev.getStaticContext()).setRequiredContextItemType(NodeKindTest.DOCUMENT);
        Expression exp = ev.createExpression(xpath).getInternalExpression();
        return push(exp, null);
    }

    private List<Item> push(Expression exp, AccumulatorWatch accumulatorWatch) throws XPathException {
        Controller controller = new Controller(config);
        XPathContextMajor context = controller.newXPathContext();
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        SequenceOutputter out = new SequenceOutputter(pipe);
        context.setReceiver(out);
        Stack<XPathContext> contextStack = new Stack<XPathContext>();
        contextStack.push(context);

        WatchManager wm = new WatchManager(new Sink(pipe));
        wm.setXPathContext(context);
        if (accumulatorWatch != null) {
            accumulatorWatch.setWatchManager(wm);
            wm.addWatch(accumulatorWatch);
        } else {
            wm.addWatch(new ExpressionInverter(config).invertExpression(exp).getWatch(wm, null, contextStack));
        }

        wm.open();
        wm.startDocument(0);
        element(wm, "items", null);
        element(wm, "item", "1");
        wm.characters("x", 0, 0);
        element(wm, "b", null);
        wm.characters("y", 0, 0);
        wm.endElement();
        wm.endElement();
        element(wm, "item", "2");
        wm.endElement();
        wm.endElement();
        wm.endDocument();
        wm.close();
        return out.getList();
    }

    private static void element(WatchManager wm, String name, String a) throws XPathException {
        wm.startElement(new NoNamespaceName(name), Untyped.getInstance(), 0, 0);
        if (a != null) {
            wm.attribute(new NoNamespaceName("a"), BuiltInAtomicType.UNTYPED_ATOMIC, a, 0, 0);
        }
        wm.startContent();
    }

    @Test
    public void streamedAggregates() throws XPathException {
        assertEquals("2", push("count(items/item)").get(0).getStringValue());
        assertEquals("1", push("count(//b)").get(0).getStringValue());
        assertEquals("true", push("exists(items/item/b)").get(0).getStringValue());
        assertEquals("true", push("empty(items/c)").get(0).getStringValue());
        assertEquals("3", push("sum(items/item/@a)").get(0).getStringValue());
    }

    @Test
    public void streamedValuesAndCopies() throws XPathException {
        assertEquals("xy", push("string(items)").get(0).getStringValue());
        // copies of the selected nodes, taken as they stream past
        List<Item> copies = push("items/item/b");
        assertEquals(1, copies.size());
        assertFalse(copies.get(0) instanceof FleetingNode);
        assertEquals("y", copies.get(0).getStringValue());
        assertEquals("y", push("string-join(items/item/b, ',')").get(0).getStringValue());
        List<Item> counts = push("items/item/count(b)");
        assertEquals(2, counts.size());
        assertEquals("1", counts.get(0).getStringValue());
        assertEquals("0", counts.get(1).getStringValue());
    }

    @Test
    public void accumulatorFollowsTheStream() throws XPathException {
        // an accumulator counting item elements: initial value 0, pre-descent rule $value + 1
        XPathEvaluator ev = new XPathEvaluator(config);
        ev.declareVariable("", "value");
        Expression plusOne = ev.createExpression("$value + 1").getInternalExpression();
        SlotManager frame = new SlotManager();
        frame.allocateSlotNumber(new StructuredQName("", "", "value"));
        Accumulator acc = new Accumulator(new StructuredQName("", "", "items"));
        acc.setInitialValueExpression(Literal.makeLiteral(Int64Value.ZERO));
        Pattern item = new ItemTypePattern(new NameTest(Type.ELEMENT, "", "item", config.getNamePool()));
        acc.getPreDescentRules().addRule(item, new AccumulatorRule(plusOne, frame, false),
                new StylesheetModule(null, 0), 0.0, true);
        AccumulatorWatch watch = new AccumulatorWatch(acc);
        push(null, watch);
        assertEquals("2", watch.getPostDescentValue().head().getStringValue());
    }

    @Test(expected = XPathException.class)
    public void sidewaysSelectionIsNotStreamable() throws XPathException {
        push("count(items/item/following-sibling::item)");
    }
}
