/*
 * Generates bytecode that casts a string operand to xs:untypedAtomic by constructing an
 * UntypedAtomicValue around the operand's string. compileToPrimitive only compiles the base
 * expression as a String, because no conversion of the text is needed. compileToItem emits the
 * new/dup pair, calls compileToPrimitive for the constructor argument, and then invokes the
 * constructor. When the operand may be empty, the two uninitialized references already on the
 * stack are declared to an UnwindAndJump so that the empty path can discard them and push null.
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
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Compile a cast-to-untypedAtomic expression when the operand is a string
 */
public class StringToUntypedAtomicCompiler extends ConverterCompiler {

    public StringToUntypedAtomicCompiler() {}

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        final Expression base = cast.getBaseExpression();
        final AtomicType targetType = cast.getTargetType();
        cast.getConverter();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType(th);           // TODO: get the most specific type
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "StringToUntypedAtomicConverter-Item");

        if (allowsEmpty) {
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            // If the operand turns out empty, two uninitialized UntypedAtomicValue references from
            // the new/dup below are already on the stack. Listing them lets the UnwindAndJump
            // discard both before it jumps to returnEmpty.
            Stack<Class> classStack = new Stack<Class>();
            classStack.push(UntypedAtomicValue.class);
            classStack.push(UntypedAtomicValue.class);
            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(classStack, returnEmpty);
            LabelInfo end = methodInfo.newLabel("end");
            // The object is created and duplicated before the operand is evaluated: the
            // constructor call consumes one reference and the string, leaving the other as the
            // result.
            ga.newInstance(Type.getType(UntypedAtomicValue.class));
            ga.dup();
            compileToPrimitive(compiler, expression, String.class, unwindAndJump);
            ga.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
            // Both entries are popped once the constructor call is emitted, because unwindAndJump
            // is used only by the operand code emitted above, and those references are gone.
            unwindAndJump.getUnwindStack().pop();
            unwindAndJump.getUnwindStack().pop();
            ga.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            ga.pushNull();
            methodInfo.placeLabel(end);

        } else {
            ga.newInstance(Type.getType(UntypedAtomicValue.class));
            ga.dup();
            compileToPrimitive(compiler, expression, String.class, OnEmpty.RETURN_NULL);
            ga.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
        }

    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        final Expression base = cast.getBaseExpression();
        // Source type is known to be a string, target type is known to be untypedAtomic
        ExpressionCompiler.visitAnnotation(compiler, "StringToUntypedAtomicConverter-Primitive");

        // A String satisfies the constructor's CharSequence parameter, so the base value is passed
        // through unchanged, and the caller's OnEmpty governs the empty case.
        compiler.compileToPrimitive(base, String.class, onEmpty);
    }
}
