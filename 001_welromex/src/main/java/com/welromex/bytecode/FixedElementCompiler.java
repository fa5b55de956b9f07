/*
 * Supplies the fixed-name parts of element construction to the parent compiler: the element name
 * as a static constant, one Receiver.namespace call per active namespace binding, and an
 * annotation label that includes the element's display name.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.om.NamespaceBinding;

/**
 * Compiler for the Saxon FixedElement class
 */

public class FixedElementCompiler extends ElementCreatorCompiler {

    @Override
    protected void pushNodeName(CompilerService compiler, Expression expression) throws CannotCompileException {
        allocateStatic(compiler, ((FixedElement) expression).getElementName());
    }

    @Override
    protected void outputNamespaceNodes(CompilerService compiler, Expression expression) {
        NamespaceBinding[] bindings = ((FixedElement) expression).getActiveNamespaces();
        Generator generator = compiler.getCurrentGenerator();
        // A null binding array emits no namespace calls. Each call pushes the receiver, the
        // binding as a constant, and 0 as the int properties argument.
        if (bindings != null) {
            for (NamespaceBinding binding : bindings) {
                compiler.generateGetReceiver();
                allocateStatic(compiler, binding);
                generator.push(0);
                generator.invokeInstanceMethod(Receiver.class, "namespace", NamespaceBinding.class, int.class);
            }
        }
    }

    @Override
    public void identifyExpression(CompilerService compiler, Expression expression, String evalMode) {
        // The label joins "FixedElement-" with the display name; for example, an element shown as
        // p:book gives "FixedElement-p:book".
        visitAnnotation(compiler, "FixedElement-" + ((FixedElement) expression).getElementName().getDisplayName());
    }
}
