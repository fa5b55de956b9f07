/*
 * Emits bytecode that reads a variable reference at run time in one of four forms: as an iterator,
 * as a single item, as items pushed to the current receiver, or as a boolean. Every form begins
 * the same way. allocateStatic makes the variable's Binding available to the generated class, the
 * dynamic context is loaded after it, and Binding.evaluateVariable leaves the variable's Sequence
 * on the operand stack. The forms differ only in how they consume that Sequence. compileToBoolean
 * hands off to the superclass when the static type cannot settle the answer.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class VariableReferenceCompiler extends ToIteratorCompiler {

    public VariableReferenceCompiler() {
    }



    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        // The binding must be loaded before the context so the stack matches evaluateVariable's
        // order: the receiver first, then the XPathContext argument.
        Generator generator = compiler.getCurrentGenerator();
        Binding binding = ((VariableReference)expression).getBinding();
        visitAnnotation(compiler, "VariableReferenceCompiler-Iterator");
        allocateStatic(compiler, binding);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(Binding.class, "evaluateVariable", XPathContext.class);
        // iterate() turns the evaluated Sequence into the SequenceIterator that callers of this
        // form expect to find on the stack.
        generator.invokeInstanceMethod(Sequence.class, "iterate");
    }

    /**
     * Leaves one Item, or whatever SequenceTool.asItem gives for a non-item Sequence. A value that
     * already is an Item skips the conversion.
     */
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo notItem = methodInfo.newLabel("notItem");
        LabelInfo end = methodInfo.newLabel("endVarRef");
        Binding binding = ((VariableReference)expression).getBinding();
        visitAnnotation(compiler, "VariableReferenceCompiler-Item");
        allocateStatic(compiler, binding);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(Binding.class, "evaluateVariable", XPathContext.class);
        // The value is duplicated because ifNotInstance consumes the copy it tests, which leaves
        // the original for whichever path runs.
        generator.dup();
        generator.ifNotInstance(Item.class, notItem);
        // The cast lets later code treat the reference as an Item. Both paths reach the end label
        // with exactly one reference on the stack.
        generator.checkClass(Item.class);
        generator.goTo(end);

        methodInfo.placeLabel(notItem);
        // The value is a sequence rather than a single item: reduce it to an item
        generator.invokeStaticMethod(SequenceTool.class, "asItem", Sequence.class);
        methodInfo.placeLabel(end);
    }

    /**
     * Appends each item of the variable to the current SequenceReceiver, one append per item, and
     * leaves nothing on the stack afterwards.
     */
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Binding binding = ((VariableReference)expression).getBinding();
        visitAnnotation(compiler, "VariableReferenceCompiler-Push");
        allocateStatic(compiler, binding);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(Binding.class, "evaluateVariable", XPathContext.class);
        // The Sequence and its iterator go into locals so the loop can reload the iterator on
        // every pass while the stack stays free for each item.
        int actualVar = methodInfo.allocateLocal(Sequence.class);
        generator.storeLocal(actualVar);
        LabelInfo done = methodInfo.newLabel("doneVarRef");
        generator.loadLocal(actualVar);
        generator.invokeInstanceMethod(Sequence.class, "iterate");
        int itrVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(itrVar);

        // The loop head is placed here, so each pass calls next() again on the same iterator.
        LabelInfo loop = methodInfo.placeNewLabel("loopVarRef");
        generator.loadLocal(itrVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        // next() returns null when the items run out. The copy is consumed by the null test, and a
        // non-null item stays on the stack as the argument to append.
        generator.dup();
        generator.ifNull(done.label());
        compiler.generateGetReceiver();
        // The receiver is pushed after the item, so swap reorders the stack to receiver, then
        // item, as append(Item) requires.
        generator.swap();
        generator.invokeInstanceMethod(SequenceReceiver.class, "append", Item.class);
        generator.goTo(loop);

        methodInfo.placeLabel(done);
        // The null from the final next() call is still on the stack when control exits the loop,
        // and it must be popped.
        generator.pop();
        // Both locals are freed only after the loop, because the loop body reloads the iterator.
        methodInfo.releaseLocal(itrVar);
        methodInfo.releaseLocal(actualVar);
    }

    /**
     * Emits a direct effective-boolean test when the variable holds at most one item whose type is
     * known to be either all nodes or never a node. For example, a variable typed xs:boolean?
     * compiles to a null test followed by getBooleanValue.
     */
    public void compileToBoolean(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Binding binding = ((VariableReference)expression).getBinding();
        TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();
        visitAnnotation(compiler, "VariableReferenceCompiler-toBoolean");
        ItemType type = expression.getItemType(typeHierarchy);

        // The relationship is the one between the variable's static item type and node().
        int relationship = typeHierarchy.relationship(type, AnyNodeTest.getInstance());
        // same type or subsumed by node()
        boolean isNode = (relationship == TypeHierarchy.SAME_TYPE || relationship == TypeHierarchy.SUBSUMED_BY);
        // disjoint from node()
        boolean isNotNode = (relationship == TypeHierarchy.DISJOINT);
        // Any other relationship, such as a type like item() that is wider than node(), leaves the
        // kind of item undecided at compile time.
        boolean dontKnow = !isNode && !isNotNode;


        // A value that may hold several items, or whose kind is undecided, takes the general path
        // of the superclass.
        if (Cardinality.allowsMany(expression.getCardinality()) ||
                dontKnow) {
            super.compileToBoolean(compiler, expression);
            return;
        }

        allocateStatic(compiler, binding);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(Binding.class, "evaluateVariable", XPathContext.class);
        // asItem reduces the Sequence to a single Item, and that Item is the one tested below.
        generator.invokeStaticMethod(SequenceTool.class, "asItem", Sequence.class);
        LabelInfo end = methodInfo.newLabel("end");
        // If the variable may be empty, a null item gives false: the null copy is popped, false is
        // pushed, and control jumps to the end.
        if (Cardinality.allowsZero(expression.getCardinality())) {
            LabelInfo notNull = methodInfo.newLabel("notNull");
            generator.dup();
            generator.ifNonNull(notNull.label());
            generator.pop();
            generator.push(false);
            generator.goTo(end);
            methodInfo.placeLabel(notNull);
        }

        if (isNode) {
            // A single node always has effective boolean value true, so the item on the stack
            // is dropped without being inspected.
            generator.pop();
            generator.push(true);
        } else {
            // Values typed as xs:boolean are read directly. Other atomic values apply their own
            // effectiveBooleanValue rule.
            if (typeHierarchy.isSubType(type, BuiltInAtomicType.BOOLEAN)) {
                generator.checkClass(BooleanValue.class);
                generator.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");                
            } else {
                generator.checkClass(AtomicValue.class);
                generator.invokeInstanceMethod(AtomicValue.class, "effectiveBooleanValue");
            }
        }

        // Every path reaches this label with a single boolean on the stack.
        methodInfo.placeLabel(end);

    }
}
