package com.welromex.xslt3.instruct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sxpath.DedicatedStaticContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.SequenceType;

/**
 * The compiled form of xsl:evaluate: the XPath expression whose text is the value of the xpath
 * attribute is compiled and evaluated at run time. Its static context has the namespaces of the
 * xsl:evaluate element (or of the namespace-context node), the functions of the stylesheet, and one
 * variable for each xsl:with-param; its context item is the value of context-item (absent if that
 * attribute is absent). The result is converted to the type given by the as attribute.
 */

public class EvaluateInstr extends Instruction {

    private Expression xpath;
    private Expression contextItem;
    private Expression baseUri;
    private Expression namespaceContext;
    private SequenceType requiredType;
    /**
     * Defaults to an empty array, so the loops over parameters need no null check.
     */
    private WithParam[] actualParams = WithParam.EMPTY_ARRAY;
    private NamespaceResolver resolver;
    /**
     * May be null, in which case the default of the new static context is left in place.
     */
    private String defaultElementNamespace;
    private String staticBaseUri;

    /**
     * Create an xsl:evaluate instruction
     * @param xpath the expression giving the XPath text
     * @param requiredType the required type of the result, or null for any sequence
     * @param resolver the namespaces of the xsl:evaluate element
     * @param defaultElementNamespace the default namespace for elements and types
     * @param staticBaseUri the base URI of the xsl:evaluate element
     */

    public EvaluateInstr(Expression xpath, SequenceType requiredType, NamespaceResolver resolver,
                         String defaultElementNamespace, String staticBaseUri) {
        this.xpath = xpath;
        this.requiredType = requiredType;
        this.resolver = resolver;
        this.defaultElementNamespace = defaultElementNamespace;
        this.staticBaseUri = staticBaseUri;
        adoptChildExpression(xpath);
    }

    public void setContextItemExpression(Expression contextItem) {
        this.contextItem = contextItem;
        adoptChildExpression(contextItem);
    }

    public void setBaseUriExpression(Expression baseUri) {
        this.baseUri = baseUri;
        adoptChildExpression(baseUri);
    }

    public void setNamespaceContextExpression(Expression namespaceContext) {
        this.namespaceContext = namespaceContext;
        adoptChildExpression(namespaceContext);
    }

    public void setActualParams(WithParam[] actualParams) {
        this.actualParams = actualParams;
    }

    @Override
    public int getInstructionNameCode() {
        return StandardNames.XSL_EVALUATE;
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return requiredType == null ? AnyItemType.getInstance() : requiredType.getPrimaryType();
    }

    @Override
    public int computeCardinality() {
        return requiredType == null ? StaticProperty.ALLOWS_ZERO_OR_MORE : requiredType.getCardinality();
    }

    @Override
    public int getImplementationMethod() {
        // Both pull (iterate) and push (process) go through evaluate(), which yields the whole
        // result at once.
        return ITERATE_METHOD | PROCESS_METHOD;
    }

    /**
     * Besides what its own expressions depend on, the evaluated expression may call any function of
     * the stylesheet, so the instruction is never evaluated early.
     */
    @Override
    public int computeDependencies() {
        int d = StaticProperty.DEPENDS_ON_USER_FUNCTIONS;
        for (Expression e : subExpressions()) {
            d |= e.getDependencies();
        }
        return d;
    }

    /**
     * Optional expressions are included only when set, in the order xpath, context item, base URI,
     * namespace context, then parameters.
     */
    private List<Expression> subExpressions() {
        List<Expression> list = new ArrayList<Expression>();
        list.add(xpath);
        if (contextItem != null) {
            list.add(contextItem);
        }
        if (baseUri != null) {
            list.add(baseUri);
        }
        if (namespaceContext != null) {
            list.add(namespaceContext);
        }
        WithParam.gatherXPathExpressions(actualParams, list);
        return list;
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        return subExpressions().iterator();
    }

    @Override
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        // Not else-if: if the same expression object fills more than one field, each one is
        // replaced.
        if (xpath == original) {
            xpath = replacement;
            found = true;
        }
        if (contextItem == original) {
            contextItem = replacement;
            found = true;
        }
        if (baseUri == original) {
            baseUri = replacement;
            found = true;
        }
        if (namespaceContext == original) {
            namespaceContext = replacement;
            found = true;
        }
        found |= WithParam.replaceXPathExpression(actualParams, original, replacement);
        return found;
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        xpath = visitor.simplify(xpath);
        contextItem = visitor.simplify(contextItem);
        baseUri = visitor.simplify(baseUri);
        namespaceContext = visitor.simplify(namespaceContext);
        WithParam.simplify(actualParams, visitor);
        return this;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        xpath = visitor.typeCheck(xpath, contextItemType);
        contextItem = visitor.typeCheck(contextItem, contextItemType);
        baseUri = visitor.typeCheck(baseUri, contextItemType);
        namespaceContext = visitor.typeCheck(namespaceContext, contextItemType);
        WithParam.typeCheck(actualParams, visitor, contextItemType);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        xpath = visitor.optimize(xpath, contextItemType);
        contextItem = visitor.optimize(contextItem, contextItemType);
        baseUri = visitor.optimize(baseUri, contextItemType);
        namespaceContext = visitor.optimize(namespaceContext, contextItemType);
        WithParam.optimize(visitor, actualParams, contextItemType);
        return this;
    }

    @Override
    protected void promoteInst(PromotionOffer offer) throws XPathException {
        xpath = doPromotion(xpath, offer);
        if (contextItem != null) {
            contextItem = doPromotion(contextItem, offer);
        }
        if (baseUri != null) {
            baseUri = doPromotion(baseUri, offer);
        }
        if (namespaceContext != null) {
            namespaceContext = doPromotion(namespaceContext, offer);
        }
        WithParam.promoteParams(this, actualParams, offer);
    }

    @Override
    public Expression copy() {
        // The required type, resolver and namespace strings are shared with the copy. Child
        // expressions and parameters are copied.
        EvaluateInstr e = new EvaluateInstr(xpath.copy(), requiredType, resolver, defaultElementNamespace, staticBaseUri);
        if (contextItem != null) {
            e.setContextItemExpression(contextItem.copy());
        }
        if (baseUri != null) {
            e.setBaseUriExpression(baseUri.copy());
        }
        if (namespaceContext != null) {
            e.setNamespaceContextExpression(namespaceContext.copy());
        }
        e.setActualParams(WithParam.copy(actualParams));
        return e;
    }

    @Override
    public SequenceIterator<? extends Item> iterate(XPathContext context) throws XPathException {
        return evaluate(context).iterate();
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        SequenceReceiver out = context.getReceiver();
        SequenceIterator iter = evaluate(context).iterate();
        Item item;
        while ((item = iter.next()) != null) {
            out.append(item, getLocationId(), NodeInfo.ALL_NAMESPACES);
        }
        return null;
    }

    /**
     * Compile the expression text and evaluate it
     */

    private Sequence evaluate(XPathContext context) throws XPathException {
        // The text is compiled on every evaluation because it may differ each time. No compiled
        // form is kept between calls.
        String text = xpath.evaluateAsString(context).toString();
        Executable exec = getExecutable();

        // A new static context for each evaluation, so variables declared for one call do not
        // carry into the next.
        DedicatedStaticContext env = new DedicatedStaticContext(context.getConfiguration());
        env.setExecutable(exec);
        env.setFunctionLibrary(exec.getFunctionLibrary());
        env.setXPathLanguageLevel(DecimalValue.THREE);
        if (defaultElementNamespace != null) {
            env.setDefaultElementNamespace(defaultElementNamespace);
        }
        // When a namespace-context node is given, its namespaces replace those of the xsl:evaluate
        // element. A non-node value or an empty result raises XTTE3170.
        if (namespaceContext != null) {
            Item nsNode = namespaceContext.evaluateItem(context);
            if (!(nsNode instanceof NodeInfo)) {
                XPathException err = new XPathException("The namespace-context of xsl:evaluate must be a single node", "XTTE3170");
                err.setXPathContext(context);
                throw err;
            }
            env.setNamespaces((NodeInfo) nsNode);
        } else {
            env.setNamespaceResolver(resolver);
        }
        // The base-uri attribute, when present, overrides the static base URI of the element.
        env.setBaseURI(baseUri == null ? staticBaseUri : baseUri.evaluateAsString(context).toString());

        // Declared before parsing so that $name in the text resolves. vars[i] belongs to
        // actualParams[i].
        XPathVariable[] vars = new XPathVariable[actualParams.length];
        for (int i = 0; i < actualParams.length; i++) {
            vars[i] = env.declareVariable(actualParams[i].getVariableQName());
        }

        // Evaluated in the caller's context, before the new context exists.
        Item focus = null;
        if (contextItem != null) {
            focus = contextItem.evaluateItem(context);
        }

        Expression expr;
        ExpressionVisitor visitor = ExpressionVisitor.make(env, exec);
        try {
            expr = ExpressionTool.make(text, env, env, 0, 0, 1, null);
            expr = ExpressionTool.resolveCallsToCurrentFunction(expr, env.getConfiguration());
            // The checker is told that a focus exists only when a context item was supplied.
            expr = visitor.typeCheck(expr, focus == null ? null : new ExpressionVisitor.ContextItemType(Type.ITEM_TYPE, false));
        } catch (XPathException e) {
            // Errors found while compiling the text are reported as XTDE3160, the error for an
            // invalid supplied expression. Other errors pass through unchanged.
            if (e.isStaticError() || e.isTypeError() || "XPST0003".equals(e.getErrorCodeLocalPart())) {
                XPathException err = new XPathException("Static error in XPath expression supplied to xsl:evaluate: " +
                        e.getMessage().trim(), "XTDE3160");
                err.setXPathContext(context);
                err.setLocator(this);
                throw err;
            }
            throw e;
        }
        // Conversion to the as type. A value that fails it raises XTTE3210.
        if (requiredType != null) {
            RoleLocator role = new RoleLocator(RoleLocator.INSTRUCTION, "xsl:evaluate", 0);
            role.setErrorCode("XTTE3210");
            expr = TypeChecker.staticTypeCheck(expr, requiredType, false, role, visitor);
        }
        // Slots of locals inside the expression start after the declared parameters, so each
        // parameter keeps the slot declareVariable gave it.
        SlotManager map = env.getStackFrameMap();
        ExpressionTool.allocateSlots(expr, map.getNumberOfVariables(), map);
        expr.setContainer(env);

        // A clean context, so the evaluated expression sees none of the caller's local variables,
        // only the parameters set here.
        XPathContextMajor c2 = context.newCleanContext();
        c2.openStackFrame(map);
        for (int i = 0; i < actualParams.length; i++) {
            // Parameter values are evaluated eagerly in the caller's context, so they can use the
            // caller's variables and focus.
            c2.setLocalVariable(vars[i].getLocalSlotNumber(),
                    ExpressionTool.eagerEvaluate(actualParams[i].getSelectExpression(), context));
        }
        if (focus != null) {
            // The iterator is advanced once so that its current item is the focus, at position 1.
            UnfailingIterator single = SingletonIterator.makeIterator(focus);
            single.next();
            c2.setCurrentIterator(single);
        } else {
            // Without context-item the focus is absent.
            c2.setCurrentIterator(null);
        }
        // Evaluated eagerly, so the result does not depend on c2 after this method returns.
        return ExpressionTool.eagerEvaluate(expr, c2);
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("evaluate");
        xpath.explain(out);
        WithParam.explainParameters(actualParams, out);
        out.endElement();
    }
}
