/*
 * Compiles and evaluates an XQuery Update rename, where a target expression selects the node and a
 * name expression gives the new name. The static phases (simplify, typeCheck, optimize, promote)
 * rewrite both child expressions in place and return this same object. At run time
 * evaluatePendingUpdates resolves the name, either by splitting a lexical string against the
 * namespace resolver and default namespace captured at construction or by taking a QName value as
 * it is. It then checks the node kind and existing namespace bindings and adds one RenameAction to
 * the pending update list; this class does not modify the node itself.
 */
package com.welromex.update;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.InterpretedExpressionCompiler;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * A RenameExpression represents a Rename expression in the XQuery Update Facility
 */

public class RenameExpression extends BasicUpdatingExpression {

    /**
     * Evaluated at run time to the single node being renamed.
     */
    private Expression targetExpression;
    /**
     * Evaluated at run time to one atomic value, a string, untypedAtomic or QName, giving the new
     * name.
     */
    private Expression nameExpression;
    /**
     * Static namespace context used to resolve a prefix in a lexical string name; a QName value
     * brings its own URI and skips it.
     */
    private NamespaceResolver nsContext;
    /**
     * Namespace given to an unprefixed element name; it is never null after construction.
     */
    private String defaultNamespace;

    public RenameExpression(Expression target, Expression name, NamespaceResolver nsContext, String defaultNamespace) {
        targetExpression = target;
        nameExpression = name;
        this.nsContext = nsContext;
        // Null becomes "" so that an unprefixed element name always gets a non-null URI, which the
        // later uri.length() calls need.
        this.defaultNamespace = (defaultNamespace==null ? "" : defaultNamespace);
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        // Each child may be replaced by a simpler expression, so the fields are reassigned rather
        // than left as they were.
        targetExpression = visitor.simplify(targetExpression);
        nameExpression = visitor.simplify(nameExpression);
        return this;
    }

    /**
     * Type-check the expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        // The children are checked first so that their static types are known to the checks below.
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        nameExpression = visitor.typeCheck(nameExpression, contextItemType);

        RoleLocator role = new RoleLocator(10, "rename", 0);
        role.setErrorCode("XUDY0027");
        // Two separate checks on the target give two error codes: an empty result is reported as
        // XUDY0027, while a non-node or a sequence of several items is reported as XUTY0012.
        targetExpression = TypeChecker.staticTypeCheck(
                targetExpression, SequenceType.NON_EMPTY_SEQUENCE, false, role, visitor);

        role = new RoleLocator(10, "rename", 0);
        role.setErrorCode("XUTY0012");
        targetExpression = TypeChecker.staticTypeCheck(
                targetExpression, SequenceType.OPTIONAL_NODE, false, role, visitor);

        RoleLocator nameRole = new RoleLocator(10, "rename", 1);
        nameRole.setErrorCode("XPTY0004");
        // The name must be exactly one atomic value; any other shape fails with XPTY0004.
        nameExpression = TypeChecker.staticTypeCheck(
                nameExpression, SequenceType.SINGLE_ATOMIC, false, nameRole, visitor);
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        ItemType supplied = nameExpression.getItemType(th);
        // The static type is compared with string, untypedAtomic and QName, and the error is
        // raised only when all three relationship results are the same code; any other combination
        // leaves the decision to the run-time checks.
        if (th.relationship(supplied, BuiltInAtomicType.STRING) == 4 &&
                th.relationship(supplied, BuiltInAtomicType.UNTYPED_ATOMIC) == 4 &&
                th.relationship(supplied, BuiltInAtomicType.QNAME) == 4) {
            XPathException err = new XPathException("The new name must be a string, QName, or untypedAtomic");
            err.setErrorCode("XPTY0004");
            err.setIsTypeError(true);
            err.setLocator(this);
            throw err;
        }
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        // Both children are optimized and this expression is kept as it is.
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        nameExpression = visitor.optimize(nameExpression, contextItemType);
        return this;
    }

    public Iterator<Expression> iterateSubExpressions() {
        // Target comes first, then name; tree walkers see the children in that order.
        return new PairIterator<Expression>(targetExpression, nameExpression);
    }

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes the whole expression, its replacement is returned; otherwise the
        // offer is pushed down into both children.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            targetExpression = doPromotion(targetExpression, offer);
            nameExpression = doPromotion(nameExpression, offer);
        }
        return this;
    }

    public Expression copy() {
        // The children are deep-copied, while the namespace resolver and default namespace are
        // shared with the copy.
        return new RenameExpression(targetExpression.copy(), nameExpression.copy(), nsContext, defaultNamespace);
    }

    /**
     * Both fields are tested, so if the same instance fills both slots both are replaced; false
     * means neither matched.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (targetExpression == original) {
            targetExpression = replacement;
            found = true;
        }
        if (nameExpression == original) {
            nameExpression = replacement;
            found = true;
        }
        return found;
    }

    /**
     * Display this expression for diagnostics
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("rename");
        targetExpression.explain(out);
        nameExpression.explain(out);
        out.endElement();
    }

    /**
     * Evaluate the expression and provide all the pending updates for the expression onto the Pending Update
     * List. If the expression itself does a rename, it appends a single rename entry to the Pending Update List.
     *
     * @param context the dynamic evaluation context
     * @param pul     the pending update list to be populated.
     * @throws net.sf.saxon.trans.XPathException
     *          where a dynamic error occurs
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // An empty target evaluates to null, which also fails the instanceof test and is reported
        // with the same error.
        final NodeInfo node = (NodeInfo) targetExpression.evaluateItem(context);
        if (!(node instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Node to be renamed is not an updateable node", "SXUP0081");
            err.setLocator(this);
            throw err;
        }
        final int nodeKind = node.getNodeKind();
        // Only elements, attributes and processing instructions have names that can be changed;
        // every other kind fails with XUTY0012.
        if (!(nodeKind == Type.ELEMENT || nodeKind == Type.ATTRIBUTE || nodeKind == Type.PROCESSING_INSTRUCTION)) {
            XPathException err = new XPathException("Node to be renamed is not an element, attribute, or processing-instruction", "XUTY0012");
            err.setLocator(this);
            throw err;
        }
        AtomicValue nameValue = (AtomicValue) nameExpression.evaluateItem(context);
        String prefix;
        final String localName;
        final String uri;
        if (nameValue instanceof StringValue) {
            CharSequence rawName = nameValue.getStringValueCS();
            try {
                // Splits a lexical QName into prefix and local part, for example "p:item" gives
                // prefix "p" and local name "item", and "item" gives an empty prefix.
                String[] parts = context.getConfiguration().getNameChecker().getQNameParts(rawName);
                prefix = parts[0];
                localName = parts[1];
            } catch (QNameException e) {
                XPathException err = new XPathException("Invalid node name. " + e.getMessage(), this);
                err.setErrorCode("XQDY0074");
                err.setXPathContext(context);
                err.setLocator(this);
                throw err;
            }
            if (prefix.length() == 0) {
                // An unprefixed name takes the default namespace only for elements; for example
                // "title" on an attribute or processing instruction gets no namespace.
                uri = (nodeKind == Type.ELEMENT ? defaultNamespace : "");
            } else {
                // The prefix is resolved against the static context captured at construction, not
                // against the bindings in scope on the target node.
                uri = nsContext.getURIForPrefix(prefix, true);
                if (uri == null) {
                    XPathException err = new XPathException("Undeclared prefix in new node name: " + prefix, this);
                    err.setErrorCode("XQDY0074");
                    err.setXPathContext(context);
                    err.setLocator(this);
                    throw err;
                }
            }
        } else if (nameValue instanceof QNameValue) {
            localName = ((QNameValue)nameValue).getLocalName();
            uri = ((QNameValue)nameValue).getNamespaceURI();
            prefix = ((QNameValue)nameValue).getPrefix();
        } else {
            XPathException err = new XPathException("Computed element name has incorrect type");
            err.setErrorCode("XPTY0004");
            err.setIsTypeError(true);
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }

        // A name with no namespace keeps no prefix, so a prefix never appears without a URI.
        if (uri.length() == 0) {
            prefix = "";
        }
        // "xmlns" is reserved by the Namespaces in XML rules and cannot be a real prefix, so it is
        // replaced by "x-xmlns".
        if (prefix.equals("xmlns")) {
            prefix = "x-xmlns";
        }

        // A processing-instruction name must have neither prefix nor namespace; the earlier prefix
        // clearing means only a non-empty URI or a prefix that survived reaches this error.
        if (nodeKind == Type.PROCESSING_INSTRUCTION && (prefix.length() > 0 || uri.length() > 0)) {
            XPathException err = new XPathException("Processing instruction cannot be in a namespace");
            err.setErrorCode("XUDY0025");
            err.setIsTypeError(true);
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }

        NodeName name = new FingerprintedQName(prefix, uri, localName);
        NodeInfo targetNode = node;
        // Attribute names are checked against the bindings of their parent element, and processing
        // instructions skip the namespace check entirely.
        if (nodeKind == Type.ATTRIBUTE) {
            targetNode = node.getParent();
        } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
            targetNode = null;
        }

        // If prefix is already bound to a different namespace, then signal an error

        if (targetNode != null) {
            // An element is checked even with an empty prefix, because that is how its default
            // namespace binding is compared; an attribute is checked only when it has a prefix.
            if (nodeKind == Type.ELEMENT || prefix.length() != 0) {
                NamespaceResolver nr = new InscopeNamespaceResolver(targetNode);
                String existingURI = nr.getURIForPrefix(prefix, true);
                // Conflict example: prefix p is bound to URI A in scope and the new name is p:x in
                // URI B, so XUDY0023 is raised; an unbound or empty existing binding passes.
                if (existingURI != null && existingURI.length() != 0 && !existingURI.equals(uri)) {
                    XPathException err = new XPathException("New name conflicts with existing namespace binding");
                    err.setErrorCode("XUDY0023");
                    err.setIsTypeError(true);
                    err.setXPathContext(context);
                    err.setLocator(this);
                    throw err;
                }
            }
        }

        // The list must be a PendingUpdateListImpl, or the cast fails; an XPathException from
        // building or adding the action is tagged with this expression's location and context and
        // then rethrown.
        try {
            RenameAction action = new RenameAction(node, name);
            action.setOriginator(this);
            ((PendingUpdateListImpl) pul).add(action);
        } catch (XPathException err) {
            err.maybeSetLocation(this);
            err.maybeSetContext(context);
            throw err;
        }
    }

    public ExpressionCompiler getExpressionCompiler() {
        // A new interpreted compiler is returned on every call.
        return new InterpretedExpressionCompiler();
    }
}
