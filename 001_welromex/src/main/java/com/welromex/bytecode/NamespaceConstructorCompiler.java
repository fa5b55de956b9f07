/*
 * Generates bytecode for building a namespace node in two stages. compileNodeName evaluates the
 * name expression and leaves a prefix string on the stack that is trimmed and either empty or a
 * valid NCName other than "xmlns". pushNode then takes that prefix and the URI and checks the URI:
 * it must not be empty, must pair correctly with "xml", must not be the xmlns namespace, and must
 * be a valid URI. It then sends a namespace binding to the Receiver below them. Several checks
 * pick their error code by whether the instruction came from XSLT or XQuery.
 */
package com.welromex.bytecode;

import org.objectweb.asm.Opcodes;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.NamespaceConstructor;
import net.sf.saxon.lib.StandardURIChecker;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Whitespace;

/**
 * Compiler for the instruction creating a namespace node
 */
public class NamespaceConstructorCompiler extends SimpleNodeConstructorCompiler {

	/**
	 * Returns true because a namespace node is named; the name compiled below is its prefix.
	 */
	@Override
	protected boolean isNamedNodeKind()	{
		return true;
	}


	@Override
	protected void compileNodeName(CompilerService compiler,
			Expression instruction) throws CannotCompileException {
		NamespaceConstructor instr = (NamespaceConstructor)instruction;

		Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

		// Evaluate the name and validate it as a namespace prefix.

		compiler.compileToPrimitive(instr.getNameExpression(), CharSequence.class, OnEmpty.RETURN_NULL);

		LabelInfo nameOK = methodInfo.newLabel("nameOK");

		// A null test is emitted only when the name may be empty; a null becomes the empty prefix
		// and jumps straight to the end, skipping trimming and every check.
		if (Cardinality.allowsZero(instr.getNameExpression().getCardinality())) {
			LabelInfo nameNotNull = methodInfo.newLabel("nameNotNull");
			ga.dup();
			ga.ifNonNull(nameNotNull.label());
			ga.pop();
			ga.push("");
			ga.goTo(nameOK);
			methodInfo.placeLabel(nameNotNull);
		}

		// Trimming comes before the checks, so a name of "  p " is validated and used as "p", and
		// an all-whitespace name becomes the empty prefix.
		ga.invokeStaticMethod(Whitespace.class, "trim", CharSequence.class);
		// The String conversion matters for the equals test against "xmlns" below, because
		// String.equals is false for any non-String argument.
		ga.invokeInstanceMethod(Object.class, "toString");
		
		// a zero-length prefix needs no further checks (153 = IFEQ)

		ga.dup();
		ga.invokeInstanceMethod(CharSequence.class, "length");
		ga.ifZCmp(Opcodes.IFEQ, nameOK.label());

		// check the NCName is valid

		ga.dup();
		// The configuration's NameChecker is loaded from a generated static and swapped under the
		// copied prefix, giving the receiver-then-argument order that isValidNCName needs.
		allocateStatic(compiler, compiler.getConfiguration().getNameChecker());
		ga.swap();
		ga.invokeInstanceMethod(NameChecker.class, "isValidNCName", CharSequence.class);
		LabelInfo validNCName = methodInfo.newLabel("validNCName");
		ga.ifTrue(validNCName);
		throwXPathException(compiler, "Namespace prefix is invalid",
								instr.isXSLT() ? "XTDE0920" : "FORG0001", instr, false);
		methodInfo.placeLabel(validNCName);

		// check that the prefix is not "xmlns"
		
		ga.dup();
		ga.push("xmlns");
		ga.invokeInstanceMethod(Object.class, "equals", Object.class);
		// A prefix other than "xmlns" jumps to the shared end label, where every path leaves
		// exactly one prefix string on the stack.
		ga.ifFalse(nameOK);
		throwXPathException(compiler, "Namespace prefix must not be 'xmlns'",
				instr.isXSLT() ? "XTDE0920" : "XQDY0101", instr, false);

		methodInfo.placeLabel(nameOK);
	}

	/**
	 * Expects a Receiver, the prefix and the URI on the stack, with the URI on top; dup2 copies
	 * prefix and URI so the checks consume the copies while the originals survive for
	 * makeNamespaceBinding.
	 */
	@Override
	protected void pushNode(CompilerService compiler, Expression instruction) {

		Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

		LabelInfo xmlTestOk = methodInfo.newLabel("xmltestok");
		LabelInfo xmlnsOk = methodInfo.newLabel("xmlnsOk");
		LabelInfo validURI = methodInfo.newLabel("validURI");

		// the URI must not be zero-length (154 = IFNE)
		ga.dup2();
		ga.dup();
		ga.invokeInstanceMethod(CharSequence.class, "length");
		LabelInfo nonEmpty = methodInfo.newLabel("nonEmptyUri");
		ga.ifZCmp(Opcodes.IFNE, nonEmpty.label());
		throwXPathException(compiler, "Namespace URI must not be zero-length",
				((Instruction)instruction).isXSLT() ? "XTDE0930" : "XQDY0101", instruction, false);

		methodInfo.placeLabel(nonEmpty);
		// After the length check the stack holds prefix, URI, prefix, URI; this copy of the URI is
		// compared with the XML namespace, and the swap brings the prefix copy up to be compared
		// with "xml".
		ga.push("http://www.w3.org/XML/1998/namespace");

		ga.invokeInstanceMethod(Object.class, "equals", Object.class);
		ga.swap();

		ga.push("xml");

		// the "xml" prefix and the XML namespace must either both be used or neither
		ga.invokeInstanceMethod(Object.class, "equals", Object.class);
		// The two booleans are compared for equality, so the check passes only when both are true
		// or both are false; prefix "xml" with another URI, or the XML namespace with another
		// prefix, throws.
		ga.ifICmp(Opcodes.IFEQ, xmlTestOk.label());
		throwXPathException(compiler,
				"Namespace prefix 'xml' and namespace uri http://www.w3.org/XML/1998/namespace must only be used together",
				((Instruction)instruction).isXSLT() ? "XTDE0925" : "XQDY0101", instruction, false);

		methodInfo.placeLabel(xmlTestOk);
		
			// From here the stack is back to prefix and URI, and each remaining check works on a
			// fresh copy of the URI.
			ga.dup();
			ga.push("http://www.w3.org/2000/xmlns/");

			ga.invokeInstanceMethod(Object.class, "equals", Object.class);
			ga.ifFalse(xmlnsOk);
			throwXPathException(compiler, "Namespace URI must not be " + "http://www.w3.org/2000/xmlns/",
					"XTDE0935", instruction, false);

		methodInfo.placeLabel(xmlnsOk);
		
		ga.dup();
		// The shared StandardURIChecker instance is swapped beneath the URI copy so that
		// isValidURI is called on the checker with the URI as its argument.
		ga.invokeStaticMethod(StandardURIChecker.class, "getInstance");
		ga.swap();
		ga.invokeInstanceMethod(StandardURIChecker.class, "isValidURI", CharSequence.class);
		ga.ifTrue(validURI);
		throwXPathException(compiler, "The string value of the constructed namespace node must be a valid URI",
				"XTDE0905", instruction, false);

		methodInfo.placeLabel(validURI);
		// Consumes the original prefix and URI in that order, then passes the binding and a fixed
		// int to the Receiver left lowest on the stack.
		ga.invokeStaticMethod(NamespaceBinding.class, "makeNamespaceBinding", CharSequence.class, CharSequence.class);
		ga.push(32);
		
		ga.invokeInstanceMethod(Receiver.class, "namespace", NamespaceBinding.class, int.class);
	}	


}
