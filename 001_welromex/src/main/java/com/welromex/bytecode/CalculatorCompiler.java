/*
 * Emits JVM bytecode for XPath arithmetic on two values already on the operand stack, with the
 * left operand beneath the right, and leaves one result value in their place. Each nested subclass
 * covers one operator for one family of operand types: integer, double, float, decimal or any
 * atomic type. The typed variants cast the operands and then call value methods or primitive
 * arithmetic directly. The decimal variants test at run time whether both operands are
 * IntegerValue and take an integer path if so, while the Any variants ask Saxon for a Calculator
 * chosen from the operands' primitive types. Several variants borrow labels and locals from the
 * compiler service's current method.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.Callback;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

//
// Defines some helper methods for use generating calculator arithmetic.
//
//

public abstract class CalculatorCompiler {

	/**
	 * Most subclasses pass this on or call it for labels, locals and annotations, so
	 * setCompilerService must run before compute.
	 */
	CompilerService compiler;
	Expression oper0;
	Expression oper1;

	public CalculatorCompiler(){
		super();
	}

	public void setCompilerService(CompilerService compiler){
		this.compiler = compiler;
	}

	public void setExpressions(Expression oper0, Expression oper1){
		this.oper0 = oper0;
		this.oper1 = oper1;
	}

	/**
	 * Must consume the two operand values on the stack, left beneath right, and leave exactly one
	 * result; variants that can raise XPath errors use locator to report them.
	 */
	public abstract void compute(Generator ga, SourceLocator locator);

	public static class IntegerPlusInteger extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"IntPlusCalculator-0");
				// Only one swap happens, so the right operand becomes the receiver and the left
				// the argument; plus commutes, so 2 + 3 still yields 5.
				ga.checkClass(IntegerValue.class);
				ga.swap();
				ga.checkClass(IntegerValue.class);
				ga.invokeInstanceMethod(IntegerValue.class,
						"plus",
						IntegerValue.class);
		}
	}

	public static class IntegerMinusInteger extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"IntMinusCalculator-0");
				ga.checkClass(IntegerValue.class);
				ga.swap();
				ga.checkClass(IntegerValue.class);
				// The second swap restores left-under-right order so the left operand is the
				// receiver: 7 - 2 runs as 7.minus(2) and gives 5, not -5.
				ga.swap();
				ga.invokeInstanceMethod(IntegerValue.class,
						"minus",
						IntegerValue.class);
		}
	}

	public static class IntegerTimesInteger extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"IntTimesCalculator-0");
				ga.checkClass(IntegerValue.class);
				ga.swap();
				ga.checkClass(IntegerValue.class);
				// As with plus, the receiver is the right operand, which is harmless because
				// multiplication commutes.
				ga.invokeInstanceMethod(IntegerValue.class,
						"times",
						IntegerValue.class);
		}
	}

	public static class IntegerDivInteger extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"IntDivCalculator-0");
				ga.checkClass(IntegerValue.class);
				ga.swap();
				ga.checkClass(IntegerValue.class);
				// Swapping back makes the left operand the receiver, because the order of the
				// operands matters for division.
				ga.swap();
				ga.invokeInstanceMethod(IntegerValue.class,
						"div",
						IntegerValue.class);
		}
	}

	public static class IntegerModInteger extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"IntModCalculator-0");
				ga.checkClass(IntegerValue.class);
				ga.swap();
				ga.checkClass(IntegerValue.class);
				// Order is restored as for div, so 7 mod 3 runs as 7.mod(3).
				ga.swap();
				ga.invokeInstanceMethod(IntegerValue.class,
						"mod",
						IntegerValue.class);
		}
	}

	public static class IntegerIdivInteger extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"IntIdivCalculator-0");
				ga.checkClass(IntegerValue.class);
				ga.swap();
				ga.checkClass(IntegerValue.class);
				// Order is restored as for div, so the left operand is the dividend.
				ga.swap();
				ga.invokeInstanceMethod(IntegerValue.class,
						"idiv",
						IntegerValue.class);
		}
	}

	// "operator" is the generic int opcode; math() selects the typed variant from the given type.
	private static void doubleArithmetic(Generator ga, int operator) {
				// Each double takes two stack slots, so dup2X1/pop2 and dup2X2/pop2 stand in for
				// swap: [a, b] becomes [a, db], then [db, a], then [db, da], and finally [da, db],
				// which keeps the left value below the right for math.
				ga.checkClass(NumericValue.class);
				ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
				ga.dup2X1();
				ga.pop2();
				ga.checkClass(NumericValue.class);
				ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
				ga.dup2X2();
				ga.pop2();
				ga.math(operator, Type.DOUBLE_TYPE);
				// The new reference must sit below the double argument. The two dupX2 calls turn
				// [r, obj] into [obj, obj, r, obj], and pop drops the top copy, which leaves the
				// order the constructor call expects.
				ga.newInstance(Type.getType(DoubleValue.class));
				ga.dupX2();
				ga.dupX2();
				ga.pop();
				ga.invokeConstructor(DoubleValue.class, double.class);
	}

	public static class DoublePlusDouble extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"DoublePlusDoubleCalculator-0");
				doubleArithmetic(ga, Opcodes.IADD);
		}
	}

	public static class DoubleMinusDouble extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"DoubleMinusDoubleCalculator-0");
				doubleArithmetic(ga, Opcodes.ISUB);
		}
	}

	public static class DoubleTimesDouble extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"DoubleTimesDoubleCalculator-0");
				doubleArithmetic(ga, Opcodes.IMUL);
		}
	}

	public static class DoubleDivDouble extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"DoubleDivDoubleCalculator-0");
				// DDIV raises no error for a zero divisor: 1.0 div 0.0 yields positive infinity
				// and 0.0 div 0.0 yields NaN.
				doubleArithmetic(ga, Opcodes.IDIV);
		}
	}

	public static class DoubleModDouble extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				ExpressionCompiler.visitAnnotation(compiler,"DoubleModDoubleCalculator-0");
				// DREM keeps the sign of the left operand, so -7.0 mod 2.0 gives -1.0.
				doubleArithmetic(ga, Opcodes.IREM);
		}
	}

	// "operator" is the generic int opcode; math() selects the typed variant from the given type.
	private static void floatArithmetic(Generator ga, int operator) {
				// Floats take one slot each, so plain swaps are enough: [a, b] becomes [a, fb],
				// then [fb, a], then [fb, fa], and finally [fa, fb], with the left value beneath
				// the right.
				ga.checkClass(NumericValue.class);
				ga.invokeInstanceMethod(NumericValue.class, "getFloatValue");
				ga.swap();
				ga.checkClass(NumericValue.class);
				ga.invokeInstanceMethod(NumericValue.class, "getFloatValue");
				ga.swap();
				ga.math(operator, Type.FLOAT_TYPE);
				// dupX1 followed by swap turns [r, obj] into [obj, obj, r], so the constructor
				// consumes one reference and the result and leaves a single FloatValue.
				ga.newInstance(Type.getType(FloatValue.class));
				ga.dupX1();
				ga.swap();
				ga.invokeConstructor(FloatValue.class, float.class);
	}

	public static class FloatPlusFloat extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				// Unlike the integer and double variants, the float variants emit no annotation
				// and never read the compiler service.
				floatArithmetic(ga, Opcodes.IADD);
		}
	}

	public static class FloatMinusFloat extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				floatArithmetic(ga, Opcodes.ISUB);
		}
	}

	public static class FloatTimesFloat extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				floatArithmetic(ga, Opcodes.IMUL);
		}
	}

	public static class FloatDivFloat extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				floatArithmetic(ga, Opcodes.IDIV);
		}
	}

	public static class FloatModFloat extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				floatArithmetic(ga, Opcodes.IREM);
		}
	}

	public static class FloatIdivFloat extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {

			// Both operands are parked in locals so each one can be tested several times. The
			// checks run in this order: zero divisor, left NaN, left infinite, right NaN, and only
			// then is the division emitted.
			GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
			ExpressionCompiler.visitAnnotation(compiler, "FloatIdivFloatCalculator");
			LabelInfo notZero = methodInfo.newLabel("notZero");
			LabelInfo notNan = methodInfo.newLabel("notNan");
			LabelInfo end = methodInfo.newLabel("end");
			LabelInfo bOK = methodInfo.newLabel("bOK");
			LabelInfo aOK = methodInfo.newLabel("aOK");
			int oper0 = methodInfo.allocateLocal(NumericValue.class);
			int oper1 = methodInfo.allocateLocal(NumericValue.class);
			// The right operand is on top, so it is cast and stored first.
			ga.checkClass(NumericValue.class);
			ga.storeLocal(oper1);
			ga.checkClass(NumericValue.class);
			ga.storeLocal(oper0);
			ga.loadLocal(oper0);
			ga.invokeInstanceMethod(NumericValue.class,"getFloatValue");
			int floatA = methodInfo.allocateLocal(Float.TYPE);
			ga.storeLocal(floatA);
			ga.loadLocal(oper1);
			ga.invokeInstanceMethod(NumericValue.class,"getFloatValue");
			int floatB = methodInfo.allocateLocal(Float.TYPE);
			ga.storeLocal(floatB);

			ga.loadLocal(floatB);
			ga.push(0f);
			// Compares floatB with 0.0f and jumps past the error when they differ; both 5 idiv 0
			// and 5 idiv -0.0 compare equal to zero and reach FOAR0001.
			ga.ifCmp(Type.getType(float.class), Opcodes.IFNE, notZero.label());
			ExpressionCompiler.throwXPathException(compiler, "Integer division by zero", "FOAR0001", locator, false);
			// Each error branch ends by jumping to end, so no error path falls through into the
			// next check.
			ga.goTo(end.label());
			methodInfo.placeLabel(notZero);
			ga.loadLocal(floatA);
			ga.invokeStaticMethod(Float.class, "isNaN", float.class);
			ga.ifFalse(notNan);
			ExpressionCompiler.throwXPathException(compiler, "First operand of idiv is NaN or infinity", "FOAR0002", locator, false);
			ga.goTo(end.label());
			methodInfo.placeLabel(notNan);
			ga.loadLocal(floatA);
			ga.invokeStaticMethod(Float.class, "isInfinite", float.class);
			ga.ifFalse(aOK);
			ExpressionCompiler.throwXPathException(compiler, "First operand of idiv is NaN or infinity", "FOAR0002", locator, false);
			ga.goTo(end.label());
			methodInfo.placeLabel(aOK);

			ga.loadLocal(floatB);
			ga.invokeStaticMethod(Float.class, "isNaN", float.class);
			ga.ifFalse(bOK);
			ExpressionCompiler.throwXPathException(compiler, "Second operand of idiv is NaN or infinity", "FOAR0002", locator, false);
			ga.goTo(end.label());
			methodInfo.placeLabel(bOK);
			// divide as floats, then convert the quotient to an integer
			ga.newInstance(FloatValue.class);
			ga.dup();
			ga.loadLocal(floatA);
			ga.loadLocal(floatB);
			ga.math(Opcodes.IDIV, Type.FLOAT_TYPE);
			ga.invokeConstructor(FloatValue.class, float.class);
			// The converter pushed here lands below the FloatValue after the swap, so convert
			// receives the FloatValue as its argument; 7.5 idiv 2 divides to 3.75 before this
			// conversion, and asAtomic unwraps the ConversionResult.
			ExpressionCompiler.allocateStatic(compiler, Converter.FLOAT_TO_INTEGER);
			ga.swap();
			ga.invokeInstanceMethod(Converter.FloatToInteger.class, "convert", AtomicValue.class);
			ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
			methodInfo.placeLabel(end);
			// The four locals are handed back once all the code is laid out, so later code in the
			// same method can reuse their slots.
			methodInfo.releaseLocal(floatA);
			methodInfo.releaseLocal(floatB);
			methodInfo.releaseLocal(oper0);
			methodInfo.releaseLocal(oper1);
		}
	}

	/**
	 * integerMethod names the IntegerValue method used when both operands are integers, and
	 * decimalMethod names the BigDecimal method used otherwise. For 2 + 3 the result stays the
	 * integer 5 through plus; for 2 + 3.5 the second test fails, and a new DecimalValue of 2 added
	 * to 3.5 gives 5.5.
	 */
	private static void decimalArithmetic(CompilerService compiler, Generator ga, String integerMethod, String decimalMethod) {
			// try Integer then BigDecimal operation.
			// pass two operand values in
			GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
			LabelInfo notInteger = methodInfo.newLabel("notInteger");
			LabelInfo end = methodInfo.newLabel("endCalc");
			int oper0 = methodInfo.allocateLocal(NumericValue.class);
			int oper1 = methodInfo.allocateLocal(NumericValue.class);
			ga.checkClass(NumericValue.class);
			// The right operand is on top of the stack, so it is cast and stored into oper1 before
			// oper0.
			ga.storeLocal(oper1);
			ga.checkClass(NumericValue.class);
			ga.storeLocal(oper0);
			ga.loadLocal(oper0);
			// If either operand is not an IntegerValue, both go to the decimal path.
			ga.ifNotInstance(IntegerValue.class, notInteger);
			ga.loadLocal(oper1);
			ga.ifNotInstance(IntegerValue.class, notInteger);
			// both args are Integers
			ga.loadLocal(oper0);
			ga.checkClass(IntegerValue.class);
			ga.loadLocal(oper1);
			ga.checkClass(IntegerValue.class);
			ga.invokeInstanceMethod(IntegerValue.class, integerMethod, IntegerValue.class);
			ga.goTo(end);
			methodInfo.placeLabel(notInteger);
			// The new object and its copy are pushed before the operands so they stay beneath the
			// BigDecimal result for the constructor call.
			ga.newInstance(Type.getType(DecimalValue.class));
			ga.dup();
			ga.loadLocal(oper0);
			ga.checkClass(NumericValue.class);
			ga.invokeInstanceMethod(NumericValue.class, "getDecimalValue");
			ga.loadLocal(oper1);
			ga.checkClass(NumericValue.class);
			ga.invokeInstanceMethod(NumericValue.class, "getDecimalValue");
			ga.invokeInstanceMethod(BigDecimal.class, decimalMethod, BigDecimal.class);
			ga.invokeConstructor(DecimalValue.class, BigDecimal.class);
			methodInfo.placeLabel(end);
	}

	public static class DecimalPlusDecimal extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				decimalArithmetic(compiler, ga, "plus", "add");
		}
	}

	public static class DecimalMinusDecimal extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				decimalArithmetic(compiler, ga, "minus", "subtract");
		}
	}

	public static class DecimalTimesDecimal extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				decimalArithmetic(compiler, ga, "times", "multiply");
		}
	}

	public static class DecimalDivDecimal extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
				// The second swap restores the original order, so decimalDivide receives left then
				// right; no integer shortcut is emitted for this operator.
				ga.checkClass(NumericValue.class);
				ga.swap();
				ga.checkClass(NumericValue.class);
				ga.swap();
				ga.invokeStaticMethod(Calculator.class,"decimalDivide",NumericValue.class, NumericValue.class);
		}
	}

	public static class DecimalModDecimal extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {

			// Uses the same integer shortcut as decimalArithmetic, but the decimal path sits
			// inside a handler for ArithmeticException so that a zero divisor can be reported as
			// an XPath error.
			GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
			int oper0 = methodInfo.allocateLocal(NumericValue.class);
			int oper1 = methodInfo.allocateLocal(NumericValue.class);
			ga.checkClass(NumericValue.class);
			ga.storeLocal(oper1);
			ga.checkClass(NumericValue.class);
			ga.storeLocal(oper0);

			LabelInfo notInstance = methodInfo.newLabel("notInstance");
			LabelInfo end = methodInfo.newLabel("endCalc");
			LabelInfo notZero = methodInfo.newLabel("notZero");

			ga.loadLocal(oper0);
			ga.instanceOf(Type.getType(IntegerValue.class));
			ga.ifZCmp(Opcodes.IFEQ, notInstance.label());

			ga.loadLocal(oper1);
			ga.instanceOf(Type.getType(IntegerValue.class));
			ga.ifZCmp(Opcodes.IFEQ, notInstance.label());

			ga.loadLocal(oper0);
			ga.checkClass(IntegerValue.class);
			ga.loadLocal(oper1);
			ga.checkClass(IntegerValue.class);
			ga.invokeInstanceMethod(IntegerValue.class, "mod", IntegerValue.class);
			ga.goTo(end);

			methodInfo.placeLabel(notInstance);

			LabelInfo tryStart = methodInfo.newLabel("L0");
			LabelInfo tryEnd = methodInfo.newLabel("L1");
			LabelInfo catchHandler = methodInfo.newLabel("L2");

			// The protected range covers the construction and the remainder call, and
			// BigDecimal.remainder throws ArithmeticException for a zero divisor. The result takes
			// the sign of the dividend: 7.5 mod 2 gives 1.5, and -7.5 mod 2 gives -1.5.
			ga.visitTryCatchBlock(tryStart, tryEnd, catchHandler, "java/lang/ArithmeticException");
			methodInfo.placeLabel(tryStart);

			ga.newInstance(Type.getType(DecimalValue.class));
			ga.dup();
			ga.loadLocal(oper0);
			ga.checkClass(NumericValue.class);
			ga.invokeInstanceMethod(NumericValue.class, "getDecimalValue");
			ga.loadLocal(oper1);
			ga.checkClass(NumericValue.class);
			ga.invokeInstanceMethod(NumericValue.class, "getDecimalValue");
			ga.invokeInstanceMethod(BigDecimal.class, "remainder", BigDecimal.class);
			ga.invokeConstructor(DecimalValue.class, BigDecimal.class);
			methodInfo.placeLabel(tryEnd);
			ga.goTo(end);

			// ArithmeticException: report modulo zero, otherwise rethrow
			methodInfo.placeLabel(catchHandler);
			// The caught exception stays on the stack under this test; compareTo(0L) on the right
			// operand returns zero only for a zero divisor, which is turned into FOAR0001.
			ga.loadLocal(oper1);
			ga.checkClass(NumericValue.class);
			ga.push(0l);
			ga.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
			ga.ifZCmp(Opcodes.IFNE, notZero.label());
			ExpressionCompiler.throwXPathException(compiler, "Decimal modulo zero", "FOAR0001", locator, false);
			ga.goTo(end.label());
			methodInfo.placeLabel(notZero);
			// Any other ArithmeticException is rethrown from the reference the handler left on the
			// stack.
			ga.throwException();
			methodInfo.placeLabel(end);
		}
	}

	public static class DecimalIdivDecimal extends CalculatorCompiler {
		@Override
		public void compute(Generator ga, SourceLocator locator) {
			// Integer operands take idiv directly. Otherwise both operands become BigDecimal, a
			// zero divisor raises FOAR0001, and any other divisor gives a truncated quotient that
			// is turned back into an integer value.
			GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
			int oper0 = methodInfo.allocateLocal(NumericValue.class);
			int oper1 = methodInfo.allocateLocal(NumericValue.class);
			ga.checkClass(NumericValue.class);
			ga.storeLocal(oper1);
			ga.checkClass(NumericValue.class);
			ga.storeLocal(oper0);

			LabelInfo notInstance = methodInfo.newLabel("notInstance");
			LabelInfo end = methodInfo.newLabel("endCalc");
			LabelInfo notNeg = methodInfo.newLabel("notNeg");

			ga.loadLocal(oper0);
			ga.instanceOf(Type.getType(IntegerValue.class));
			ga.ifZCmp(Opcodes.IFEQ, notInstance.label());

			ga.loadLocal(oper1);
			ga.instanceOf(Type.getType(IntegerValue.class));
			ga.ifZCmp(Opcodes.IFEQ, notInstance.label());

			ga.loadLocal(oper0);
			ga.checkClass(IntegerValue.class);
			ga.loadLocal(oper1);
			ga.checkClass(IntegerValue.class);
			ga.invokeInstanceMethod(IntegerValue.class, "idiv", IntegerValue.class);
			ga.goTo(end);

			methodInfo.placeLabel(notInstance);

			ga.loadLocal(oper0);
			ga.checkClass(NumericValue.class);
			ga.invokeInstanceMethod(NumericValue.class, "getDecimalValue");
			ga.loadLocal(oper1);
			ga.checkClass(NumericValue.class);
			ga.invokeInstanceMethod(NumericValue.class, "getDecimalValue");

			// The divisor is duplicated so its signum can be tested without losing it; any
			// non-zero sign, positive or negative, jumps to notNeg.
			ga.dup();
			ga.invokeInstanceMethod(BigDecimal.class, "signum");
			ga.ifZCmp(Opcodes.IFNE, notNeg.label());
			ExpressionCompiler.throwXPathException(compiler, "Integer division by zero", "FOAR0001", locator, true);
			ga.goTo(end.label());
			methodInfo.placeLabel(notNeg);
			// divideToIntegralValue truncates toward zero, so 7.5 idiv 2 gives 3 and -7.5 idiv 2
			// gives -3; toBigInteger and makeIntegerValue then wrap that as an integer value.
			ga.invokeInstanceMethod(BigDecimal.class, "divideToIntegralValue", BigDecimal.class);
			ga.invokeInstanceMethod(BigDecimal.class, "toBigInteger");
			ga.invokeStaticMethod(BigIntegerValue.class, "makeIntegerValue", BigInteger.class);
			methodInfo.placeLabel(end);
		}
	}

	// shared method for the AnyXxxAny calculators
	private static void anyAnyArithmetic(CompilerService compiler, Generator ga, int operator, String opName, SourceLocator locator){
		// "operator" is an integer defined in Calculator -- see that class for values.
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		// at this point we have two AtomicValue operands on the stack, representing the left-and right-hand operands.
		// Call Calculator.getCalculator to get a Calculator object.
		ga.swap();
		// The stack goes [a, b], then [b, a], then [b, a, b, a]. Next a's primitive type replaces
		// the top a, the swap brings b up and its type replaces it, which gives [b, a, pa, pb]
		// before operator and true are pushed.
		ga.dup2();
		ga.invokeInstanceMethod(AtomicValue.class, "getItemType");
		ga.invokeInstanceMethod(ItemType.class, "getPrimitiveType");
		ga.swap();
		ga.invokeInstanceMethod(AtomicValue.class, "getItemType");
		ga.invokeInstanceMethod(ItemType.class, "getPrimitiveType");
		ga.push(operator);
		ga.push(true);
		// getCalculator receives the left type, the right type, the operator and true; the null
		// test that follows handles pairs for which no calculator is returned.
		ga.invokeStaticMethod(Calculator.class,"getCalculator", int.class, int.class, int.class, boolean.class);
		// now we have two operands followed by the calculator.
		// move it below the operands so we may call Calculator.compute()
		ga.dupX2();
		LabelInfo notNullCalc = methodInfo.newLabel("notNullCalc");
		ga.ifNonNull(notNullCalc.label());
		// can't do arithmetic(...) calculator was null
		String systemId = locator.getSystemId();
		int lineNumber = locator.getLineNumber();
		// Build and throw the calculator exception
		ga.push(opName);
		ga.push(systemId);
		ga.push(lineNumber);
		ga.invokeStaticMethod(Callback.class, "makeCalculatorException", String.class, String.class, int.class);
		ga.throwException();
		methodInfo.placeLabel(notNullCalc);
		// The swap restores [calc, a, b], so compute receives the left operand first, followed by
		// the context pushed next.
		ga.swap();
		// get a current context as a Context object
		compiler.generateGetContext();
		// invoke compute() on the retrieved Calculator object
		ga.invokeInstanceMethod(Calculator.class,
				"compute",
				AtomicValue.class, AtomicValue.class, XPathContext.class);
	}

	public static class AnyPlusAny extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
			ExpressionCompiler.visitAnnotation(compiler, "AnyPlusCalculator-0");
			// The Calculator code selects the operation; opName is used only as message text when
			// no calculator exists for the operand types.
			anyAnyArithmetic(compiler, ga, Calculator.PLUS, "plus (+)", locator);
		}
	}

	public static class AnyMinusAny extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
			ExpressionCompiler.visitAnnotation(compiler, "AnyMinusCalculator-0");
			anyAnyArithmetic(compiler, ga, Calculator.MINUS, "minus (-)", locator);
		}
	}

	public static class AnyTimesAny extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
			ExpressionCompiler.visitAnnotation(compiler, "AnyTimesCalculator-0");
			anyAnyArithmetic(compiler, ga, Calculator.TIMES, "multiply (*)", locator);
		}
	}

	public static class AnyIdivAny extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
			ExpressionCompiler.visitAnnotation(compiler, "AnyIdivAnyCalculator");
			// Integer division goes through the same run-time path as the other Any variants; only
			// the Calculator code and the message text differ.
			anyAnyArithmetic(compiler, ga, Calculator.IDIV, "idiv", locator);
		}
	}

	public static class AnyDivAny extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
			ExpressionCompiler.visitAnnotation(compiler, "AnyDivAnyCalculator");
			// Calculator.DIV is resolved at run time, so the result type depends on the operands'
			// primitive types rather than on this class.
			anyAnyArithmetic(compiler, ga, Calculator.DIV, "div", locator);
		}
	}

	public static class AnyModAny extends CalculatorCompiler {

		@Override
		public void compute(Generator ga, SourceLocator locator) {
			ExpressionCompiler.visitAnnotation(compiler, "AnyModAnyCalculator");
			// Like the other Any variants, this needs a current context from the compiler service,
			// because Calculator.compute takes an XPathContext.
			anyAnyArithmetic(compiler, ga, Calculator.MOD, "mod", locator);
		}
	}
}
