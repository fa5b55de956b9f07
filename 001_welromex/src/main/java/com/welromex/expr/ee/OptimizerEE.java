package com.welromex.expr.ee;

import com.welromex.bytecode.CompiledExpression;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.expr.IndexedFilterExpression;
import com.welromex.expr.IndexedValue;
import com.welromex.expr.PathFinder;
import com.welromex.expr.SwitchExpression;
import com.welromex.functions.hof.CallableFunctionItem;
import com.welromex.functions.hof.SpecificFunctionType;
import com.welromex.schema.UserUnionType;
import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.Streamability;
import com.welromex.stream.StreamingApplyTemplates;
import com.welromex.stream.StreamingCopy;
import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.TemplateInversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AndExpression;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.CastToUnion;
import net.sf.saxon.expr.CastableToList;
import net.sf.saxon.expr.CastableToUnion;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CallTemplate;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.functions.CurrentGroup;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.RegexGroup;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

/**
 * This class provides EnterpriseEdition-specific extension methods to the Optimizer.
 */

public class OptimizerEE extends Optimizer {

    public OptimizerEE(Configuration config) {
        super(config);
    }

    /**
     * Make a function (represented as a function item) to perform a cast operation to a union type,
     * which might need to consider each of the member types in turn.
     *
     * @param target the union type to cast to; may also be a restriction of a union
     * @param resolver namespace resolver used for inheriting namespaces
     * @return a function item that can be called to cast an atomic value to this union type
     */

    @Override
    public FunctionItem makeCastToUnion(final UnionType target, final NamespaceResolver resolver) {
        Callable call = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // The argument is declared as optional atomic, so only its first item is read. An
                // empty argument has a null head and gives an empty result rather than an error.
                AtomicValue av = (AtomicValue) arguments[0].head();
                if (av == null) {
                    return EmptySequence.getInstance();
                } else {
                    return CastToUnion.cast(av, target, resolver, context.getConfiguration().getConversionRules());
                }
            }
        };
        SequenceType returnType = target.getResultTypeOfCast();
        // The function item has no name and takes one argument. Its declared result type comes
        // from the union type's own cast result type.
        return new CallableFunctionItem(null, 1, call,
                new SpecificFunctionType(new SequenceType[]{SequenceType.OPTIONAL_ATOMIC}, returnType));
    }

    /**
     * Create and optimize an expression of the form A=B when it applies to two sequences,
     * for example B is a path expression whose static type is node*, in which case
     * conversions are required on both sides.
     *
     * @param gc the original general comparison expression
     * @param backwardsCompatible true if evaluating with XPath 1.0 rules
     * @return an expression whose semantics are the same as the original general comparison
     */

    @Override
    public BinaryExpression optimizeGeneralComparison(GeneralComparison gc, boolean backwardsCompatible) {
        // An expression that has already been converted is returned as is, so running this again
        // does not wrap it twice.
        if (gc instanceof GeneralComparisonEE) {
            return gc;
        } else if (gc.getOperator() == Token.EQUALS) {
            // only the "=" operator is handled here

            Expression[] operands = gc.getOperands();
            Expression lhs = operands[0];
            Expression rhs = operands[1];
            boolean lMany = Cardinality.expectsMany(lhs);
            boolean rMany = Cardinality.expectsMany(rhs);
            // The conversion happens only when at least one side may yield more than one item. Two
            // singletons keep the original comparison.
            if (lMany || rMany) {
                GeneralComparisonEE gcee = new GeneralComparisonEE(lhs, gc.getOperator(), rhs);
                // The comparer, comparison cardinality and runtime-check flag are copied over so
                // the new expression compares exactly as the original did.
                gcee.setAtomicComparer(gc.getAtomicComparer());
                gcee.setComparisonCardinality(gc.getComparisonCardinality());
                gcee.setNeedsRuntimeCheck(gc.needsRuntimeCheck());
                return gcee;
            }
        }
        return gc;
    }


    /**
     * Optimize the select expression of an xsl:copy-of instruction. If the superclass cannot
     * optimize it and multithreading is allowed, try to turn it into a streaming copy.
     *
     * @param select   the expression to be optimized
     * @return the optimized expression, or null if no optimization is possible
     */

    @Override
    public Expression optimizeCopy(Expression select) throws net.sf.saxon.trans.XPathException {
        // The superclass gets first choice, and any non-null result from it is returned as is.
        Expression e = super.optimizeCopy(select);
        if (e != null) {
            return e;
        }

        // Streaming copy is attempted only when the multithreading feature is enabled. Otherwise
        // null means no optimization.
        if (!config.getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading")) {
            return null;
        }

        Expression result = optimizeStreamingCopy(select);
        if (result != null) {
            ExpressionTool.copyLocationInfo(select, result);
            trace("Using streaming copy");
        }
        return result;
    }

    /**
     * Analyze a select expression of an xsl:copy-of instruction to see whether
     * the xsl:copy-of instruction can be converted into a streaming copy operation, where the
     * copy is done directly from the source document, without going via a separate tree.
     *
     * @param select the select expression (which should return elements or attributes)
     * @return if the required conditions are satisfied, returns a StreamingCopy expression
     * that implements the required functionality. Otherwise returns null. The path must start
     * with a call on doc() or document(), and any filters must look only within the subtree.
     */

    /*@Nullable*/
    public Expression optimizeStreamingCopy(Expression select) throws net.sf.saxon.trans.XPathException {

        if (!(select instanceof SlashExpression)) {
            if (select instanceof DocumentSorter) {
                trace("Cannot use streaming copy: expression is not provably in document order");
            } else {
                trace("Cannot use streaming copy: not a path expression");
            }
            return null;
        }

        final TypeHierarchy th = getConfiguration().getTypeHierarchy();
        SlashExpression pexp = (SlashExpression) select;
        Expression start = pexp.getFirstStep();
        Expression documentExp = null;

        if (start instanceof Doc || start instanceof DocumentFn) {
            documentExp = start;
        } else {
            trace("Cannot use streaming copy: path must start with call on doc() or document()");
            return null;
        }

        Expression rest = pexp.getRemainingSteps();

        // With no predicates the combined filter stays a literal true and accepts every selected
        // node.
        Expression filter = Literal.makeLiteral(BooleanValue.TRUE);

        if (rest instanceof SlashExpression) {
            // Unions in the remaining steps are lifted to the top, so that d/(a|b) becomes d/a |
            // d/b. This lets the check below inspect each branch on its own.
            rest = promoteUnion((SlashExpression) rest);
        }

        // Check that the selected items are all elements or all attributes

        if (rest instanceof VennExpression) {
            // Each branch must return elements or attributes on its own terms. A union of one
            // element branch and one attribute branch therefore passes.
            Set components = new HashSet();
            ((VennExpression) rest).gatherComponents(1, components);
            for (Object component1 : components) {
                Expression exp = (Expression) component1;
                ItemType type = exp.getItemType(th);
                if (!th.isSubType(type, NodeKindTest.ELEMENT) &&
                        !th.isSubType(type, NodeKindTest.ATTRIBUTE)) {
                    trace("Cannot use streaming copy: each component of union must return elements or attributes");
                    return null;
                }
            }
        } else {
            ItemType type = select.getItemType(th);
            if (!th.isSubType(type, NodeKindTest.ELEMENT) &&
                    !th.isSubType(type, NodeKindTest.ATTRIBUTE)) {
                trace("Cannot use streaming copy: must be either all-elements or all-attributes");
                return null;
            }
        }

        // Predicates are peeled off one at a time, from the outermost inward, and ANDed onto the
        // filter. A path whose predicate can move to the outer level is converted first. The loop
        // stops at the first expression that is neither a filter nor a convertible path.
        while (true) {
            FilterExpression fexp = null;
            if (rest instanceof FilterExpression) {
                fexp = (FilterExpression) rest;
            } else if (rest instanceof SlashExpression) {
                fexp = convertToFilterExpression((SlashExpression) rest, config.getTypeHierarchy());
            }
            if (fexp != null) {
                Expression nextFilter = fexp.getFilter();
                // Every predicate may look only inside the subtree of the selected node, since the
                // copy reads nodes straight from the document as it goes.
                if (nextFilter.isSubtreeExpression()) {
                    filter = new AndExpression(filter, nextFilter);
                    rest = fexp.getControllingExpression();
                } else {
                    trace("Cannot use streaming copy: filter looks outside subtree");
                    return null;
                }
            } else {
                break;
            }
        }

        // Only the first recorded reason is reported, with a fixed text used when none was
        // recorded.
        List<String> reasonForFailure = new ArrayList<String>();
        Pattern selectionPattern = StreamingPatternMaker.makeStreamingPattern(
                rest, config, reasonForFailure);
        if (selectionPattern == null) {
            String msg = "(unspecified reason)";
            if (!reasonForFailure.isEmpty()) {
                msg = reasonForFailure.get(0);
            }
            trace("Cannot use streaming copy: " + msg);
            return null;
        }

        return new StreamingCopy(documentExp, selectionPattern, filter);

    }


    /**
     * Checks whether any expression in a subtree performs copying of subordinate node trees,
     * in the absence of explicit validation actions. If so, the expression is wrapped in
     * an explicit copy-of operation.
     * To be used only when a schema is present.
     *
     * @param parent the parent of the expression being tested
     * @param child represents the expression being tested
     * @throws net.sf.saxon.trans.XPathException if a static type error is found
     */

    @Override
    public void makeCopyOperationsExplicit(Expression parent, Expression child) throws XPathException {
        // A child with the special property tested here is wrapped in a CopyOf and not examined
        // further. Otherwise only Choose actions and Block children are searched recursively.
        boolean ua = (child.getSpecialProperties() & 0x100000) != 0;
        if (ua) {
            CopyOf copy = new CopyOf(child, true, Validation.PRESERVE, null, false);
            parent.replaceSubExpression(child, copy);
        } else {
            if (child instanceof Choose) {
                for (Expression action : ((Choose) child).getActions()) {
                    makeCopyOperationsExplicit(child, action);
                }
            } else if (child instanceof Block) {
                for (Expression action : ((Block) child).getChildren()) {
                    makeCopyOperationsExplicit(child, action);
                }
            }
        }
    }

    @Override
    /**
     * Check that a template declared streamable actually satisfies the streamability rules
     *
     * @param sourceTemplate the source template, used for error locations and warnings
     * @param compiledTemplate the compiled template whose streamability is checked
     * @throws net.sf.saxon.trans.XPathException if the template is declared streamable but does not
     * satisfy the streamability rules
     */

    public void checkStreamability(XSLTemplate sourceTemplate,
                                   Template compiledTemplate) throws XPathException {
        if (compiledTemplate.isDeclaredStreamable()) {
            List<String> reasons = new ArrayList<String>();
            // The first check, with argument true, is the stricter gate: failing it is a hard
            // error. The second check, with argument false, runs only after that passes, and
            // failing it gives just a warning. Both calls share one reasons list, so the warning
            // lists whatever either call added.
            final boolean condition0 = Streamability.isActuallyStreamable(compiledTemplate, true, reasons);
            if (!condition0) {
                String message = "Template rule is declared streamable but it does not satisfy the streamability rules. ";
                for (String reason : reasons) {
                    message += "\n  * " + reason;
                }
                XPathException err = new XPathException(message);
                err.setErrorCode("SXST0060");
                err.setLocator(sourceTemplate);
                throw err;
            }
            final boolean condition = Streamability.isActuallyStreamable(compiledTemplate, false, reasons);
            if (!condition) {
                String message = "Template rule is streamable in Saxon but it does not satisfy the W3C streamability rules. ";
                for (String reason : reasons) {
                    message += "\n  * " + reason;
                }
                sourceTemplate.getStaticContext().issueWarning(message, sourceTemplate);
            }
        }
    }


    /**
     * Make a CastExpression. This optimizer creates a CastToUnion
     * @param source     the expression to be converted
     * @param target     the required type
     * @param allowEmpty true if an empty operand is allowed
     * @return the constructed CastExpression
     */

    @Override
    public Expression makeCastToUnion(Expression source, SchemaType target, boolean allowEmpty) {
        // target must be a UserUnionType or this cast throws ClassCastException. The castable
        // variant below has the same requirement.
        return new CastToUnion(source, (UserUnionType)target, allowEmpty);
    }

    /**
     * Create a castable expression
     * @param source     the expression to be converted
     * @param target     the required type
     * @param allowEmpty true if an empty operand is allowed
     * @return the constructed CastableExpression
     */

    @Override
    public Expression makeCastableToUnion(Expression source, SchemaType target, boolean allowEmpty) {
        return new CastableToUnion(source, (UserUnionType)target, allowEmpty);
    }

    @Override
    public Expression makeCastableToList(Expression source, SchemaType target, boolean allowEmpty) {
        // target must be a ListType or this cast throws ClassCastException.
        return new CastableToList(source, (ListType)target, allowEmpty);
    }

    /**
     * Optimize a "for" expression for streaming
     * @param expr the for expression
     * @return the optimized for expression
     * @throws XPathException if failure occurs
     */

    @Override
    public Expression optimizeForExpressionForStreaming(ForExpression expr) throws XPathException {
        // The original for expression is returned when no mapping rewrite exists.
        Expression e2 = Streamability.rewriteForExpressionAsMappingExpression(expr);
        if (e2 != null) {
            return e2;
        }
        return expr;
    }

    @Override
    public Expression optimizeQuantifiedExpressionForStreaming(QuantifiedExpression expr) throws XPathException {
        // Unlike the for expression case, null is returned here when no rewrite applies, not the
        // original expression.
        Expression rewrite = Streamability.rewriteQuantifiedExpressionAsFilterExpression(expr);
        if (rewrite != null) {
            return rewrite;
        }
        return null;
    }

    /**
     * Try to promote unions within a path expression, to allow other optimizations
     * (that look for subexpressions with a particular factored-out document root)
     *
     * @param exp the path expression
     * @return the optimized variant of the path expression
     */

    private static Expression promoteUnion(SlashExpression exp) {
        Expression start = exp.getFirstStep();
        Expression rest = exp.getRemainingSteps();
        // The remaining steps are processed first, so nested unions deeper in the path are lifted
        // bottom-up.
        if (rest instanceof SlashExpression) {
            rest = promoteUnion((SlashExpression) rest);
        }
        List<Expression> operands = new ArrayList<Expression>(3);
        gatherUnionOperands(rest, operands);
        if (operands.size() < 2) {
            // Leave expression unchanged
            return exp;
        }
        Expression result = ExpressionTool.makePathExpression(start, operands.get(0), false);
        // Branches combine from the left: s/(a|b|c) becomes ((s/a | s/b) | s/c). Every branch
        // after the first gets its own copy of the start step, so no subtree is shared between
        // branches.
        for (int i=1; i<operands.size(); i++) {
            result = new VennExpression(result, 1,
                    ExpressionTool.makePathExpression(start.copy(), operands.get(i), false));
        }
        return result;
    }

    /**
     * Only VennExpressions with the operator value tested here are flattened into the list, from
     * left to right. Any other expression, including other Venn operators, becomes a single entry.
     */
    private static void gatherUnionOperands(Expression exp, List<Expression> list) {
        if (exp instanceof VennExpression && ((VennExpression)exp).getOperator() == Token.UNION) {
            Expression[] operands = ((VennExpression)exp).getOperands();
            gatherUnionOperands(operands[0], list);
            gatherUnionOperands(operands[1], list);
        } else {
            list.add(exp);
        }
    }

    @Override
    public Expression convertPathExpressionToKey(SlashExpression pathExp, ExpressionVisitor visitor)
            throws XPathException {
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        // A path that cannot be rooted at a document gives null.
        SlashExpression absPath = pathExp.tryToMakeAbsolute(th);
        Expression match;
        FilterExpression f;
        if (absPath != null) {
            match = absPath.getRemainingSteps();
            if (match instanceof FilterExpression) {
                f = (FilterExpression)match;
                if (f.getFilter() instanceof BooleanExpression) {
                    f = expandComplexFilter(f.getControllingExpression(), f.getFilter());
                }
            } else if (match instanceof SlashExpression) {
                f = convertToFilterExpression((SlashExpression)match, th);
            } else {
                return null;
            }
            if (f != null) {
                return convertFilterExpressionToKey(f, visitor, absPath.getFirstStep());

            }
        }
        return null;
    }

    @Override
    public Expression tryIndexedFilter(FilterExpression f, ExpressionVisitor visitor, boolean indexFirstOperand,
                                       boolean contextIsDoc) {
        // Any XPathException while trying the key or index conversion leaves the filter unchanged.
        try {
            Expression k = tryToConvertFilterExpressionToKey(f, visitor, contextIsDoc);
            if (k != null) {
                return k;
            }
            // See if the sequence being filtered is a variable referring to an instruction that
            // supports an indexed value
            if (!(f.getControllingExpression() instanceof VariableReference)) {
                return f;
            }
            Binding binding = ((VariableReference) f.getControllingExpression()).getBinding();

            // A let variable is marked as indexed only when this filter sits inside a loop within
            // its scope. A function parameter needs the filter to be in a looping subexpression. A
            // global variable qualifies only if it is not a global parameter. Marking the binding
            // is a side effect that stays even though a new expression is returned.
            if (binding instanceof LetExpression && visitor.isLoopingSubexpression((LetExpression)binding)) {
                ((LetExpression) binding).setIndexedVariable();
                // The predicate is cast to ComparisonExpression, so this method must only receive
                // filters whose predicate is a comparison.
                return new IndexedFilterExpression(
                        (VariableReference) f.getControllingExpression(),
                        (ComparisonExpression) f.getFilter(),
                        indexFirstOperand);
            } else if (binding instanceof UserFunctionParameter && visitor.isLoopingSubexpression(null)) {
               ((UserFunctionParameter)binding).setIndexedVariable(true);
               return new IndexedFilterExpression(
                        (VariableReference) f.getControllingExpression(),
                        (ComparisonExpression) f.getFilter(),
                        indexFirstOperand);
            } else if (binding instanceof GlobalVariable && !(binding instanceof GlobalParam)) {
                ((GlobalVariable) binding).setIndexedVariable();
                return new IndexedFilterExpression(
                        (VariableReference) f.getControllingExpression(),
                        (ComparisonExpression) f.getFilter(),
                        indexFirstOperand);
            } else {
                return f;
            }
        } catch (XPathException e) {
            return f;
        }
    }

    /**
     * Try to convert a filter expression to an equivalent call on the key() function which will use
     * an index.
     * @param f A FilterExpression
     * @param visitor An ExpressionVisitor
     * @param contextIsDoc true if the context node for evaluating this expression is known to be a document node
     * @return if a conversion is possible, return a new key() function call representing this expression; else null.
     * @throws XPathException if failure occurs
     */

    private Expression tryToConvertFilterExpressionToKey(FilterExpression f, ExpressionVisitor visitor, boolean contextIsDoc)
    throws XPathException {
        Expression base = f.getControllingExpression();
        while (true) {
            if (base instanceof SlashExpression) {
                break;
            } else if (base instanceof AxisExpression) {
                // A bare axis step is kept only when the context is known to be a document node.
                // In that case it is rewritten as /step so that it can later be made absolute.
                // Otherwise it stays an axis step and is rejected below.
                if (contextIsDoc) {
                    base = new SlashExpression(new RootExpression(), base);
                }
                break;
            } else if (base instanceof VariableReference) {
                Binding b = ((VariableReference)base).getBinding();
                if (b instanceof LetExpression) {
                    base = ((LetExpression)b).getSequence();
                } else {
                    return null;
                }
            } else if (base instanceof DocumentSorter) {
                base = ((DocumentSorter)base).getBaseExpression();
            } else if (base instanceof FilterExpression) {
                FilterExpression baseFilter = (FilterExpression)base;
                // Predicates are reordered here: E[p][q] is rebuilt as E[q][p] and retried, so
                // that q can be tested directly against E. This keeps the same result only because
                // p is neither positional nor itself indexable. E and q are copied, while p is
                // moved rather than duplicated.
                if (!baseFilter.isFilterIsPositional() && isIndexableFilter(baseFilter.getFilter()) == 0) {
                    Expression baseFilterControl = baseFilter.getControllingExpression();
                    Expression baseFilterPredicate = baseFilter.getFilter();
                    FilterExpression innerFilter = new FilterExpression(
                            baseFilterControl.copy(),
                            f.getFilter().copy());
                    FilterExpression outerFilter = new FilterExpression(
                            innerFilter, baseFilterPredicate);
                    return tryToConvertFilterExpressionToKey(outerFilter, visitor, contextIsDoc);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        if (base instanceof SlashExpression) {
            SlashExpression path = (SlashExpression)base;
            SlashExpression p = path.tryToMakeAbsolute(th);
            if (p == null) {
                // try failed
                return null;
            }
            Expression doc = p.getFirstStep();
            // The path must start from a document node, because the key index is built per
            // document.
            if (!th.isSubType(doc.getItemType(th), NodeKindTest.DOCUMENT)) {
                return null;
            }
            return convertFilterExpressionToKey(f, visitor, doc);

        } else {
            return null;
        }
    }


    /**
     * Try to convert a filter expression to an equivalent call on the key() function which will use
     * an index.
     * @param f A FilterExpression. It is known that the base expression selects nodes in the
     * context document.
     * @param visitor An ExpressionVisitor
     * @param doc the document node of the context document
     * @return if a conversion is possible, return a new key() function call representing this expression; else null.
     */

    private Expression convertFilterExpressionToKey(
            FilterExpression f, ExpressionVisitor visitor, Expression doc) {
        if (f.getFilter() instanceof BooleanExpression) {
            f = expandComplexFilter(f.getControllingExpression(), f.getFilter());
        }
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        int indexableFlag = isIndexableFilter(f.getFilter());

        if (indexableFlag == 0) {
            // A positional predicate cannot be moved, so the inner predicate is not tried.
            if (f.isPositional(th)) {
                return null;
            }
            return tryConvertingInnerPredicate(f, visitor, doc);
        }
        boolean indexFirstOperand = indexableFlag > 0;

        Expression path = f.getControllingExpression();
        if ((path.getDependencies() & ~0x412) != 0) {
            // give up if the path within the filter depends on anything other than the context item
            return tryConvertingInnerPredicate(f, visitor, doc);
        }
        // If the document expression depends on the focus, make the path start from the root
        //   by actually adding a "/" expression
        if (path instanceof SlashExpression &&
                !(doc instanceof RootExpression) &&
                (doc.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0) {
            path = new SlashExpression(new RootExpression(), ((SlashExpression) path).getRemainingSteps());
        }

        // See if the filter condition is of the form EXPR=value

        ComparisonExpression comparison = (ComparisonExpression)f.getFilter();
        Expression[] operands = comparison.getOperands();

        // Check that the first operand of the comparison is usable as a key

        Expression use = operands[indexFirstOperand ? 0 : 1];
        Expression value = operands[indexFirstOperand ? 1 : 0];
        if ((use.getDependencies() & ~0x402) != 0) {
            // give up if the path used within the key depends on anything other than the context item
            return null;
        }

        // Check the special properties of the filtered expression before building the index

        int props = path.getSpecialProperties();
        if ((props & StaticProperty.NON_CREATIVE) == 0 ||
                (props & StaticProperty.SINGLE_DOCUMENT_NODESET) == 0) {
            return null;
        }

        // We want to index the path within document order, so add a sorter if the path
        // is not already known to be in document order.

        if ((props & StaticProperty.ORDERED_NODESET) == 0) {
            DocumentSorter sorter = new DocumentSorter(path);
            ExpressionTool.copyLocationInfo(path, sorter);
            path = sorter;
        }

        PathFinder pathFinder = new PathFinder(path);

        // Determine the type of the key values we are looking for. If this is anything other than
        // a simple atomic type (e.g. a node type or union type), we need to apply atomization.

        ItemType useType = use.getItemType(th);
        if (!useType.isPlainType()) {
            try {
                use = Atomizer.makeAtomizer(use).simplify(visitor);
            } catch (XPathException e) {
                // type error
                return null;
            }
            ExpressionTool.copyLocationInfo(f, use);
            useType = use.getItemType(th);
            if (((AtomicType) useType).isExternalType()) {
                return null;    // can't handle this case
            }
        }

        boolean convertUntypedToOther = comparison.convertsUntypedToOther();

        if (convertUntypedToOther) {
            // Where one side may be untypedAtomic, convert one side to the type of the other

            ItemType valueType = value.getItemType(th).getAtomizedItemType();

            if (useType.equals(BuiltInAtomicType.ANY_ATOMIC) &&
                    valueType.equals(BuiltInAtomicType.ANY_ATOMIC) ) {
                // no conversion, insoluble
            }
            else if ((useType.equals(BuiltInAtomicType.ANY_ATOMIC) || useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                    !(valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                    !th.isSubType(valueType, BuiltInAtomicType.STRING) && !th.isSubType(valueType, BuiltInAtomicType.ANY_ATOMIC)) {
                AtomicType converterTarget = (AtomicType)valueType;
                // Numeric targets are widened to xs:double so that values of different numeric
                // subtypes meet on one type.
                if (th.isSubType(converterTarget, BuiltInAtomicType.NUMERIC)) {
                    converterTarget = BuiltInAtomicType.DOUBLE;
                }
                use = new AtomicSequenceConverter(use, converterTarget);
                ((AtomicSequenceConverter)use).allocateConverter(config, false);
            } else if (
                (valueType.equals(BuiltInAtomicType.ANY_ATOMIC) || valueType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                    !(useType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                    !th.isSubType(useType, BuiltInAtomicType.STRING) && !th.isSubType(valueType, BuiltInAtomicType.ANY_ATOMIC)) {
                 AtomicType converterTarget = (AtomicType)valueType;
                 if (th.isSubType(converterTarget, BuiltInAtomicType.NUMERIC)) {
                     converterTarget = BuiltInAtomicType.DOUBLE;
                 }
                 value = new AtomicSequenceConverter(value, converterTarget);
                 ((AtomicSequenceConverter)value).allocateConverter(config, false);
            }
        }

        Executable exec = visitor.getExecutable();
        // Without an executable there is nowhere to register the key. A message is printed and no
        // index is used.
        if (exec == null) {
            getConfiguration().getStandardErrorOutput().println(
                    "Internal problem prevents optimization using an index: please report");
            return null;
        }

        // Allocate slots in the expressions for the context item.

        SlotManager slotManager = visitor.getConfiguration().makeSlotManager();

        // The selection expression takes slots from 0 upward, and the use expression continues
        // from the count returned. Both therefore share one stack frame map without overlapping
        // slots.
        int slots = ExpressionTool.allocateSlots(pathFinder.getSelectionExpression(), 0, slotManager);
        ExpressionTool.allocateSlots(use, slots, slotManager);


        String defaultCollationName = visitor.getStaticContext().getDefaultCollationName();
        KeyDefinition key = new KeyDefinition(pathFinder, use, defaultCollationName,
                visitor.getExecutable().getNamedCollation(defaultCollationName));
        // The primitive type of the use expression must be a BuiltInAtomicType, or this cast
        // fails.
        key.setIndexedItemType((BuiltInAtomicType)useType.getPrimitiveItemType());
        key.setConvertUntypedToOther(convertUntypedToOther);
        key.setStackFrameMap(slotManager);

        // Generated key names are the count of existing key definitions plus 100. With 3
        // definitions already present the name is kk103 in the saxon namespace. Names stay
        // distinct only because every successful add increases the count.
        StructuredQName keyName = new StructuredQName("saxon", "http://saxon.sf.net/",
                "kk" + (100+exec.getKeyManager().getNumberOfKeyDefinitions()));
        // A value comparison sets strict comparison on the key.
        if (f.getFilter() instanceof ValueComparison) {
            key.setStrictComparison(true);
        }
        try {
            exec.getKeyManager().addKeyDefinition(keyName, key, visitor.getConfiguration());
        } catch (XPathException err) {
            throw new AssertionError(err); // can't happen
        }
        KeyDefinitionSet keySet =
                exec.getKeyManager().getKeyDefinitionSet(keyName);

        // Finally construct a call of the key() function

        Expression call;
        // For any document cardinality other than the one tested here, one key call is made per
        // document. The call sits inside a generated for expression whose range variable is bound
        // to each document in turn.
        if (doc.getCardinality() != StaticProperty.EXACTLY_ONE) {
            ForExpression forExp = new ForExpression();
            forExp.setRequiredType(SequenceType.makeSequenceType(doc.getItemType(th), doc.getCardinality()));
            // The variable name includes the for expression's hash code, for example dd12345, so
            // that nested generated loops get distinct names.
            forExp.setVariableQName(new StructuredQName("dd", "http://saxon.sf.net/", "dd"+forExp.hashCode()));
            Expression docs = doc;
            // This is the same document-order property tested for the path above. The documents
            // are put into document order before the loop whenever that order is not already
            // known.
            if ((docs.getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
                docs = new DocumentSorter(docs);
            }
            forExp.setSequence(docs);
            LocalVariableReference docVar = new LocalVariableReference(forExp);
            call = KeyFn.internalKeyCall(keySet, keyName.getDisplayName(), value, docVar);
            forExp.setAction(call);
            call = forExp;
        } else {
            call = KeyFn.internalKeyCall(keySet, keyName.getDisplayName(), value, doc);
        }
        ExpressionTool.copyLocationInfo(f, call);
        trace("Replaced filter expression with call to key function: ", call);
        return call;
    }

    /**
     * Try to recursively convert a filter applied directly to a filter expression into a filter
     * that applies to its base expression, then all that can be converted into a call on key().
     * @param f the filter expression
     * @param visitor the expression visitor
     * @param doc expression that selects the document node(s) to which the subtrees are attached
     * @return the converted expression if success, else null
     */
    private Expression tryConvertingInnerPredicate(FilterExpression f, ExpressionVisitor visitor, Expression doc) {
        // This handles E[p][q] where q cannot use an index. E[p] alone is turned into a key call
        // K, and the result is K[q]. Only one level of nesting is tried; otherwise the method
        // returns null.
        Expression base = f.getControllingExpression();
        if (base instanceof FilterExpression) {
            Expression pred = f.getFilter();
            Expression k = convertFilterExpressionToKey((FilterExpression)base, visitor, doc);
            if (k != null) {
                FilterExpression kf = new FilterExpression(k, pred);
                ExpressionTool.copyLocationInfo(f, kf);
                return kf;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Attempt to convert a slash path expression to a filter expression
     * @param pathExp a SlashExpression that potentially selects elements or attributes using
     * a predicate in a step that is not at the end of the path expression.
     * @param th type hierarchy cache
     * @return if successful, a FilterExpression containing the same semantics as the original
     * SlashExpression. Otherwise null.
     * @throws XPathException if failure occurs
     */

    @Override
    public FilterExpression convertToFilterExpression(SlashExpression pathExp, TypeHierarchy th) throws XPathException {
        Expression head = pathExp.getFirstStep();
        Expression tail = pathExp.getRemainingSteps();
        List<Expression> path = new ArrayList<Expression>(3);
        path.add(head);
        while (tail instanceof SlashExpression) {
            head = ((SlashExpression)tail).getFirstStep();
            path.add(head);
            tail = ((SlashExpression)tail).getRemainingSteps();
        }
        // A path a/b/c[p] becomes (a/b/c)[p]. A positional predicate is refused because c[1]
        // inside a path picks the first c under each parent, not the first c overall. The steps
        // before the last are gathered in order and then rebuilt from right to left around the
        // last step's base.
        if (tail instanceof FilterExpression && !((FilterExpression)tail).isPositional(th)) {
            Expression predicate = ((FilterExpression)tail).getFilter();
            Expression last = ((FilterExpression)tail).getControllingExpression();
            // When the last step carries several predicates, as in c[p][q], the rebuilt path still
            // contains a filter. It is converted again so that the inner predicate is also lifted
            // to the outer level.
            boolean repeat = last instanceof FilterExpression;
            for (int i= path.size()-1; i>=0; i--) {
                last = ExpressionTool.makePathExpression(path.get(i), last, false);
                ExpressionTool.copyLocationInfo(pathExp, last);
            }
            if (last instanceof SlashExpression && repeat) {
                FilterExpression e = convertToFilterExpression((SlashExpression)last, th);
                if (e != null) {
                    last = e;
                }
            }
            if (predicate instanceof BooleanExpression) {
                return expandComplexFilter(last, predicate);
            } else {
                FilterExpression fe = new FilterExpression(last, predicate);
                ExpressionTool.copyLocationInfo(pathExp, fe);
                trace("Moved predicate to outer level of path expression: ", fe);
                return fe;
            }
        } else {
            return null;
        }
    }


    /*@NotNull*/
    private FilterExpression expandComplexFilter(Expression base, /*@NotNull*/ Expression predicate) {
        // B[x and y and z] becomes B[x][y][z], keeping the order of the conjuncts. The final cast
        // relies on at least one component being listed. Each new filter takes its location from
        // the filter built before it.
        List<Expression> list = new ArrayList<Expression>(4);
        BooleanExpression.listAndComponents(predicate, list);
        for (Expression exp : list) {
            FilterExpression fe = new FilterExpression(base, exp);
            ExpressionTool.copyLocationInfo(base, fe);
            base = fe;
        }
        trace("Split composite predicate into multiple predicates: ", base);
        return (FilterExpression) base;
    }

    @Override
    public int isIndexableFilter(/*@NotNull*/ Expression filter) {
        if (filter instanceof ComparisonExpression &&
                ((ComparisonExpression)filter).getSingletonOperator() == Token.FEQ) {
            return isIndexableComparison((ComparisonExpression)filter);
        } else {
            return 0;
        }
    }

    private static int isIndexableComparison(ComparisonExpression filter) {
        // Return +1 if the first operand of the comparison is indexable (that is, it is the expression
        // that depends on the focus); return -1 if the second operand of the comparison is indexable;
        // return 0 if neither is indexable. It is indexable if (a) it depends on the focus, and
        // (b) it does not depend on local variables; this means, for example,
        // that it can be used for comparisons within a "for" expression
        Expression op0 = filter.getOperands()[0];
        Expression op1 = filter.getOperands()[1];
        boolean op0Focus = ExpressionTool.dependsOnFocus(op0);
        boolean op0Var = (op0.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0;
        boolean op1Focus = ExpressionTool.dependsOnFocus(op1);
        boolean op1Var = (op1.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0;

        // An operand is indexable only if it depends on the focus, the other operand does not, and
        // it does not depend on local variables. Only the indexed side is checked for variables.
        // So @code = $x gives +1 even when $x is local, and $x = @code gives -1. If both sides or
        // neither depend on the focus, the result is 0.
        if (op0Focus && !op1Focus && !op0Var) {
            return +1;
        } else if (op1Focus && !op0Focus && !op1Var) {
            return -1;
        } else {
            return 0;
        }
    }

    /*@NotNull*/
    @Override
    public Sequence makeIndexedValue(SequenceIterator iter) throws XPathException {
        return (Sequence)(new IndexedValue(iter));
    }

    @Override
    public Expression makeConditionalDocumentSorter(/*@NotNull*/ DocumentSorter sorter,
                                                    /*@NotNull*/ SlashExpression path) {

        // For a path of the form STEP/REST, where STEP is a variable reference, generate a
        // conditional sorter that sorts only if STEP selects more than one node

        Expression head = path.getFirstStep();
        Expression h2 = head;
        // A node-type ItemChecker around the head is looked through only to judge cardinality. The
        // copy made below still includes the checker.
        if (head instanceof ItemChecker &&
                ((ItemChecker) head).getRequiredType() instanceof NodeTest) {
            h2 = ((ItemChecker) head).getBaseExpression();
        }

        Expression steps = path.getRemainingSteps();
        int stepProps = steps.getSpecialProperties();


        // A head that yields at most one item, followed by steps already in document order, needs
        // no sorting at all, so the plain path is returned.
        if (!Cardinality.allowsMany(h2.getCardinality()) && (stepProps & StaticProperty.ORDERED_NODESET) != 0) {
            return path;
        }

        // For a head that is a variable reference, sorting happens only when the variable holds at
        // least two items. tail($v, 2) is empty for zero or one item, so exists() is then false
        // and the sort is skipped.
        if (h2 instanceof VariableReference && (stepProps & StaticProperty.ORDERED_NODESET) != 0) {
            Expression ref = head.copy();
            Expression tail = new TailExpression(ref, 2);
            FunctionCall exists = SystemFunctionCall.makeSystemFunction("exists", new Expression[]{tail});
            assert exists != null;
            return new ConditionalSorter(exists, sorter);
        }

        return sorter;
    }

    @Override
    public Expression tryInlineFunctionCall(UserFunctionCall functionCall, ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) {
        UserFunction function = functionCall.getFunction();
        boolean isInlineable;

        // Whether a function can be inlined is worked out once and cached on the function. It
        // qualifies only if its body calls no other user function (so it cannot recurse), has no
        // construct that changes the XSLT context, has an expression size of at most 15, and is
        // not a memo function.
        Boolean cached = function.isInlineable();
        if (cached == null) {
            List calledFunctions = new ArrayList(10);
            ExpressionTool.gatherCalledFunctions(function.getBody(), calledFunctions);
            isInlineable = calledFunctions.isEmpty() && !changesXsltContext(function.getBody())
                    && ExpressionTool.expressionSize(function.getBody()) <= 15
                    && !function.isMemoFunction();
            function.setInlineable(isInlineable);
        } else {
            isInlineable = cached.booleanValue();
        }

        if (isInlineable) {
            Expression newBody = function.getBody().copy();
            UserFunctionParameter[] params = function.getParameterDefinitions();
            // Parameters are wrapped from last to first, so the first parameter's let ends up
            // outermost. For f($a, $b) the result is "let $a := arg0 return let $b := arg1 return
            // body". Each let takes over the references to its parameter inside the copied body,
            // so the function's own body is left untouched.
            for (int p=params.length-1; p>=0; p--) {
                UserFunctionParameter param = params[p];
                LetExpression let = new LetExpression();
                let.setRequiredType(param.getRequiredType());
                let.setVariableQName(param.getVariableQName());
                let.setSequence(functionCall.getArguments()[p]);
                let.setAction(newBody);
                ExpressionTool.rebindVariableReferences(newBody, param, let);
                newBody = let;
            }
            newBody.setContainer(functionCall.getContainer());
            if (function.getExecutable() == null) {
                function.setExecutable(functionCall.getExecutable());
            }

            try {
                StructuredQName fName = function.getFunctionName();
                trace("Moved function " + (fName==null ? "(anonymous)" : fName.getDisplayName()) + " inline: ", newBody);
                // The inlined expression must survive simplify, typeCheck and optimize in turn.
                // Any XPathException along the way keeps the original call instead.
                return newBody.simplify(visitor).typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
            } catch (XPathException e) {
                return functionCall;
            }
        } else {
            return functionCall;
        }
    }

    /**
     * Test whether an expression contains an instruction or function that depends on or changes
     * the XSLT context, such as xsl:result-document, xsl:call-template, xsl:apply-templates,
     * xsl:next-match, xsl:apply-imports, regex-group() or current-group(). Such functions
     * are not inlined.
     *
     * @param exp the expression to be tested
     * @return true if the expression or any of its subexpressions is dependent on or can change
     *         the XSLT context.
     */

    private static boolean changesXsltContext(Expression exp) {
        if (exp instanceof ResultDocument ||
                exp instanceof CallTemplate ||
                exp instanceof ApplyTemplates ||
                exp instanceof NextMatch ||
                exp instanceof ApplyImports ||
                exp instanceof RegexGroup ||
                exp instanceof CurrentGroup
                ) {
            return true;
        }
        Iterator iter = exp.iterateSubExpressions();
        while (iter.hasNext()) {
            Expression sub = (Expression)iter.next();
            if (changesXsltContext(sub)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Expression promoteExpressionsToGlobal(Expression body, ExpressionVisitor visitor) throws XPathException {
        PromotionOffer offer = new PromotionOffer(this);
        offer.action = 15;
        offer.visitor = visitor;
        Expression replacement = body.promote(offer, null);
        if (offer.accepted) {
            return replacement;
        } else {
            return null;
        }
    }

    private static class SwitchCaseInfo {

        public HashMap<Object, Expression> values = new HashMap<Object, Expression>();
        public Expression commonlhs = null;
        public BuiltInAtomicType commontype = null;
        public TypeHierarchy th = null;
        public XPathContext context = null;
        public StringCollator collation = null;

    }

    @Override
    public Expression trySwitch(/*@NotNull*/ Choose choose, /*@NotNull*/ StaticContext env) {
        Expression[] conditions = choose.getConditions();
        Expression[] actions = choose.getActions();

        // Choices with fewer than four branches are left as they are.
        if (conditions.length < 4) {
            return choose; // not worth it
        }

        SwitchCaseInfo info = new SwitchCaseInfo();
        info.th = getConfiguration().getTypeHierarchy();
        info.commonlhs = null;
        info.commontype = null;
        info.context = env.makeEarlyEvaluationContext();
        info.values = new HashMap<Object, Expression>(conditions.length);
        info.collation = env.getCollation(env.getDefaultCollationName());

        Expression defaultAction = Literal.makeEmptySequence();

        for (int c = 0; c < conditions.length; c++) {
            Expression condition = conditions[c];

            // Only a final branch whose condition is constant true counts as the default. Without
            // one, the switch yields an empty sequence when nothing matches.
            boolean isOtherwise = (c == conditions.length - 1) && Literal.isConstantBoolean(condition, true);
            if (isOtherwise) {
                defaultAction = actions[c];
                continue;
            }

            // The rewrite is all or nothing. A single unsuitable condition returns the original
            // choose unchanged, and the partly filled map is discarded.
            if (!processSwitchCondition(condition, actions[c], info)) {
                return choose;
            }
        }

        return new SwitchExpression(info.commonlhs, info.values, defaultAction, info.collation);

    }

    /**
     * Process a condition in a switch. This is recursive to deal with cases where the condition
     * entails two or more values. This method adds one or more map entries as required
     * to handle the given condition
     *
     * @param condition a Boolean expression, apparently a comparison term of the form expr eq value,
     *                  or an or operator that combines two or more such terms
     * @param action    the action to be taken if this condition is true
     * @param info      information about the switch options known so far
     * @return true if the condition was successfully added to the switch, false if not
     */
    public boolean processSwitchCondition(Expression condition, Expression action, SwitchCaseInfo info) {
        // Each side of an or is added with the same action. If the first side fails, the second is
        // not tried. Any entries already added do not matter, because the whole switch rewrite is
        // then dropped.
        if (condition instanceof OrExpression) { // deal with a=x or a=y
            boolean firstResult;
            firstResult = processSwitchCondition(((OrExpression) condition).getArguments()[0], action, info);
            return firstResult && processSwitchCondition(((OrExpression)condition).getArguments()[1], action, info);
        }

        if (!(condition instanceof ComparisonExpression)) {
            return false;
        }

        if (condition instanceof GeneralComparison) {
            return false;
        }

        int operator = ((ComparisonExpression) condition).getSingletonOperator();

        if (operator != Token.FEQ) {
            return false;
        }

        Expression[] operands = ((ComparisonExpression) condition).getOperands();
        Expression lhs = operands[0];
        Expression rhs = operands[1];

        if (!Literal.isAtomic(rhs)) {
            return false;
        }

        // The first condition fixes the shared left-hand expression and the primitive type of its
        // literal, and that type must be ordered. Every later condition must use an equal
        // left-hand expression and a literal of the same primitive type.
        if (info.commonlhs == null) {
            info.commonlhs = lhs;
            info.commontype = (BuiltInAtomicType) rhs.getItemType(info.th).getPrimitiveItemType();
            if (!info.commontype.isOrdered(false)) {
                return false;
            }
        } else {
            if (!(info.commonlhs.equals(lhs))) {
                return false;
            }
            if (!info.commontype.equals(rhs.getItemType(info.th).getPrimitiveItemType())) {
                return false;
            }
        }

        try {
            // The map key is the literal's comparison key under the default collation. A null key
            // or a NoDynamicContextException makes the condition unusable.
            Object key = ((AtomicValue)((Literal) rhs).getValue()).getXPathComparable(false, info.collation, info.context);
            if (key == null) {
                return false;
            }
            // If a value appears in more than one condition, the first action registered is kept.
            // This matches xsl:choose, where the earliest true branch wins.
            if (info.values.get(key) == null) {
                info.values.put(key, action);
            }
            return true;
        } catch (NoDynamicContextException err) {
            return false;
        }

    }

    @Override
    public Expression extractGlobalVariables(/*@NotNull*/ Expression body, /*@NotNull*/ ExpressionVisitor visitor, PromotionOffer offer) throws XPathException {
        // The offer is marked accepted before anything else, so it is accepted both when an
        // existing global is reused and when a new one is created.
        offer.accepted = true;

        // Create the global variable, and compile it in the context of the current top-level module
        Executable exec = visitor.getExecutable();

        // See if the variable already exists

        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        List<StructuredQName> globals = exec.getGlobalVariableMap().getVariableMap();
        // An existing global variable is reused only if its select expression equals the body, and
        // it is neither a parameter nor assignable. The reference is given the body's item type
        // and cardinality, plus one extra special property.
        for (StructuredQName global : globals) {
            GlobalVariable v = exec.getGlobalVariable(global);
            if (v != null && !(v instanceof GlobalParam) && !v.isAssignable() &&
                    v.getSelectExpression() != null &&
                    v.getSelectExpression().equals(body)) {
                VariableReference ref = new VariableReference(v);
                SequenceType type = SequenceType.makeSequenceType(
                        body.getItemType(th), body.getCardinality());

                 ref.setStaticType(type, null,
                        body.getSpecialProperties() | 0x400000);
                return ref;
            }
        }


        GlobalVariable globalVar = new GlobalVariable();
        globalVar.setSystemId(body.getSystemId());
        globalVar.setLineNumber(body.getLineNumber());
        globalVar.setExecutable(exec);
        globalVar.setSelectExpression(body);
        globalVar.setRequiredType(
                SequenceType.makeSequenceType(
                        body.getItemType(exec.getConfiguration().getTypeHierarchy()),
                        body.getCardinality()));
        // The generated name embeds the variable's hash code, for example gg12345, to keep it
        // apart from other generated globals.
        StructuredQName varName = new StructuredQName("gg", "http://saxon.sf.net/generated-global-variable", "gg"+globalVar.hashCode());
        globalVar.setVariableQName(varName);

        // The slot number is allocated and the reference registered before compile, which receives
        // that slot.
        int slot = exec.getGlobalVariableMap().allocateSlotNumber(varName);
        VariableReference ref = new VariableReference();
        globalVar.registerReference(ref);

        globalVar.compile(exec, slot);
        visitor.setExecutable(exec);

        globalVar.typeCheck(visitor);

        SlotManager slotManager = visitor.getConfiguration().makeSlotManager();

        // The body's local slots are counted from 0. Only a body that uses at least one local slot
        // records its slot manager on the variable.
        int slots = ExpressionTool.allocateSlots(body, 0, slotManager);
        if (slots > 0) {
            globalVar.setContainsLocals(slotManager);
        }
        globalVar.init(body, varName);

        trace("Extracted global variable: ", body);
        return ref;
    }

    @Override
    public Expression makeStreamingApplyTemplates(ApplyTemplates inst, List<String> reasonsForFailure) throws XPathException {
        Expression select = inst.getSelectExpression();

        // A select expression that itself consumes the stream returns null without adding a
        // reason.
        if (ExpressionInverter.consumesStream(select)) {
            return null;
        }

        Expression documentExp;
        // A bare doc() or document() call is matched by a pattern for document nodes.
        if (select instanceof Doc || select instanceof DocumentFn) {
            // a bare doc() or document() call selects the document node itself
            documentExp = select;
            return new StreamingApplyTemplates(
                    inst, documentExp, new ItemTypePattern(NodeKindTest.DOCUMENT));

        } else if (select instanceof SlashExpression) {
            SlashExpression pexp = (SlashExpression) select;
            Expression start = pexp.getFirstStep();
            if (start instanceof Doc || start instanceof DocumentFn) {
                documentExp = start;
            } else {
                reasonsForFailure.add("Cannot initiate streaming apply-templates: path must start with call on doc() or document()");
                return null;
            }

            Expression rest = pexp.getRemainingSteps();

            Pattern selectionPattern = StreamingPatternMaker.makeStreamingPattern(
                    rest, config, reasonsForFailure);
            if (selectionPattern == null) {
                return null;
            }

            return new StreamingApplyTemplates(inst, documentExp, selectionPattern);

        } else if (select instanceof DocumentSorter) {
            reasonsForFailure.add("Cannot initiate streaming apply-templates: expression is not provably in document order");
            return null;
        } else {
            reasonsForFailure.add("Cannot initiate streaming apply-templates: {" + select.toString() + "} is not a path expression starting with doc()");
            return null;
        }
    }

    @Override
    /*@NotNull*/
    public RuleTarget makeInversion(Pattern pattern, /*@NotNull*/ Template template, ItemType nodeTest) throws XPathException {

        boolean allowExtensions = getConfiguration().isAllowStreamabilityExtensions();
        // A template pattern must be motionless. When it fails only because extensions are off,
        // the message says so.
        if (!Streamability.isMotionless(pattern, allowExtensions)) {
            String message = "The pattern cannot be used for a streamable template " +
                        "because it cannot be evaluated without repositioning the input stream";
            if (!allowExtensions && Streamability.isMotionless(pattern, true)) {
                message += ". (The pattern would be acceptable if Saxon streamability extensions were enabled)";
            }
            XPathException err = new XPathException(message, template);
            err.setErrorCode("SXST0064");
            throw err;
        }
        if (template.getBody() instanceof TraceExpression) {
            XPathException err = new XPathException(
                    "Saxon restriction: code that uses streaming cannot be compiled with tracing enabled", template);
            err.setErrorCode("SXST0065");
            throw err;
        }

        // The stack frame map is set before invert so that the inversion works with the template's
        // own slots.
        TemplateInversion inv = new TemplateInversion(template, template.getExecutable().getConfiguration());
        inv.setStackFrame(template.getStackFrameMap());
        inv.invert();
        return inv;
    }

    @Override
    public Expression generateMultithreadedInstruction(Expression instruction) {
        // Only for-each and apply-templates get multithreaded versions, and only when the
        // multithreading feature is enabled. Any other instruction is returned unchanged.
        if (instruction instanceof ForEach && config.getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading")) {
            final ForEach base = (ForEach) instruction;
            return new MultithreadedForEach(base.getSelectExpression(), base.getActionExpression(), false,
                                            base.getNumberOfThreadsExpression());
        } else if (instruction instanceof ApplyTemplates && config.getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading")) {
            final ApplyTemplates base = (ApplyTemplates) instruction;
            MultithreadedApplyTemplates mt = new MultithreadedApplyTemplates(base.getSelectExpression(),
                    base.usesCurrentMode(), base.useTailRecursion(), base.isImplicitSelect(),
                    base.getMode(), base.getNumberOfThreadsExpression());
            // the with-param and tunnel parameters are kept
            mt.setActualParameters(base.getActualParams(), base.getTunnelParams());
            return mt;
        } else {
            return instruction;
        }
    }

    @Override
    public Expression compileToByteCode(Expression expr, String objectName, int evaluationMethods) {
        // Don't byte-compile things that are already byte-compiled, or are likely to be simple
        if (expr instanceof CompiledExpression ||
                expr instanceof Literal ||
                expr instanceof VariableReference) {
            return expr;
        }

        // A fresh CompilerService is created for every call.
        CompilerService cs = new CompilerService(config);
        return cs.compileToByteCode(expr, objectName, evaluationMethods);
    }

}
