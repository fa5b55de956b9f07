/*
 * Parses the restricted XPath used by XSD identity-constraint selectors and fields, then turns the
 * checked expression into a streaming pattern. parseSelector prepares the static context and
 * tokenizer, then calls parseUnionExpression, which calls parseRelativePath, which calls
 * parseStepExpression for each step, each level building Saxon expression objects. The
 * isFieldSubset flag is set before parsing starts and decides whether attribute steps are
 * accepted, so the parse methods rely on parseSelector having run first. After simplification and
 * type checking, any reason reported by the pattern maker becomes an error.
 */
package com.welromex.schema.sdoc;

import com.welromex.stream.StreamingPatternMaker;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.ExpressionParser;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.DecimalValue;

public class SelectionParser extends ExpressionParser {


    /**
     * True while parsing a field expression; attribute steps, written as @ or attribute::, are
     * accepted only when this is set.
     */
    boolean isFieldSubset;

    /**
     * Parse a Selector or Field expression. This is a restricted form of XPath used in association with
     * XSD identity constraints.
     * @param expression the XPath expression to be parsed
     * @param env the static context for parsing the expression
     * @param isField true for the "field" subset, false for the smaller "selector" subset
     * @return the streaming pattern made from the parsed expression
     * @throws net.sf.saxon.trans.XPathException if the expression is invalid
     */

    public Pattern parseSelector(String expression, StaticContext env, boolean isField) throws XPathException {
        setLanguage(0, DecimalValue.TWO);
        // Sets the inherited static context and name checker used by the rest of this parse.
        this.env = env;
        nameChecker = env.getConfiguration().getNameChecker();

        this.isFieldSubset = isField;

        // reset the tokenizer

        t = new Tokenizer();

        // tokenize the expression

        try {
            // Tokenizer errors are passed to grumble, so they are reported like the parser's own
            // syntax errors.
            t.tokenize(expression, 0, -1, 1);
        } catch (net.sf.saxon.trans.XPathException err) {
            grumble(err.getMessage());
        }

        // parse the expression

        Expression exp = parseUnionExpression();
        // The whole input must be consumed; for example "a b" stops after step a with the name b
        // left over, so it fails here.
        if (t.currentToken != Token.EOF) {
            grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        }

        ExpressionVisitor visitor = ExpressionVisitor.make(env, null);
        // Type checking assumes the context item is a node of any kind, since a selector or field
        // is evaluated from a node.
        exp = exp.simplify(visitor).
                typeCheck(visitor, new ExpressionVisitor.ContextItemType(AnyNodeTest.getInstance(), true));

        List<String> reasonsForFailure = new ArrayList<String>();
        Pattern pattern = StreamingPatternMaker.makeStreamingPattern(exp, env.getConfiguration(), reasonsForFailure);
        // The expression is rejected if any reason was recorded, and only the first reason is
        // reported.
        if (!reasonsForFailure.isEmpty()) {
            throw new XPathException(reasonsForFailure.get(0));
        }
        return pattern;
    }

    /**
     * Parse a UnionExpression:
     * RelativePath  (("|") RelativePath)*
     *
     * @return the resulting subexpression
     */

    protected Expression parseUnionExpression() throws net.sf.saxon.trans.XPathException {
        // Parse a relative path expression: e.g. A/b/c

        Expression exp = parseRelativePath();

        while (true) {
            if (t.currentToken == Token.UNION) {
                // The keyword "union" and the "|" symbol both give Token.UNION, so the token text
                // is checked to reject the keyword form.
                if (t.currentTokenValue.equals("union")) {
                    grumble("Union operator in the selector/field XPath subset must be written as '|'");
                }
                nextToken();
                Expression f2 = parseRelativePath();
                // Further operands are folded to the left: "a|b|c" becomes ((a|b)|c).
                exp = new VennExpression(exp, Token.UNION, f2);
                setLocation(exp);
            } else {
                break;
            }
        }
        return exp;
    }

    @Override
    protected Expression parseRelativePath() throws XPathException {
        boolean first = true;
        Expression exp = parseStepExpression();
        while (true) {
            if (t.currentToken == Token.SLASH || t.currentToken == Token.SLASH_SLASH) {
                // "//" is accepted only as the first operator and only after "."; ".//a" passes,
                // while "a//b" and "./a//b" fail.
                if (t.currentToken == Token.SLASH_SLASH && !(first && exp instanceof ContextItemExpression)) {
                    grumble("The // operator can be used only at the start of the path, preceded by '.'");
                }
                first = false;
                int op = t.currentToken;
                nextToken();
                Expression next = parseStepExpression();

                if (op == Token.SLASH) {
                    exp = new SlashExpression(exp, next);
                } else {
                    // the "//" operator
                    AxisExpression ae = new AxisExpression(AxisInfo.DESCENDANT_OR_SELF, null);
                    setLocation(ae);
                    SlashExpression se = new SlashExpression(ae, next);
                    setLocation(se);
                    if (exp instanceof ContextItemExpression) {
                        exp = se;
                    } else {
                        exp = new SlashExpression(exp, se);
                    }
                }
                setLocation(exp);

            } else {
                return exp;
            }
        }
    }

    protected Expression parseStepExpression() throws net.sf.saxon.trans.XPathException {
        // StepExpr ::= "." | AxisSpecifier? NameTest
        // AxisSpecifier ::= "child::" | "attribute::" | "@"

        if (t.currentToken == Token.AXIS) {
            // an explicit axis name followed by "::"
            byte axis = AxisInfo.getAxisNumber(t.currentTokenValue);
            // Only the child and attribute axes are allowed, and the attribute axis additionally
            // requires the field subset.
            if (axis != AxisInfo.CHILD && axis != AxisInfo.ATTRIBUTE) {
                grumble("Only the child and attribute axes are permitted");
            }
            if (axis == AxisInfo.ATTRIBUTE && !isFieldSubset) {
                grumble("The attribute axis cannot be used in a selector XPath");
            }
            // The node test after an explicit axis is built for that axis's principal node kind,
            // for example attributes for the attribute axis.
            short principalNodeType = AxisInfo.principalNodeType[axis];

            nextToken();
            switch (t.currentToken) {
                case Token.NAME:
                case Token.STAR:
                case Token.PREFIX:
                    return new AxisExpression(axis, parseNodeTest(principalNodeType));

                default:
                    grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
            }

        } else if (t.currentToken == Token.NAME || t.currentToken == Token.STAR || t.currentToken == Token.PREFIX) {
            // a name test with no axis: the child axis is implied
            return new AxisExpression(AxisInfo.CHILD, parseNodeTest(Type.ELEMENT));

        } else if (t.currentToken == Token.DOT) {
            // the context item "."
            nextToken();
            return new ContextItemExpression();

        } else if (t.currentToken == Token.AT) {
            // "@" is shorthand for the attribute axis, so it falls under the same field-only rule.
            if (!isFieldSubset) {
                grumble("The attribute axis cannot be used in a selector XPath");
            }
            nextToken();
            switch (t.currentToken) {
                case Token.NAME:
                case Token.STAR:
                case Token.PREFIX:
                    return new AxisExpression(AxisInfo.ATTRIBUTE, parseNodeTest(Type.ATTRIBUTE));

                default:
                    grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
            }

        } else {
            grumble("Unexpected token " + currentTokenDisplay() + " in path expression");
        }
        return null;
    }
}
