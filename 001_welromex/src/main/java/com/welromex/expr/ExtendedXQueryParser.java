package com.welromex.expr;

import com.welromex.expr.flwor.CountClause;
import com.welromex.expr.flwor.GroupByClause;
import com.welromex.expr.flwor.WindowClause;
import com.welromex.functions.extfn.DynamicErrorInfo;
import com.welromex.update.UpdateParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.flwor.Clause;
import net.sf.saxon.expr.flwor.LetClause;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.flwor.TupleExpression;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.NamespaceConstructor;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.IntegratedFunctionLibrary;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.QNameTest;
import net.sf.saxon.pattern.UnionQNameTest;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntSet;

/**
 * Parser for XQuery 3.0, and for XQuery Update when the parser is created as updating. The engine's
 * query parser handles XQuery 1.0 and the XQuery 3.0 constructs that build ordinary expressions;
 * this class supplies the rest: try/catch, switch, the count, group by and window clauses of FLWOR
 * expressions, namespace node constructors, annotations, and (through {@link XPath30Parser}) the
 * constructs that build function items and maps. With updating syntax enabled it also parses the
 * XQuery Update expressions (through {@link UpdateParser}) and declarations.
 *
 * <p>The XQuery 3.0 syntax is available while the query version is 3.0: from the start if the
 * parser is created for version 3.0, unless the query's own version declaration selects 1.0.</p>
 */

public class ExtendedXQueryParser extends QueryParser {

    /**
     * Kept, together with updating, so that newParser creates a parser of the same kind.
     */
    private String version;
    private boolean updating;
    /**
     * The innermost inline function being parsed; null when none is open.
     */
    private XPath30Parser.InlineFunctionScope inlineScope;

    /**
     * Create the parser
     * @param version "3.0" for an XQuery 3.0 parser; any other value gives an XQuery 1.0 parser
     * (used for XQuery Update with XQuery 1.0)
     * @param updating true if the XQuery Update syntax is allowed
     */

    public ExtendedXQueryParser(String version, boolean updating) {
        this.version = version;
        this.updating = updating;
        // Anything other than "3.0" gives XQuery 1.0. is30() reads queryVersion, not the version
        // field, so a version declaration that selects 1.0 turns the 3.0 syntax off.
        queryVersion = (XQUERY30.equals(version) ? XQUERY30 : XQUERY10);
    }

    /**
     * Create a new parser of the same kind, for a library module
     * @return a new parser with the same version and updating settings
     */

    public QueryParser newParser() {
        ExtendedXQueryParser qp = new ExtendedXQueryParser(version, updating);
        // Library modules are parsed with the same language settings as the main module.
        qp.setLanguage(language, languageVersion);
        return qp;
    }

    private boolean is30() {
        return XQUERY30.equals(queryVersion);
    }

    /**
     * The system functions of XPath 3.0 are available in XQuery 3.0
     */

    public int getPermittedFunctions() {
        // The XPath 3.0 functions are added only while the query version is 3.0.
        return is30() ? (StandardFunction.CORE | StandardFunction.XPATH30) : StandardFunction.CORE;
    }

    /**
     * Parse an ExprSingle, recognizing the XQuery Update expressions if updating syntax is enabled
     */

    public Expression parseExprSingle() throws XPathException {
        // The update keywords are recognized only when updating syntax is enabled. Every other
        // token, and every token without updating, goes to the engine's parser.
        if (updating) {
            switch (t.currentToken) {
                case Token.INSERT_NODE:
                    return UpdateParser.parseInsertExpression(this);
                case Token.DELETE_NODE:
                    return UpdateParser.parseDeleteExpression(this);
                case Token.REPLACE_NODE:
                    return UpdateParser.parseReplaceNodeExpression(this);
                case Token.REPLACE_VALUE:
                    return UpdateParser.parseReplaceValueExpression(this);
                case Token.RENAME_NODE:
                    return UpdateParser.parseRenameExpression(this);
                case Token.COPY:
                    return UpdateParser.parseTransformExpression(this);
            }
        }
        return super.parseExprSingle();
    }

    /**
     * Parse "declare updating function ...": an updating function declaration (XQuery Update)
     */

    protected void parseUpdatingFunctionDeclaration() throws XPathException {
        if (!updating) {
            super.parseUpdatingFunctionDeclaration();
            return;
        }
        Map<StructuredQName, Annotation> annotations = new HashMap<StructuredQName, Annotation>();
        // An updating function is parsed as an ordinary function declaration carrying the
        // %updating annotation.
        annotations.put(Annotation.UPDATING, new SimpleAnnotation(Annotation.UPDATING));
        parseFunctionDeclaration(annotations);
    }

    /**
     * Parse "declare revalidation strict|lax|skip" (XQuery Update)
     */

    protected void parseRevalidationDeclaration() throws XPathException {
        if (!updating) {
            super.parseRevalidationDeclaration();
            return;
        }
        nextToken();
        expect(Token.NAME);
        int mode;
        if ("strict".equals(t.currentTokenValue)) {
            mode = Validation.STRICT;
        } else if ("lax".equals(t.currentTokenValue)) {
            mode = Validation.LAX;
        } else if ("skip".equals(t.currentTokenValue)) {
            mode = Validation.SKIP;
        } else {
            grumble("revalidation mode must be 'strict', 'lax' or 'skip'");
            mode = Validation.SKIP;
        }
        ((QueryModule) env).setRevalidationMode(mode);
        nextToken();
    }

    /**
     * Parse annotations such as %private or %updating, on a declaration or an inline function.
     * On entry the current token is the first "%".
     * @return the annotations, indexed by name
     */

    protected Map<StructuredQName, Annotation> parseAnnotations() throws XPathException {
        if (!is30()) {
            return super.parseAnnotations();
        }
        Map<StructuredQName, Annotation> annotations = new HashMap<StructuredQName, Annotation>();
        while (t.currentToken == Token.PERCENT) {
            nextToken();
            if (t.currentToken != Token.NAME && t.currentToken != Token.FUNCTION) {
                grumble("Expected an annotation name after '%'");
            }
            String lexical = t.currentTokenValue;
            // A name with no prefix and not in braced form is taken in the XQuery namespace, so
            // %private means the standard private annotation.
            StructuredQName name = (lexical.indexOf(':') < 0 && !lexical.startsWith("{")) ?
                    new StructuredQName("", NamespaceConstant.XQUERY, lexical) :
                    makeStructuredQName(lexical, "");
            // In the XQuery namespace only private, public, updating and simple are accepted;
            // names in other namespaces are accepted without a check.
            if (NamespaceConstant.XQUERY.equals(name.getURI()) &&
                    !(name.equals(Annotation.PRIVATE) || name.equals(Annotation.PUBLIC) ||
                    name.equals(Annotation.UPDATING) || name.equals(Annotation.SIMPLE))) {
                grumble("Unrecognized annotation %" + lexical, "XQST0045");
            }
            SimpleAnnotation annotation = new SimpleAnnotation(name);
            // A name immediately followed by '(' arrives as one token, so the parameter list
            // starts at the next token.
            if (t.currentToken == Token.FUNCTION) {
                // the "(" has been read: a list of literal parameters follows
                nextToken();
                while (true) {
                    if (t.currentToken == Token.STRING_LITERAL) {
                        annotation.addAnnotationParameter(new StringValue(t.currentTokenValue));
                    } else if (t.currentToken == Token.NUMBER) {
                        annotation.addAnnotationParameter(NumericValue.parseNumber(t.currentTokenValue));
                    } else {
                        grumble("An annotation parameter must be a literal");
                    }
                    nextToken();
                    if (t.currentToken == Token.COMMA) {
                        nextToken();
                    } else {
                        break;
                    }
                }
                // The list ends with ')'; the nextToken below moves past it.
                expect(Token.RPAR);
            }
            nextToken();
            // Each annotation is checked against those already read: a repeated name, or a pair
            // that excludes each other, is an error.
            for (Annotation other : annotations.values()) {
                if (other.getAnnotationQName().equals(name)) {
                    grumble("Annotation %" + lexical + " appears more than once", "XQST0106");
                } else if (Annotation.mutuallyExclusive(other, annotation)) {
                    grumble("Annotations %" + other.getAnnotationQName().getLocalPart() + " and %" +
                            name.getLocalPart() + " cannot be used together", "XQST0106");
                }
            }
            annotations.put(name, annotation);
        }
        return annotations;
    }

    /**
     * Parse a try/catch expression: try { E } catch N1 | N2 { C } ... On entry "try {" has been read.
     */

    protected Expression parseTryCatchExpression() throws XPathException {
        if (!is30()) {
            return super.parseTryCatchExpression();
        }
        int offset = t.currentTokenStartOffset;
        nextToken();
        Expression tryExpr = parseExpression();
        TryCatch tryCatch = new TryCatch(tryExpr);
        expect(Token.RCURLY);
        XPath30Parser.lookAhead(this);
        nextToken();
        boolean foundCatch = false;
        while (isKeyword("catch")) {
            foundCatch = true;
            nextToken();
            List<QNameTest> tests = new ArrayList<QNameTest>();
            // Set when the '{' that opens the catch body has arrived as part of a name token, so
            // it must not be expected again.
            boolean braceRead = false;
            while (true) {
                switch (t.currentToken) {
                    case Token.KEYWORD_CURLY:
                        // a name immediately followed by "{": the brace has been read with it
                        tests.add(makeNameTest(Type.ELEMENT, t.currentTokenValue, false));
                        braceRead = true;
                        break;
                    case Token.NAME:
                        tests.add(makeNameTest(Type.ELEMENT, t.currentTokenValue, false));
                        break;
                    case Token.STAR:
                    // A '*' may arrive as either token, depending on the tokenizer state.
                    case Token.MULT:
                        tests.add(AnyNodeTest.getInstance());
                        break;
                    case Token.PREFIX:
                        tests.add(makeNamespaceTest(Type.ELEMENT, t.currentTokenValue));
                        break;
                    case Token.SUFFIX:
                        // "*:" is one token, the local name the next (with the brace, if it follows)
                        nextToken();
                        tests.add(makeLocalNameTest(Type.ELEMENT, t.currentTokenValue));
                        braceRead = t.currentToken == Token.KEYWORD_CURLY;
                        break;
                    default:
                        grumble("Expected a name test after 'catch', found " + currentTokenDisplay());
                }
                // The body follows at once; no '|' can come after the brace.
                if (braceRead) {
                    break;
                }
                nextToken();
                // '|' separates the alternative name tests of one catch clause.
                if (t.currentToken == Token.UNION) {
                    nextToken();
                } else {
                    break;
                }
            }
            if (!braceRead) {
                expect(Token.LCURLY);
            }
            t.setState(Tokenizer.DEFAULT_STATE);
            nextToken();
            // catchDepth is nonzero while a catch body is parsed, which turns on the $err:
            // variables in parseVariableReference. It is a count, so nested catches work.
            catchDepth++;
            Expression catchExpr = parseExpression();
            catchDepth--;
            // A single name test is used as it stands; several are combined into a union.
            tryCatch.addCatchExpression(tests.size() == 1 ? tests.get(0) : new UnionQNameTest(tests), catchExpr);
            expect(Token.RCURLY);
            XPath30Parser.lookAhead(this);
            nextToken();
        }
        if (!foundCatch) {
            grumble("Expected 'catch' after the try expression");
        }
        setLocation(tryCatch, offset);
        return tryCatch;
    }

    /**
     * Parse a variable reference. Within the catch part of a try/catch, the variables $err:code,
     * $err:description, $err:value, $err:module, $err:line-number and $err:column-number give
     * information about the error being handled: they are bound to the error held in the dynamic
     * context by {@link TryCatch}.
     */

    protected Expression parseVariableReference() throws XPathException {
        // Outside a catch body, or under XQuery 1.0, variables are resolved as usual.
        if (catchDepth == 0 || !is30()) {
            return super.parseVariableReference();
        }
        nextToken();
        expect(Token.NAME);
        String var = t.currentTokenValue;
        nextToken();
        // When only scanning, the name is not resolved and a placeholder expression is returned.
        if (scanOnly) {
            return new ContextItemExpression();
        }
        StructuredQName name = makeStructuredQName(var, "");
        // A variable bound in the query, including one from an enclosing inline function, takes
        // precedence over the $err: names.
        Binding b = findRangeVariable(name);
        Expression ref;
        if (b != null) {
            ref = new LocalVariableReference(b);
        } else if (NamespaceConstant.ERR.equals(name.getURI())) {
            // Any name in the err namespace becomes a call that reads the error being handled,
            // with the local part as argument: $err:code passes "code".
            ref = IntegratedFunctionLibrary.makeFunctionCall(new DynamicErrorInfo(),
                    new Expression[]{new StringLiteral(name.getLocalPart())}, defaultContainer);
        } else {
            try {
                ref = env.bindVariable(name);
            } catch (XPathException err) {
                // The dummy expression carries the current location, so a binding error is
                // reported at the reference.
                Expression dummy = new ContextItemExpression();
                setLocation(dummy);
                err.maybeSetLocation(dummy);
                throw err;
            }
        }
        setLocation(ref);
        return ref;
    }

    /**
     * Parse a switch expression: switch (E) case C1 case C2 return R ... default return D. On entry
     * "switch (" has been read. If every case operand is a literal atomic value the result is a
     * {@link SwitchExpression} (a lookup of the subject value); otherwise the cases are tested in
     * turn, each by an {@link EquivalenceComparison} with the subject.
     */

    protected Expression parseSwitchExpression() throws XPathException {
        if (!is30()) {
            return super.parseSwitchExpression();
        }
        int offset = t.currentTokenStartOffset;
        nextToken();
        Expression subject = parseExpression();
        expect(Token.RPAR);
        nextToken();
        List<List<Expression>> caseLists = new ArrayList<List<Expression>>();
        List<Expression> actions = new ArrayList<Expression>();
        boolean allLiteral = true;
        // The outer loop reads one group of consecutive case operands sharing a return; the inner
        // loop collects the operands.
        while (t.currentToken == Token.CASE) {
            List<Expression> cases = new ArrayList<Expression>();
            while (t.currentToken == Token.CASE) {
                nextToken();
                Expression c = parseExprSingle();
                allLiteral &= (c instanceof Literal && ((Literal) c).getValue() instanceof AtomicValue);
                cases.add(c);
            }
            expect(Token.RETURN);
            nextToken();
            caseLists.add(cases);
            actions.add(parseExprSingle());
        }
        if (caseLists.isEmpty()) {
            grumble("At least one case clause is required in a switch expression");
        }
        expect(Token.DEFAULT);
        nextToken();
        expect(Token.RETURN);
        nextToken();
        Expression defaultAction = parseExprSingle();

        RoleLocator role = new RoleLocator(RoleLocator.TYPE_OP, "switch", 0);
        // The subject is atomized and must yield at most one item; otherwise the switch fails with
        // a type error.
        Expression operand = CardinalityChecker.makeCardinalityChecker(
                new Atomizer(subject), StaticProperty.ALLOWS_ZERO_OR_ONE, role);
        Expression result;
        // The cases can be keyed at parse time only when every case operand is a literal atomic
        // value; one computed operand sends the whole switch to the sequential form below.
        if (allLiteral) {
            StringCollator collation = env.getCollation(env.getDefaultCollationName());
            if (collation == null) {
                collation = CodepointCollator.getInstance();
            }
            Map<Object, Expression> map = new LinkedHashMap<Object, Expression>();
            for (int i = 0; i < caseLists.size(); i++) {
                for (Expression c : caseLists.get(i)) {
                    AtomicValue value = (AtomicValue) ((Literal) c).getValue();
                    // Keys are the XPath comparable forms under the switch collation, so the
                    // lookup matches by value equality rather than by lexical form.
                    Object key = value.getXPathComparable(false, collation, env.makeEarlyEvaluationContext());
                    // When a value appears in more than one case, the first case keeps it. This
                    // matches the sequential form, where the earlier case is tested first; the
                    // LinkedHashMap keeps case order.
                    if (!map.containsKey(key)) {
                        map.put(key, actions.get(i));
                    }
                }
            }
            // the engine drops the atomizer, with its cardinality check, over an atomic operand
            result = new SwitchExpression(CardinalityChecker.makeCardinalityChecker(
                    operand, StaticProperty.ALLOWS_ZERO_OR_ONE, role), map, defaultAction, collation);
        } else {
            LetExpression let = makeLetExpression();
            // The offset in the name keeps the variables of different switch expressions apart,
            // including nested ones.
            let.setVariableQName(new StructuredQName("zz", NamespaceConstant.SAXON, "zz_switchVar" + offset));
            let.setRequiredType(SequenceType.OPTIONAL_ATOMIC);
            let.setSequence(operand);
            List<Expression> conditions = new ArrayList<Expression>();
            List<Expression> branches = new ArrayList<Expression>();
            for (int i = 0; i < caseLists.size(); i++) {
                // the action is chosen if the subject is equivalent to any of its case operands
                Expression condition = null;
                for (Expression c : caseLists.get(i)) {
                    Expression caseValue = CardinalityChecker.makeCardinalityChecker(
                            new Atomizer(c), StaticProperty.ALLOWS_ZERO_OR_ONE, role);
                    Expression test = new EquivalenceComparison(new LocalVariableReference(let), Token.FEQ, caseValue);
                    // Conditions are joined left to right with 'or', so the case operands are
                    // tested in the order written.
                    condition = (condition == null ? test : new OrExpression(condition, test));
                }
                conditions.add(condition);
                branches.add(actions.get(i));
            }
            // An always-true final condition makes the default action the last branch.
            conditions.add(Literal.makeLiteral(BooleanValue.TRUE));
            branches.add(defaultAction);
            let.setAction(new Choose(conditions.toArray(new Expression[conditions.size()]),
                    branches.toArray(new Expression[branches.size()])));
            result = let;
        }
        setLocation(result, offset);
        return makeTracer(offset, result, Location.SWITCH_EXPRESSION, null);
    }

    /**
     * Parse a count clause: count $n
     */

    protected void parseCountClause(List<Clause> clauseList) throws XPathException {
        if (!is30()) {
            super.parseCountClause(clauseList);
            return;
        }
        nextToken();
        expect(Token.DOLLAR);
        nextToken();
        expect(Token.NAME);
        StructuredQName name = makeStructuredQName(t.currentTokenValue, "");
        nextToken();
        CountClause clause = new CountClause();
        // The count variable is a single integer, declared so that later clauses can refer to it.
        LocalVariableBinding binding = new LocalVariableBinding(name, SequenceType.SINGLE_INTEGER);
        clause.setRangeVariable(binding);
        clauseList.add(clause);
        declareRangeVariable(binding);
    }

    /**
     * Parse a group by clause: group by $k1 [:= E] [collation C], $k2 ... Every variable bound by
     * the earlier clauses of the FLWOR expression is bound again by the group by clause: the
     * grouping variables to the keys of each group, the others to their values concatenated over
     * the tuples of the group.
     */

    protected void parseGroupByClause(List<Clause> clauseList) throws XPathException {
        if (!is30()) {
            super.parseGroupByClause(clauseList);
            return;
        }
        int offset = t.currentTokenStartOffset;
        List<StructuredQName> groupingNames = new ArrayList<StructuredQName>();
        List<StringCollator> collations = new ArrayList<StringCollator>();
        List<Clause> extraLets = new ArrayList<Clause>();
        // On each pass the current token precedes the '$': the group by keyword on the first pass,
        // a comma on later ones.
        do {
            nextToken();
            expect(Token.DOLLAR);
            nextToken();
            expect(Token.NAME);
            StructuredQName name = makeStructuredQName(t.currentTokenValue, "");
            nextToken();
            SequenceType type = null;
            if (t.currentToken == Token.AS) {
                nextToken();
                type = parseSequenceType();
            }
            if (t.currentToken == Token.ASSIGN) {
                // "$k := E" is short for a let clause binding $k, followed by "group by $k"
                nextToken();
                LetClause let = new LetClause();
                let.setSequence(parseExprSingle());
                // Without 'as', the let variable takes any sequence.
                LocalVariableBinding v = new LocalVariableBinding(name, type == null ? SequenceType.ANY_SEQUENCE : type);
                let.setRangeVariable(v);
                setLocation(let, offset);
                extraLets.add(let);
                // Declared at once so that later grouping specifications and the lookup below can
                // see it.
                declareRangeVariable(v);
            } else if (type != null) {
                grumble("A type declaration in a group by clause must be followed by ':='");
            }
            StringCollator collation;
            if (isKeyword("collation")) {
                nextToken();
                expect(Token.STRING_LITERAL);
                String uri = URILiteral(t.currentTokenValue);
                collation = env.getCollation(uri);
                if (collation == null) {
                    grumble("Unknown collation '" + uri + '\'', "XQST0076");
                }
                nextToken();
            } else {
                collation = env.getCollation(env.getDefaultCollationName());
            }
            groupingNames.add(name);
            // When the default collation cannot be found, codepoint collation is used.
            collations.add(collation == null ? CodepointCollator.getInstance() : collation);
        } while (t.currentToken == Token.COMMA);
        // The let clauses from ':=' are added before the group by clause, so their variables are
        // found in the scan below.
        clauseList.addAll(extraLets);

        // the variables currently bound by this FLWOR expression, the latest binding of each name
        Map<StructuredQName, Binding> bound = new LinkedHashMap<StructuredQName, Binding>();
        // Later bindings of a name replace earlier ones. Removing before putting moves the name to
        // the end, so the order follows the latest binding. Example: for $a, let $b, let $a gives
        // the order $b, $a.
        for (Clause c : clauseList) {
            for (LocalVariableBinding b : c.getRangeVariables()) {
                bound.remove(b.getVariableQName());
                bound.put(b.getVariableQName(), b);
            }
        }
        List<LocalVariableReference> groupingRefs = new ArrayList<LocalVariableReference>();
        LocalVariableBinding[] groupingBindings = new LocalVariableBinding[groupingNames.size()];
        for (int i = 0; i < groupingNames.size(); i++) {
            Binding key = bound.get(groupingNames.get(i));
            // Without ':=', a grouping variable must already be bound by an earlier clause.
            if (key == null) {
                grumble("The grouping variable $" + groupingNames.get(i).getDisplayName() +
                        " is not bound by an earlier clause of the FLWOR expression", "XQST0094");
            }
            groupingRefs.add(new LocalVariableReference(key));
            // Each grouping variable is bound again, to the key of the group, as zero or one
            // atomic value.
            groupingBindings[i] = new LocalVariableBinding(groupingNames.get(i), SequenceType.OPTIONAL_ATOMIC);
        }
        List<LocalVariableReference> retainedRefs = new ArrayList<LocalVariableReference>();
        List<LocalVariableBinding> retainedBindings = new ArrayList<LocalVariableBinding>();
        for (Map.Entry<StructuredQName, Binding> e : bound.entrySet()) {
            // Every variable that is not a grouping variable is kept and bound to its values over
            // the group: with for $x in (1, 2, 3) group by $k := 0, $x is bound to (1, 2, 3).
            if (!groupingNames.contains(e.getKey())) {
                retainedRefs.add(new LocalVariableReference(e.getValue()));
                retainedBindings.add(new LocalVariableBinding(e.getKey(), SequenceType.ANY_SEQUENCE));
            }
        }
        TupleExpression groupingTuple = new TupleExpression();
        groupingTuple.setVariables(groupingRefs);
        TupleExpression retainedTuple = new TupleExpression();
        retainedTuple.setVariables(retainedRefs);
        GroupByClause clause = new GroupByClause(groupingTuple, groupingBindings,
                collations.toArray(new StringCollator[collations.size()]),
                retainedTuple, retainedBindings.toArray(new LocalVariableBinding[retainedBindings.size()]));
        clauseList.add(clause);
        // Declared after the clause is built, so later clauses see the new bindings in place of
        // the earlier ones.
        for (LocalVariableBinding b : clause.getRangeVariables()) {
            declareRangeVariable(b);
        }
    }

    /**
     * Parse a window clause:
     * for tumbling|sliding window $w [as T] in E start [vars] when C1 [[only] end [vars] when C2]
     */

    protected void parseWindowClause(List<Clause> clauseList) throws XPathException {
        if (!is30()) {
            super.parseWindowClause(clauseList);
            return;
        }
        WindowClause clause = new WindowClause();
        clause.setIsSlidingWindow(t.currentToken == Token.FOR_SLIDING);
        nextToken();
        if (!isKeyword("window")) {
            grumble("Expected 'window' after 'for tumbling' or 'for sliding'");
        }
        nextToken();
        expect(Token.DOLLAR);
        nextToken();
        expect(Token.NAME);
        StructuredQName windowName = makeStructuredQName(t.currentTokenValue, "");
        nextToken();
        SequenceType windowType = SequenceType.ANY_SEQUENCE;
        if (t.currentToken == Token.AS) {
            nextToken();
            windowType = parseSequenceType();
        }
        expect(Token.IN);
        nextToken();
        clause.setSequence(parseExprSingle());
        if (!isKeyword("start")) {
            grumble("Expected 'start' in window clause");
        }
        nextToken();
        // Start variables are declared before the start condition is parsed, so the condition can
        // use them; the same holds for the end variables.
        parseWindowVars(clause, WindowClause.START_ITEM);
        if (!isKeyword("when")) {
            grumble("Expected 'when' in the start condition of a window clause");
        }
        nextToken();
        clause.setStartCondition(parseExprSingle());
        boolean only = false;
        // 'only' must be followed by 'end'; it excludes windows that are still open when the input
        // ends.
        if (isKeyword("only")) {
            only = true;
            nextToken();
            if (!isKeyword("end")) {
                grumble("Expected 'end' after 'only'");
            }
        }
        if (isKeyword("end")) {
            nextToken();
            parseWindowVars(clause, WindowClause.END_ITEM);
            if (!isKeyword("when")) {
                grumble("Expected 'when' in the end condition of a window clause");
            }
            nextToken();
            clause.setEndCondition(parseExprSingle());
        } else if (clause.isSlidingWindow()) {
            grumble("A sliding window requires an end condition");
        }
        clause.setIncludeUnclosedWindows(!only);
        // the window variable is in scope only after the window conditions
        LocalVariableBinding windowVar = new LocalVariableBinding(windowName, windowType);
        clause.setVariableBinding(WindowClause.WINDOW_VAR, windowVar);
        declareRangeVariable(windowVar);
        clauseList.add(clause);
    }

    /**
     * Parse the variables of the start or end of a window: [$v] [at $p] [previous $prev] [next $next]
     */

    private void parseWindowVars(WindowClause clause, int firstRole) throws XPathException {
        // Roles run from firstRole for the item, then +1 position, +2 previous and +3 next, so the
        // role constants must follow this order.
        if (t.currentToken == Token.DOLLAR) {
            parseWindowVar(clause, firstRole, SequenceType.SINGLE_ITEM);
        }
        if (isKeyword("at")) {
            nextToken();
            parseWindowVar(clause, firstRole + 1, SequenceType.SINGLE_INTEGER);
        }
        if (isKeyword("previous")) {
            nextToken();
            // previous and next are optional items, as there may be no neighbouring item at either
            // end of the input.
            parseWindowVar(clause, firstRole + 2, SequenceType.OPTIONAL_ITEM);
        }
        if (isKeyword("next")) {
            nextToken();
            parseWindowVar(clause, firstRole + 3, SequenceType.OPTIONAL_ITEM);
        }
    }

    private void parseWindowVar(WindowClause clause, int role, SequenceType type) throws XPathException {
        expect(Token.DOLLAR);
        nextToken();
        expect(Token.NAME);
        LocalVariableBinding b = new LocalVariableBinding(makeStructuredQName(t.currentTokenValue, ""), type);
        nextToken();
        clause.setVariableBinding(role, b);
        declareRangeVariable(b);
    }

    /**
     * Parse a computed namespace constructor: namespace { prefix-expr } { uri-expr }
     */

    protected Expression parseNamespaceConstructor(int offset) throws XPathException {
        if (!is30()) {
            return super.parseNamespaceConstructor(offset);
        }
        nextToken();
        Expression name = parseExpression();
        expect(Token.RCURLY);
        lookAhead();
        nextToken();
        expect(Token.LCURLY);
        t.setState(Tokenizer.DEFAULT_STATE);
        nextToken();
        Expression content = null;
        // Empty braces give a constructor with no content expression.
        if (t.currentToken != Token.RCURLY) {
            content = parseExpression();
            expect(Token.RCURLY);
        }
        lookAhead();
        nextToken();
        NamespaceConstructor ns = new NamespaceConstructor(name);
        makeSimpleContent(content, ns, offset);
        return makeTracer(offset, ns, StandardNames.XSL_NAMESPACE, null);
    }

    /**
     * Parse a namespace constructor with a fixed prefix: namespace prefix { uri-expr }
     */

    protected Expression parseNamedNamespaceConstructor(int offset) throws XPathException {
        if (!is30()) {
            return super.parseNamedNamespaceConstructor(offset);
        }
        // On entry the current token holds the prefix, the '{' having been read with it.
        String prefix = t.currentTokenValue;
        if (!nameChecker.isValidNCName(prefix)) {
            grumble("Invalid namespace prefix " + prefix);
        }
        nextToken();
        Expression content = null;
        if (t.currentToken != Token.RCURLY) {
            content = parseExpression();
            expect(Token.RCURLY);
        }
        lookAhead();
        nextToken();
        NamespaceConstructor ns = new NamespaceConstructor(new StringLiteral(prefix));
        makeSimpleContent(content, ns, offset);
        return makeTracer(offset, ns, StandardNames.XSL_NAMESPACE, null);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Function items and maps: shared with the XPath 3.0 parser
    //////////////////////////////////////////////////////////////////////////////////////

    protected ItemType parseFunctionItemType() throws XPathException {
        // Under XQuery 3.0 these constructs are parsed as in XPath 3.0; otherwise the engine's
        // parser handles them.
        return is30() ? XPath30Parser.parseFunctionItemType(this) : super.parseFunctionItemType();
    }

    protected ItemType parseMapItemType() throws XPathException {
        return is30() ? XPath30Parser.parseMapItemType(this) : super.parseMapItemType();
    }

    protected ItemType parseParenthesizedItemType() throws XPathException {
        return is30() ? XPath30Parser.parseParenthesizedItemType(this) : super.parseParenthesizedItemType();
    }

    protected Expression parseDynamicFunctionCall(Expression functionItem) throws XPathException {
        return is30() ? XPath30Parser.parseDynamicFunctionCall(this, functionItem) : super.parseDynamicFunctionCall(functionItem);
    }

    protected Expression parseMapExpression() throws XPathException {
        return is30() ? XPath30Parser.parseMapExpression(this) : super.parseMapExpression();
    }

    protected Expression parseLiteralFunctionItem() throws XPathException {
        return is30() ? XPath30Parser.parseLiteralFunctionItem(this) : super.parseLiteralFunctionItem();
    }

    public Expression parseFunctionArgument() throws XPathException {
        return is30() ? XPath30Parser.parseFunctionArgument(this) : super.parseFunctionArgument();
    }

    protected Expression makeCurriedFunction(int offset, StructuredQName name, Expression[] args, IntSet placeMarkers)
            throws XPathException {
        // The offset is passed only to the engine's own version.
        return is30() ? XPath30Parser.makeCurriedFunction(this, name, args, placeMarkers) :
                super.makeCurriedFunction(offset, name, args, placeMarkers);
    }

    protected Expression parseInlineFunction(Map<StructuredQName, Annotation> annotations) throws XPathException {
        if (!is30()) {
            return super.parseInlineFunction(annotations);
        }
        // Each inline function opens a scope whose parent is the enclosing one; the finally block
        // restores the parent even if parsing fails.
        XPath30Parser.InlineFunctionScope scope = new XPath30Parser.InlineFunctionScope(inlineScope);
        inlineScope = scope;
        try {
            return XPath30Parser.parseInlineFunction(this, scope);
        } finally {
            inlineScope = scope.getParent();
        }
    }

    protected Binding findRangeVariable(StructuredQName qName) {
        Binding b = super.findRangeVariable(qName);
        // Variables of enclosing inline functions are consulted only when the ordinary lookup
        // finds nothing.
        if (b == null) {
            b = XPath30Parser.captureVariable(inlineScope, qName);
        }
        return b;
    }

    /**
     * An annotation as written in the query: a name and a list of literal values
     */

    private static class SimpleAnnotation extends Annotation {
        private StructuredQName name;
        private List<AtomicValue> parameters = new ArrayList<AtomicValue>();

        SimpleAnnotation(StructuredQName name) {
            this.name = name;
        }

        public StructuredQName getAnnotationQName() {
            return name;
        }

        public void addAnnotationParameter(AtomicValue value) {
            parameters.add(value);
        }

        /**
         * Returns the list itself, so it reflects parameters added later.
         */
        public List<AtomicValue> getAnnotationParameters() {
            return parameters;
        }
    }
}
