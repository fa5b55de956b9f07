/*
 * Derives the item, push and boolean forms of an expression from the SequenceIterator that
 * compileToIterator leaves on the operand stack. compileToItem reads only the first item.
 * compileToPush loops over the iterator, appending each item to the current receiver until next
 * returns null. compileToBoolean reads the first item and branches on its runtime type to get an
 * effective boolean value. For atomic values it reads one more item and throws FORG0006 if a
 * second item exists. The local variables these methods allocate are released after their last
 * label is placed.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * ToIteratorCompiler is a base class for a category of ExpressionCompilers,
 * defining multiple items rather than a single item.
 */
public abstract class ToIteratorCompiler extends ExpressionCompiler {

    /**
     * Perform compilation when the result of the expression is to be expressed as a single item
     *
     * @param compiler The compilation context
     * @param expression the expression to be compiled
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          if compilation is not possible
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        compiler.compileToIterator(expression);
        // next yields the first item, or null when the sequence is empty, which matches the
        // null-as-empty convention of the item form. Any further items are never read.
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ToIteratorCompilerPush");
        compileToIterator(compiler, expression);
        // The iterator is held in a local because every pass of the loop reloads it.
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);
        LabelInfo done = methodInfo.newLabel("doneToItr");
        // placeNewLabel fixes loop here, at the top of each pass, so that goTo(loop) re-runs next.
        LabelInfo loop = methodInfo.placeNewLabel("loop");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // One copy of the item is consumed by the null test. The other is passed to append, or is
        // left as the null end marker when the jump to done is taken.
        ga.dup();
        ga.ifNull(done.label());
        compiler.generateGetReceiver();
        // swap puts the receiver under the item, giving receiver, item, locationId, 2 in the order
        // append(Item, int, int) takes them.
        ga.swap();
        ga.push(expression.getLocationId());
        ga.push(2);
        ga.invokeInstanceMethod(SequenceReceiver.class, "append", Item.class,
                int.class, int.class);
        ga.goTo(loop);
        methodInfo.placeLabel(done);
        // Removes the leftover null from the final next call, leaving the stack empty.
        ga.pop();
        methodInfo.releaseLocal(iterVar);

    }


    /**
     * A node as the first item gives true at once. An atomic first item only decides the result if
     * no second item follows. When the cardinality allows many, each atomic branch jumps to
     * checkNoMoreItems instead of end, with its boolean on the stack.
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

        LabelInfo end = methodInfo.newLabel("endToIterB");
        LabelInfo checkNoMoreItems = methodInfo.newLabel("checkNoMoreItems");
        LabelInfo error = methodInfo.newLabel("error");
        LabelInfo returnFalse = methodInfo.newLabel("false");

        // Set by any branch that jumps to checkNoMoreItems, so that block is emitted only when
        // something targets it.
        boolean needToCheckForMore = false;

        visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(" + expression.toString() + ")");
        compileToIterator(compiler, expression);
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        // One copy of the iterator is stored for the second next call in the check block, and the
        // other is consumed by the first next.
        ga.dup();
        ga.storeLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        int itemVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(itemVar);

        if (Cardinality.allowsZero(expression.getCardinality())) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test if empty");
            LabelInfo notEmptySequence = methodInfo.newLabel("notEmptySequence");
            ga.loadLocal(itemVar);
            ga.ifNonNull(notEmptySequence.label());
            // An empty sequence gives false before any type test runs.
            ga.push(false);
            ga.goTo(end);
            methodInfo.placeLabel(notEmptySequence);
        }

        // a type relationship of 4 means the two types are disjoint
        if (th.relationship(expression.getItemType(th), BuiltInAtomicType.BOOLEAN) != TypeHierarchy.DISJOINT) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test boolean value");
            ga.loadLocal(itemVar);
            LabelInfo notBoolean = methodInfo.newLabel("notBoolean");
            // A non-boolean item jumps to notBoolean with an empty stack. Otherwise the boolean's
            // own value becomes the result.
            ga.ifNotInstance(BooleanValue.class, notBoolean);
            ga.loadLocal(itemVar);
            ga.checkClass(BooleanValue.class);
            ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            if (Cardinality.allowsMany(expression.getCardinality())) {
                needToCheckForMore = true;
                ga.goTo(checkNoMoreItems);
            } else {
                ga.goTo(end);
            }
            methodInfo.placeLabel(notBoolean);
        }

        if (th.relationship(expression.getItemType(th), BuiltInAtomicType.NUMERIC) != TypeHierarchy.DISJOINT) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test numeric value");
            ga.loadLocal(itemVar);
            LabelInfo notNumeric = methodInfo.newLabel("notNumeric");
            ga.ifNotInstance(NumericValue.class, notNumeric);
            // The NaN test is emitted only when the static type could be double or float. A NaN
            // item yields false directly, ahead of the comparison with zero.
            if (th.relationship(expression.getItemType(th), BuiltInAtomicType.DOUBLE) != TypeHierarchy.DISJOINT
                    || th.relationship(expression.getItemType(th), BuiltInAtomicType.FLOAT) != TypeHierarchy.DISJOINT) {
                visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test for NaN");
                ga.loadLocal(itemVar);
                ga.checkClass(AtomicValue.class);
                ga.invokeInstanceMethod(AtomicValue.class, "isNaN");
                LabelInfo notNaN = methodInfo.newLabel("notNaN");
                ga.ifFalse(notNaN);
                ga.push(false);
                if (Cardinality.allowsMany(expression.getCardinality())) {
                    needToCheckForMore = true;
                    ga.goTo(checkNoMoreItems);
                } else {
                    ga.goTo(end);
                }
                methodInfo.placeLabel(notNaN);

            }
            ga.loadLocal(itemVar);
            ga.checkClass(NumericValue.class);
            ga.push(0L);
            // compareTo(0L) returns 0 exactly when the number equals zero. So 0.0 jumps to
            // numericZero and pushes false, while -3 gives a non-zero result and pushes true.
            ga.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
            LabelInfo numericZero = methodInfo.newLabel("numericZero");
            ga.ifZCmp(Opcodes.IFEQ, numericZero.label());
            ga.push(true);
            if (Cardinality.allowsMany(expression.getCardinality())) {
                needToCheckForMore = true;
                ga.goTo(checkNoMoreItems);
            } else {
                ga.goTo(end);
            }
            methodInfo.placeLabel(numericZero);
            ga.push(false);
            if (Cardinality.allowsMany(expression.getCardinality())) {
                needToCheckForMore = true;
                ga.goTo(checkNoMoreItems);
            } else {
                ga.goTo(end);
            }
            methodInfo.placeLabel(notNumeric);
        }

        if (th.relationship(expression.getItemType(th), BuiltInAtomicType.STRING) != TypeHierarchy.DISJOINT
                || th.relationship(expression.getItemType(th), BuiltInAtomicType.ANY_URI) != TypeHierarchy.DISJOINT
                || th.relationship(expression.getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC) != TypeHierarchy.DISJOINT) {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test string value");
            ga.loadLocal(itemVar);
            LabelInfo notString = methodInfo.newLabel("notString");
            // String, anyURI and untypedAtomic items share this StringValue test.
            ga.ifNotInstance(StringValue.class, notString);
            ga.loadLocal(itemVar);
            ga.checkClass(StringValue.class);
            ga.invokeInstanceMethod(StringValue.class, "isZeroLength");
            // not flips isZeroLength, so "" gives false and "x" gives true.
            ga.not();
            if (Cardinality.allowsMany(expression.getCardinality())) {
                needToCheckForMore = true;
                ga.goTo(checkNoMoreItems);
            } else {
                ga.goTo(end);
            }
            methodInfo.placeLabel(notString);
        }

        // The static relationship to node types picks the code emitted. SAME_TYPE or SUBSUMED_BY
        // means any item reaching here is a node. DISJOINT means none can be, so only the error
        // jump is needed. Any other relationship needs a runtime instance test.
        int relToNode = th.relationship(expression.getItemType(th), AnyNodeTest.getInstance());
        if (relToNode == TypeHierarchy.SAME_TYPE || relToNode == TypeHierarchy.SUBSUMED_BY) {
            // The item is definitely a node, so we return true
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): node exists");
            // No check for further items is needed, because a first item that is a node makes the
            // value true whatever follows.
            ga.push(true);
            ga.goTo(end);
        } else if (relToNode == TypeHierarchy.DISJOINT) {
            // The item cannot be a node, so we go to the code that generates an error
            ga.goTo(error);
        } else {
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): test node existence");
            ga.loadLocal(itemVar);
            // An item that is not a node goes to error with an empty stack.
            ga.ifNotInstance(NodeInfo.class, error);
            ga.push(true);
            ga.goTo(end);
        }

        if (needToCheckForMore) {
            //  if there might be more than one item, we have to check this
            visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): check no more items");
            methodInfo.placeLabel(checkNoMoreItems);
            ga.loadLocal(iterVar);
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            // If the second next returns null, the sequence had one item, and the boolean already
            // on the stack is the result at end.
            ga.ifNull(end.label());
            // A second item exists: the boolean is dropped and execution falls into the error
            // block. For example, (true(), 1) raises FORG0006.
            ga.pop();
        }
        // Every path into error arrives with an empty stack: the node checks, the DISJOINT jump,
        // and the fall-through from the check block.
        methodInfo.placeLabel(error);

        XPathException err = new XPathException("Effective boolean value is not defined", "FORG0006");
        err.setLocator(expression);
        allocateStatic(compiler, err);
        ga.throwException();
        methodInfo.placeLabel(returnFalse);
        // This push is never executed after the throw. It keeps the fall-through into end carrying
        // the same single boolean as every jump to end.
        ga.push(false);
        visitAnnotation(compiler, "ToIteratorCompiler.compileToBoolean(): return");
        methodInfo.placeLabel(end);

        // Both locals are released only after end, when no branch reads them any longer.
        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(itemVar);
    }

}
