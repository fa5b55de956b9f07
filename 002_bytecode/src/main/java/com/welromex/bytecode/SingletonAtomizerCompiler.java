package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Generates bytecode that evaluates the base expression and leaves one atomic item, or null, on
 * the stack. A second item, a function item or, unless allowed, an empty result raises the role's
 * type error.
 */
public class SingletonAtomizerCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression arg = ((SingletonAtomizer) expression).getBaseExpression();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "SingletonAtomizerCompiler");
        RoleLocator role = ((SingletonAtomizer) expression).getRole();

        // compileToIterator leaves a SequenceIterator on the stack, and it is stored into iterVar
        // below, so nothing may be pushed in between.
        compiler.compileToIterator(arg);
        visitLineNumber(compiler, generator, expression);

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        ItemType baseType = arg.getItemType(th);
        boolean allowEmpty = ((SingletonAtomizer) expression).isAllowEmpty();
        // TypeHierarchy.DISJOINT is the "disjoint" result of TypeHierarchy.relationship()
        boolean maybeNode = th.relationship(baseType, AnyNodeTest.getInstance()) != TypeHierarchy.DISJOINT;
        // A kind that is disjoint from the static type gets no branch generated at all.
        boolean maybeAtomic = th.relationship(baseType, BuiltInAtomicType.ANY_ATOMIC) != TypeHierarchy.DISJOINT;
        boolean maybeFunction = th.relationship(baseType, AnyFunctionType.getInstance()) != TypeHierarchy.DISJOINT;
        boolean maybeExternal = th.relationship(baseType, ExternalObjectType.EXTERNAL_OBJECT_TYPE) != TypeHierarchy.DISJOINT;
        // The "always" flags drop the runtime instanceof test, so a branch runs without a test
        // only when the static type proves the item's kind.
        boolean alwaysNode = th.isSubType(baseType, AnyNodeTest.getInstance());
        boolean alwaysAtomic = th.isSubType(baseType, BuiltInAtomicType.ANY_ATOMIC);
        boolean alwaysFunction = th.isSubType(baseType, AnyFunctionType.getInstance());
        boolean alwaysExternal = th.isSubType(baseType, ExternalObjectType.EXTERNAL_OBJECT_TYPE);

        // Local variables are:
        // iterVar:     source Iterator
        // foundVar:    number of items found so far
        // resultVar:   the item found so far, if foundVar == 1.

        // Initialize the iterator variable
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        // Stores the iterator that compileToIterator left on the stack.
        generator.storeLocal(iterVar);

        // foundVar = 0
        int foundVar = generator.newLocal(Type.INT_TYPE);
        generator.push(0);
        generator.storeLocal(foundVar);

        // resultVar = null
        int resultVar = methodInfo.allocateLocal(Item.class);
        generator.pushNull();
        generator.storeLocal(resultVar);

        // Start the loop

        LabelInfo done = methodInfo.newLabel("doneAtomizer");
        LabelInfo returnNull = methodInfo.newLabel("returnNull");
        // Every accepted item jumps back here. The loop reads the whole input instead of stopping
        // at the first item, because a second item must still be detected and reported.
        LabelInfo loop = methodInfo.placeNewLabel("loop");

        // item = iterator.next()

        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        int itemVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(itemVar);

        // if (item == null) goto returnNull
        generator.loadLocal(itemVar);
        // At the end of input the loop exits with foundVar holding the number of atomic values
        // seen.
        generator.ifNull(returnNull.label());

        // Handle the case where this item is atomic (not a node). Append it to the result, and loop round
        if (maybeAtomic) {
            visitAnnotation(compiler, " SingletonAtomizerCompiler-atomic");
            LabelInfo notAtomicLab = methodInfo.newLabel("notAtomicLab");
            LabelInfo atomicOK = methodInfo.newLabel("atomicOK");   // The label to skip if the atomic sequence is part of a sequence of N items where N > 1

            if (!alwaysAtomic) {
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(AtomicValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notAtomicLab.label());
            }


            // foundVar will equal 1 after this item is found
            generator.iinc(foundVar,1);

            // Generate an error if foundVar is now greater than 1
            generator.loadLocal(foundVar);
            generator.push(1);
            generator.ifICmp(158, atomicOK.label());

            // The exception object is built once, while compiling. The generated code throws that
            // same instance every time it is reached.
            XPathException err1 = new XPathException("A sequence of more than one item is not allowed as the "
                    + role.getMessage(), role.getErrorCode());

            err1.setIsTypeError(true);
            err1.setLocator(expression);
            allocateStatic(compiler, err1);
            generator.throwException();

            generator.goTo(loop);

            // Not an error, so now set resultVar to the newly-found item and go around the loop again
            methodInfo.placeLabel(atomicOK);
            generator.loadLocal(itemVar);
            generator.storeLocal(resultVar);
            generator.goTo(loop);

            methodInfo.placeLabel(notAtomicLab);
        }

        if (maybeExternal) {
            // Handle the case where this item is an external object. Append it to the result (as a string value)
            // and loop round
            visitAnnotation(compiler, " SingletonAtomizerCompiler-external");
            LabelInfo notExternalLab = methodInfo.newLabel("notExternalLab");
            LabelInfo externalOK = methodInfo.newLabel("externalOK");   // The label to skip if the atomic sequence is part of a sequence of N items where N > 1

            if (!alwaysExternal) {
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(ObjectValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notExternalLab.label());
            }


            // foundVar will equal 1 after this item is found
            generator.iinc(foundVar,1);

            // Generate an error if foundVar is now greater than 1
            generator.loadLocal(foundVar);
            generator.push(1);
            generator.ifICmp(158, externalOK.label());

            XPathException err1 = new XPathException("A sequence of more than one item is not allowed as the "
                    + role.getMessage(), role.getErrorCode());

            err1.setIsTypeError(true);
            err1.setLocator(expression);
            allocateStatic(compiler, err1);
            generator.throwException();

            generator.goTo(loop);

            // Not an error, so now set resultVar to the String version and go around the loop again
            methodInfo.placeLabel(externalOK);
            generator.loadLocal(itemVar);
            // An external object counts as one item. The result is a new string value made from
            // its string value, not the object itself.
            generator.invokeInstanceMethod(Item.class, "getStringValue");
            generator.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            generator.storeLocal(resultVar);

            generator.goTo(loop);

            methodInfo.placeLabel(notExternalLab);
        }

        // Handle the case where this item is a function
        if (maybeFunction) {
            visitAnnotation(compiler, " SingletonAtomizerCompiler-Function");
            LabelInfo notFnItemLab = methodInfo.newLabel("notFnItemLab");

            if (!alwaysFunction) {
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(FunctionItem.class));
                generator.ifZCmp(Opcodes.IFEQ, notFnItemLab.label());
            }

            // generate the error and return
            XPathException err1 = new XPathException("A function item cannot appear as the "
                    + role.getMessage(), role.getErrorCode());

            err1.setIsTypeError(true);
            err1.setLocator(expression);
            allocateStatic(compiler, err1);
            // A function item is rejected whatever came before it, even as the first item.
            generator.throwException();

            generator.goTo(done);
            methodInfo.placeLabel(notFnItemLab);
        }


        // Handle the case where the item is a node. Atomize it, and generate an error if
        // the result is a sequence of more than a single item.
        if (maybeNode) {
            visitAnnotation(compiler, " SingletonAtomizerCompiler-Node");
            LabelInfo nodeOK = methodInfo.newLabel("nodeOK");

            if (!alwaysNode) {
                // goto the top of the loop if this item is not a node
                generator.loadLocal(itemVar);
                // An item that is not a node, and was not taken by an earlier branch, goes back to
                // the loop without being counted.
                generator.ifNotInstance(NodeInfo.class, loop);
            }

            // Atomize the node, and increment foundVar by the number of values
            generator.loadLocal(itemVar);
            generator.checkClass(NodeInfo.class);
            // Atomizing a node may give zero, one or many values, so foundVar grows by the length
            // rather than by one. For example, with foundVar 0, a node whose typed value has 3
            // items gives 3, which fails the check below.
            generator.invokeInstanceMethod(NodeInfo.class, "atomize");

            int valueVar = methodInfo.allocateLocal(AtomicSequence.class);
            generator.storeLocal(valueVar);

            generator.loadLocal(valueVar);
            generator.invokeInstanceMethod(AtomicSequence.class, "getLength");
            generator.loadLocal(foundVar);
            generator.math(Opcodes.IADD, Type.getType(int.class));
            generator.storeLocal(foundVar);

            // Now compare the new value of foundVar against 1. If not greater, we're ok. Otherwise, generate an error

            generator.loadLocal(foundVar);
            generator.push(1);
            generator.ifICmp(158, nodeOK.label());

            XPathException err2 = new XPathException("A sequence of more than one item is not allowed as the "
                    + role.getMessage(), role.getErrorCode());

            err2.setIsTypeError(true);
            err2.setLocator(expression);
            allocateStatic(compiler, err2);
            generator.throwException();

            generator.goTo(done);


            // If no error then set resultVar to the first item in the list and go round the loop again
            methodInfo.placeLabel(nodeOK);
            generator.loadLocal(valueVar);
            generator.invokeInstanceMethod(AtomicSequence.class, "getLength");
            generator.ifZCmp(Opcodes.IFEQ, loop.label());
            generator.loadLocal(valueVar);
            // The count is at most 1 here, so head() is the only atomized value.
            generator.invokeInstanceMethod(Sequence.class, "head");
            generator.storeLocal(resultVar);

            generator.goTo(loop);
            methodInfo.releaseLocal(valueVar);
        }

        // Here if we reached the end of the sequence.

        methodInfo.placeLabel(returnNull);
        // Both labels mark the same point, where the loop has finished reading the input.
        methodInfo.placeLabel(done);

        // With allowEmpty set, zero items falls through, and resultVar's initial null becomes the
        // result.
        if (!allowEmpty) {
            LabelInfo notEmpty = methodInfo.newLabel("notEmpty");
            generator.loadLocal(foundVar);
            // The empty-sequence error is reached only when foundVar is still 0.
            generator.ifZCmp(Opcodes.IFNE, notEmpty.label());

            // No items found, throw an error

            XPathException err2 = new XPathException("An empty sequence is not allowed as the "
                    + role.getMessage(), role.getErrorCode());

            err2.setIsTypeError(true);
            err2.setLocator(expression);
            allocateStatic(compiler, err2);
            generator.throwException();

            methodInfo.placeLabel(notEmpty);
        }

        // Result is in resultVar

        generator.loadLocal(resultVar);

        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(resultVar);
        methodInfo.releaseLocal(itemVar);

    }
}
