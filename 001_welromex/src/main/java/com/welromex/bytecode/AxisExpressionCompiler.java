/*
 * Generates bytecode that iterates an axis step starting from the context item. compileToIterator
 * loads the context item, optionally throws when it is absent, then casts it to NodeInfo and calls
 * iterate. iterate emits the iterateAxis call that fits the node test. When the context item is
 * not statically known to be a node, the cast and the call sit in a ClassCastException handler
 * that raises XPTY0004.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

public class AxisExpressionCompiler extends ToIteratorCompiler {

    public AxisExpressionCompiler() {}

    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        int axis = ((AxisExpression)expression).getAxis();
        NodeTest test = ((AxisExpression)expression).getNodeTest();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "AxisExpressionCompiler - iterate");

        // After this the context item, possibly null, is on the stack.
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
        LabelInfo end = null;
        // Only when the context may be undefined is a null check emitted. It throws an XPDY0002
        // error prebuilt at compile time, whose message names the axis from AxisInfo.axisName.
        if (((AxisExpression)expression).isContextPossiblyUndefined()) {
            LabelInfo lab = methodInfo.newLabel("lab");
            end = methodInfo.newLabel("endAxis");
            ga.dup();
            ga.ifNonNull(lab.label());
            XPathException e = new XPathException("Context item for " + AxisInfo.axisName[axis] + " axis step is absent");
            e.setErrorCode("XPDY0002");
            e.setIsTypeError(false);
            e.setLocator(expression);
            allocateStatic(compiler, e);
            ga.throwException();
            ga.goTo(end);
            methodInfo.placeLabel(lab);
        }

        // If we know statically that the context item is a node, we can
        // generate simpler code

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        ItemType contextItemType = ((AxisExpression)expression).getContextItemType();
        // A context type statically known to be a node needs only a plain cast, with no exception
        // handler.
        if (contextItemType != null &&
                th.isSubType(((AxisExpression)expression).getContextItemType(), AnyNodeTest.getInstance())) {
            ga.checkClass(NodeInfo.class);
            iterate(compiler, this, test, axis);
        } else {
            LabelInfo OK = methodInfo.newLabel("endTryAxisExpr");

            LabelInfo L0 = methodInfo.newLabel("L0");
            LabelInfo L1 = methodInfo.newLabel("L1");
            LabelInfo L2 = methodInfo.newLabel("L2");
            // The protected range L0 to L1 covers the cast and the iterateAxis call, and L2 is the
            // handler.
            ga.visitTryCatchBlock(L0, L1, L2, "java/lang/ClassCastException");
            methodInfo.placeLabel(L0);

            ga.checkClass(NodeInfo.class);
            iterate(compiler, this, test, axis);
            methodInfo.placeLabel(L1);
            // The normal path jumps over the handler to OK with the iterator on the stack.
            ga.goTo(OK.label());
            methodInfo.placeLabel(L2); // Catch
            visitAnnotation(compiler, "Catch");
            throwXPathException(compiler, "The context item for axis step " + expression.toString() + " is not a node",
                    "XPTY0004", expression, true);

            methodInfo.placeLabel(OK);

        }
        if (end != null) {
            methodInfo.placeLabel(end);
        }
    }

    /**
     * Expects a NodeInfo on the stack; pushes the axis and, when needed, a node test, then calls
     * iterateAxis, leaving its iterator. The ec argument is not used here.
     */
    public static void iterate(CompilerService compiler, ExpressionCompiler ec, NodeTest test, int axis) {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "AxisExpressionCompiler - static method: iterate");
        // A null test or AnyNodeTest matches every node, so the one-argument iterateAxis overload
        // is called.
        if (test == null || test == AnyNodeTest.getInstance()) {
            ga.push(axis);
            ga.invokeInstanceMethod(NodeInfo.class, "iterateAxis", byte.class);
        } else if (test instanceof NodeKindTest) {
            // A kind test loads the matching shared NodeKindTest constant; for example, an element
            // kind loads NodeKindTest.ELEMENT. Any other kind fails with AssertionError at compile
            // time.
            int kind = test.getPrimitiveType();
            ga.push(axis);
            switch (kind) {
                case Type.ELEMENT:
                    ga.getStaticField(NodeKindTest.class, "ELEMENT", NodeKindTest.class);
                    break;
                case Type.ATTRIBUTE:
                    ga.getStaticField(NodeKindTest.class, "ATTRIBUTE", NodeKindTest.class);
                    break;
                case Type.TEXT:
                    ga.getStaticField(NodeKindTest.class, "TEXT", NodeKindTest.class);
                    break;
                case Type.PROCESSING_INSTRUCTION:
                    ga.getStaticField(NodeKindTest.class, "PROCESSING_INSTRUCTION", NodeKindTest.class);
                    break;
                case Type.COMMENT:
                    ga.getStaticField(NodeKindTest.class, "COMMENT", NodeKindTest.class);
                    break;
                case Type.DOCUMENT:
                    ga.getStaticField(NodeKindTest.class, "DOCUMENT", NodeKindTest.class);
                    break;
                case Type.NAMESPACE:
                    ga.getStaticField(NodeKindTest.class, "NAMESPACE", NodeKindTest.class);
                    break;
                default:
                    throw new AssertionError();
            }
            ga.invokeInstanceMethod(NodeInfo.class, "iterateAxis", byte.class, NodeTest.class);
        } else {
            ga.push(axis);
            // Any other test is stored with allocateStatic and loaded after the axis, matching the
            // argument order of iterateAxis(byte, NodeTest).
            allocateStatic(compiler, test);
            ga.showMessage(compiler, "calling iterateAxis");
            ga.invokeInstanceMethod(NodeInfo.class, "iterateAxis", byte.class, NodeTest.class);
            ga.showMessage(compiler, "returning axis iterator");
        }
    }

}
