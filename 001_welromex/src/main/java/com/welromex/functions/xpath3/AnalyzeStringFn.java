package com.welromex.functions.xpath3;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

/**
 * Implements the XPath 3.0 function analyze-string($input, $pattern, $flags?): an element
 * fn:analyze-string-result whose children are fn:match and fn:non-match elements holding the
 * successive parts of the input, the captured groups of each match marked by fn:group elements
 * with an nr attribute. A pattern that matches the empty string gives FORX0003.
 */
public class AnalyzeStringFn extends SystemFunctionCall {

    private static final NodeName RESULT = new FingerprintedQName("fn", NamespaceConstant.FN, "analyze-string-result");
    private static final NodeName MATCH = new FingerprintedQName("fn", NamespaceConstant.FN, "match");
    private static final NodeName NON_MATCH = new FingerprintedQName("fn", NamespaceConstant.FN, "non-match");
    private static final NodeName GROUP = new FingerprintedQName("fn", NamespaceConstant.FN, "group");
    private static final NodeName NR = new FingerprintedQName("", "", "nr");

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item input = argument[0].evaluateItem(context);
        String pattern = argument[1].evaluateItem(context).getStringValue();
        // Without a third argument the flags are empty. An empty input sequence is analysed as the
        // empty string, which gives a result element with no children.
        String flags = argument.length > 2 ? argument[2].evaluateItem(context).getStringValue() : "";
        return analyze(input == null ? "" : input.getStringValue(), pattern, flags, context);
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item input = arguments[0].head();
        String flags = arguments.length > 2 ? arguments[2].head().getStringValue() : "";
        return analyze(input == null ? "" : input.getStringValue(), arguments[1].head().getStringValue(), flags, context);
    }

    private Item analyze(String input, String pattern, String flags, XPathContext context) throws XPathException {
        Configuration config = context.getConfiguration();
        List<String> warnings = new ArrayList<String>();
        RegularExpression regex;
        try {
            regex = Configuration.getPlatform().compileRegularExpression(pattern, flags, "XP30", warnings);
        } catch (XPathException e) {
            // FORX0002 is set only if the regex compiler left no error code of its own.
            e.maybeSetErrorCode("FORX0002");
            e.maybeSetLocation(this);
            throw e;
        }
        // This is checked before the tree is started, so no partial result is built for a pattern
        // that matches the empty string.
        if (regex.matches("")) {
            XPathException err = new XPathException("The regular expression in analyze-string() must not be one that matches a zero-length string", "FORX0003");
            err.setLocator(this);
            throw err;
        }

        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TinyBuilder builder = new TinyBuilder(pipe);
        final TreeReceiver out = new TreeReceiver(builder);
        out.setPipelineConfiguration(pipe);
        // The new context carries the receiver, so processMatchingSubstring writes the matched
        // text and the group elements into the tree being built.
        XPathContextMajor c2 = context.newContext();
        c2.setReceiver(out);

        out.open();
        out.startDocument(0);
        out.startElement(RESULT, Untyped.getInstance(), 0, 0);
        // The fn prefix is declared on the result element, so its children in the same namespace
        // need no declarations of their own.
        out.namespace(new NamespaceBinding("fn", NamespaceConstant.FN), 0);
        out.startContent();
        RegexIterator iter = regex.analyze(input);
        Item part;
        while ((part = iter.next()) != null) {
            if (iter.isMatching()) {
                out.startElement(MATCH, Untyped.getInstance(), 0, 0);
                out.startContent();
                iter.processMatchingSubstring(c2, new RegexIterator.OnGroup() {
                    public void onGroupStart(XPathContext c, int groupNumber) throws XPathException {
                        out.startElement(GROUP, Untyped.getInstance(), 0, 0);
                        // nr is written as untypedAtomic because the tree is untyped. For example,
                        // the second capturing group gives nr="2".
                        out.attribute(NR, BuiltInAtomicType.UNTYPED_ATOMIC, "" + groupNumber, 0, 0);
                        out.startContent();
                    }

                    public void onGroupEnd(XPathContext c, int groupNumber) throws XPathException {
                        out.endElement();
                    }
                });
                out.endElement();
            } else {
                out.startElement(NON_MATCH, Untyped.getInstance(), 0, 0);
                out.startContent();
                out.characters(part.getStringValueCS(), 0, 0);
                out.endElement();
            }
        }
        out.endElement();
        out.endDocument();
        out.close();
        // The builder's root is a document node. The function returns its single element child,
        // fn:analyze-string-result, not the document node itself.
        return builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
    }
}
