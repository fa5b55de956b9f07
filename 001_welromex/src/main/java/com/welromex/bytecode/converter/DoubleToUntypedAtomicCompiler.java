/*
 * Emits bytecode for a cast from a double to an untypedAtomic value. compileToPrimitive compiles
 * the operand as a double and renders it with DoubleValue.doubleToString, converting to String
 * only when String is required. compileToItem allocates a new UntypedAtomicValue and duplicates
 * the reference before the operand code runs. The constructor can then be called on the text that
 * compileToPrimitive leaves above those two references. Because the references sit under the
 * operand, the empty-result path records them on the unwind stack handed to OnEmpty.UnwindAndJump,
 * so they can be discarded before the jump.
 */
package com.welromex.bytecode.converter;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import java.util.Stack;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class DoubleToUntypedAtomicCompiler extends ConverterCompiler {

    public DoubleToUntypedAtomicCompiler() {
    }

    public void compileToItem(CompilerService compiler, Expression expr)
            throws CannotCompileException {
        CastExpression castExpr = (CastExpression) expr;
        Expression sourceExpr = castExpr.getBaseExpression();
        AtomicType targetPrimitiveType = castExpr.getTargetType();
        castExpr.getConverter();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType) sourceExpr.getItemType(th);
        boolean allowsEmpty = Cardinality.allowsZero(castExpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToUntypedAtomicConverter-Item");
        // Allocating first places the uninitialised object below the argument, the order
        // invokeConstructor needs; dup keeps one reference after the constructor consumes the
        // other.
        ga.newInstance(Type.getType(UntypedAtomicValue.class));
        ga.dup();
        if (allowsEmpty) {
            final LabelInfo empty = methodInfo.newLabel("returnEmpty");
            // The two entries mirror the two UntypedAtomicValue references now on the operand
            // stack beneath the operand, so an empty operand can unwind them before reaching
            // empty.
            final Stack<Class> classStack = new Stack<Class>();
            classStack.push(UntypedAtomicValue.class);
            classStack.push(UntypedAtomicValue.class);
            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(classStack, empty);
            final LabelInfo end = methodInfo.newLabel("end");
            // Calling this class's own compileToPrimitive with CharSequence leaves the string form
            // of the double, which is the argument type of the constructor below.
            compileToPrimitive(compiler, expr, CharSequence.class, unwindAndJump);
            ga.invokeConstructor(UntypedAtomicValue.class, new Class[]{CharSequence.class});
            // The constructor has consumed both recorded references, so both entries are removed
            // and the unwind record again matches what the operand stack holds.
            unwindAndJump.getUnwindStack().pop();
            unwindAndJump.getUnwindStack().pop();
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // Reached only through the unwind jump, after the two references are gone; null
            // becomes the single result, matching the constructed object left by the other path.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // Without an empty case, RETURN_NULL exits the generated method on an empty operand,
            // so no unwind record is built.
            compileToPrimitive(compiler, expr, CharSequence.class, OnEmpty.RETURN_NULL);
            ga.invokeConstructor(UntypedAtomicValue.class, new Class[]{CharSequence.class});

        }

    }

    public void compileToPrimitive(CompilerService compiler, Expression expr, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        CastExpression castExpr = (CastExpression) expr;
        Expression sourceExpr = castExpr.getBaseExpression();
        AtomicType targetPrimitiveType = castExpr.getTargetType();
        castExpr.getConverter();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType) sourceExpr.getItemType(th);
        boolean allowsEmpty = Cardinality.allowsZero(castExpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToUntypedAtomicConverter-Primitive");

        // An empty-capable cast has no primitive to produce when empty, so it requires an
        // UnwindAndJump handler; other handlers are rejected before any code is emitted.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
                throw new IllegalArgumentException();

        compiler.compileToPrimitive(sourceExpr, double.class, onEmpty);
        ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
        // Only an exact String request adds toString; compileToItem asks for CharSequence, so its
        // constructor receives the CharSequence directly.
        if (requiredClass == String.class)
            ga.invokeInstanceMethod(CharSequence.class, "toString");
    }
}
