package com.welromex.update;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.ExpressionParser;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * This class contains static methods for parsing update expressions. Each of these expressions
 * has a counterpart in the internal expression hierarchy.
 */
public class UpdateParser {

    /**
     * Private constructor
     */

    private UpdateParser() {}

    public static Expression parseTransformExpression(ExpressionParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        int offset = tokenizer.currentTokenStartOffset;

        // parse the copy clauses

        List<CopyClause> clauseList = new ArrayList<CopyClause>(4);
        // This loops while the current token starts a copy clause; each call may consume several
        // comma-separated clauses.
        while (tokenizer.currentToken == Token.COPY) {
            parseCopyClause(parser, clauseList);
        }

        // skip the modify keyword

        int modifyOffset = tokenizer.currentTokenStartOffset;
        parser.expect(Token.MODIFY);
        // The tokenizer state is reset before the next token is read, so the following expression
        // is tokenized normally.
        tokenizer.setState(0);
        parser.nextToken();

        // parse the modify expression

        Expression updateExp = parser.parseExprSingle();
        updateExp = parser.makeTracer(modifyOffset, updateExp, 2027, null);

        // skip the return keyword

        int returnOffset = tokenizer.currentTokenStartOffset;
        parser.expect(Token.RETURN);
        tokenizer.setState(0);
        parser.nextToken();

        // parse the return expression

        Expression returnExp = parser.parseExprSingle();
        returnExp = parser.makeTracer(returnOffset, returnExp, 2014, null);

        // create a new copy-modify expression

        int revalidationMode = ((QueryModule)parser.getStaticContext()).getRevalidationMode();
        // The revalidation mode is taken from the static context, which is assumed to be a
        // QueryModule.
        CopyModifyExpression copyExp = new CopyModifyExpression(updateExp, returnExp, revalidationMode);

        // Now gather up the binding expressions (in reverse order, so the first clause is the outermost)

        Expression expression = copyExp;
        // The clauses are walked backwards so each let wraps what has been built so far. For
        // clauses $a then $b, this gives let $a return (let $b return copy-modify), so later
        // clauses can see earlier variables. copyBindings ends up as [$b, $a].
        List<Expression> copyBindings = new ArrayList<Expression>(clauseList.size());
        for (int i=clauseList.size()-1; i>=0; i--) {
            CopyClause clause = clauseList.get(i);
            LetExpression letExpr = clause.binding;
            VariableReference var = new LocalVariableReference(letExpr);
            copyBindings.add(var);
            letExpr.setAction(expression);
            expression = letExpr;
        }

        // Set the copy bindings on the copy-modify expression

        copyExp.setCopyBindings(Block.makeBlock(copyBindings));

        // now undeclare the range variables

        for (int i=clauseList.size()-1; i>=0; i--) {
            // One variable is undeclared per clause. This happens only after the modify and return
            // expressions are parsed, so the variables stay in scope for both.
            parser.undeclareRangeVariable();
        }

        // The whole expression is located at the start of the first copy clause.
        parser.setLocation(expression, offset);
        return parser.makeTracer(offset, expression, 2027, null);
    }

    /**
     * Parse a copy clause
     * @param parser The expression parser
     * @param clauseList A list which the copy clause is to be added
     * @throws XPathException if a syntax error is found
     */

    private static void parseCopyClause(final ExpressionParser parser, List<CopyClause> clauseList) throws XPathException {
        // we have either "copy" or a comma
        boolean first = true;
        final Tokenizer tokenizer = parser.getTokenizer();
        while (true) {
            CopyClause clause = new CopyClause();
            // The first clause's offset is taken before the leading token is skipped. Later
            // clauses take theirs after the comma is skipped.
            if (first) {
                clause.offset = tokenizer.currentTokenStartOffset;
            }
            // The clause is listed before its parts are parsed; its binding is filled in below.
            clauseList.add(clause);

            // skip over "copy" or the comma
            parser.nextToken();
            if (first) {
                first = false;
            } else {
                clause.offset = tokenizer.currentTokenStartOffset;
            }

            parser.expect(Token.DOLLAR);
            parser.nextToken(); // move to name of var
            parser.expect(Token.NAME);

            // Extract the name of the variable and skip past it.
            String var = tokenizer.currentTokenValue;
            LetExpression letExpr = new LetExpression();
            // The variable name is resolved with an empty default namespace.
            StructuredQName varQName = parser.makeStructuredQName(var, "");
            // Each copy variable must hold a single node.
            letExpr.setRequiredType(SequenceType.SINGLE_NODE);
            letExpr.setVariableQName(varQName);
            clause.binding = letExpr;
            

            // move to the ':=' sign
            parser.nextToken();
            parser.expect(Token.ASSIGN);
            // skip over ':='
            parser.nextToken();

            // Parse the input expression
            Expression rhs = parser.parseExprSingle();

            // convert it to a CopyOf expression
            RoleLocator role = new RoleLocator(10, "copyModify", 0);
            role.setErrorCode("XUTY0013");
            // The source must be exactly one node, and failures report XUTY0013. The variable is
            // then bound to a copy of that node rather than to the node itself.
            rhs = new ItemChecker(rhs, AnyNodeTest.getInstance(), role);
            rhs = CardinalityChecker.makeCardinalityChecker(rhs, StaticProperty.EXACTLY_ONE, role);
            boolean preserve = ((QueryModule) parser.getStaticContext()).isPreserveNamespaces();
            CopyOf copy = new CopyOf(rhs, preserve, Validation.STRIP, null, true);
            copy.setCopyForUpdate(true);
            letExpr.setSequence(copy);
            
            // Register the variable declaration with the range variable stack
            parser.declareRangeVariable(letExpr);

            // A separator token starts another clause in the same call; any other token ends the
            // list.
            if (tokenizer.currentToken == Token.COMMA) {
                continue;
            } else {
                break;
            }
        }
    }

    /**
     * A copy clause in the syntax of a transform expression
     */

    private static class CopyClause {
        public LetExpression binding;
        public int offset;
    }


    /**
     * Parse an insert expression.
     * @param parser the expression parser
     * @return a new InsertExpression or TraceExpression
     * @throws XPathException if any error is found during expression parsing
     */

    public static Expression parseInsertExpression(ExpressionParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        int offset = tokenizer.currentTokenStartOffset;
        parser.nextToken();
        Expression source = parser.parseExprSingle();
        // position keeps the token of the word that fixes the placement. In the "as" form, it is
        // the token that follows "as".
        int op = tokenizer.currentToken;
        int position = op;
        if (op == Token.AS) {
            // "as" must be followed by "first into" or "last into"
            parser.nextToken();
            op = tokenizer.currentToken;
            if (op == Token.FIRST_INTO || op == Token.LAST_INTO) {
                position = op;
            } else {
                parser.grumble("Expected 'as first into' or 'as last into'");
            }
        } else if (op == Token.AFTER || op == Token.BEFORE || op == Token.INTO) {
            position = op;
        } else {
            parser.grumble("insert position must be one of: before | after | as first into | as last into | into");
        }
        parser.nextToken();

        Expression target = parser.parseExprSingle();
        // Construction mode and namespace settings are captured from the static context at parse
        // time.
        QueryModule env = (QueryModule)parser.getStaticContext();
        int constructionMode = env.getConstructionMode();
        boolean inherit = env.isInheritNamespaces();
        boolean preserve = env.isPreserveNamespaces();
        Expression expression = new InsertExpression(source, target, position, constructionMode, inherit, preserve);
        return parser.makeTracer(offset, expression, 2028, null);
    }

    /**
     * Parse a delete expression such as "delete node item"
     * @param parser the expression parser
     * @return a DeleteExpression or a TraceExpression
     * @throws XPathException if there is a syntax error
     */

    public static Expression parseDeleteExpression(ExpressionParser parser) throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        parser.nextToken();
        Expression target = parser.parseExprSingle();
        Expression expression = new DeleteExpression(target);
        return parser.makeTracer(offset, expression, 2030, null);
    }

    /**
     * Parse a replace node expression.
     * @param parser the expression parser
     * @return a new ReplaceNodeExpression or TraceExpression
     * @throws XPathException if any error is found during expression parsing
     */

    public static Expression parseReplaceNodeExpression(ExpressionParser parser) throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        parser.nextToken(); // skip over 'replace'

        Expression target = parser.parseExprSingle();
        parser.expect(Token.WITH);
        parser.nextToken(); //skip over 'with'
        Expression replacement = parser.parseExprSingle();
        Expression expression = new ReplaceNodeExpression(target, replacement,
                                    ((QueryModule)parser.getStaticContext()).getConstructionMode());
        return parser.makeTracer(offset, expression, 2029, null);
    }

    /**
     * Parse a replace value expression.
     * @param parser the expression parser
     * @return a new ReplaceValueExpression
     * @throws XPathException if any error occurs in the expression that is being parsed
     */

    public static Expression parseReplaceValueExpression(ExpressionParser parser) throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        parser.nextToken(); // skip over 'replace'

        Expression target = parser.parseExprSingle();
        parser.expect(Token.WITH);
        parser.nextToken(); //skip over 'with'

        Expression replacement = parser.parseExprSingle();
        Expression expression = new ReplaceValueExpression(target, replacement);
        return parser.makeTracer(offset, expression, 2029, null);
    }

    /**
     * Parse a rename expression.
     * @param parser the expression parser
     * @return a new RenameExpression
     * @throws XPathException if any error occurs in the expression that is being parsed
     */

    public static Expression parseRenameExpression(ExpressionParser parser) throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        StaticContext env = parser.getStaticContext();

        parser.nextToken(); // skip over 'rename'

        Expression target = parser.parseExprSingle();
        parser.expect(Token.AS);
        parser.nextToken(); //skip over 'as'
        Expression newName = parser.parseExprSingle();
        // The namespace resolver and default element namespace are captured here, so a new name is
        // resolved against the declarations in scope at this point in the query.
        Expression expression = new RenameExpression(target, newName,
                env.getNamespaceResolver(),
                env.getDefaultElementNamespace());
        return parser.makeTracer(offset, expression, 2031, null);
    }

}
