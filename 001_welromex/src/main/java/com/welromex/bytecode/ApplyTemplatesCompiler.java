package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trans.Mode;

/**
 * Compiler for ApplyTemplates expressions
 */

public class ApplyTemplatesCompiler extends ToPushCompiler {


    /**
     * Compile a compile time expression
     * to bytecode, leaving a push event stream
     * on the stack
     * @param compiler a ByteCodeCompiler to be used to compile subexpressions
     * @param expression the expression to be compiled
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          if the expression cannot be compiled
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();

        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ApplyTemplates-push");
        visitLineNumber(compiler, generator, expression);

        ApplyTemplates apply = (ApplyTemplates)expression;

        // Store mode in local variable
        int modeVar = methodInfo.allocateLocal(Mode.class);
        // With a current mode, the mode is read from the caller's context at run time. Otherwise
        // it is the mode fixed on the instruction.
        if (apply.usesCurrentMode()){
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getCurrentMode");
            generator.storeLocal(modeVar);
        }
        else {
            allocateStatic(compiler, apply.getMode());
            generator.storeLocal(modeVar);
        }

        // Create a new context
        compiler.generateGetContext();
        // The new context is created before the select expression is compiled, but the select
        // expression itself is still evaluated against the caller's context.
        generator.invokeInstanceMethod(XPathContext.class, "newContext");

        // Save the new XPathContext in a local variable
        int context2Var = methodInfo.allocateLocal(XPathContextMajor.class);
        visitAnnotation(compiler, "ApplyTemplatesCompiler - newMajorContext");
        generator.storeLocal(context2Var);

        // Compile the select expression to generate a SequenceIterator and put it on the stack top
        compiler.compileToIterator(apply.getSelectExpression());

        // Save the SequenceIterator generated for the select expression
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iterVar);

        // Set the generated iterator in the new context as the current iterator
        generator.loadLocal(context2Var);
        generator.loadLocal(iterVar);
        visitLineNumber(compiler, generator, expression);
        visitAnnotation(compiler, "ApplyTemplatesCompiler - setCurrentIterator");
        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", SequenceIterator.class);

        generator.loadLocal(context2Var);
        // This cast lets the verifier accept setOrigin, which is declared on XPathContextMajor.
        generator.checkClass(XPathContextMajor.class);
        allocateStatic(compiler, expression);
        generator.invokeInstanceMethod(XPathContextMajor.class, "setOrigin", InstructionInfo.class);

        generator.loadLocal(context2Var);
        generator.loadLocal(modeVar);
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentMode", Mode.class);

        // Create parameter set and store it
        boolean hasNonTunnelParams = null != apply.getActualParams();
        int paramsVar = 0;
        if ( hasNonTunnelParams ) {
            paramsVar = methodInfo.allocateLocal(ParameterSet.class);
            compileParameterSet(compiler, this, apply.getActualParams());
            generator.storeLocal(paramsVar);
        }

        // Create tunnelled parameter set and store it
        boolean hasTunnelParams = ((PreparedStylesheet)apply.getExecutable()).usesTunnelParameters();
        int tunnelsVar = 0;
        if ( hasTunnelParams ) {
            tunnelsVar = methodInfo.allocateLocal(ParameterSet.class);
            compileTunnelParameterSet(compiler, this, apply.getTunnelParams());
            generator.storeLocal(tunnelsVar);
        }
        // From here until popContextVariableInfo, code refers to the new context. The select
        // expression and parameter values above were compiled before this point, against the
        // caller's context.
        methodInfo.pushContextVariableInfo(context2Var, false);
        generator.loadLocal(modeVar);
        if (hasNonTunnelParams) {
            generator.loadLocal(paramsVar);
        } else {
            generator.pushNull();
        }
        if (hasTunnelParams) {
            generator.loadLocal(tunnelsVar);
        } else {
            generator.pushNull();
        }
        generator.loadLocal(context2Var);
        generator.push(apply.getLocationId());
        generator.invokeInstanceMethod(Mode.class, "applyTemplates", ParameterSet.class, ParameterSet.class, XPathContextMajor.class, int.class);

        // Process returned tail calls until none is left
        LabelInfo applyEnd = methodInfo.newLabel("applyEnd");
        // Each iteration replaces the TailCall on the stack with the one returned by
        // processLeavingTail. The loop ends on null, which applyEnd pops, leaving the stack as it
        // was before the call.
        LabelInfo tailCallLoop = methodInfo.placeNewLabel("loop");
        generator.dup();
        generator.ifNull(applyEnd.label());
        generator.invokeInstanceMethod(TailCall.class, "processLeavingTail");
        generator.goTo(tailCallLoop);
        methodInfo.placeLabel(applyEnd);
        generator.pop();
        methodInfo.popContextVariableInfo();

        // Release variables so they are available for reuse outside this instruction
        methodInfo.releaseLocal(modeVar);
        methodInfo.releaseLocal(tunnelsVar);
        methodInfo.releaseLocal(context2Var);
        methodInfo.releaseLocal(paramsVar);
        methodInfo.releaseLocal(iterVar);


    }

    public static void compileParameterSet(CompilerService compiler,
            ExpressionCompiler expressionCompiler,
            WithParam[] params) throws CannotCompileException {

        Generator generator = compiler.getCurrentGenerator();

        // An empty or absent parameter list produces null rather than an empty ParameterSet. The
        // callers pass this null straight on.
        if ( params == null || params.length == 0 ) {
            generator.pushNull();
        } else {
            generator.newInstance(Type.getType(ParameterSet.class));
            generator.dup();
            // The set's capacity equals the number of with-params; for example, 3 params give
            // capacity 3.
            generator.push(params.length);
            generator.invokeConstructor(ParameterSet.class, int.class);
            for ( int k = 0; k < params.length; ++k ) {
                // put consumes the set, so duplicating it keeps one reference for the next put and
                // for the caller.
                generator.dup();
                generator.push(params[k].getParameterId());
                LetExpressionCompiler.compileCommonExpr(compiler, params[k].getSelectExpression(), params[k].getEvaluationMode(), 10);
                if ( params[k].isTypeChecked() ) {
                    generator.push(true);
                } else {
                    generator.push(false);
                }
                generator.invokeInstanceMethod(ParameterSet.class, "put", int.class, Sequence.class, boolean.class);
            }
        }

    }

    public static void compileTunnelParameterSet(CompilerService compiler,
            ExpressionCompiler expressionCompiler,
            WithParam[] params) throws CannotCompileException {

        // If the context has no tunnel parameters, build a new parameter set from params;
        // otherwise build one that extends the existing tunnel parameters with params.

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // The tunnel parameters already present in the current context
        int existingParamsVar = methodInfo.allocateLocal(ParameterSet.class);
        LabelInfo endTunnel = methodInfo.newLabel("endTunnel");
        // existingParamsVar = context.getTunnelParameters();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getTunnelParameters");
        generator.storeLocal(existingParamsVar);
        // if (existingParamsVar != null) goto nonNullExisting;
        LabelInfo nonNullExisting = methodInfo.newLabel("nonNullExisting");
        generator.loadLocal(existingParamsVar);
        generator.ifNonNull(nonNullExisting.label());
        // With no inherited tunnel parameters, the result is a plain set from params, which is
        // null if params is empty.
        compileParameterSet(compiler, expressionCompiler, params);
        generator.goTo(endTunnel);
        // nonNullExisting:
        methodInfo.placeLabel(nonNullExisting);
        // In Java we would do
        //     existingParamsVar = new ParameterSet(existingParamsVar, params==null ? 0 : params.length);
        generator.newInstance(ParameterSet.class);
        generator.dup();
        generator.loadLocal(existingParamsVar);
        // The new set extends the inherited one, and its capacity counts only the added params.
        // For example, 2 with-params give 2.
        generator.push(params == null ? 0 : params.length);
        generator.invokeConstructor(ParameterSet.class, ParameterSet.class, int.class);

        //     existingParamsVar.put(param1ID, param1value...);
        if (params != null && params.length != 0) {
            for (int i=0; i<params.length; i++) {
                generator.dup();
                generator.push(params[i].getParameterId());
                LetExpressionCompiler.compileCommonExpr(compiler, params[i].getSelectExpression(), params[i].getEvaluationMode(), 10);
                // Tunnel parameter values are always stored as not type-checked.
                generator.push(false);
                generator.invokeInstanceMethod(ParameterSet.class, "put", int.class, Sequence.class, boolean.class);
            }
        }
        // endTunnel:
        methodInfo.placeLabel(endTunnel);

        methodInfo.releaseLocal(existingParamsVar);
    }

}
