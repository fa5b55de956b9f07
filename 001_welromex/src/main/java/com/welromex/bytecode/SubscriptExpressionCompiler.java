/*
 * Generates bytecode that picks the item at a one-based subscript from a sequence, leaving that
 * item on the stack, or null when no such item exists. At run time each path chooses among three
 * ways to reach the item. It can do a positional lookup on a MemoClosure progressive iterator,
 * materialize a grounded iterator and index the resulting value, or wrap the iterator in a
 * TailIterator and read its first item. A whole-number literal subscript is folded into constants.
 * Any other subscript is evaluated to an int, checked and kept in a local that is released where
 * all paths meet.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.GroundedIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler for SubscriptExpression
 */
public class SubscriptExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(/*@NotNull*/ CompilerService compiler, Expression operand)
            throws CannotCompileException {
        Expression sequence = ((SubscriptExpression)operand).getBaseExpression();
        Expression subscript = ((SubscriptExpression)operand).getSubscriptExpression();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo method = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        visitAnnotation(compiler, "itemAt");
        visitLineNumber(compiler, gen, operand);

        // Fast path: a literal that is a whole number fixes the position at compile time, so no
        // subscript code or range checks are emitted. Other literals fall through to the general
        // code below.
        if (subscript instanceof Literal) {
            // the subscript is a numeric literal, we can handle it more efficiently

            GroundedValue val = ((Literal)subscript).getValue();
            if ((val instanceof NumericValue) && ((NumericValue)val).isWholeNumber()) {
                LabelInfo grounded = method.newLabel("grounded");
                LabelInfo memo = method.newLabel("memo");
                LabelInfo end = method.newLabel("end");

                int subs;
                try {
                    subs = (int) ((NumericValue)val).longValue();
                } catch (XPathException err) {
                    throw new AssertionError();
                }

                // Compile code to return the item at the given position in the operand expression

                compiler.compileToIterator(sequence);       // Iterator on stack
                gen.dup();                                  // two copies
                // ifInstance consumes one of the two copies, so each branch still has the iterator
                // on the stack.
                gen.ifInstance(MemoClosure.ProgressiveIterator.class, memo);

                gen.dup();
                gen.invokeInstanceMethod(SequenceIterator.class, "getProperties");
                gen.push(SequenceIterator.GROUNDED);
                gen.math(Opcodes.IAND, Type.INT_TYPE);
                // The GROUNDED property bit is masked out; a non-zero result means the iterator
                // can be materialized as a value and indexed directly.
                gen.ifZCmp(Opcodes.IFNE, grounded.label());

                // Neither special kind applies here. TailIterator.make takes the one-based
                // position, so for subs = 3 the first item it returns is the third. The swap
                // brings the tail iterator back on top so it can be closed, leaving only the item.
                gen.push(subs);
                gen.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
                gen.dup();
                gen.invokeInstanceMethod(SequenceIterator.class, "next");
                gen.swap();
                gen.invokeInstanceMethod(SequenceIterator.class, "close");
                gen.goTo(end);

                method.placeLabel(memo);      // memo closure
                gen.checkClass(MemoClosure.ProgressiveIterator.class);
                gen.push(subs - 1);    // zero-based
                gen.invokeInstanceMethod(MemoClosure.ProgressiveIterator.class,
                        "itemAt", Integer.TYPE);
                gen.goTo(end);

                method.placeLabel(grounded);          // grounded iterator
                gen.checkClass(GroundedIterator.class);
                gen.invokeInstanceMethod(GroundedIterator.class, "materialize");
                gen.push(subs - 1);    // zero-based
                gen.invokeInstanceMethod(GroundedValue.class, "itemAt", Integer.TYPE);
                method.placeLabel(end);
                // done
                return;
            }
        }

        LabelInfo isNull = method.newLabel("returnEmpty");
        LabelInfo isNullPop = method.newLabel("popAndReturnEmpty");
        LabelInfo end = method.newLabel("end");

        // An integer-typed subscript whose upper bound is known to fit an int is compiled straight
        // to a primitive int. If it yields the empty sequence, the stack is unwound and control
        // jumps to isNull.
        if (th.isSubType(subscript.getItemType(th), BuiltInAtomicType.INTEGER)) {
            IntegerValue[] bounds = subscript.getIntegerBounds();
            if (bounds != null && bounds[1].compareTo((long) Integer.MAX_VALUE) <= 0) {
                compiler.compileToPrimitive(subscript, Integer.TYPE, new OnEmpty.UnwindAndJump(isNull));
            } else {
                // Without a usable bound the subscript is fetched as an item. Anything that is not
                // a NumericValue, and any value above Integer.MAX_VALUE, goes to isNullPop, which
                // discards the copy still left on the stack.
                compiler.compileToItem(subscript);
                LabelInfo notEmpty = method.newLabel("notEmpty");
                gen.dup();
                gen.ifInstance(NumericValue.class, notEmpty);
                gen.goTo(isNullPop);
                method.placeLabel(notEmpty);
                gen.checkClass(NumericValue.class);
                gen.dup();
                gen.push((long) Integer.MAX_VALUE);
                gen.invokeInstanceMethod(NumericValue.class,
                        "compareTo", Long.TYPE);
                gen.ifZCmp(Opcodes.IFGT, isNullPop.label());
                // convert to a longValue (a machine integer)
                gen.invokeInstanceMethod(NumericValue.class, "longValue");
                gen.cast(Type.LONG_TYPE, Type.INT_TYPE);
            }
        } else {
            // A subscript not known to be an integer gets the same checks plus a whole-number
            // test. For example, 2.5 selects nothing rather than being truncated to 2.
            compiler.compileToItem(subscript);
            LabelInfo notEmpty = method.newLabel("notEmpty");
            gen.dup();
            gen.ifInstance(NumericValue.class, notEmpty);
            gen.goTo(isNullPop);
            method.placeLabel(notEmpty);
            gen.checkClass(NumericValue.class);
            gen.dup();
            gen.push((long) Integer.MAX_VALUE);
            gen.invokeInstanceMethod(NumericValue.class,
                    "compareTo", Long.TYPE);
            gen.ifZCmp(Opcodes.IFGT, isNullPop.label());
            // test whether it is an integer value
            gen.dup();
            gen.invokeInstanceMethod(NumericValue.class, "isWholeNumber");
            gen.ifFalse(isNullPop);
            // convert to a longValue (a machine integer)
            gen.invokeInstanceMethod(NumericValue.class, "longValue");
            gen.cast(Type.LONG_TYPE, Type.INT_TYPE);
        }

        LabelInfo nonZero = method.newLabel("nonZero");
        LabelInfo memo = method.newLabel("memo");
        LabelInfo grounded = method.newLabel("grounded");

        // After the test k holds the zero-based index, so subscript 1 gives k = 0.
        int k = method.allocateLocal(Integer.TYPE);
        // The int is kept in a local because it is needed again after the sequence iterator has
        // been pushed on top of it.
        gen.storeLocal(k);
        gen.loadLocal(k);
        // Subscripts of zero or less select nothing. The test consumes the loaded value, so isNull
        // is reached with an empty stack.
        gen.ifZCmp(Opcodes.IFLE, isNull.label());
        gen.iinc(k, -1);   // subtract 1 for Saxon one-based numbering

        compiler.compileToIterator(sequence);
        gen.loadLocal(k);
        // Subscript 1 (k = 0) needs no lookup: the first next() on the fresh iterator returns the
        // item.
        gen.ifZCmp(Opcodes.IFNE, nonZero.label());
        gen.invokeInstanceMethod(SequenceIterator.class, "next");
        gen.goTo(end);

        method.placeLabel(nonZero);

        gen.dup();
        gen.ifInstance(MemoClosure.ProgressiveIterator.class, memo);

        gen.dup();
        gen.invokeInstanceMethod(SequenceIterator.class, "getProperties");
        gen.push(SequenceIterator.GROUNDED);
        gen.math(Opcodes.IAND, Type.INT_TYPE);
        gen.ifZCmp(Opcodes.IFNE, grounded.label());

        // TailIterator.make wants the one-based position again, and k + 1 restores it. Subscript 3
        // gives k = 2, so make is called with 3.
        gen.loadLocal(k);
        gen.push(1);
        gen.math(Opcodes.IADD, Type.INT_TYPE);
        gen.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
        gen.dup();
        gen.invokeInstanceMethod(SequenceIterator.class, "next");
        gen.swap();
        gen.invokeInstanceMethod(SequenceIterator.class, "close");
        gen.goTo(end);

        method.placeLabel(isNullPop);                // subscript is out-of-bounds or NaN
        // isNullPop is entered with one stale value on the stack and drops it before falling
        // through into isNull, which expects nothing left over; both then yield null.
        gen.pop();

        method.placeLabel(isNull);                   // subscript is out-of-bounds or NaN
        gen.pushNull();
        gen.goTo(end);

        method.placeLabel(memo);      // memo closure
        gen.checkClass(MemoClosure.ProgressiveIterator.class);
        // k is already zero-based here, matching what itemAt expects.
        gen.loadLocal(k);
        gen.invokeInstanceMethod(MemoClosure.ProgressiveIterator.class,
                "itemAt", Integer.TYPE);
        gen.goTo(end);


        method.placeLabel(grounded);          // grounded iterator
        gen.checkClass(GroundedIterator.class);
        gen.invokeInstanceMethod(GroundedIterator.class, "materialize");
        gen.loadLocal(k);
        gen.invokeInstanceMethod(GroundedValue.class, "itemAt", Integer.TYPE);

        method.placeLabel(end);
        // Every path converges on end, so the local is released once, after its last use.
        method.releaseLocal(k);
    }
}
