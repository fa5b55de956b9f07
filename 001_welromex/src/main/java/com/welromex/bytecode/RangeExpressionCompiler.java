/*
 * Generates bytecode that leaves a SequenceIterator over the integers from the first operand to
 * the second. When static analysis gives both operands integer bounds within the long range, each
 * operand is evaluated to a primitive long in a local, and the code either returns the empty
 * iterator or constructs a RangeIterator directly. Otherwise both operands are evaluated as
 * IntegerValue items, and RangeIterator.makeRangeIterator builds the iterator at run time.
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
import net.sf.saxon.expr.RangeExpression;
import net.sf.saxon.expr.RangeIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.IntegerValue;

/**
 * Code generator for a range expression "A to B"; when both operands' integer bounds are known
 * and fit in 64 bits, the operands are evaluated as primitive longs, otherwise
 * IntegerValue objects are passed to RangeIterator.makeRangeIterator.
 */
public class RangeExpressionCompiler extends ToIteratorCompiler {

  @Override
  public void compileToIterator(CompilerService compiler, Expression expression)
  throws CannotCompileException {
    RangeExpression range = (RangeExpression) expression;
    Generator ga = compiler.getCurrentGenerator();
    GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

    visitAnnotation(compiler, "RangeExpressionCompiler-Itr");
    Expression start = range.getOperands()[0];
    Expression end = range.getOperands()[1];
    boolean allLong = true;
    // A missing bounds array on either operand is enough to fall back to the object path.
    if (!is64bit(start.getIntegerBounds()) || !is64bit(end.getIntegerBounds())) {
      allLong = false;
    }
    if (allLong) {
      LabelInfo rangeReturn = methodInfo.newLabel("rangeReturn");

      int startVar = ga.newLocal(Type.LONG_TYPE);
      LabelInfo returnEmpty = methodInfo.newLabel("rangeReturnEmpty");
      // Both operands share one returnEmpty target, so an empty start or end skips straight to the
      // empty iterator without reaching the comparison.
      compiler.compileToPrimitive(start, long.class, new OnEmpty.UnwindAndJump(returnEmpty));
      ga.storeLocal(startVar);

      int endVar = ga.newLocal(Type.LONG_TYPE);
      compiler.compileToPrimitive(end, long.class, new OnEmpty.UnwindAndJump(returnEmpty));
      ga.storeLocal(endVar);

      ga.loadLocal(startVar);
      ga.loadLocal(endVar);
      LabelInfo startBeforeEnd = methodInfo.newLabel("startBeforeEnd");
      // jump if start <= end
      ga.ifCmp(Type.LONG_TYPE, Opcodes.IFLE, startBeforeEnd.label());
      // Reached only when start > end, as in 5 to 3, which yields the empty sequence; 3 to 5
      // branches ahead and builds RangeIterator(3, 5).
      ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
      ga.checkClass(SequenceIterator.class);
      ga.goTo(rangeReturn);

      methodInfo.placeLabel(returnEmpty);
      allocateStatic(compiler, EmptyIterator.getInstance());
      ga.goTo(rangeReturn);

      methodInfo.placeLabel(startBeforeEnd);

      // NEW then DUP keeps one reference after the constructor consumes the other, so every path
      // reaching rangeReturn leaves exactly one iterator on the stack.
      ga.newInstance(Type.getType(RangeIterator.class));
      ga.dup();
      ga.showLongVariable(compiler, "RangeExpression.start", startVar);
      ga.showLongVariable(compiler, "RangeExpression.end", endVar);
      ga.loadLocal(startVar);
      ga.loadLocal(endVar);
      ga.invokeConstructor(RangeIterator.class, long.class, long.class);
      methodInfo.placeLabel(rangeReturn);
    } else {
      compiler.compileToItem(start);
      ga.checkClass(IntegerValue.class);
      compiler.compileToItem(end);
      ga.checkClass(IntegerValue.class);
      ga.invokeStaticMethod(RangeIterator.class, "makeRangeIterator", IntegerValue.class, IntegerValue.class);
    }
  }

  private static boolean is64bit(IntegerValue[] bounds) {
    // Compares absolute values, so a bound of Long.MIN_VALUE, whose magnitude exceeds
    // Long.MAX_VALUE, is rejected. Bounds of [-5, 10] pass, and null bounds return false.
    return bounds != null && bounds[0].abs().compareTo(Long.MAX_VALUE) <= 0 && bounds[1].abs().compareTo(Long.MAX_VALUE) <= 0;
  }
}
