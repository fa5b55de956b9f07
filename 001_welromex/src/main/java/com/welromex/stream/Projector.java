/*
 * Filters a push stream of document events so that only nodes reachable through a path map reach
 * the next receiver. A stack of path-map node sets records, for each open element, which path-map
 * nodes the current position corresponds to. Each startElement builds the child set by following
 * the arcs whose node test matches. When a matched target is atomized or returnable, the whole
 * subtree below that element is passed through without further matching. Namespace declarations on
 * dropped elements are held on a stack and re-emitted on the next copied descendant, and node
 * counts feed optional statistics.
 */
package com.welromex.stream;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * This class is a filter on the push pipeline (using the Receiver interface) which results in only those nodes being sent through
 * the pipeline that will be needed by a consuming operation.
 */


public class Projector extends ProxyReceiver {

    /**
     * Holds one entry per open element on top of a base entry. Each entry is the set of path-map
     * nodes matched at that depth, or a placeholder string inside a copy-all subtree, where it is
     * never examined because the copy-all checks come first.
     */
    private Stack pathPositionStack;
    /**
     * Holds one Boolean per open element, true when its startElement was forwarded.
     */
    private Stack isCopiedStack;
    private int level = 0;      // initialized to zero, incremented at startElement
    /**
     * Level of the element whose matched target needs its whole subtree; Integer.MAX_VALUE means
     * no such element is open, so every level comparison against it fails.
     */
    private int copyAllLevel = Integer.MAX_VALUE;
    private int inputNodes = 0;
    private int outputNodes = 0;
    private boolean displayStatistics = false;

    /**
     * Holds namespace bindings from elements that were not copied, in document order, until a
     * copied descendant needs them.
     */
    private NamespaceBinding[] nsStack = new NamespaceBinding[20];
    private int nsStackTop = 0;
    /**
     * nsCountStack[i] belongs to the element at level i+1 and counts how many of the top nsStack
     * entries it owns.
     */
    private int[] nsCountStack = new int[20];    // number of pending namespaces held for each level

    public Projector(PathMap.PathMapRoot pathMapRoot, Receiver next) {
        super(next);
        pathPositionStack = new Stack();
        isCopiedStack = new Stack();
        // The base entry holds the path-map root so that the first startElement has a state to
        // peek.
        pathPositionStack.push(new PathMap.PathMapNodeSet(pathMapRoot));
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        displayStatistics = pipe.getConfiguration().isTiming();
    }

    public void startElement(NodeName elemName, SchemaType typeCode,
                             int locationId, int properties) throws XPathException {

        level++;
        // Makes room for index level-1, which namespace() uses; with 20 slots, reaching level 21
        // grows the array to 40.
        if (level > nsCountStack.length) {
            int[] newNsCountStack = new int[nsCountStack.length * 2];
            System.arraycopy(nsCountStack, 0, newNsCountStack, 0, nsCountStack.length);
            nsCountStack = newNsCountStack;
        }
        inputNodes++;
        boolean elementCopied = false;

        // Inside a subtree being copied whole, the element is forwarded without matching, and the
        // placeholder keeps the stack depth equal to level.
        if (level > copyAllLevel) {
            super.startElement(elemName, typeCode, locationId, properties);
            elementCopied = true;
            pathPositionStack.push("dummy");
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            PathMap.PathMapNodeSet newState = new PathMap.PathMapNodeSet();
            boolean foundMatch = false;

            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (PathMap.PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.ELEMENT, elemName, typeCode.getFingerprint())) {
                        foundMatch = true;
                        PathMap.PathMapNode target = arc.getTarget();
                        newState.add(target);
                        // A target that is atomized or returned needs all of its content, so
                        // everything deeper than this element is copied.
                        if (target.isAtomized() || target.isReturnable()) {
                            copyAllLevel = level;
                        }
                    }
                    // A descendant arc can match at any deeper level, so its source node stays in
                    // the new state even when this element does not match.
                    if (arc.getAxis() == AxisInfo.DESCENDANT) {
                        newState.add(pathNode);
                    }
                }
            }
            // The new set is pushed even when empty, so deeper events find no arcs and are dropped
            // unless copy-all applies.
            pathPositionStack.push(newState);
            if (foundMatch) {
                super.startElement(elemName, typeCode, locationId, properties);
                elementCopied = true;
            }
        }
        if (elementCopied) {
            outputNodes++;
            // emit any namespace nodes for an element that has been copied
            int pendingNamespaces = 0;
            // Indices 0 to level-2 hold the ancestors. Walk up from the parent to the nearest
            // copied ancestor, summing the namespaces held by the dropped ancestors in between;
            // these are the topmost nsStack entries.
            for (int i = level - 2; i >= 0; i--) {
                if ((Boolean) isCopiedStack.get(i)) {
                    break;
                } else {
                    pendingNamespaces += nsCountStack[i];
                }
            }
            // A binding is skipped when a later, deeper entry has the same prefix, so the
            // innermost wins: with p=A held at level 1 and p=B at level 2, a copied element at
            // level 3 gets only p=B.
            for (int i = nsStackTop - pendingNamespaces; i < nsStackTop; i++) {
                boolean duplicate = false;
                for (int j = i + 1; j < nsStackTop; j++) {
                    if (nsStack[j].getPrefix().equals(nsStack[i].getPrefix())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    super.namespace(nsStack[i], 0);
                }
            }
        }
        isCopiedStack.push(elementCopied);
    }

    public void attribute(NodeName nameCode, SimpleType typeCode,
                          CharSequence value, int locationId, int properties) throws XPathException {
        inputNodes++;

        // Uses >= so the element that started whole-subtree copying keeps its own attributes
        if (level >= copyAllLevel) {
            super.attribute(nameCode, typeCode, value, locationId, properties);
            outputNodes++;
        } else if ((Boolean) isCopiedStack.peek() == true) {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMap.PathMapArc arc = pathMapArcs[arcIndex];
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.ATTRIBUTE, nameCode, typeCode.getFingerprint())) {
                        super.attribute(nameCode, typeCode, value, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        // namespace() is called after startElement, so this peek gives the current element's flag.
        if ((Boolean) isCopiedStack.peek()) {
            super.namespace(namespaceBinding, properties);
        } else {
            if (nsStack.length <= nsStackTop) {
                NamespaceBinding[] newNsStack = new NamespaceBinding[nsStack.length * 2];
                System.arraycopy(nsStack, 0, newNsStack, 0, nsStackTop);
                nsStack = newNsStack;
            }
            nsStack[nsStackTop++] = namespaceBinding;
            // The count goes to the current element so that endElement can drop these bindings
            // when it closes.
            nsCountStack[level - 1]++;
        }

    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        inputNodes++;

        // Uses >= so text directly inside the element that started whole-subtree copying is
        // passed, as are its comments and processing instructions.
        if (level >= copyAllLevel) {
            super.characters(chars, locationId, properties);
            outputNodes++;
        } else {
            // Text is kept when any arc from the current state admits a text node; the first match
            // forwards it once.
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMap.PathMapArc arc = pathMapArcs[arcIndex];
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.TEXT, null, -1)) {
                        super.characters(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    public void comment(CharSequence chars, int locationId, int properties)
            throws XPathException {
        inputNodes++;

        if (level >= copyAllLevel) {
            super.comment(chars, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMap.PathMapArc arc = pathMapArcs[arcIndex];
                    NodeTest test = arc.getNodeTest();
                    if (test.matches(Type.COMMENT, null, -1)) {
                        super.comment(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        inputNodes++;

        if (level >= copyAllLevel) {
            super.processingInstruction(target, data, locationId, properties);
            outputNodes++;
        } else {
            PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
                PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMap.PathMapArc arc = pathMapArcs[arcIndex];
                    NodeTest test = arc.getNodeTest();
                    // A processing instruction is matched by its target, wrapped as a no-namespace
                    // name.
                    if (test.matches(Type.PROCESSING_INSTRUCTION, new NoNamespaceName(target), -1)) {
                        super.processingInstruction(target, data, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    public void endElement() throws XPathException {
        // This pops the flag pushed by the matching startElement, so an end tag is forwarded
        // exactly when its start tag was.
        boolean wasCopied = (Boolean) isCopiedStack.pop();
        if (wasCopied) {
            super.endElement();
        }
        pathPositionStack.pop();
        level--;
        // Closing the element that started copy-all ends it. With copyAllLevel 3, closing the
        // level-3 element brings level to 2 and resets it, while closing a level-4 child leaves it
        // at 3.
        if (level < copyAllLevel) {
            copyAllLevel = Integer.MAX_VALUE;
        }
        // After the decrement, index level is the closing element's slot, and its held namespaces
        // come off the top of nsStack.
        nsStackTop -= nsCountStack[level];
        nsCountStack[level] = 0;
    }

    public void endDocument() throws XPathException {
        if (displayStatistics) {
            outputStatistics(System.err);
        }
        super.endDocument();
    }

    public void outputStatistics(PrintStream out) {
        out.println("Document projection for " + getSystemId());
        // Reduction is the percentage of input nodes dropped, using integer division: 200 in and
        // 50 out give 100 - 25 = 75%.
        out.println("-- Input nodes " + inputNodes + "; output nodes " + outputNodes +
                    "; reduction = " + (100 - ((100 * outputNodes) / inputNodes)) + "%");
    }

}
