/*
 * Compiles xsl:next-match into bytecode that finds the next matching template rule for the context
 * item and runs it, or falls back to the mode's built-in rules. Parameter sets are built first and
 * kept in locals. The generated code then checks in turn for a current iterator, the item kind, a
 * current template rule and a mode, throwing XTDE0565 or XTDE0560 on failure. The rule manager,
 * item, current rule and mode are stacked for getNextMatchHandler. A found rule gets a new context
 * carrying the parameters, rule, origin and the template's stack frame before Template.apply runs.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.NextMatch;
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
 * Compiler for xsl:next-match
 */
public class NextMatchCompiler extends ToPushCompiler {

	@Override
	public void compileToPush(CompilerService compiler,
			Expression expression) throws CannotCompileException {
		Configuration config = compiler.getConfiguration();
		config.getTypeHierarchy();
		Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		visitAnnotation(compiler, "NextMatch-push");
		visitLineNumber(compiler, ga, expression);
		NextMatch instr = (NextMatch)expression;
		// Locals are allocated only for the parameter kinds present, and these flags later decide
		// whether each set is loaded or replaced by null.
		boolean hasNonTunnelParams = instr.getActualParams() != null;
		int paramsVar = 0;
        if (hasNonTunnelParams) {
    		paramsVar = methodInfo.allocateLocal(ParameterSet.class);
    		ApplyTemplatesCompiler.compileParameterSet(compiler, this, instr.getActualParams());
    		ga.storeLocal(paramsVar);
    	}
        // Tunnel parameters are compiled whenever the stylesheet uses them anywhere, regardless of
        // what this instruction passes.
        boolean hasTunnelParams = ((PreparedStylesheet)instr.getExecutable()).usesTunnelParameters();
        int tunnelsVar = 0;
        if (hasTunnelParams) {
        	tunnelsVar = methodInfo.allocateLocal(ParameterSet.class);
            ApplyTemplatesCompiler.compileTunnelParameterSet(compiler, this, instr.getTunnelParams());
    		ga.storeLocal(tunnelsVar);
        }
        
		LabelInfo iteratorNotNull = methodInfo.newLabel("iteratorNotNull");
        compiler.generateGetContext();
        // A null current iterator means there is no context item; the dup keeps the iterator for
        // current() after the null test consumes the copy.
        ga.invokeInstanceMethod(XPathContext.class, "getCurrentIterator");
		ga.dup();
        ga.ifNonNull(iteratorNotNull.label());
		throwXPathException(compiler, "Cannot call xsl:next-match when there is no context item", 
				                          "XTDE0565", instr, false);

		methodInfo.placeLabel(iteratorNotNull);
        ga.invokeInstanceMethod(SequenceIterator.class, "current");
        

		// When the instruction allows any item, the node check is not emitted and a non-node item
		// goes straight to the rule search.
		if (!instr.isAllowAnyItem()) {
			// Check that the context item is a node

			LabelInfo isNode = methodInfo.newLabel("isNode");
			ga.dup();
			ga.ifInstance(NodeInfo.class, isNode);
			throwXPathException(compiler, "Cannot call xsl:next-match when context item is not a node", "XTDE0565", instr, false);

			methodInfo.placeLabel(isNode);
		}

        // The item is saved because it is needed twice: as an argument to getNextMatchHandler here
        // and again on the built-in rule path.
        int currentItemVar = methodInfo.allocateLocal(Item.class);
        ga.storeLocal(currentItemVar);
		compiler.generateGetContext();
		ga.invokeInstanceMethod(XPathContext.class, "getController");
        ga.invokeInstanceMethod(Controller.class, "getRuleManager");
        // The stack now holds the RuleManager and the item; the rule and mode pushed next complete
        // the argument list.
        ga.loadLocal(currentItemVar);
		
		LabelInfo templateNotNull = methodInfo.newLabel("templateNotNull");
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getCurrentTemplateRule");
		ga.dup();
        ga.ifNonNull(templateNotNull.label());
		throwXPathException(compiler, "There is no current template rule", "XTDE0560", instr, false);
		methodInfo.placeLabel(templateNotNull);
        

		// With no current mode, the rule manager's unnamed mode takes its place, so both paths
		// leave one Mode on the stack.
		LabelInfo modeNotNull = methodInfo.newLabel("modeNotNull");
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getCurrentMode");
		ga.dup();
        ga.ifNonNull(modeNotNull.label());
        ga.pop();
		compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getController");
        ga.invokeInstanceMethod(Controller.class, "getRuleManager");
        ga.invokeInstanceMethod(RuleManager.class, "getUnnamedMode");
		methodInfo.placeLabel(modeNotNull);


		int modeVar = methodInfo.allocateLocal(Mode.class);
		// The mode is kept in a local for the built-in fallback; the swap moves it below the rule,
		// giving item, mode, rule, context as getNextMatchHandler expects.
		ga.dup();
		ga.storeLocal(modeVar);
        ga.swap();
		compiler.generateGetContext();
		ga.invokeInstanceMethod(RuleManager.class, "getNextMatchHandler", Item.class, Mode.class, Rule.class, XPathContext.class);
		LabelInfo ruleNotNull = methodInfo.newLabel("ruleNotNull");
		LabelInfo applyEnd = methodInfo.newLabel("applyEnd");
		ga.dup();
        ga.ifNonNull(ruleNotNull.label());
        // rule is null, so invoke built-in template rule
        ga.pop();
        // A null result means no further user rule matches, so the mode's built-in rule set
        // processes the saved item with the same parameter sets, absent ones as null, and the
        // instruction's location id.
        ga.loadLocal(modeVar);
        ga.invokeInstanceMethod(Mode.class, "getBuiltInRuleSet");
        ga.loadLocal(currentItemVar);
        if (hasNonTunnelParams) {
        	ga.loadLocal(paramsVar);
        } else {
            ga.pushNull();
        }
        
        if (hasTunnelParams) {
        	ga.loadLocal(tunnelsVar);
        } else {
            ga.pushNull();
        }
        compiler.generateGetContext();
        ga.push(instr.getLocationId());
        ga.invokeInstanceMethod(BuiltInRuleSet.class, "process", Item.class, ParameterSet.class, ParameterSet.class, XPathContext.class, Integer.TYPE);
        ga.goTo(applyEnd);
		methodInfo.placeLabel(ruleNotNull);

		int ruleVar = methodInfo.allocateLocal(Rule.class);
		ga.storeLocal(ruleVar);
        compiler.generateGetContext();
        // Each dup below keeps the new context on the stack while one setter consumes the copy, so
        // it is still present for openStackFrame and apply.
        ga.invokeInstanceMethod(XPathContext.class, "newContext");
        ga.dup();
        if (hasNonTunnelParams) {
        	ga.loadLocal(paramsVar);
        } else {
        	ga.pushNull();
        }
        ga.invokeInstanceMethod(XPathContextMajor.class, "setLocalParameters", ParameterSet.class);
        
        ga.dup();
        if (hasTunnelParams) {
        	ga.loadLocal(tunnelsVar);
        } else {
        	ga.pushNull();
        }
        ga.invokeInstanceMethod(XPathContextMajor.class, "setTunnelParameters", ParameterSet.class);
        ga.dup();
        ga.loadLocal(ruleVar);
        ga.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule", Rule.class);
        ga.dup();
        // The origin recorded on the new context is this expression, held in a generated static.
        allocateStatic(compiler, expression);
        ga.invokeInstanceMethod(XPathContextMajor.class, "setOrigin", InstructionInfo.class);
        ga.dup();
        ga.loadLocal(ruleVar);
        // The rule's action must be a Template; its stack-frame map opens a new frame on the new
        // context before the body runs.
        ga.invokeInstanceMethod(Rule.class, "getAction");
        ga.checkClass(Template.class);
        int templateVar = methodInfo.allocateLocal(Rule.class);
        ga.dup();
        ga.storeLocal(templateVar);
        ga.invokeInstanceMethod(Procedure.class, "getStackFrameMap");
        ga.invokeInstanceMethod(XPathContextMajor.class, "openStackFrame", SlotManager.class);

       // Loading the template and swapping puts it beneath the new context, matching the
       // receiver-then-argument order of apply; both the built-in and template paths then meet at
       // applyEnd.
       ga.loadLocal(templateVar);
       ga.swap();

       ga.invokeInstanceMethod(Template.class, "apply", XPathContextMajor.class);
        methodInfo.placeLabel(applyEnd);
        methodInfo.releaseLocal(paramsVar);
        methodInfo.releaseLocal(tunnelsVar);
        methodInfo.releaseLocal(currentItemVar);
        methodInfo.releaseLocal(modeVar);
        methodInfo.releaseLocal(ruleVar);
        methodInfo.releaseLocal(templateVar);
	}




}
