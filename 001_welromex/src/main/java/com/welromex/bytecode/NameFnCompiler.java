/*
 * Compiles name() into bytecode that leaves a string on the stack: the argument is evaluated to
 * one item, an empty argument becomes a zero-length string, and any other item has its display
 * name fetched.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NameFn;
import net.sf.saxon.om.NodeInfo;

/**
 * Compiler for the name() function
 */
public class NameFnCompiler extends ToStringCompiler {

	@Override
	public void compileToPrimitive(
			CompilerService compiler, Expression expression,
			Class requiredClass, OnEmpty onEmpty)
			throws CannotCompileException {
		Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		LabelInfo nameReturn = methodInfo.newLabel("nameReturn");
		
		Expression[] arguments = ((NameFn)expression).getArguments();
	    
	    	// argument was supplied.  May be empty sequence (returns empty string) or NodeInfo.
	        compiler.compileToItem(arguments[0]);
	    	// The end label is passed so that the empty-argument path can branch past the NodeInfo
	    	// cast and the getDisplayName call below.
	    	returnZeroLengthStringIfNull(arguments[0], ga, methodInfo, nameReturn, 0);
	    	// Any non-empty item reaching here must be a node, or the cast fails at run time.
	    	ga.checkClass(NodeInfo.class);
	    ga.invokeInstanceMethod(NodeInfo.class, "getDisplayName");
	    methodInfo.placeLabel(nameReturn);
	}
}
