/*
 * Generates bytecode for a switch expression, using one shared routine for item, iterator and push
 * evaluation. The subject is evaluated to an atomic value and turned into a comparison key under
 * the switch's collation. That key is looked up in a map from case keys to separately compiled
 * case expressions, and a hit evaluates that case expression at run time in the requested mode. An
 * empty subject or a missing key falls through to the otherwise expression, which is compiled
 * inline in the same mode. The labels done, otherwise and foundCase join these paths, so each one
 * leaves a single result of the mode's kind.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.expr.SwitchExpression;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for a SwitchExpression
 */
public class SwitchExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToItem(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        compileGeneric(compiler, expression, Expression.EVALUATE_METHOD);
    }

    @Override
    public void compileToPush(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        compileGeneric(compiler, expression, Expression.PROCESS_METHOD);
    }

    @Override
    public void compileToIterator(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        compileGeneric(compiler, expression, Expression.ITERATE_METHOD);
    }

    // evaluationMode: item, iterator or push
    private void compileGeneric(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression, int evaluationMode)
        throws CannotCompileException {
        SwitchExpression switcher = (SwitchExpression)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // modeName only tags the annotation; any other evaluationMode value leaves the name empty.
        String modeName = "";
        switch (evaluationMode) {
            case Expression.EVALUATE_METHOD:
                modeName = "Item";
                break;
            case Expression.ITERATE_METHOD:
                modeName = "Itr";
                break;
            case Expression.PROCESS_METHOD:
                modeName = "Push";
                break;
            default:
                break;
        }
        visitAnnotation(compiler, "SwitchExpressionCompiler-" + modeName);
        visitLineNumber(compiler, ga, expression);
        LabelInfo done = methodInfo.newLabel("SwitchDone");
        LabelInfo otherwise = methodInfo.newLabel("SwitchOtherwise");
        LabelInfo foundCase = methodInfo.newLabel("SwitchFoundCase");

        Expression subject = switcher.getSubjectExpression();
        compiler.compileToItem(subject);
        // When the subject may be empty, a null item skips the lookup and goes to the otherwise
        // branch, popping the duplicate first so the stack stays balanced.
        if (Cardinality.allowsZero(subject.getCardinality())) {
            LabelInfo notNull = methodInfo.newLabel("SwitchNotNull");
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            ga.goTo(otherwise);
            methodInfo.placeLabel(notNull);
        }

        // The key is built with the switch's collation and the dynamic context, so string cases
        // compare under that collation; a lookup hits only when a map key equals this comparable.
        ga.checkClass(AtomicValue.class);
        ga.push(false);
        allocateStatic(compiler, switcher.getCollation());
        compiler.generateGetContext();

        ga.invokeInstanceMethod(AtomicValue.class, "getXPathComparable", boolean.class, StringCollator.class, XPathContext.class);

        // The case map is compiled once, at compile time, with each case expression becoming its
        // own bytecode expression, and is stored as a static; swap puts the map below the key so
        // that Map.get is called on the map.
        allocateStatic(compiler, compileMap(compiler, switcher.getCaseMap(), evaluationMode));
        ga.swap();
        ga.invokeInstanceMethod(Map.class, "get", Object.class);
        // A null from Map.get means no case matched, and it is handled the same way as an empty
        // subject.
        ga.dup();
        ga.ifNonNull(foundCase.label());
        ga.pop();
        ga.goTo(otherwise);

        methodInfo.placeLabel(foundCase);

        // The matched entry is a compiled Expression; it is called with the current context
        // through evaluateItem, iterate or process, depending on the mode.
        ga.checkClass(Expression.class);
        compiler.generateGetContext();
        switch (evaluationMode) {
            case Expression.EVALUATE_METHOD:
                ga.invokeInstanceMethod(Expression.class, "evaluateItem", XPathContext.class);
                break;
            case Expression.ITERATE_METHOD:
                ga.invokeInstanceMethod(Expression.class, "iterate", XPathContext.class);
                break;
            case Expression.PROCESS_METHOD:
                ga.invokeInstanceMethod(Expression.class, "process", XPathContext.class);
                break;
            default:
                break;
        }
        ga.goTo(done);

        // The otherwise expression is compiled directly into this method rather than through the
        // map, so it needs no run-time lookup.
        methodInfo.placeLabel(otherwise);
        switch (evaluationMode) {
            case Expression.EVALUATE_METHOD:
                compiler.compileToItem(switcher.getOtherwiseExpression());
                break;
            case Expression.ITERATE_METHOD:
                compiler.compileToIterator(switcher.getOtherwiseExpression());
                break;
            case Expression.PROCESS_METHOD:
                compiler.compileToPush(switcher.getOtherwiseExpression());
                break;
            default:
                break;
        }

        methodInfo.placeLabel(done);

    }

    /*@not null*/
    public Map<Object, Expression> compileMap(
            /*@not null*/ CompilerService compiler,
            /*@not null*/ Map<Object, Expression> in,
            int evaluationMode)
            throws CannotCompileException {
        // Builds a new map with the same keys, replacing each expression with bytecode compiled in
        // the given mode under the name "case" plus the key; if any case cannot be compiled, the
        // whole switch is refused with CannotCompileException.
        Map<Object, Expression> out = new HashMap<Object, Expression>(in.size());
        for (Map.Entry<Object, Expression> e : in.entrySet()) {
            CompiledExpression ce = compiler.compileToByteCode(
                    e.getValue(), "case" + e.getKey().toString(), evaluationMode);
            if (ce == null) {
                throw new CannotCompileException(e.getValue());
            }
            out.put(e.getKey(), ce);
        }
        return out;

    }
}
