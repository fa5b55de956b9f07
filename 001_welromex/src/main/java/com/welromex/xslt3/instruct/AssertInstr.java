package com.welromex.xslt3.instruct;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Whitespace;

/**
 * The compiled form of xsl:assert. If the test is false, a dynamic error is raised whose message is
 * the string value of the message expression (the select attribute or content of xsl:assert) and
 * whose code is given by the error-code attribute, by default XTMM9001. If the test is true the
 * instruction does nothing.
 */

public class AssertInstr extends Instruction {

    private Expression test;
    private Expression message;
    private Expression errorCode;
    /**
     * The error code is resolved only at run time, when the test fails, so the namespaces are kept
     * until then.
     */
    private NamespaceResolver resolver;

    /**
     * Create an assertion
     * @param test the condition that must hold
     * @param message the message of the error raised if it does not
     * @param errorCode an expression giving the lexical QName of the error code, or null for XTMM9001
     * @param resolver the namespaces used to resolve the prefix of the error code
     */

    public AssertInstr(Expression test, Expression message, Expression errorCode, NamespaceResolver resolver) {
        this.test = test;
        this.message = message;
        this.errorCode = errorCode;
        this.resolver = resolver;
        adoptChildExpression(test);
        adoptChildExpression(message);
        // The error code is optional, and every method below checks it for null.
        if (errorCode != null) {
            adoptChildExpression(errorCode);
        }
    }

    @Override
    public int getInstructionNameCode() {
        return StandardNames.XSL_ASSERT;
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        // The instruction yields no items, so the type is ErrorType and the cardinality is EMPTY.
        return ErrorType.getInstance();
    }

    @Override
    public int computeCardinality() {
        return StaticProperty.EMPTY;
    }

    /**
     * Raising the error is a side effect: the instruction is never moved or dropped.
     */
    @Override
    public int computeDependencies() {
        int d = StaticProperty.HAS_SIDE_EFFECTS | test.getDependencies() | message.getDependencies();
        if (errorCode != null) {
            d |= errorCode.getDependencies();
        }
        return d;
    }

    @Override
    public int computeSpecialProperties() {
        return 0;
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        test = visitor.simplify(test);
        message = visitor.simplify(message);
        if (errorCode != null) {
            errorCode = visitor.simplify(errorCode);
        }
        return this;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        test = visitor.typeCheck(test, contextItemType);
        message = visitor.typeCheck(message, contextItemType);
        if (errorCode != null) {
            errorCode = visitor.typeCheck(errorCode, contextItemType);
        }
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        test = visitor.optimize(test, contextItemType);
        message = visitor.optimize(message, contextItemType);
        if (errorCode != null) {
            errorCode = visitor.optimize(errorCode, contextItemType);
        }
        return this;
    }

    @Override
    protected void promoteInst(PromotionOffer offer) throws XPathException {
        test = doPromotion(test, offer);
        message = doPromotion(message, offer);
        if (errorCode != null) {
            errorCode = doPromotion(errorCode, offer);
        }
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        // A null error code is left out, so visitors of the children never meet null.
        return errorCode == null ?
                Arrays.asList(test, message).iterator() :
                Arrays.asList(test, message, errorCode).iterator();
    }

    @Override
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        // Not else-if: if the same expression object fills more than one field, each one is
        // replaced.
        if (test == original) {
            test = replacement;
            found = true;
        }
        if (message == original) {
            message = replacement;
            found = true;
        }
        if (errorCode == original) {
            errorCode = replacement;
            found = true;
        }
        return found;
    }

    @Override
    public Expression copy() {
        // The resolver is shared with the copy, not copied.
        return new AssertInstr(test.copy(), message.copy(), errorCode == null ? null : errorCode.copy(), resolver);
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // The message and error code are evaluated only when the test fails, so errors in them
        // surface only then.
        if (test.effectiveBooleanValue(context)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = message.iterate(context);
        Item item;
        // Items of the message are joined with single spaces: ("a", 1) gives "a 1".
        boolean first = true;
        while ((item = iter.next()) != null) {
            if (!first) {
                sb.append(' ');
            }
            sb.append(item.getStringValueCS());
            first = false;
        }
        // An empty message, such as no items or one empty string, falls back to a fixed text.
        String text = sb.length() == 0 ? "Assertion failed" : sb.toString();
        StructuredQName code = new StructuredQName("err", NamespaceConstant.ERR, "XTMM9001");
        if (errorCode != null) {
            // Surrounding whitespace is trimmed before parsing: " my:code " becomes "my:code". The
            // prefix is resolved against the namespaces of xsl:assert, with no default namespace
            // for an unprefixed name.
            String lexical = Whitespace.trim(errorCode.evaluateAsString(context));
            code = StructuredQName.fromLexicalQName(lexical, false, true,
                    context.getConfiguration().getNameChecker(), resolver);
        }
        XPathException err = new XPathException(text);
        err.setErrorCodeQName(code);
        err.setXPathContext(context);
        err.setLocator(this);
        throw err;
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("assert");
        test.explain(out);
        message.explain(out);
        out.endElement();
    }
}
