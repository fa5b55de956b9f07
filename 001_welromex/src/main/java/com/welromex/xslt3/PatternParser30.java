package com.welromex.xslt3;

import com.welromex.expr.XPath30Parser;

import java.util.Map;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternMaker;
import net.sf.saxon.pattern.PatternParser20;
import net.sf.saxon.pattern.PatternSponsor;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.z.IntSet;

/**
 * Parser for XSLT 3.0 patterns. Beyond the XSLT 2.0 patterns it accepts type patterns (~ItemType),
 * patterns that start with a variable reference, a parenthesized pattern or the context item ".",
 * the descendant, descendant-or-self, self and namespace axes, and XPath 3.0 syntax within
 * predicates.
 */

public class PatternParser30 extends PatternParser20 {

    /**
     * Depth of nesting within predicates, where full XPath 3.0 syntax applies
     */
    private int predicateDepth = 0;

    private XPath30Parser.InlineFunctionScope inlineScope;

    /**
     * Create an XSLT 3.0 pattern parser
     */

    public PatternParser30() {
        // The parser is set to the XSLT pattern language at version 3.0.
        setLanguage(XSLT_PATTERN, DecimalValue.THREE);
    }

    /**
     * Parse a string representing an XSLT 3.0 pattern
     * @param pattern the pattern expressed as a String
     * @param env the static context for the pattern
     * @return the Pattern
     * @throws XPathException if the pattern contains a syntax error
     */

    public Pattern parsePattern(String pattern, StaticContext env) throws XPathException {
        // These fields are set before parsing because the parsing methods read them.
        this.env = env;
        nameChecker = env.getConfiguration().getNameChecker();
        language = XSLT_PATTERN;
        Expression exp = parse(pattern, 0, Token.EOF, env.getLineNumber(), env);
        exp.setContainer(defaultContainer);
        ExpressionVisitor visitor = ExpressionVisitor.make(env, exp.getExecutable());
        // The context item may be any item, not only a node, because type patterns can match
        // atomic values.
        ExpressionVisitor.ContextItemType cit = new ExpressionVisitor.ContextItemType(AnyItemType.getInstance(), true);
        Pattern pat = PatternMaker.fromExpression(exp.simplify(visitor).typeCheck(visitor, cit), env.getConfiguration(), true);
        // A filter over a type pattern keeps the default priority of a step with a predicate, 0.5,
        // rather than the priority of the type pattern itself.
        if (exp instanceof FilterExpression && pat instanceof ItemTypePattern) {
            // keep the default priority of the syntactic form (a step with a predicate)
            ((ItemTypePattern) pat).setPriority(0.5);
        }
        return pat;
    }

    /**
     * Parse a basic step. Outside predicates, XSLT 3.0 allows a pattern to start with a variable
     * reference, a parenthesized pattern, the context item, or a type pattern.
     */

    protected Expression parseBasicStep(boolean firstInPattern) throws XPathException {
        // These forms are accepted only at the top level of the pattern. Inside a predicate, the
        // superclass parses $x, parentheses and "." as ordinary XPath primaries.
        if (predicateDepth == 0) {
            switch (t.currentToken) {
                case Token.DOLLAR:
                    return parseVariableReference();

                case Token.LPAR:
                    // The inner pattern is parsed as a full expression and must be followed by a
                    // closing parenthesis. The parenthesized expression itself is returned, with
                    // no wrapper.
                    nextToken();
                    Expression inner = parseExpression();
                    expect(Token.RPAR);
                    nextToken();
                    return inner;

                case Token.DOT:
                    nextToken();
                    Expression cie = new ContextItemExpression();
                    setLocation(cie);
                    return cie;

                case Token.TILDE:
                    return parseTypePattern();

                default:
                    // fall through to the XSLT 2.0 rules
            }
        }
        return super.parseBasicStep(firstInPattern);
    }

    /**
     * Parse a type pattern "~ ItemType", matching any item of that type
     */

    protected Expression parseTypePattern() throws XPathException {
        // This skips the "~".
        nextToken();
        ItemType type = parseItemType();
        PatternSponsor sponsor = new PatternSponsor(new ItemTypePattern(type));
        setLocation(sponsor);
        return sponsor;
    }

    /**
     * Check an axis used outside predicates: XSLT 3.0 patterns allow the forward axes child,
     * descendant, attribute, self, descendant-or-self and namespace
     */

    protected void testPermittedAxis(byte axis) throws XPathException {
        // Inside a predicate any axis is allowed, as in XPath.
        if (predicateDepth == 0) {
            if (axis != AxisInfo.CHILD && axis != AxisInfo.ATTRIBUTE && axis != AxisInfo.DESCENDANT &&
                    axis != AxisInfo.DESCENDANT_OR_SELF && axis != AxisInfo.SELF && axis != AxisInfo.NAMESPACE) {
                grumble("The " + AxisInfo.axisName[axis] + " axis is not allowed in a pattern");
            }
        }
    }

    protected Expression parsePredicate() throws XPathException {
        // The depth counts nested predicates. The finally block restores it even when parsing
        // fails, so an error never leaves the parser in predicate mode.
        predicateDepth++;
        try {
            return super.parsePredicate();
        } finally {
            predicateDepth--;
        }
    }

    protected ItemType parseFunctionItemType() throws XPathException {
        return XPath30Parser.parseFunctionItemType(this);
    }

    protected ItemType parseMapItemType() throws XPathException {
        return XPath30Parser.parseMapItemType(this);
    }

    protected ItemType parseParenthesizedItemType() throws XPathException {
        return XPath30Parser.parseParenthesizedItemType(this);
    }

    protected Expression parseDynamicFunctionCall(Expression functionItem) throws XPathException {
        return XPath30Parser.parseDynamicFunctionCall(this, functionItem);
    }

    protected Expression parseMapExpression() throws XPathException {
        return XPath30Parser.parseMapExpression(this);
    }

    protected Expression parseLiteralFunctionItem() throws XPathException {
        return XPath30Parser.parseLiteralFunctionItem(this);
    }

    public Expression parseFunctionArgument() throws XPathException {
        // Outside predicates, function arguments follow the XSLT 2.0 pattern rules.
        if (predicateDepth > 0) {
            return XPath30Parser.parseFunctionArgument(this);
        }
        return super.parseFunctionArgument();
    }

    protected Expression makeCurriedFunction(int offset, StructuredQName name, Expression[] args, IntSet placeMarkers)
            throws XPathException {
        // The offset argument is not passed on.
        return XPath30Parser.makeCurriedFunction(this, name, args, placeMarkers);
    }

    protected Expression parseInlineFunction(Map<StructuredQName, Annotation> annotations) throws XPathException {
        // Each inline function gets a scope chained to the enclosing one, so nested functions can
        // capture outer variables. The finally block restores the outer scope even on error.
        XPath30Parser.InlineFunctionScope scope = new XPath30Parser.InlineFunctionScope(inlineScope);
        inlineScope = scope;
        try {
            return XPath30Parser.parseInlineFunction(this, scope);
        } finally {
            inlineScope = scope.getParent();
        }
    }

    protected Binding findRangeVariable(StructuredQName qName) {
        // Ordinary range variables are resolved first. Only names they do not bind are looked up,
        // and captured, through the inline function scopes.
        Binding b = super.findRangeVariable(qName);
        if (b == null) {
            b = XPath30Parser.captureVariable(inlineScope, qName);
        }
        return b;
    }
}
