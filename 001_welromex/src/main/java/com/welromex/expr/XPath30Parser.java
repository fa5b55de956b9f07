package com.welromex.expr;

import com.welromex.functions.hof.CallableFunctionItem;
import com.welromex.functions.hof.DynamicFunctionCallDefinition;
import com.welromex.functions.hof.FunctionLookup;
import com.welromex.functions.hof.FunctionLiteral;
import com.welromex.functions.hof.PartialApply;
import com.welromex.functions.hof.SpecificFunctionType;
import com.welromex.functions.map.MapType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ExpressionParser;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.functions.IntegratedFunctionLibrary;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.z.IntSet;

/**
 * Parser for XPath 3.0 expressions. The engine's expression parser already handles the parts of
 * XPath 3.0 that build ordinary expressions (let, the "!" and "||" operators, EQNames); this class
 * supplies the constructs that build function items and maps: inline functions, named function
 * references (f#2), partial function application (f(1, ?)), dynamic function calls ($f(1)), map
 * expressions, and the function(...) and map(...) item types.
 *
 * <p>The static methods do the work for this parser, for the XQuery 3.0 parser
 * ({@link ExtendedXQueryParser}) and for the XSLT 3.0 pattern parser, each of which extends a
 * different engine parser.</p>
 */

public class XPath30Parser extends ExpressionParser {

    /**
     * The innermost inline function being parsed, or null outside inline functions
     */
    private InlineFunctionScope inlineScope;

    /**
     * Create an XPath 3.0 parser
     */

    public XPath30Parser() {
        // Language is XPath, at version 3.
        setLanguage(XPATH, DecimalValue.THREE);
    }

    protected ItemType parseFunctionItemType() throws XPathException {
        return parseFunctionItemType(this);
    }

    protected ItemType parseMapItemType() throws XPathException {
        return parseMapItemType(this);
    }

    protected ItemType parseParenthesizedItemType() throws XPathException {
        return parseParenthesizedItemType(this);
    }

    protected Expression parseDynamicFunctionCall(Expression functionItem) throws XPathException {
        return parseDynamicFunctionCall(this, functionItem);
    }

    protected Expression parseMapExpression() throws XPathException {
        return parseMapExpression(this);
    }

    protected Expression parseLiteralFunctionItem() throws XPathException {
        return parseLiteralFunctionItem(this);
    }

    public Expression parseFunctionArgument() throws XPathException {
        return parseFunctionArgument(this);
    }

    protected Expression makeCurriedFunction(int offset, StructuredQName name, Expression[] args, IntSet placeMarkers)
            throws XPathException {
        // The offset argument is not used, because the static method takes the location from the
        // current token.
        return makeCurriedFunction(this, name, args, placeMarkers);
    }

    protected Expression parseInlineFunction(Map<StructuredQName, Annotation> annotations) throws XPathException {
        InlineFunctionScope scope = new InlineFunctionScope(inlineScope);
        // Scopes nest: the new scope points to the enclosing one, which the finally block restores
        // even when parsing fails.
        inlineScope = scope;
        try {
            return parseInlineFunction(this, scope);
        } finally {
            inlineScope = scope.parent;
        }
    }

    protected Binding findRangeVariable(StructuredQName qName) {
        Binding b = super.findRangeVariable(qName);
        if (b == null) {
            // Only a name unknown inside the inline function is looked for in the enclosing
            // expressions and captured.
            b = captureVariable(inlineScope, qName);
        }
        return b;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // The XPath 3.0 constructs, for the three parsers
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Parse the item type function(*) or function(T1, T2, ...) as R. On entry "function(" has been
     * read.
     * @param p the parser
     * @return {@link AnyFunctionType} for function(*), otherwise a SpecificFunctionType
     * @throws XPathException if a syntax error is found
     */

    public static ItemType parseFunctionItemType(ExpressionParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        p.nextToken();
        // A "*" may arrive as either token depending on the tokenizer state, so both are accepted.
        if (t.currentToken == Token.STAR || t.currentToken == Token.MULT) {
            p.nextToken();
            p.expect(Token.RPAR);
            p.nextToken();
            return AnyFunctionType.getInstance();
        }
        List<SequenceType> argTypes = new ArrayList<SequenceType>();
        // "function() as R" gives an empty list of argument types.
        while (t.currentToken != Token.RPAR) {
            argTypes.add(p.parseSequenceType());
            if (t.currentToken == Token.COMMA) {
                p.nextToken();
            } else {
                break;
            }
        }
        p.expect(Token.RPAR);
        p.nextToken();
        // Only function(*) may leave out the result type; every other function type must have "as
        // R".
        p.expect(Token.AS);
        p.nextToken();
        SequenceType resultType = p.parseSequenceType();
        // For example, function(xs:int, xs:string) as item() gives two argument types and a result
        // type of item().
        return new SpecificFunctionType(argTypes.toArray(new SequenceType[argTypes.size()]), resultType);
    }

    /**
     * Parse the item type map(*) or map(K, V). On entry "map(" has been read.
     * @param p the parser
     * @return the map type
     * @throws XPathException if a syntax error is found, or if the key type is not atomic
     */

    public static ItemType parseMapItemType(ExpressionParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        p.nextToken();
        if (t.currentToken == Token.STAR || t.currentToken == Token.MULT) {
            p.nextToken();
            p.expect(Token.RPAR);
            p.nextToken();
            return MapType.ANY_MAP_TYPE;
        }
        ItemType keyType = p.parseItemType();
        if (!(keyType instanceof AtomicType)) {
            // The cast to AtomicType below relies on this check.
            p.grumble("The key type of a map type must be an atomic type", "XPST0003");
        }
        p.expect(Token.COMMA);
        p.nextToken();
        SequenceType valueType = p.parseSequenceType();
        p.expect(Token.RPAR);
        p.nextToken();
        return new MapType((AtomicType) keyType, valueType);
    }

    /**
     * Parse a parenthesized item type "(" ItemType ")". On entry the "(" is the current token.
     * @param p the parser
     * @return the item type within the parentheses
     * @throws XPathException if a syntax error is found
     */

    public static ItemType parseParenthesizedItemType(ExpressionParser p) throws XPathException {
        p.nextToken();
        ItemType type = p.parseItemType();
        p.expect(Token.RPAR);
        p.nextToken();
        return type;
    }

    /**
     * Parse an argument of a function call: "?" is a placeholder for a partial function
     * application
     * @param p the parser
     * @return the argument expression, or null for a "?" placeholder
     * @throws XPathException if a syntax error is found
     */

    public static Expression parseFunctionArgument(ExpressionParser p) throws XPathException {
        if (p.getTokenizer().currentToken == Token.QMARK) {
            p.nextToken();
            // A null result marks a placeholder, and callers test for null to detect one.
            return null;
        }
        return p.parseExprSingle();
    }

    /**
     * Parse the argument list of a dynamic function call such as $f(1, 2). On entry the "(" is the
     * current token. With "?" placeholders among the arguments, the result is a partial
     * application of the function item.
     * @param p the parser
     * @param functionItem the expression delivering the function item
     * @return the dynamic function call, or a PartialApply
     * @throws XPathException if a syntax error is found
     */

    public static Expression parseDynamicFunctionCall(ExpressionParser p, Expression functionItem) throws XPathException {
        Tokenizer t = p.getTokenizer();
        int offset = t.currentTokenStartOffset;
        List<Expression> args = new ArrayList<Expression>();
        // The function item is argument 0 of the dynamic call, so $f(1, 2) gives [$f, 1, 2].
        args.add(functionItem);
        boolean placeholders = false;
        p.nextToken();
        // "$f()" has no arguments, so the ")" is already the current token.
        if (t.currentToken != Token.RPAR) {
            while (true) {
                Expression arg = p.parseFunctionArgument();
                // A single placeholder makes the whole call a partial application.
                placeholders |= (arg == null);
                args.add(arg);
                if (t.currentToken == Token.COMMA) {
                    p.nextToken();
                } else {
                    break;
                }
            }
            p.expect(Token.RPAR);
        }
        p.nextToken();
        Expression result;
        if (placeholders) {
            // The function item is dropped, so $f(1, ?) gives bound [1, null], with null marking
            // the open position.
            Expression[] bound = args.subList(1, args.size()).toArray(new Expression[args.size() - 1]);
            result = new PartialApply(functionItem, bound);
        } else {
            result = IntegratedFunctionLibrary.makeFunctionCall(
                    new DynamicFunctionCallDefinition(), args.toArray(new Expression[args.size()]), p.getDefaultContainer());
        }
        p.setLocation(result, offset);
        return result;
    }

    /**
     * Parse a map expression: map { K := V, ... }. On entry "map {" has been read. The map is
     * built by the map:new and map:entry functions, one map:entry call for each entry; where two
     * entries have the same key, the later one wins.
     * @param p the parser
     * @return the map expression
     * @throws XPathException if a syntax error is found
     */

    public static Expression parseMapExpression(ExpressionParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        int offset = t.currentTokenStartOffset;
        List<Expression> entries = new ArrayList<Expression>();
        p.nextToken();
        // "map {}" has no entries and gives map:new(()).
        if (t.currentToken != Token.RCURLY) {
            while (true) {
                Expression key = p.parseExprSingle();
                p.expect(Token.ASSIGN);
                p.nextToken();
                Expression value = p.parseExprSingle();
                entries.add(bindMapFunction(p, "entry", new Expression[]{key, value}, offset));
                if (t.currentToken == Token.COMMA) {
                    p.nextToken();
                } else {
                    break;
                }
            }
        }
        p.expect(Token.RCURLY);
        lookAhead(p);
        p.nextToken();
        // A map with no entries passes the empty sequence rather than an empty block.
        Expression maps = (entries.isEmpty() ? Literal.makeEmptySequence() : Block.makeBlock(entries));
        Expression result = bindMapFunction(p, "new", new Expression[]{maps}, offset);
        p.setLocation(result, offset);
        return result;
    }

    private static Expression bindMapFunction(ExpressionParser p, String local, Expression[] args, int offset)
            throws XPathException {
        StaticContext env = p.getStaticContext();
        StructuredQName name = new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, local);
        Expression call = env.getFunctionLibrary().bind(name, args.length, args, env, p.getDefaultContainer());
        // The result is null when the static context's function library has no map function of
        // this name and arity.
        if (call == null) {
            p.grumble("The function map:" + local + "#" + args.length + " needed by a map expression is not available",
                    "XPST0017", offset);
        }
        return call;
    }

    /**
     * Parse a named function reference such as fn:concat#3 or my:f#1. On entry the current token
     * holds the function name, and the "#" has been read.
     * @param p the parser
     * @return an expression delivering the function item
     * @throws XPathException if the syntax is wrong or no function of that name and arity exists
     */

    public static Expression parseLiteralFunctionItem(ExpressionParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        int offset = t.currentTokenStartOffset;
        // An unprefixed name is taken to be in the default function namespace.
        StructuredQName name = p.makeStructuredQName(t.currentTokenValue, p.getStaticContext().getDefaultFunctionNamespace());
        p.nextToken();
        p.expect(Token.NUMBER);
        NumericValue number = NumericValue.parseNumber(t.currentTokenValue);
        // A NUMBER token may be written as a decimal or a double, so "2.0" is accepted as arity 2,
        // while "2.5" is rejected.
        if (!number.isWholeNumber() || number.compareTo(0) < 0) {
            p.grumble("The arity in a named function reference must be a non-negative integer");
        }
        int arity = (int) number.longValue();
        p.nextToken();
        Expression result = new FunctionLiteral(makeNamedFunctionItem(p, name, arity, offset));
        p.setLocation(result, offset);
        return result;
    }

    /**
     * Make a partial application of a named function, for a static function call with "?"
     * placeholders among its arguments, such as concat('a', ?, 'c')
     * @param p the parser
     * @param name the function name
     * @param args the arguments, with placeholders at the positions given by placeMarkers
     * @param placeMarkers the positions of the "?" placeholders
     * @return the partial application
     * @throws XPathException if there is no function of this name and arity
     */

    public static Expression makeCurriedFunction(ExpressionParser p, StructuredQName name, Expression[] args,
                                                 IntSet placeMarkers) throws XPathException {
        int offset = p.getTokenizer().currentTokenStartOffset;
        FunctionItem target = makeNamedFunctionItem(p, name, args.length, offset);
        Expression[] bound = new Expression[args.length];
        for (int i = 0; i < args.length; i++) {
            // For example, concat('a', ?, 'c') with placeMarkers {1} gives [ 'a', null, 'c' ].
            bound[i] = (placeMarkers.contains(i) ? null : args[i]);
        }
        Expression result = new PartialApply(new FunctionLiteral(target), bound);
        p.setLocation(result, offset);
        return result;
    }

    /**
     * Make the function item for a named function (see {@link FunctionLookup#getFunctionItem})
     */

    private static FunctionItem makeNamedFunctionItem(ExpressionParser p, StructuredQName name, int arity, int offset)
            throws XPathException {
        StaticContext env = p.getStaticContext();
        FunctionItem fn = FunctionLookup.getFunctionItem(env.getFunctionLibrary(), name, arity, env);
        if (fn == null) {
            p.grumble("Cannot find a " + arity + "-argument function named " + name.getClarkName() + "()", "XPST0017", offset);
        }
        return fn;
    }

    /**
     * Parse an inline function: function($a as T, ...) as R { body }. On entry "function(" has been
     * read. The body is parsed with only the parameters in scope; a reference to a variable of an
     * enclosing expression captures that variable as an extra (hidden) parameter, whose value is
     * bound when the inline function is evaluated (by a partial application).
     * @param p the parser
     * @param scope the scope of this inline function, already made the parser's current scope
     * @return an expression delivering the function item
     * @throws XPathException if a syntax or static error is found
     */

    public static Expression parseInlineFunction(ExpressionParser p, InlineFunctionScope scope) throws XPathException {
        Tokenizer t = p.getTokenizer();
        int offset = t.currentTokenStartOffset;
        // The outer range variables are kept for capturing. The body is parsed against an empty
        // stack, so that at first only the parameters are in scope.
        Stack<Binding> outer = p.getRangeVariables();
        scope.outerStack = outer;
        scope.innerStack = new Stack<Binding>();
        p.setRangeVariables(scope.innerStack);

        List<UserFunctionParameter> params = new ArrayList<UserFunctionParameter>();
        List<SequenceType> argTypes = new ArrayList<SequenceType>();
        List<LetExpression> conversions = new ArrayList<LetExpression>();
        SequenceType resultType = SequenceType.ANY_SEQUENCE;
        Expression body;
        try {
            Set<StructuredQName> names = new HashSet<StructuredQName>();
            p.nextToken();
            while (t.currentToken != Token.RPAR) {
                p.expect(Token.DOLLAR);
                p.nextToken();
                p.expect(Token.NAME);
                // An unprefixed parameter name is in no namespace.
                StructuredQName name = p.makeStructuredQName(t.currentTokenValue, "");
                if (!names.add(name)) {
                    p.grumble("Duplicate parameter name $" + t.currentTokenValue, "XQST0039");
                }
                p.nextToken();
                SequenceType type = SequenceType.ANY_SEQUENCE;
                if (t.currentToken == Token.AS) {
                    p.nextToken();
                    type = p.parseSequenceType();
                }
                UserFunctionParameter param = new UserFunctionParameter();
                param.setVariableQName(name);
                // The parameter itself accepts any value; a declared type is applied by the let
                // binding made for it.
                param.setRequiredType(SequenceType.ANY_SEQUENCE);
                params.add(param);
                argTypes.add(type);
                // This is an identity comparison, so only a parameter with no "as" clause, which
                // still holds this constant, goes without a conversion.
                if (type == SequenceType.ANY_SEQUENCE) {
                    p.declareRangeVariable(param);
                } else {
                    // the supplied value is converted to the declared type by a let binding
                    LetExpression let = new LetExpression();
                    let.setVariableQName(name);
                    let.setRequiredType(type);
                    let.setSequence(new LocalVariableReference(param));
                    conversions.add(let);
                    // The let is declared instead of the parameter, so references in the body read
                    // the converted value.
                    p.declareRangeVariable(let);
                }
                if (t.currentToken == Token.COMMA) {
                    p.nextToken();
                } else {
                    p.expect(Token.RPAR);
                }
            }
            // After the ")", the next token is read in bare-name state, where an "as" keyword can
            // be recognized.
            t.setState(Tokenizer.BARE_NAME_STATE);
            p.nextToken();
            if (t.currentToken == Token.AS) {
                t.setState(Tokenizer.SEQUENCE_TYPE_STATE);
                p.nextToken();
                resultType = p.parseSequenceType();
            }
            p.expect(Token.LCURLY);
            t.setState(Tokenizer.DEFAULT_STATE);
            p.nextToken();
            body = p.parseExpression();
            p.expect(Token.RCURLY);
            lookAhead(p);
        } finally {
            // The outer stack is restored even after a syntax error, so the enclosing expression
            // keeps its variables.
            p.setRangeVariables(outer);
        }
        p.nextToken();

        // Wrapping runs in reverse so that the let of the first typed parameter is outermost. For
        // ($a as A, $b as B) the result is let $a return let $b return body.
        for (int i = conversions.size() - 1; i >= 0; i--) {
            conversions.get(i).setAction(body);
            body = conversions.get(i);
        }
        // Captured parameters are placed after the declared ones, at positions declared to size
        // minus 1.
        int declared = params.size();
        params.addAll(scope.capturedParams);
        UserFunctionParameter[] paramArray = params.toArray(new UserFunctionParameter[params.size()]);
        ExpressionVisitor visitor = ExpressionVisitor.make(p.getStaticContext(), getExecutable(p));
        // c advances only for typed parameters. For ($a, $b as xs:int, $c as xs:string), i=1 uses
        // conversions[0] and i=2 uses conversions[1].
        for (int i = 0, c = 0; i < declared; i++) {
            if (argTypes.get(i) != SequenceType.ANY_SEQUENCE) {
                LetExpression let = conversions.get(c++);
                RoleLocator role = new RoleLocator(RoleLocator.FUNCTION, "anonymous function", i);
                // The role index is the parameter's position, so an error message names the right
                // argument.
                let.setSequence(TypeChecker.staticTypeCheck(let.getSequence(), argTypes.get(i), false, role, visitor));
            }
        }
        UserFunction fn = compileFunction(p, paramArray, body, resultType);
        // The arity counts the captured parameters as well, but the function type lists only the
        // declared ones.
        FunctionItem item = new CallableFunctionItem(null, paramArray.length, fn.asCallable(),
                new SpecificFunctionType(argTypes.toArray(new SequenceType[declared]), resultType));
        Expression result = new FunctionLiteral(item);
        // With no captured variables, the function literal is the result as it stands.
        if (!scope.capturedOuter.isEmpty()) {
            // the values of the captured variables are bound when the inline function is evaluated
            Expression[] bound = new Expression[paramArray.length];
            for (int i = 0; i < scope.capturedOuter.size(); i++) {
                bound[declared + i] = new LocalVariableReference(scope.capturedOuter.get(i));
            }
            p.setLocation(result, offset);
            result = new PartialApply(result, bound);
        }
        p.setLocation(result, offset);
        return result;
    }

    /**
     * Compile the body of an inline function, giving a UserFunction ready to be called. This is
     * done as soon as the body has been parsed: the body is type-checked with no context item,
     * checked against the result type, optimized, and given its stack frame.
     */

    private static UserFunction compileFunction(ExpressionParser p, UserFunctionParameter[] params,
                                                Expression body, SequenceType resultType) throws XPathException {
        StaticContext env = p.getStaticContext();
        Configuration config = env.getConfiguration();
        Executable exec = getExecutable(p);
        ExpressionVisitor visitor = ExpressionVisitor.make(env, exec);
        body = visitor.simplify(body);
        // A null context item type means the body is checked as having no context item.
        body = visitor.typeCheck(body, null);
        RoleLocator role = new RoleLocator(RoleLocator.FUNCTION_RESULT, "anonymous function", 0);
        body = TypeChecker.staticTypeCheck(body, resultType, false, role, visitor);
        body = visitor.optimize(body, null);

        SlotManager map = config.makeSlotManager();
        // Parameters take slots 0 to n-1 in array order, declared first and then captured, so each
        // slot number matches its argument position.
        for (int i = 0; i < params.length; i++) {
            params[i].setSlotNumber(i);
            map.allocateSlotNumber(params[i].getVariableQName());
        }
        // The body's own local variables are given slots after those of the parameters.
        ExpressionTool.allocateSlots(body, params.length, map);
        for (UserFunctionParameter param : params) {
            param.setReferenceCount(ExpressionTool.getReferenceCount(body, param, false));
        }

        UserFunction fn = config.newUserFunction(false);
        fn.setBody(body);
        fn.setParameterDefinitions(params);
        fn.setResultType(resultType);
        fn.setStackFrameMap(map);
        fn.setExecutable(exec);
        fn.setHostLanguage(body.getHostLanguage());
        fn.setSystemId(env.getSystemId());
        fn.setLineNumber(p.getTokenizer().getLineNumber());
        // This comes last, after the body and the parameters are final.
        fn.computeEvaluationMode();
        return fn;
    }

    private static Executable getExecutable(ExpressionParser p) {
        Container container = p.getDefaultContainer();
        return (container == null ? null : container.getExecutable());
    }

    /**
     * Read on after a right curly brace, which the tokenizer does not look beyond by itself
     */

    static void lookAhead(ExpressionParser p) throws XPathException {
        try {
            p.getTokenizer().lookAhead();
        } catch (XPathException err) {
            // The error is raised again through grumble, so it is reported as a syntax error of
            // this parser.
            p.grumble(err.getMessage());
        }
    }

    /**
     * Look for a variable of an enclosing expression, from within an inline function. If found, it
     * is captured: an extra parameter of the same name is added to the inline function (and to each
     * inline function between it and the variable), and that parameter is returned.
     * @param scope the innermost inline function being parsed, or null
     * @param name the variable name
     * @return the captured parameter, or null if no enclosing expression binds the name
     */

    public static Binding captureVariable(InlineFunctionScope scope, StructuredQName name) {
        // The result is null outside any inline function, or before its outer stack has been set.
        if (scope == null || scope.outerStack == null) {
            return null;
        }
        Binding outer = null;
        // The search runs from the top of the stack, so the innermost binding of the name wins.
        for (int v = scope.outerStack.size() - 1; v >= 0; v--) {
            Binding b = scope.outerStack.elementAt(v);
            if (b.getVariableQName().equals(name)) {
                outer = b;
                break;
            }
        }
        if (outer == null) {
            // If the name belongs beyond the enclosing inline function, the parent captures it
            // first, and this scope then captures the parent's parameter. Every inline function in
            // between thus gets its own parameter.
            outer = captureVariable(scope.parent, name);
        }
        if (outer == null) {
            return null;
        }
        // A later reference to the same name finds this parameter through the ordinary lookup,
        // which findRangeVariable tries first, so each variable is captured only once per inline
        // function.
        UserFunctionParameter param = new UserFunctionParameter();
        param.setVariableQName(name);
        param.setRequiredType(SequenceType.ANY_SEQUENCE);
        // capturedParams and capturedOuter are parallel lists: the same index gives the parameter
        // and the outer binding it is filled from.
        scope.capturedParams.add(param);
        scope.capturedOuter.add(outer);
        // at the bottom of the stack, so that variables declared later still hide it, and the
        // parser's own declarations and undeclarations are not disturbed
        scope.innerStack.insertElementAt(param, 0);
        return param;
    }

    /**
     * The state of one inline function while its body is being parsed: the range variables of the
     * enclosing expression, and the variables of that expression that the body refers to
     */

    public static class InlineFunctionScope {
        private InlineFunctionScope parent;
        /**
         * Both stacks stay null until parseInlineFunction sets them.
         */
        private Stack<Binding> outerStack;
        private Stack<Binding> innerStack;
        private List<UserFunctionParameter> capturedParams = new ArrayList<UserFunctionParameter>();
        private List<Binding> capturedOuter = new ArrayList<Binding>();

        /**
         * Create the scope of an inline function
         * @param parent the scope of the enclosing inline function, or null
         */

        public InlineFunctionScope(InlineFunctionScope parent) {
            this.parent = parent;
        }

        /**
         * Get the scope of the enclosing inline function
         * @return the enclosing scope, or null
         */

        public InlineFunctionScope getParent() {
            return parent;
        }
    }
}
