/*
 * Compiles xsl:next-iteration into bytecode that updates the loop's parameter variables in the
 * current stack frame and then jumps back to the start of the enclosing xsl:iterate body. The jump
 * target is the label on top of the method's iterate-label stack, so the enclosing iterate must
 * have pushed it before this runs. A single parameter is written straight into its slot. For any
 * other count, the new values are computed into a copy of the frame's variable array and installed
 * together, so every select expression reads the values from before this update.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;
import com.welromex.xslt3.instruct.NextIteration;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Sequence;

/**
 * Compiler for the NextIteration instruction
 */
public class NextIterationCompiler extends ToPushCompiler {

	@Override
	public void compileToPush(CompilerService compiler, Expression expression)
			throws CannotCompileException {

		NextIteration instr = (NextIteration)expression;
		Configuration config = compiler.getConfiguration();
		config.getTypeHierarchy();
		Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		visitLineNumber(compiler, ga, expression);
		visitAnnotation(compiler, "NextIteration-push");
		WithParam[] actualParams = instr.getParameters();
		// With one parameter, no other select can read the slot being overwritten, so the computed
		// sequence is stored directly through setLocalVariable on the context.
		if (actualParams.length == 1) {
			compiler.generateGetContext();
			ga.checkClass(XPathContextMajor.class);
			ga.push(actualParams[0].getSlotNumber());
			compiler.compileToSequence(actualParams[0].getSelectExpression());
			ga.invokeInstanceMethod(XPathContextMajor.class, "setLocalVariable", int.class, Sequence.class);
		} else {
			/////
			// Generate an array of values for all the variables in the stack frame
			/////
			compiler.generateGetContext();
			ga.checkClass(XPathContextMajor.class);
			ga.invokeInstanceMethod(XPathContextMajor.class, "getAllVariableValues");
			// The original array stays installed in the context while the new values are computed,
			// which is why a copy is needed; for example, parameters a := $b and b := $a swap
			// correctly because both selects read the old frame.
			int oldVarsVar = methodInfo.allocateLocal(Sequence[].class);
			ga.storeLocal(oldVarsVar);
			/////
			// Create a new array of the same length
			/////
	        ga.loadLocal(oldVarsVar);
	        ga.arrayLength();
	        ga.newArray(Type.getType(Sequence.class));
	        int newVarsVar = methodInfo.allocateLocal(Sequence[].class);
	        ga.storeLocal(newVarsVar);
			/////
			// Copy the old values into the new array
			/////
	        ga.loadLocal(oldVarsVar);
	        ga.push(0);
	        ga.loadLocal(newVarsVar);
	        ga.push(0);
	        ga.loadLocal(oldVarsVar);
	        ga.arrayLength();
	        // arraycopy(old, 0, new, 0, old.length) copies every slot, so variables not named by
	        // any parameter keep their current values.
	        ga.invokeStaticMethod(System.class, "arraycopy", Object.class, int.class, Object.class, int.class, int.class);
	        for (int i = 0; i < actualParams.length; i++) {
	        	WithParam wp = actualParams[i];
	        	// assign the new value to the variable's slot
	            ga.loadLocal(newVarsVar);
	            ga.push(wp.getSlotNumber());
		        compiler.compileToSequence(wp.getSelectExpression());

			    // The array and the slot index are pushed before the select is compiled, so the
			    // computed sequence lands on top and arrayStore consumes all three.
			    ga.arrayStore(Type.getType(Sequence.class));
	        }
			/////
			// Reset the array of variable values
			/////
			compiler.generateGetContext();
			ga.checkClass(XPathContextMajor.class);
	        ga.loadLocal(newVarsVar);
			// Installs all new values at once; with zero parameters this branch still runs and
			// reinstalls an unchanged copy of the frame.
			ga.invokeInstanceMethod(XPathContextMajor.class, "resetAllVariableValues", Sequence[].class);
		}
	    // jump to start of body
		ga.goTo(methodInfo.getXslIterateLoopLabelStack().peek());
	}

	public static int arrayLength(Object[] array) {
	    return array.length;
	}
}
