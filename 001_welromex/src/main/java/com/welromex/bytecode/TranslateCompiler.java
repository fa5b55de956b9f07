/*
 * Emits bytecode for a translate() call that leaves a character sequence on the stack. When the
 * call carries a precomputed static map, only the first argument is compiled and the map is passed
 * to Translate.translateUsingMap. Otherwise all three arguments are compiled to items, each cast
 * to StringValue, and passed to Translate.translate. In that branch the null check on the first
 * argument is given translateReturn as its target label.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Translate;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntToIntMap;

/**
 * Compile a call on translate(), using the precomputed static map
 * when one is available.
 */
public class TranslateCompiler extends ToStringCompiler {


    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        Expression[] arguments = ((Translate) expression).getArguments();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Translate-str");
        LabelInfo translateReturn = methodInfo.newLabel("translateReturn");
        IntToIntMap staticMap = ((Translate)expression).getStaticMap();
        if (staticMap != null) {

            // The first argument is compiled straight to a CharSequence, with
            // OnEmpty.RETURN_EMPTY_STRING as the policy for an empty sequence.
            compiler.compileToPrimitive(arguments[0], CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            // The static map is pushed above the string, matching the parameter order of
            // translateUsingMap.
            allocateStatic(compiler, staticMap);
            ga.invokeStaticMethod(Translate.class, "translateUsingMap", CharSequence.class, IntToIntMap.class);
        } else {
            compiler.compileToItem(arguments[0]);
            returnZeroLengthStringIfNull(arguments[0], ga, methodInfo, translateReturn, 0);
            ga.checkClass(StringValue.class);
            compiler.compileToItem(arguments[1]);
            ga.checkClass(StringValue.class);
            compiler.compileToItem(arguments[2]);
            ga.checkClass(StringValue.class);

            ga.invokeStaticMethod(Translate.class, "translate", StringValue.class, StringValue.class, StringValue.class);
        }
        // Both branches leave a CharSequence, and it is converted with toString only when String
        // was requested. Any other requested class receives the CharSequence as it is.
        if (requiredClass==String.class) {
            ga.invokeInstanceMethod(CharSequence.class, "toString");
        }
        // The label is placed after the toString call, so a branch to translateReturn from the
        // null check skips that conversion.
        methodInfo.placeLabel(translateReturn);
    }
}
