/*
 * Compiles and evaluates an XQuery Update "replace node": a target expression picks one node and a
 * replacement expression gives the nodes to put in its place. The static phases rewrite both
 * children in place, and typeCheck limits the target to exactly one node. At run time
 * evaluatePendingUpdates checks the target and its parent, then takes one of two paths. An
 * attribute target turns each replacement attribute into an entry of an attribute collection held
 * by a ReplaceAttributeAction on the parent. Any other target copies the replacement items into a
 * new tree under a document node built from the parent, and its top-level children go to a
 * ReplaceNodeAction.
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
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * An ReplaceNodeExpression represents a Replace expression in the XQuery Update Facility
 */

public class ReplaceNodeExpression extends BasicUpdatingExpression {

    /**
     * Evaluated at run time to the one node that is replaced.
     */
    private Expression targetExpression;
    /**
     * Evaluated at run time to the sequence of replacement items; it is not statically
     * type-checked here.
     */
    private Expression replacement;
    /**
     * Compared only with Validation.STRIP; in strip mode, type annotations on the replacement
     * content are dropped.
     */
    private int constructionMode;

    public ReplaceNodeExpression(Expression target, Expression replacement, int constructionMode) {
        targetExpression = target;
        this.replacement = replacement;
        this.constructionMode = constructionMode;
    }

    /**
     * Get all the subexpressions
     */

    public Iterator<Expression> iterateSubExpressions() {
        // Target comes first, then replacement; tree walkers see the children in that order.
        return new PairIterator<Expression>(targetExpression, replacement);
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        replacement = visitor.simplify(replacement);
        return this;
    }

    /**
     * Type-check the expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        replacement = visitor.typeCheck(replacement, contextItemType);

        // The target is checked twice so that an empty result reports XUDY0027 and a non-node or a
        // sequence of several items reports XUTY0008.
        RoleLocator role = new RoleLocator(10, "replace", 0);
        role.setErrorCode("XUDY0027");
        targetExpression = TypeChecker.staticTypeCheck(
                targetExpression, SequenceType.NON_EMPTY_SEQUENCE, false, role, visitor);

        role = new RoleLocator(10, "replace", 0);
        role.setErrorCode("XUTY0008");
        targetExpression = TypeChecker.staticTypeCheck(
                targetExpression, SequenceType.OPTIONAL_NODE, false, role, visitor);

        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        replacement = visitor.optimize(replacement, contextItemType);
        return this;
    }

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes the whole expression, its replacement is returned; otherwise the
        // offer is pushed down into both children.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            targetExpression = doPromotion(targetExpression, offer);
            replacement = doPromotion(replacement, offer);
        }
        return this;
    }

    public Expression copy() {
        // The construction mode is an int and is passed to the copy unchanged.
        return new ReplaceNodeExpression(targetExpression.copy(), replacement.copy(), constructionMode);
    }

    /**
     * The parameter hides the field, so the field is reached through this.replacement; both slots
     * are tested.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (targetExpression == original) {
            targetExpression = replacement;
            found = true;
        }
        if (this.replacement == original) {
            this.replacement = replacement;
            found = true;
        }
        return found;
    }

    /**
     * Display this expression for diagnostics
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("replaceNodes");
        targetExpression.explain(out);
        replacement.explain(out);
        out.endElement();
    }

    /**
     * Evaluate the expression and provide all the pending updates for the expression onto the Pending Update
     * List. If the expression itself does a replace, it appends a single ReplaceNode entry to the Pending Update
     * List.
     *
     * @param context the dynamic evaluation context
     * @param pul     the pending update list to be populated.
     * @throws XPathException
     *          where a dynamic error occurs
     */

    public void evaluatePendingUpdates(final XPathContext context, final PendingUpdateList pul) throws XPathException {
        // Filled only on the non-attribute path, where it holds the replacement items before the
        // tree is built.
        final List<Item> content = new ArrayList<Item>();

        final NodeInfo target = (NodeInfo) targetExpression.evaluateItem(context);
        if (target == null) {
            final String msg = "Target of replace expression must not be empty";
            XPathException err = new XPathException(msg, "XUDY0027");
            err.setLocator(this);
            throw err;
        }
        final int kind = target.getNodeKind();
        // Namespace and document nodes cannot be replaced, and both are rejected with XUTY0008.
        if (kind == Type.NAMESPACE) {
            final String msg = "Target of replace expression must not be a namespace node";
            XPathException err = new XPathException(msg, "XUTY0008");
            err.setLocator(this);
            throw err;
        }
        if (kind == Type.DOCUMENT) {
            final String msg = "Target of replace expression must not be a document node";
            XPathException err = new XPathException(msg, "XUTY0008");
            err.setLocator(this);
            throw err;
        }

        final NodeInfo parent = target.getParent();
        // A parentless node, such as the root element of a fragment with no document, has no place
        // to receive the replacement and fails with XUDY0009.
        if (parent == null) {
            final String msg = "Target node of replace expression has no parent";
            XPathException err = new XPathException(msg, "XUDY0009");
            err.setLocator(this);
            throw err;
        }
        // Only the parent is tested for mutability here; the new content is added through the
        // parent's tree.
        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Target node of replace expression is not updateable", "SXUP0081");
            err.setLocator(this);
            throw err;
        }

        if (kind == Type.ATTRIBUTE) {

            final SequenceIterator iter = replacement.iterate(context);

            final AttributeCollectionImpl atts = new AttributeCollectionImpl(context.getConfiguration());

            Item item;
            while ((item = iter.next()) != null) {
                // Any item that is not an attribute node, an atomic value included, fails with
                // XUTY0011 at once, and no action is added to the list.
                final boolean isAttribute = item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE;
                if (!isAttribute) {
                    XPathException err = new XPathException("The replacement nodes for an attribute must all be attributes", "XUTY0011");
                    err.setLocator(this);
                    throw err;
                }
                NodeInfo att = (NodeInfo) item;
                int properties = 0;
                final SimpleType attributeType;
                // construction mode strip strips type annotations
                if (constructionMode == Validation.STRIP || Untyped.getInstance().equals(parent.getSchemaType())) {
                    // The same rule as SkipValidator on the other path: strip mode or an untyped
                    // parent makes every new attribute untypedAtomic and carries no ID or IDREF
                    // flags.
                    attributeType = BuiltInAtomicType.UNTYPED_ATOMIC;
                } else {
                    attributeType = (SimpleType) att.getSchemaType();
                    // xml:id counts as an ID by its name alone, even when its type does not say
                    // so.
                    if (att.isId() || att.getFingerprint() == StandardNames.XML_ID) {
                        properties |= ReceiverOptions.IS_ID;
                    }
                    if(att.isIdref()) {
                        properties |= ReceiverOptions.IS_IDREF;
                    }
                }
                // The name is rebuilt from the source attribute's name code and name pool, and the
                // value is copied as a string.
                atts.addAttribute(new CodedName(att.getNameCode(), att.getNamePool()),
                        attributeType,
                        att.getStringValue(),
                        0,
                        properties);
            }
            // The parent element becomes the action's target; when the action is applied it
            // removes the old attribute, adds each new one and fails if a name is already present.
            ReplaceAttributeAction action = new ReplaceAttributeAction(parent, target, atts);
            action.setOriginator(this);
            ((PendingUpdateListImpl) pul).add(action);
        } else {
            final SequenceIterator iter = replacement.iterate(context);
            Item item;
            while ((item = iter.next()) != null) {
                // Attribute nodes cannot replace non-attribute nodes and fail with XUTY0010, while
                // atomic values are allowed into the content.
                if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE) {
                    XPathException err = new XPathException("An attribute node cannot replace a node that is not itself an attribute", "XUTY0010");
                    err.setLocator(this);
                    throw err;
                }
                content.add(item);
            }
            NodeInfo[] items;
            if (content.isEmpty()) {
                // An empty replacement gives a zero-length array and no tree is built.
                items = new NodeImpl[0];
            } else {
                // construct the tree rooted at a document node
                Builder builder = ((MutableNodeInfo)parent).newBuilder();
                // The builder comes from the parent, so the new nodes are built by the parent's
                // own tree model.
                Controller controller = context.getController();
                builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
                PipelineConfiguration pipe = controller.makePipelineConfiguration();
                pipe.setHostLanguage(getHostLanguage());
                builder.setPipelineConfiguration(pipe);
                Receiver receiver = builder;
                // Wrapping the builder in SkipValidator for strip mode or an untyped parent
                // applies the same rule used for attributes.
                if (constructionMode == Validation.STRIP || Untyped.getInstance().equals(parent.getSchemaType())) {
                    receiver = new SkipValidator(receiver);
                }
                // TreeReceiver accepts whole items, nodes or atomic values, and turns them into
                // events for the builder.
                TreeReceiver out = new TreeReceiver(receiver);
                out.setPipelineConfiguration(pipe);
                out.open();
                // The content is built under a temporary document node, whose children then become
                // the replacement nodes.
                out.startDocument(0);
                for (Object aContent : content) {
                    Item n = (Item) aContent;
                    out.append(n, 0, 2);
                }
                out.endDocument();
                out.close();
                
                // The root is read after close, once the builder holds the complete tree.
                DocumentInfo root = (DocumentInfo)builder.getCurrentRoot();
                // axis 3 is the child axis
                AxisIterator top = root.iterateAxis(AxisInfo.CHILD);
                // The children are collected into an extent so that their count is known before
                // the array is sized.
                SequenceExtent extent = new SequenceExtent<NodeInfo>(top);
                int len = extent.getLength();
                items = new NodeInfo[len];
                for (int i = 0; i < len; i++) {
                    items[i] = (NodeInfo) extent.itemAt(i);
                }
            }
            // Errors from building or adding the action are tagged with this expression's location
            // and context, then rethrown.
            try {
                ReplaceNodeAction action = new ReplaceNodeAction(items, (MutableNodeInfo) target);
                action.setOriginator(this);
                ((PendingUpdateListImpl) pul).add(action);
            } catch (XPathException err) {
                err.maybeSetLocation(this);
                err.maybeSetContext(context);
                throw err;
            }
        }
    }


    public ExpressionCompiler getExpressionCompiler() {
        // A new interpreted compiler is returned on every call.
        return new InterpretedExpressionCompiler();
    }
}
