package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;

/**
 * ExpressionCompiler for the parent node expression (..)
 *
 */

public class ParentNodeExpressionCompiler extends ToIteratorCompiler {

    /**
     * Compile code to evaluate the expression.
     *
     * @param compiler
     * @param expression
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          - if the target item type
     *          is not supported, or if the expression could not be compiled.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
    throws CannotCompileException {

        // The parent node left on the stack by getNode is the item result. It is null when the
        // context node has no parent.
        getNode(compiler, expression);

    }

    /**
     * Compile code to evaluate the expression, where the required output type is an iterator.
     *
     * @param compiler   the compiler service
     * @param expression
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          if the target item type
     *          is not supported, or if the expression could not be compiled.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
    throws CannotCompileException {

        // getNode leaves the parent, or null, on the operand stack, and makeIterator takes that
        // value as its argument.
        getNode(compiler, expression);

        Generator generator = compiler.getCurrentGenerator();

        // Wrap it in an iterator
        generator.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
    }

    /**
     * Emits code that leaves the result of getParent on the operand stack. An absent context item
     * raises XPDY0002 and a non-node raises XPTY0020. The local slot is released before returning,
     * so it can be reused.
     */
    public void getNode(CompilerService compiler, Expression expression)
    throws CannotCompileException {
        final Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getContextItem");

        // Check if the context item is defined
        int itemVar = methodInfo.allocateLocal(Item.class);
        // The item is kept in a local because it is tested for null, tested with instanceof and
        // cast, and each step reloads it.
        generator.storeLocal(itemVar);

        LabelInfo parentEJL = methodInfo.newLabel("parentNotNull");
        LabelInfo validItemTypeEJL = methodInfo.newLabel("notInstance");
        LabelInfo parentEndEJL = methodInfo.newLabel("endParent");

        generator.loadLocal(itemVar);
        generator.ifNonNull(parentEJL.label());
        // The emitted code ends in a throw, so the null path never falls through to parentEJL.
        pushXPathException(compiler, "The context item is absent", "XPDY0002", expression);

        methodInfo.placeLabel(parentEJL);

        // Check the context item is a Node (153 = IFEQ: jump if not an instance)
        generator.loadLocal(itemVar);
        generator.instanceOf(Type.getType(NodeInfo.class));
        generator.ifZCmp(Opcodes.IFEQ, validItemTypeEJL.label());

        // Valid item: do the axis navigation

        generator.loadLocal(itemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getParent");

        // Skips the error block, so the only path reaching parentEndEJL carries exactly one value
        // on the stack.
        generator.goTo(parentEndEJL);

        // Invalid item type
        methodInfo.placeLabel(validItemTypeEJL);
        pushXPathException(compiler, "The context item for the parent axis (..) is not a node", "XPTY0020", expression);

        methodInfo.placeLabel(parentEndEJL);

        methodInfo.releaseLocal(itemVar);

    }

    /**
     * The exception object is built once at compile time and held as a static. At run time it is
     * loaded, given the current XPathContext and thrown, so nothing is left on the stack.
     */
    private void pushXPathException(CompilerService compiler,
                             String message, String errorCode, SourceLocator locator) {

        Generator generator = compiler.getCurrentGenerator();
        XPathException err = new XPathException(message, errorCode);
        err.setLocator(locator);
        allocateStatic(compiler, err);

        // The dup keeps a reference for the throw after setXPathContext consumes one.
        generator.dup();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathException.class, "setXPathContext", XPathContext.class);
        generator.throwException();
    }

}
