package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.LocalNameFn;
import net.sf.saxon.om.NodeInfo;

/**
 * Code generation for the fn:local-name() function
 */
public class LocalNameFnCompiler extends ToStringCompiler {

    /**
     * Compile the expression to a primitive string...
     *
     * @param compiler      Environment for compilation
     * @param expression    Expression to compile
     * @param requiredClass Now unused and required to be class String/CharSequence
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          If not supported or compilation errors occur
     */
    @Override
    public void compileToPrimitive(
            CompilerService compiler,
            Expression expression,
            Class requiredClass,
            OnEmpty onEmpty) throws CannotCompileException {

        // requiredClass and onEmpty are not consulted. The result is always the string from
        // getLocalPart or from the null-check path.
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo localNameReturn = methodInfo.newLabel("localNameReturn");

        Expression[] arguments = ((LocalNameFn)expression).getArguments();
        // arguments[0] is read unconditionally, so the expression must carry at least one
        // argument.
        compiler.compileToItem(arguments[0]);
        // The null check is given the return label, so both paths end at the same point with a
        // single value on the stack.
        returnZeroLengthStringIfNull(arguments[0], ga, methodInfo, localNameReturn, 0);

        // An item that is not a node fails this cast at run time.
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(NodeInfo.class, "getLocalPart");
        methodInfo.placeLabel(localNameReturn);

    }
}
