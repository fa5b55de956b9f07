/*
 * Inlines an isWholeNumber call, choosing the code from the argument's static primitive type. For
 * float and double, the code works on the primitive: a value is whole when it equals its floor and
 * is not infinite. For xs:integer the result is the constant true. Any other type evaluates the
 * item and asks NumericValue. If the argument may be empty, the OnEmpty handler unwinds and jumps
 * to the false result.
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
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler to inline an isWholeNumber() function call
 */
public class IsWholeNumberCompiler extends ToBooleanCompiler {

    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        Expression arg = ((IntegratedFunctionCall) expression).getArguments()[0];

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();

        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "isWholeNumber");
        visitLineNumber(compiler, ga, expression);

        int prim = arg.getItemType(th).getPrimitiveType();
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo exit = methodInfo.newLabel("exit");
        // UnwindAndJump is used only when the argument may be empty. Otherwise RETURN_NULL is
        // passed, because the empty case cannot arise.
        OnEmpty onEmpty = Cardinality.allowsZero(arg.getCardinality()) ?
                new OnEmpty.UnwindAndJump(returnFalse) : OnEmpty.RETURN_NULL;

        switch (prim) {
            case StandardNames.XS_FLOAT: {
                // widen the float to a double and test it as a double
                compiler.compileToPrimitive(arg, float.class, onEmpty);
                // Widening a float to a double is exact, so the floor comparison gives the same
                // answer the float would.
                ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
                ga.dup();
                // The stack holds three copies of v. floor replaces the top copy, and ifCmp
                // compares v with floor(v). For 2.5, floor gives 2.0, so the result is false. NaN
                // also goes to false because NaN never equals itself.
                ga.dup();
                ga.invokeStaticMethod(Math.class, "floor", double.class);
                ga.ifCmp(Type.DOUBLE_TYPE, Opcodes.IFNE, returnFalse.label());
                // A value equal to its floor can still be infinite, since floor(Infinity) is
                // Infinity. The isInfinite test negated turns 3.0 into true and Infinity into
                // false.
                ga.invokeStaticMethod(Double.class, "isInfinite", double.class);
                ga.not();
                ga.goTo(exit);
                break;
            }
            case StandardNames.XS_DOUBLE: {
                compiler.compileToPrimitive(arg, double.class, onEmpty);
                ga.dup();
                ga.dup();
                ga.invokeStaticMethod(Math.class, "floor", double.class);
                ga.ifCmp(Type.DOUBLE_TYPE, Opcodes.IFNE, returnFalse.label());
                ga.invokeStaticMethod(Double.class, "isInfinite", double.class);
                ga.not();
                ga.goTo(exit);
                break;
            }
            // Every xs:integer is whole, so the argument is not evaluated at all.
            case StandardNames.XS_INTEGER: {
                ga.push(true);
                ga.goTo(exit);
                break;
            }
            default: {
                // Other numeric types, such as xs:decimal, are evaluated to an item and tested
                // with NumericValue.isWholeNumber.
                compiler.compileToItem(arg);
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "isWholeNumber");
                ga.goTo(exit);
            }
        }

        // returnFalse is reached only by jumps: the float and double floor tests, or the OnEmpty
        // handler when the argument is empty.
        methodInfo.placeLabel(returnFalse);
        ga.push(false);

        methodInfo.placeLabel(exit);
    }
}
