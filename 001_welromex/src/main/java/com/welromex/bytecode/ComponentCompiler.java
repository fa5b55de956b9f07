package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Component;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compile a "Component" expression, which extracts a component (such as the year)
 * from an atomic value.
 *
 */
public class ComponentCompiler extends ToItemCompiler {

	/**
	 * Compile the expression to a given target
	 * @throws CannotCompileException
	 */

	public void compileToItem(CompilerService compiler, Expression expression)
			throws CannotCompileException {

		Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		visitAnnotation(compiler, "Component Expr:" + ((Component)expression).getDisplayName());

		LabelInfo componentReturn = methodInfo.newLabel("componentReturn");

		Expression[] args = ((Component) expression).getArguments();

		compiler.compileToItem(args[0]);
		if (Cardinality.allowsZero(args[0].getCardinality())) {
		    // will be null if the inner expression is empty
		    generator.dup();
            generator.ifNull(componentReturn.label());
		}
		// The cast is needed before getComponent is invoked on the item.
		generator.checkClass(AtomicValue.class);
		generator.push(((Component)expression).getRequiredComponent());
		generator.invokeInstanceMethod(AtomicValue.class, "getComponent", int.class);
        // Both paths meet here with one value on the stack: the component, or null for an empty
        // input.
        methodInfo.placeLabel(componentReturn);

	}

}
