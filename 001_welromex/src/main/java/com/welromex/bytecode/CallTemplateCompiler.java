/*
 * Generates bytecode for a call-template instruction in push mode. When the target template is
 * known at compile time, it is embedded as a static constant. Otherwise the generated code
 * evaluates the name, splits it with the configuration's NameChecker and resolves the prefix
 * against the instruction's namespace context. It then fetches the template from the
 * PreparedStylesheet and raises an XPath error for a bad QName, an undeclared prefix or an unknown
 * name. Both paths leave the Template on the stack for shared code that builds a new major
 * context, expands the template and drains the tail calls it returns.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.MessageBuilder;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.CallTemplate;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.InstructionInfo;

/**
 * Handler for compilation of a call template instruction
 * 
 */
public class CallTemplateCompiler extends ToPushCompiler
{

    /**
     * The emitted code is stack-neutral: every value pushed is stored in a local, consumed by a
     * call, or popped after the tail-call loop.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException
    {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        CallTemplate call = (CallTemplate)expression;
        // A null target means the name comes from the called-template expression, so resolution
        // must be generated into the code rather than done now.
        if (call.getTargetTemplate() == null) {
            LabelInfo assertLab = methodInfo.newLabel("AssertNotNull_CallTemplate");
            LabelInfo uriNotNullLab = methodInfo.newLabel("uriNotNullLab_CallTemplate");
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            // One copy of the controller feeds the null test and the other survives to be stored;
            // on the null path the leftover null is popped before the AssertionError is thrown.
            ga.dup();
            ga.ifNonNull(assertLab.label());
            ga.pop();
            ga.throwException(Type.getType(AssertionError.class), "controller cannot be null");
            methodInfo.placeLabel(assertLab);
            int controllerVar = methodInfo.allocateLocal(Controller.class);
            ga.storeLocal(controllerVar);
            // With an empty result turned into the empty string, getQNameParts is always given a
            // non-null CharSequence.
            compiler.compileToPrimitive(call.getCalledTemplateExpression(),
                    CharSequence.class,
                    OnEmpty.RETURN_EMPTY_STRING);
            int qnameVar = methodInfo.allocateLocal(CharSequence.class);
            int prefixVar = methodInfo.allocateLocal(String.class);
            int localNameVar = methodInfo.allocateLocal(String.class);
            ga.storeLocal(qnameVar);
            ga.loadLocal(controllerVar);
            ga.invokeInstanceMethod(Controller.class, "getConfiguration");
            // The NameChecker is pushed before the protected range, so only getQNameParts is
            // inside it; the handler starts with just the QNameException on the stack.
            ga.invokeInstanceMethod(Configuration.class, "getNameChecker");
            LabelInfo end = methodInfo.newLabel("endTryCatch");
            LabelInfo tryStart = methodInfo.newLabel("L0");
            LabelInfo tryEnd = methodInfo.newLabel("L1");
            LabelInfo catchHandler = methodInfo.newLabel("L2");
            ga.visitTryCatchBlock(tryStart, tryEnd, catchHandler, "net/sf/saxon/om/QNameException");
            methodInfo.placeLabel(tryStart);
            ga.loadLocal(qnameVar);
            ga.invokeInstanceMethod(NameChecker.class, "getQNameParts", CharSequence.class);
            methodInfo.placeLabel(tryEnd);
            ga.goTo(end);
            methodInfo.placeLabel(catchHandler);
            // Runs with the caught exception on the stack: its message is fetched, the fixed text
            // is pushed and swapped beneath it, giving "Invalid template name. " followed by that
            // message.
            throwXPathException(compiler, new MessageBuilder() {
                public void buildMessage() {
                    ga.invokeInstanceMethod(QNameException.class, "getMessage");
                    ga.push("Invalid template name. ");
                    ga.swap();
                    ga.concatenateStrings(2);
                }
            },
            "",
            call,
            false);
            methodInfo.placeLabel(end);
            // Element 0 of the parts array is the prefix and element 1 the local name; the dup
            // keeps the array for the second load, so for "my:t" the locals get "my" and "t".
            ga.dup();
            ga.push(0);
            ga.arrayLoad(Type.getType(String.class));
            ga.storeLocal(prefixVar);
            ga.push(1);
            ga.arrayLoad(Type.getType(String.class));
            ga.storeLocal(localNameVar);
            ga.loadLocal(controllerVar);
            ga.invokeInstanceMethod(Controller.class, "getExecutable");
            // The StructuredQName is built above the PreparedStylesheet, so the constructed name
            // becomes the argument of getNamedTemplate.
            ga.checkClass(PreparedStylesheet.class);
            ga.newInstance(StructuredQName.class);
            ga.dup();
            // Constructor arguments are pushed as prefix, URI, local name, with the prefix given
            // as the empty string.
            ga.push("");
            allocateStatic(compiler, call.getNsContext());
            ga.loadLocal(prefixVar);
            // useDefault is false, so an empty prefix does not pick up the default namespace.
            ga.push(false);
            ga.invokeInstanceMethod(NamespaceResolver.class, "getURIForPrefix", String.class, boolean.class);
            // A null URI means the prefix is unbound in the instruction's namespace context; a
            // non-null URI stays on the stack as the constructor's second argument.
            ga.dup();
            ga.ifNonNull(uriNotNullLab.label());
            throwXPathException(compiler, new MessageBuilder() {
                        public void buildMessage() {
                            ga.push("Namespace prefix ");
                            ga.loadLocal(prefixVar);
                            ga.push(" has not been declared");
                            ga.concatenateStrings(3);
                        }
                    },
                    "XTSE0650",
                    call,
                    false);
            methodInfo.placeLabel(uriNotNullLab);
            ga.loadLocal(localNameVar);
            ga.invokeConstructor(StructuredQName.class, String.class, String.class, String.class);
            ga.invokeInstanceMethod(PreparedStylesheet.class, "getNamedTemplate", StructuredQName.class);
            // A null result means no template of that name exists, which raises XTSE0650.
            LabelInfo templateFoundLab = methodInfo.newLabel("templateFound_CallTemplate");
            ga.dup();
            ga.ifNonNull(templateFoundLab.label());
            throwXPathException(compiler, new MessageBuilder() {
                        public void buildMessage() {
                            ga.push("Template ");
                            ga.loadLocal(localNameVar);
                            ga.push(" has not been defined");
                            ga.concatenateStrings(3);
                        }
                    },
                    "XTSE0650",
                    call,
                    false);
            methodInfo.placeLabel(templateFoundLab);
            // These locals are released only after the last message builder that reads prefixVar
            // or localNameVar has been emitted.
            methodInfo.releaseLocal(qnameVar);
            methodInfo.releaseLocal(controllerVar);
            methodInfo.releaseLocal(prefixVar);
            methodInfo.releaseLocal(localNameVar);
        } else {
            allocateStatic(compiler, call.getTargetTemplate());
        }
        // Both branches arrive here with the Template on top of the stack.
        int templateVar = methodInfo.allocateLocal(Template.class);
        ga.storeLocal(templateVar);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "newContext");
        int context2Var = methodInfo.allocateLocal(XPathContextMajor.class);
        visitAnnotation(compiler, "CallTemplateCompiler - newMajorContext");
        ga.storeLocal(context2Var);
        ga.loadLocal(context2Var);
        ga.loadLocal(templateVar);
        // The new frame is sized from the called template's own slot map, not the caller's.
        ga.invokeInstanceMethod(Template.class, "getStackFrameMap");
        ga.invokeInstanceMethod(XPathContextMajor.class, "openStackFrame", SlotManager.class);
        ga.loadLocal(context2Var);
        ApplyTemplatesCompiler.compileParameterSet(compiler, this, call.getActualParams());
        ga.invokeInstanceMethod(XPathContextMajor.class, "setLocalParameters", ParameterSet.class);
        // This is a compile-time test: tunnel parameter code is emitted only when the stylesheet
        // uses tunnel parameters.
        if (((PreparedStylesheet)call.getExecutable()).usesTunnelParameters()) {
            ga.loadLocal(context2Var);
            ApplyTemplatesCompiler.compileTunnelParameterSet(compiler, this, call.getTunnelParams());
            ga.invokeInstanceMethod(XPathContextMajor.class, "setTunnelParameters", ParameterSet.class);
        }
        ga.loadLocal(context2Var);
        allocateStatic(compiler, expression);
        ga.invokeInstanceMethod(XPathContextMajor.class, "setOrigin", InstructionInfo.class);
        ga.loadLocal(templateVar);
        ga.loadLocal(context2Var);
        ga.invokeInstanceMethod(Template.class, "expand", XPathContext.class);
        LabelInfo callEnd = methodInfo.newLabel("callEnd");
        // Loop: while the value on top is a TailCall, processLeavingTail runs it and its result
        // replaces it. When null arrives, the dup'ed copy left behind is popped at callEnd.
        LabelInfo tailCallLoop = methodInfo.placeNewLabel("loop");
        ga.dup();
        ga.ifNull(callEnd.label());
        ga.invokeInstanceMethod(TailCall.class, "processLeavingTail");
        ga.goTo(tailCallLoop);
        methodInfo.placeLabel(callEnd);
        ga.pop();

        methodInfo.releaseLocal(context2Var);
        methodInfo.releaseLocal(templateVar);

    }
}
