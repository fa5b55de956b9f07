/*
 * Generates bytecode for xsl:apply-imports in push mode, reusing the parameter-set helpers of
 * ApplyTemplatesCompiler. The emitted code builds the optional ordinary and tunnel parameter sets,
 * checks that there is a context item and a current template rule, and resolves the mode, falling
 * back to the unnamed mode. It then asks the rule manager for a rule in a precedence range below
 * the current rule. With no rule found, the mode's built-in rule set processes the item; otherwise
 * a new major context is opened and the found template is applied. Locals allocated along the way
 * are released at the end.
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
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.Procedure;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trans.BuiltInRuleSet;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.RuleManager;

/**
 * Compiler for ApplyImports expressions
 */

public class ApplyImportsCompiler extends ToPushCompiler {

    /**
     * Compile a compile time expression to bytecode, leaving a push event stream
     * on the stack
     *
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

        visitAnnotation(compiler, "ApplyImports-push");
        visitLineNumber(compiler, generator, expression);

        ApplyImports apply = (ApplyImports) expression;

        // Create parameter set and store it
        boolean hasNonTunnelParams = null != apply.getActualParams();
        // Stays 0 when there are no actual params; the generated code only loads it when
        // hasNonTunnelParams is true, and pushes null in its place otherwise.
        int paramsVar = 0;
        if ( hasNonTunnelParams ) {
            paramsVar = methodInfo.allocateLocal(ParameterSet.class);
            // Leaves either null (empty array) or a new ParameterSet filled with one put per
            // WithParam on the stack; it is stored immediately below.
            ApplyTemplatesCompiler.compileParameterSet(compiler, this, apply.getActualParams());
            generator.storeLocal(paramsVar);
        }


        // Create tunnelled parameter set and store it
        boolean hasTunnelParams = ((PreparedStylesheet)apply.getExecutable()).usesTunnelParameters();
        int tunnelsVar = 0;
        if ( hasTunnelParams ) {
            tunnelsVar = methodInfo.allocateLocal(ParameterSet.class);
            // Pushes a fresh set built from the tunnel params if the context has no tunnel
            // parameters, otherwise a set extending the existing ones.
            ApplyTemplatesCompiler.compileTunnelParameterSet(compiler, this, apply.getTunnelParams());
            generator.storeLocal(tunnelsVar);
        }


        // Get current item and store it
        LabelInfo iteratorNotNull = methodInfo.newLabel("iteratorNotNull");
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getCurrentIterator");
        // The iterator is duplicated because ifNonNull consumes one copy and the other is still
        // needed for current().
        generator.dup();
        generator.ifNonNull(iteratorNotNull.label());
        throwXPathException(compiler, "Cannot call xsl:apply-imports when there is no context item", "XTDE0565", apply, false);
        methodInfo.placeLabel(iteratorNotNull);

        generator.invokeInstanceMethod(SequenceIterator.class, "current");

        // The node check is only emitted when the instruction does not allow any item, so with
        // isAllowAnyItem an atomic value passes through to rule matching.
        if (!apply.isAllowAnyItem()) {
            // Rule: "It is a non-recoverable dynamic error: if the item currently being processed is an atomic value."
            LabelInfo isNode = methodInfo.newLabel("isNode");
            // Duplicated so the instanceof test consumes a copy and the item itself survives to be
            // stored.
            generator.dup();
            generator.ifInstance(NodeInfo.class, isNode);
            throwXPathException(compiler, "Cannot call xsl:apply-imports when context item is not a node", "XTDE0565", apply, false);
            methodInfo.placeLabel(isNode);
        }
        int currentItemVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(currentItemVar);

        // Get rule manager
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getController");
        generator.invokeInstanceMethod(Controller.class, "getRuleManager");

        // Stack is now RuleManager, item; the rule and mode pushed next complete most of the
        // arguments of getTemplateRule.
        generator.loadLocal(currentItemVar);

        // Get current template rule
        LabelInfo templateNotNull = methodInfo.newLabel("templateNotNull");
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getCurrentTemplateRule");
        generator.dup();
        // On success the rule stays on the stack above the item; on failure XTDE0560 is thrown.
        generator.ifNonNull(templateNotNull.label());

        throwXPathException(compiler, "There is no current template rule", "XTDE0560", apply, false);
        methodInfo.placeLabel(templateNotNull);

        // Get current mode
        LabelInfo modeNotNull = methodInfo.newLabel("modeNotNull");
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getCurrentMode");
        generator.dup();
        generator.ifNonNull(modeNotNull.label());
        // Drops the null mode before pushing the unnamed mode, so both paths reach modeNotNull
        // with exactly one Mode on the stack.
        generator.pop();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getController");
        generator.invokeInstanceMethod(Controller.class, "getRuleManager");
        generator.invokeInstanceMethod(RuleManager.class, "getUnnamedMode");
        methodInfo.placeLabel(modeNotNull);

        int modeVar = methodInfo.allocateLocal(Mode.class);
        // The mode is stored for the built-in fallback but also kept on the stack as an argument
        // to getTemplateRule.
        generator.dup();
        generator.storeLocal(modeVar);

        // getTemplateRule(currItem, mode, minImportPrecedence, precedence - 1, xPathContext)
        generator.swap();               // top of stack now holds the current template rule, with the mode below it
        // After the swap the stack is RuleManager, item, mode, rule; one rule copy yields the
        // minimum import precedence, the other the precedence.
        generator.dup();                // Duplicate the rule so we can use it twice
        generator.invokeInstanceMethod(Rule.class, "getMinImportPrecedence");
        generator.swap();
        generator.invokeInstanceMethod(Rule.class, "getPrecedence");
        generator.push(1);
        // For a current rule with precedence 5 and minimum import precedence 2, the call receives
        // 2 and 4, so the rule whose template is running is not itself passed as the upper bound.
        generator.math(Opcodes.ISUB, Type.INT_TYPE);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(RuleManager.class, "getTemplateRule", Item.class, Mode.class, int.class, int.class, XPathContext.class);

        LabelInfo ruleNotNull = methodInfo.newLabel("ruleNotNull");
        LabelInfo applyEnd = methodInfo.newLabel("applyEnd");
        generator.dup();
        generator.ifNonNull(ruleNotNull.label());
        // Discards the null result so the built-in path starts from an empty operand stack.
        generator.pop();

        // No matching rule: process the item using the mode's built-in rule set,
        // generating the calls inline
        generator.loadLocal(modeVar);
        generator.invokeInstanceMethod(Mode.class, "getBuiltInRuleSet");
        generator.loadLocal(currentItemVar);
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
        compiler.generateGetContext();
        generator.push(apply.getLocationId());
        generator.invokeInstanceMethod(BuiltInRuleSet.class, "process", Item.class, ParameterSet.class, ParameterSet.class, XPathContext.class, int.class);
        // Skips the template-application block, since the built-in rule set has already processed
        // the item.
        generator.goTo(applyEnd);

        methodInfo.placeLabel(ruleNotNull);
        // If the rule manager didn't return null:
        int ruleVar = methodInfo.allocateLocal(Rule.class);
        generator.storeLocal(ruleVar);

        // Create the new context
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "newContext");

        // Each dup keeps the new XPathContextMajor on the stack while the following setter
        // consumes a copy; null is passed for parameter sets that were not built.
        generator.dup();
        if (hasNonTunnelParams) {
            generator.loadLocal(paramsVar);
        } else {
            generator.pushNull();
        }
        generator.invokeInstanceMethod(XPathContextMajor.class, "setLocalParameters", ParameterSet.class);
        generator.dup();
        if (hasTunnelParams) {
            generator.loadLocal(tunnelsVar);
        } else {
            generator.pushNull();
        }
        generator.invokeInstanceMethod(XPathContextMajor.class, "setTunnelParameters", ParameterSet.class);
        generator.dup();
        generator.loadLocal(ruleVar);
        // Making the found rule current lets a nested apply-imports inside the called template
        // search below this rule's precedence rather than the outer one.
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule", Rule.class);
        generator.dup();
        allocateStatic(compiler, expression);
        generator.invokeInstanceMethod(XPathContextMajor.class, "setOrigin", InstructionInfo.class);
        generator.dup();
        generator.loadLocal(ruleVar);
        generator.invokeInstanceMethod(Rule.class, "getAction");
        // The rule's action is cast to Template because Template.apply and the stack frame map are
        // needed below.
        generator.checkClass(Template.class);
        int templateVar = methodInfo.allocateLocal(Rule.class);
        generator.dup();
        generator.storeLocal(templateVar);
        generator.invokeInstanceMethod(Procedure.class, "getStackFrameMap");
        // The stack frame is sized from the template's slot manager before the call, so the
        // template's local variables have slots in the new context.
        generator.invokeInstanceMethod(XPathContextMajor.class, "openStackFrame", SlotManager.class);
        generator.loadLocal(templateVar);
        // Reorders to template, context so Template.apply is invoked on the template with the
        // prepared context as its argument.
        generator.swap();
        generator.invokeInstanceMethod(Template.class, "apply", XPathContextMajor.class);
        // Place label for fall-through code (end)
        methodInfo.placeLabel(applyEnd);

        // Release variables so they are available for reuse outside this instruction
        methodInfo.releaseLocal(paramsVar);
        // All locals are released here, after both branches join at applyEnd, so neither path
        // reuses a slot while it is still live.
        methodInfo.releaseLocal(tunnelsVar);
        methodInfo.releaseLocal(currentItemVar);
        methodInfo.releaseLocal(modeVar);
        methodInfo.releaseLocal(ruleVar);
        methodInfo.releaseLocal(templateVar);
    }

}
