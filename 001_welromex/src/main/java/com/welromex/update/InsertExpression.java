/*
 * Records pending insertions rather than changing any tree directly. Type checking requires the
 * target to be exactly one node. evaluatePendingUpdates then checks that node's kind against the
 * insert position and finds the receiving parent: the target itself for into-positions, or the
 * target's parent for before and after. Each attribute in the source becomes an
 * InsertAttributeAction on that parent. All other items are copied into a new document built from
 * the mutable parent, and that document's children become one InsertAction on the target. Both
 * kinds of action run later, when the pending update list is applied.
 */
package com.welromex.update;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.InterpretedExpressionCompiler;
import com.welromex.validate.SkipValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements an updating expression insert(source, target) which inserts a sequence of nodes at a
 * specified position within a tree.
 * 
 */
public class InsertExpression extends BasicUpdatingExpression {

    /**
     * Yields the items to insert; any attribute nodes among them must come before every other
     * item.
     */
    private Expression sourceExpression;
    private Expression targetExpression;
    /**
     * Insert-position token code. Here only AFTER and BEFORE are told apart from the rest;
     * InsertAction interprets the into-variants itself.
     */
    private int position;
    /**
     * Validation code; STRIP, like an untyped parent, makes inserted attributes xs:untypedAtomic
     * and routes copied content through SkipValidator.
     */
    private int constructionMode;
    /**
     * Passed through to InsertAction; preserveNamespaces instead selects the copy-namespaces
     * option used when copying the content.
     */
    private boolean inheritNamespaces;
    private boolean preserveNamespaces;

    public InsertExpression(Expression source, Expression target, int position, int constructionMode, boolean inherit, boolean preserve) {
        this.sourceExpression = source;
        this.targetExpression = target;
        this.position = position;
        this.constructionMode = constructionMode;
        this.inheritNamespaces = inherit;
        this.preserveNamespaces = preserve;
    }

    /**
     * Yields source then target; replaceSubExpression and promote likewise cover both operands.
     */
    public Iterator<Expression> iterateSubExpressions() {
        return new PairIterator<Expression>(sourceExpression, targetExpression);
    }

    /*@NotNull*/
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        sourceExpression = visitor.simplify(sourceExpression);
        targetExpression = visitor.simplify(targetExpression);
        return this;
    }

    /**
     * Type-check the expression. At this stage we only do generic type checking,
     * selecting implementation methods if type-checking can be done earlier
     */

    /*@NotNull*/
    public Expression typeCheck(/*@NotNull*/ ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        sourceExpression = visitor.typeCheck(sourceExpression, contextItemType);
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        // Two static checks on one operand: the first rejects an empty target with XUDY0027, and
        // the second rejects more than one item or a non-node. Together they leave exactly one
        // node.
        RoleLocator role = new RoleLocator(10, "insert", 1);
        role.setErrorCode("XUDY0027");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.NON_EMPTY_SEQUENCE, false, role, visitor);
        // A new RoleLocator is built so that the second check reports its own error code rather
        // than XUDY0027.
        role = new RoleLocator(10, "insert", 1);
        // positions 118 and 119 insert before or after the target rather than into it
        role.setErrorCode(position == Token.AFTER || position == Token.BEFORE ? "XUTY0006" : "XUTY0005" );
        targetExpression = TypeChecker.staticTypeCheck(targetExpression, SequenceType.OPTIONAL_NODE, false, role, visitor);
        return this;
    }

    /*@NotNull*/
    public Expression optimize(/*@NotNull*/ ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        sourceExpression = visitor.optimize(sourceExpression, contextItemType);
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        return this;
    }

    /**
     * Promote this expression if possible
     */

    /*@NotNull*/
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes over the whole expression, the replacement is returned; otherwise the
        // promotion is pushed into both operands.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            sourceExpression = doPromotion(sourceExpression, offer);
            targetExpression = doPromotion(targetExpression, offer);
            return this;
        }
    }

    /*@NotNull*/
    public Expression copy() {
        // Deep-copies both operands; position, mode and both namespace flags are primitives, so
        // they are copied by value.
        return new InsertExpression(
                sourceExpression.copy(), targetExpression.copy(),
                position, constructionMode,
                inheritNamespaces, preserveNamespaces);
    }

    /**
     * Both slots are tested independently, so if one object fills both slots, both are replaced
     * and true is returned.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (sourceExpression == original) {
            sourceExpression = replacement;
            found = true;
        }
        if (targetExpression == original) {
            targetExpression = replacement;
            found = true;
        }
        return found;
    }

    public void explain(/*@NotNull*/ ExpressionPresenter out) {
        out.startElement("insert");
        // Shows the position as its token text from Token.tokens and the construction mode via
        // Validation.toString.
        out.emitAttribute("position", Token.tokens[position]);
        out.emitAttribute("constructionMode", Validation.toString(constructionMode));
        sourceExpression.explain(out);
        targetExpression.explain(out);
        out.endElement();
    }

    /**
     * Add this expression to the pending update list
     *
     * @param context the dynamic evaluation context
     * @param pul     the pending update list to which this update should be added
     * @throws net.sf.saxon.trans.XPathException
     */

    public void evaluatePendingUpdates(XPathContext context, /*@NotNull*/ PendingUpdateList pul)
            throws XPathException {
        // Non-attribute items in source order; they are copied into a new tree only after the
        // whole source has been read.
        List<Item> content = new ArrayList<Item>();
        // evaluateItem is enough because type checking allows at most one item; null can only mean
        // an empty target.
        NodeInfo target = (NodeInfo) targetExpression.evaluateItem(context);
        if (target == null) {
            XPathException e = new XPathException("Target of insert expression must not be empty", "XUDY0027");
            e.setLocator(this);
            e.setXPathContext(context);
            throw e;
        }
        int kind = target.getNodeKind();
        // A before/after target must be a kind that can sit as a sibling under a parent; an
        // into-target must be able to hold children.
        if (position == Token.AFTER || position == Token.BEFORE) {
            if (!(kind == Type.ELEMENT || kind == Type.TEXT || kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION)) {
                XPathException e = new XPathException(
                        "When inserting before or after a node, that node must be an element, text, comment, or processing-instruction node", "XUTY0006");
                e.setLocator(this);
                e.setXPathContext(context);
                throw e;
            }
        } else {
            if (!(kind == Type.ELEMENT || kind == Type.DOCUMENT)) {
                XPathException e = new XPathException(
                        "When inserting into a target node, that node must be an element or document node", "XUTY0005");
                e.setLocator(this);
                e.setXPathContext(context);
                throw e;
            }
        }

        // For into-positions the target was checked non-null above, so a null parent can only
        // arise from a parentless before/after target.
        NodeInfo parent = (position == Token.AFTER || position == Token.BEFORE ? target.getParent() : target);
        if (parent == null) {
            XPathException err = new XPathException("When inserting before or after a node, that node must have a parent", "XUDY0029");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
        // Both the builder and the actions need MutableNodeInfo, so an immutable parent is
        // rejected before any action is queued.
        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Target node of insert expression is not updateable", "SXUP0081");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
        // The check that the target element doesn't already have an attribute with the same name
        // as an attribute to be inserted is done in the InsertAttributeAction.
        boolean foundNonAttribute = false;
        // One pass over the source. foundNonAttribute flips at the first non-attribute, so for
        // (@a, <x/>, @b) @a is accepted and @b raises XUTY0004.
        SequenceIterator iter = sourceExpression.iterate(context);
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            // Items that are not nodes, or nodes of any other kind, take the else branch and are
            // queued as content.
            if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE) {
                if (foundNonAttribute) {
                    XPathException err = new XPathException(
                            "Attributes must precede non-attributes in the list of nodes to be inserted", "XUTY0004");
                    err.setLocator(this);
                    err.setXPathContext(context);
                    throw err;
                }
                // Attributes always land on parent, so it must be an element; the error code
                // depends on whether the target was a sibling or a container.
                if (parent.getNodeKind() != Type.ELEMENT) {
                    if (position == Token.AFTER || position == Token.BEFORE) {
                        XPathException err = new XPathException(
                                "When inserting an attribute before or after a node, that node must have a parent and the parent must be an element", "XUDY0030");
                        err.setLocator(this);
                        err.setXPathContext(context);
                        throw err;
                    } else {
                        XPathException err = new XPathException(
                                "When inserting an attribute into a target node, the target node must be an element", "XUTY0022");
                        err.setLocator(this);
                        err.setXPathContext(context);
                        throw err;
                    }
                } else {
                    NodeInfo copiedNode = (NodeInfo) item;
                    // Bit flags for the new attribute, starting at zero; they are set only in the
                    // typed branch below.
                    int properties = 0;
                    SimpleType attributeType;
                    // With construction mode strip, or an untyped receiving element, the attribute is
                    // inserted as xs:untypedAtomic and no ID or IDREF property is set.
                    if (constructionMode == Validation.STRIP ||
                            Untyped.getInstance().equals(parent.getSchemaType())) {
                        attributeType = BuiltInAtomicType.UNTYPED_ATOMIC;
                    } else {
                        // Otherwise the copied attribute keeps its own type. ID-ness, including
                        // xml:id, sets the ID flag, and IDREF-ness sets the IDREF flag.
                        attributeType = (SimpleType)copiedNode.getSchemaType();
                        if (copiedNode.isId() || copiedNode.getFingerprint() == StandardNames.XML_ID) {
                            properties |= ReceiverOptions.IS_ID;
                        }
                        if (copiedNode.isIdref()) {
                            properties |= ReceiverOptions.IS_IDREF;
                        }
                    }
                    try {
                        // Captures the name, type and string value now, not the source node
                        // itself. With before/after the attribute goes onto the target's parent,
                        // and duplicate names are detected only when the action is applied.
                        InsertAttributeAction action = new InsertAttributeAction(parent,
                                new NameOfNode(copiedNode),
                                attributeType,
                                copiedNode.getStringValue(),
                                properties);
                        action.setOriginator(this);
                        ((PendingUpdateListImpl)pul).add(action);
                    } catch (XPathException e) {
                        e.maybeSetLocation(this);
                        e.maybeSetContext(context);
                        throw e;
                    }
                }
            } else {
                // Once set, this stays true for the rest of the loop.
                foundNonAttribute = true;
                content.add(item);
            }
        }
        // When the source holds only attributes or nothing, no InsertAction is created.
        if (!content.isEmpty()) {
            // Need to build a new tree containing all the non-attributes

            Builder builder = ((MutableNodeInfo)parent).newBuilder();
            // The builder takes its line-numbering setting from the configuration and a pipeline
            // stamped with this expression's host language.
            Controller controller = context.getController();
            builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
            PipelineConfiguration pipe = controller.makePipelineConfiguration();
            pipe.setHostLanguage(getHostLanguage());
            builder.setPipelineConfiguration(pipe);
            Receiver receiver = builder;
            // Same condition as the untypedAtomic choice for attributes, so the whole inserted
            // content follows one typing rule.
            if (constructionMode == Validation.STRIP ||
                    Untyped.getInstance().equals(parent.getSchemaType())) {
                receiver = new SkipValidator(builder);
            }
            // open and startDocument must precede the appends, and endDocument and close must
            // follow them, for the builder to finish a document root.
            TreeReceiver out = new TreeReceiver(receiver);
            out.setPipelineConfiguration(pipe);
            out.open();
            out.startDocument(0);
            // 2 or 0 is handed to append as its copy-namespaces option.
            int copyNs = preserveNamespaces ? 2 : 0;
            for (Item n : content) {
                out.append(n, 0, copyNs);
            }
            out.endDocument();
            out.close();

            // The document node is only a wrapper; its children are the fresh copies that will be
            // inserted.
            DocumentInfo root = (DocumentInfo) builder.getCurrentRoot();
            // child axis
            AxisIterator top = root.iterateAxis(AxisInfo.CHILD);
            // Materialising the child axis gives its length, which sizes the array passed to
            // InsertAction.
            SequenceExtent extent = new SequenceExtent(top);
            int len = extent.getLength();
            NodeInfo[] array = new NodeInfo[len];
            for (int i=0; i<len; i++) {
                array[i] = (NodeInfo)extent.itemAt(i);
            }

            // Receives the target rather than parent; InsertAction uses position to choose between
            // child and sibling insertion.
            InsertAction action = new InsertAction(array,
                    (MutableNodeInfo) target,
                    position,
                    this.inheritNamespaces);
            action.setOriginator(this);
            ((PendingUpdateListImpl)pul).add(action);

        }

    }


    @Override
    public ExpressionCompiler getExpressionCompiler() {
        // A new InterpretedExpressionCompiler is returned on each call.
        return new InterpretedExpressionCompiler();
    }
}
