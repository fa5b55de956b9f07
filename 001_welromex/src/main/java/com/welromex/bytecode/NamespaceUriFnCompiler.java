/*
 * Compiles namespace-uri() into bytecode that leaves an AnyURIValue on the stack: the node's URI
 * wrapped in a new AnyURIValue, or the shared empty URI when the argument is empty.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NamespaceUriFn;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for the namespace-uri() function
 */
public class NamespaceUriFnCompiler extends ToItemCompiler {

	@Override
	public void compileToItem(CompilerService compiler, Expression expression)
			throws CannotCompileException {
		Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		LabelInfo namespaceUriReturn = methodInfo.newLabel("namespaceUriReturn");
		
		Expression[] arguments = ((NamespaceUriFn)expression).getArguments();
	    
	    	// argument was supplied.  May be empty sequence (returns empty URI) or NodeInfo.
	        compiler.compileToItem(arguments[0]);

		// The null test is emitted only when the argument's cardinality allows an empty sequence;
		// a null is replaced by AnyURIValue.EMPTY_URI, which jumps past the cast and the
		// construction.
		if (Cardinality.allowsZero(arguments[0].getCardinality())) {
			LabelInfo namespaceNotNull = methodInfo.newLabel("namespaceNotNull");
			ga.dup();
			ga.ifNonNull(namespaceNotNull.label());
			ga.pop();
			ga.getStaticField(AnyURIValue.class, "EMPTY_URI", AnyURIValue.class);
			ga.goTo(namespaceUriReturn);
			methodInfo.placeLabel(namespaceNotNull);
		}		
		
	    ga.checkClass(NodeInfo.class);
	    ga.invokeInstanceMethod(NodeInfo.class, "getURI");
	    // The URI is parked in a local because the new object and its duplicate must sit below the
	    // constructor argument; loading it back gives the new, dup, uri order that
	    // invokeConstructor requires.
	    int uriVar = methodInfo.allocateLocal(String.class);
	    ga.storeLocal(uriVar);
	    ga.newInstance(Type.getType(AnyURIValue.class));
	    ga.dup();
	    ga.loadLocal(uriVar);
	    ga.invokeConstructor(AnyURIValue.class, CharSequence.class);
	    
	    methodInfo.placeLabel(namespaceUriReturn);
	    // The release follows the shared label, so both paths meet at one release point; the empty
	    // path never writes the local.
	    methodInfo.releaseLocal(uriVar);

	}




}
