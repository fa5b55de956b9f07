/*
 * Compiles the node-identity comparisons `is`, `<<` and `>>` into bytecode. One method yields a
 * BooleanValue item (null for an empty result) and the other a primitive boolean. Both evaluate
 * each operand to a single node, park it in a local, and branch on emptiness before comparing. How
 * emptiness is treated depends on isGenerateIdEmulation. Every path jumps to a shared end label
 * with exactly one value on the stack, so each branch must keep the operand stack balanced; the
 * two locals are released only at that label.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class IdentityComparisonCompiler extends ToItemCompiler {

    /**
     * Construct a compiler
     */

    public IdentityComparisonCompiler() {
    }

    /**
     * Generate bytecode for evaluating the expression
     *
     * @param compilerService
     * @param exp         the expression to be compiled
     * @throws CannotCompileException if for any reason the expression cannot be
     * compiled to bytecode
     */

    public void compileToItem(CompilerService compilerService, Expression exp)
             throws CannotCompileException {

        Expression h1 = ((IdentityComparison)exp).getOperands()[0];
        Expression h2 = ((IdentityComparison)exp).getOperands()[1];
        // When emptyLeastValue is set, an empty operand no longer makes the result empty: the two
        // per-operand null checks below are skipped and the dedicated emptiness block decides the
        // value instead.
        boolean emptyLeastValue = ((IdentityComparison)exp).isGenerateIdEmulation();
        int operator = ((IdentityComparison)exp).getOperator();
        Generator gen = compilerService.getCurrentGenerator();
        GeneratedMethodInfo mi = compilerService.getCurrentMethod();

        visitAnnotation(compilerService, "IdentityComparison");

        // Each operand is compiled to a single item, null when the operand is empty; the cast lets
        // the later NodeInfo and Item calls on the stored value verify.
        compilerService.compileToItem(h1);
        gen.checkClass(NodeInfo.class);
        int tempStoreSI1 = mi.allocateLocal(SequenceIterator.class);
        gen.storeLocal(tempStoreSI1);

        LabelInfo optLabel = mi.newLabel("notNull0");
        LabelInfo optLabel1 = mi.newLabel("notNull1");
        LabelInfo endLabel = mi.newLabel("endIdCmp");
        LabelInfo trueLabel = mi.newLabel("trueLab");

        // A null test is emitted only when the static cardinality allows an empty operand; a null
        // left node then yields null (the empty result) and jumps past the code for the right
        // operand, so that operand is never evaluated.
        if (Cardinality.allowsZero(h1.getCardinality()) && !emptyLeastValue) {
            gen.loadLocal(tempStoreSI1);
            gen.ifNonNull(optLabel.label());
            gen.pushNull();
            gen.goTo(endLabel);
            mi.placeLabel(optLabel);
        }

        compilerService.compileToItem(h2);
        gen.checkClass(NodeInfo.class);
        final int tempStoreSI2 = mi.allocateLocal(SequenceIterator.class);
        gen.storeLocal(tempStoreSI2);

        // Marks the comparison code that follows with this expression's source line.
        visitLineNumber(compilerService, gen, exp);

        if (Cardinality.allowsZero(h2.getCardinality()) && !emptyLeastValue) {
            gen.loadLocal(tempStoreSI2);
            gen.ifNonNull(optLabel1.label());
            gen.pushNull();
            gen.goTo(endLabel);
            mi.placeLabel(optLabel1);
        }

        // Trace: left null and right null goes to firstIsNull then trueLabel, giving TRUE whatever
        // the operator; left non-null with right null pushes FALSE; both non-null fall through to
        // maybeTrueLabel and the operator switch.
        if(emptyLeastValue){
            // Two empty operands compare as true; exactly one empty operand gives false
            LabelInfo optLabel2 = mi.newLabel("firstIsNull");
            LabelInfo maybeTrueLabel = mi.newLabel("continueLab");
            gen.loadLocal(tempStoreSI1);
            gen.ifNull(optLabel2.label());

            gen.loadLocal(tempStoreSI2);
            gen.ifNonNull(maybeTrueLabel.label());
            gen.getStaticField(BooleanValue.class, "FALSE", BooleanValue.class);
            gen.goTo(endLabel);

            mi.placeLabel(optLabel2);
            gen.loadLocal(tempStoreSI2);
            gen.ifNull(trueLabel.label());
            gen.getStaticField(BooleanValue.class, "FALSE", BooleanValue.class);
            gen.goTo(endLabel);


            mi.placeLabel(maybeTrueLabel);
        }

        // The operator is fixed at compile time, so bytecode is emitted for one branch only; an
        // unknown operator makes compilation fail rather than the generated code.
        switch (operator) {
        case Token.IS:
            gen.loadLocal(tempStoreSI1);
            gen.loadLocal(tempStoreSI2);
            gen.invokeInstanceMethod(NodeInfo.class, "isSameNodeInfo", NodeInfo.class);
            // isSameNodeInfo returns a primitive boolean, which BooleanValue.get turns into the
            // item result before skipping the TRUE block.
            gen.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
            gen.goTo(endLabel);
            break;
        case Token.PRECEDES:
            // GlobalOrderComparer.compare is negative when the first node comes earlier in global
            // order, so IFLT jumps to TRUE; e.g. a result of -1 gives TRUE, while 0 (same node) or
            // 1 pushes FALSE.
            gen.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            gen.loadLocal(tempStoreSI1);
            gen.loadLocal(tempStoreSI2);
            gen.invokeInstanceMethod(GlobalOrderComparer.class, "compare", Item.class, Item.class);
            gen.ifZCmp(Opcodes.IFLT, trueLabel.label());
            gen.getStaticField(BooleanValue.class, "FALSE", BooleanValue.class);
            gen.goTo(endLabel);
            break;
        case Token.FOLLOWS:
            gen.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            gen.loadLocal(tempStoreSI1);
            gen.loadLocal(tempStoreSI2);
            gen.invokeInstanceMethod(GlobalOrderComparer.class, "compare", Item.class, Item.class);
            // Mirror of PRECEDES: only a positive comparison result means the left node follows
            // the right.
            gen.ifZCmp(Opcodes.IFGT, trueLabel.label());
            gen.getStaticField(BooleanValue.class, "FALSE", BooleanValue.class);
            gen.goTo(endLabel);
            break;
            default:
            throw new UnsupportedOperationException("Unknown node identity test");
        }

        // Reached only by jumps, from the order tests or the both-empty case, because every case
        // of the switch ends in a jump to endLabel or a throw.
        mi.placeLabel(trueLabel);
        gen.getStaticField(BooleanValue.class, "TRUE", BooleanValue.class);

        // All paths meet here with one value on the stack, a BooleanValue or null; the locals are
        // released after the last instruction that reads them.
        mi.placeLabel(endLabel);
        mi.releaseLocal(tempStoreSI1);
        mi.releaseLocal(tempStoreSI2);

    }

    /**
     * Generate bytecode for evaluating the expression to a boolean
     *
     * @param compilerService
     * @param exp         the expression to be compiled
     * @throws CannotCompileException if for any reason the expression cannot be
     * compiled to bytecode
     */

    public void compileToBoolean(CompilerService compilerService, Expression exp)
             throws CannotCompileException {
                // Same structure as compileToItem, but every result is a primitive boolean: an
                // empty operand gives false instead of null, and the IS test leaves
                // isSameNodeInfo's result unwrapped.
                Expression h1 = ((IdentityComparison)exp).getOperands()[0];
        Expression h2 = ((IdentityComparison)exp).getOperands()[1];
        boolean emptyLeastValue = ((IdentityComparison)exp).isGenerateIdEmulation();
        int operator = ((IdentityComparison)exp).getOperator();
        Generator gen = compilerService.getCurrentGenerator();
        GeneratedMethodInfo mi = compilerService.getCurrentMethod();

        visitAnnotation(compilerService, "IdentityComparison-Boolean");
        compilerService.compileToItem(h1);
        gen.checkClass(NodeInfo.class);
        int tempStoreSI1 = mi.allocateLocal(SequenceIterator.class);
        gen.storeLocal(tempStoreSI1);

        LabelInfo optLabel = mi.newLabel("notNull0");
        LabelInfo optLabel1 = mi.newLabel("notNull1");
        LabelInfo endLabel = mi.newLabel("endIdCmp");
        final LabelInfo trueLabel = mi.newLabel("trueLab");

        // Without generate-id emulation, an empty left operand makes the test false and the right
        // operand is never evaluated.
        if (Cardinality.allowsZero(h1.getCardinality()) && !emptyLeastValue) {
            gen.loadLocal(tempStoreSI1);
            gen.ifNonNull(optLabel.label());
            gen.push(false);
            gen.goTo(endLabel);
            mi.placeLabel(optLabel);
        }

        compilerService.compileToItem(h2);
        gen.checkClass(NodeInfo.class);
        final int tempStoreSI2 = mi.allocateLocal(SequenceIterator.class);
        gen.storeLocal(tempStoreSI2);
        if (Cardinality.allowsZero(h2.getCardinality()) && !emptyLeastValue) {
            gen.loadLocal(tempStoreSI2);
            gen.ifNonNull(optLabel1.label());
            gen.push(false);
            gen.goTo(endLabel);
            mi.placeLabel(optLabel1);
        }
        // Same emptiness table as in compileToItem, with false pushed in place of
        // BooleanValue.FALSE and the shared trueLabel pushing true.
        if (emptyLeastValue){
            LabelInfo optLabel2 = mi.newLabel("firstIsNull");
            LabelInfo maybeTrueLabel = mi.newLabel("continueLab");
            gen.loadLocal(tempStoreSI1);
            gen.ifNull(optLabel2.label());

            gen.loadLocal(tempStoreSI2);
            gen.ifNonNull(maybeTrueLabel.label());
            gen.push(false);
            gen.goTo(endLabel);

            mi.placeLabel(optLabel2);
            gen.loadLocal(tempStoreSI2);
            gen.ifNull(trueLabel.label());
            gen.push(false);
            gen.goTo(endLabel);


            mi.placeLabel(maybeTrueLabel);

        }

        switch (operator) {
        case Token.IS:
            gen.loadLocal(tempStoreSI1);
            gen.loadLocal(tempStoreSI2);
            gen.invokeInstanceMethod(NodeInfo.class, "isSameNodeInfo", NodeInfo.class);
            gen.goTo(endLabel);
            break;
        case Token.PRECEDES:
            gen.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            gen.loadLocal(tempStoreSI1);
            gen.loadLocal(tempStoreSI2);
            gen.invokeInstanceMethod(GlobalOrderComparer.class, "compare", Item.class, Item.class);
            // Negative means the left node is earlier and jumps to true; zero or positive leaves
            // false.
            gen.ifZCmp(Opcodes.IFLT, trueLabel.label());
            gen.push(false);
            gen.goTo(endLabel);
            break;
        case Token.FOLLOWS:
            gen.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            gen.loadLocal(tempStoreSI1);
            gen.loadLocal(tempStoreSI2);
            gen.invokeInstanceMethod(GlobalOrderComparer.class, "compare", Item.class, Item.class);
            gen.ifZCmp(Opcodes.IFGT, trueLabel.label());
            gen.push(false);
            gen.goTo(endLabel);
            break;
            default:
            throw new UnsupportedOperationException("Unknown node identity test");
        }

        // Every true outcome shares this push of true, since endLabel expects exactly one boolean
        // on the stack from each path.
        mi.placeLabel(trueLabel);
        gen.push(true);

        mi.placeLabel(endLabel);
        mi.releaseLocal(tempStoreSI1);
        mi.releaseLocal(tempStoreSI2);

    }

}
