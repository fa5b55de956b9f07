/*
 * Emits code that binds one local parameter. It first asks the dynamic context for a supplied
 * value through useLocalParameter, which returns an int status. Depending on that status, the
 * generated code converts the supplied value, leaves it as it is, or falls back to a
 * required-parameter error or the default select expression. Every path ends at the paramDone
 * label.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.LocalParamSetter;
import net.sf.saxon.om.Sequence;

/**
 * Generates bytecode for a LocalParamSetter, binding a local parameter to its supplied or default value
 */
public class LocalParamCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        LocalParamSetter param = (LocalParamSetter)expression;
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "LocalParam-push");

        LabelInfo paramDone = methodInfo.newLabel("paramDone");

        compiler.generateGetContext();
        ga.push(param.getBinding().getParameterId());
        ga.push(param.getBinding().getSlotNumber());
        ga.push(param.getBinding().isTunnelParam());
        // The int status stays on the stack, and every branch below consumes exactly one copy of
        // it.
        ga.invokeInstanceMethod(XPathContext.class, "useLocalParameter", int.class, int.class, boolean.class);

        // With a conversion, a status of 1 pops the status and stores the converted value in the
        // slot. Any other status jumps to notSupplied with the status still on the stack.
        if (param.getBinding().getConversion() != null) {
            LabelInfo notSupplied = methodInfo.newLabel("notSupplied");
            ga.dup();
            ga.push(1);
            ga.ifCmp(Type.INT_TYPE, Opcodes.IFNE, notSupplied.label());

            // supplied value must be converted to the required type
            ga.pop(); // pop the result off the stack
            compiler.generateGetContext();
            ga.push(param.getBinding().getSlotNumber());
            compiler.compileToSequence(param.getBinding().getConversion());
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
            ga.goTo(paramDone);

            methodInfo.placeLabel(notSupplied);
        }
        // The remaining status is compared with 0. Any nonzero status jumps to paramDone, and only
        // a status of 0 falls through to the error or default code below.
        ga.push(0);
        ga.ifCmp(Type.INT_TYPE, Opcodes.IFNE, paramDone.label());

        // An implicitly required parameter raises XTDE0610, and an explicitly required one raises
        // XTDE0700. Otherwise the default select expression is evaluated into the parameter's
        // slot.
        if (param.getBinding().isImplicitlyRequiredParam()) {
            String name = "$" + param.getBinding().getVariableQName().getDisplayName();
            String message = "A value must be supplied for parameter " + name
                    + " because the default value is not a valid instance of the required type";
            throwXPathException(compiler, message, "XTDE0610", param, false);
        } else if (param.getBinding().isRequiredParam()) {
            String name = "$" + param.getBinding().getVariableQName().getDisplayName();
            String message = "No value supplied for required parameter " + name;
            throwXPathException(compiler, message, "XTDE0700", param, false);
        } else {
            compiler.generateGetContext();
            ga.push(param.getBinding().getSlotNumber());
            compiler.compileToSequence(param.getBinding().getSelectExpression());
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }
        methodInfo.placeLabel(paramDone);
    }
}
