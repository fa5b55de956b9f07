/*
 * Generates JVM bytecode that evaluates a SingletonAtomizer expression to one item or null,
 * checking that at most one atomized value results. The base expression is compiled to an
 * iterator. A generated loop then reads its items and sends each through branches for atomic
 * values, external objects, function items and nodes; a branch is emitted only when the base's
 * static item type could include that kind of item. A shared counter totals the atomized values
 * seen, and a result local holds the accepted value. Exceeding one value, meeting a function item,
 * or finding none when the role forbids it throws a prebuilt type error; otherwise the result,
 * possibly null, is left on the operand stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import net.sf.saxon.Configuration;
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
 * Provides a compiled implementation of the SingletonAtomizer class; this sorts out the single item
 * allowed by a given role in a function call, and may perform atomization of this item, and/or
 * an appropriate run-time type check
 */

public class SingletonAtomizerCompiler extends ToItemCompiler {

    public SingletonAtomizerCompiler() {
    }

    /**
     * Compile code for the expression to evaluate it as an item
     */

    public void compileToItem(CompilerService compiler, Expression expr) throws CannotCompileException {
        // The base expression yields an iterator; at most one atomized value is allowed from it,
        // and the result is null if it yields none and the role allows that.
        Expression arg = ((SingletonAtomizer)expr).getBaseExpression();

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "SingletonAtomizerCompiler");

        // The role supplies the message text and the error code for every type error built below.
        RoleLocator role = ((SingletonAtomizer)expr).getRole();
        // When this is false, code is added after the loop that throws if no atomized value was
        // counted.
        boolean allowEmpty = ((SingletonAtomizer)expr).isAllowEmpty();

        // Leaves a SequenceIterator on the operand stack; the store into iterVar just below
        // consumes it.
        compiler.compileToIterator(arg);

        // stack: iterator

        visitLineNumber(compiler, generator, expr);

        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        // Static item type of the base, used only at compile time to decide which branches are
        // emitted.
        ItemType baseType = arg.getItemType(th);

        // Each maybe flag is false only when relationship returns 4 for that pair of types, and a
        // false flag leaves the whole branch for that kind of item out of the generated code.
        boolean maybeNode = (th.relationship(baseType, AnyNodeTest.getInstance()) != 4);
        boolean maybeAtomic = (th.relationship(baseType, BuiltInAtomicType.ANY_ATOMIC) != 4);
        boolean maybeFunction = (th.relationship(baseType, AnyFunctionType.getInstance()) != 4);
        boolean maybeExternal = (th.relationship(baseType, ExternalObjectType.EXTERNAL_OBJECT_TYPE) != 4);

        // An always flag drops the runtime instanceof test for its kind, so that branch handles
        // every item without checking it.
        boolean alwaysNode = th.isSubType(baseType, AnyNodeTest.getInstance());
        boolean alwaysAtomic = th.isSubType(baseType, BuiltInAtomicType.ANY_ATOMIC);
        boolean alwaysFunction = th.isSubType(baseType, AnyFunctionType.getInstance());
        boolean alwaysExternal = th.isSubType(baseType, ExternalObjectType.EXTERNAL_OBJECT_TYPE);

        // local variables:
        //   source sequence iterator
        //   item count
        //   result item (after atomization)
        //   current item

        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iterVar);
        // Counts atomized values rather than items: an atomic or external item adds one, and a
        // node adds the length of its typed value.
        int foundVar = generator.newLocal(Type.INT_TYPE);
        generator.push(0);
        generator.storeLocal(foundVar);
        // Stays null until a value is accepted, so an input with nothing to atomize returns null.
        int resultVar = methodInfo.allocateLocal(Item.class);
        generator.pushNull();
        generator.storeLocal(resultVar);

        LabelInfo done = methodInfo.newLabel("doneAtomizer");
        LabelInfo returnNull = methodInfo.newLabel("returnNull");
        // Placed after the setup, so every branch that jumps to loop just fetches the next item
        // without resetting the locals.
        LabelInfo loop = methodInfo.placeNewLabel("loop");

        // stack: empty

        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        int itemVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(itemVar);

        // stack: empty

        generator.loadLocal(itemVar);
        // A null from next means the iterator is exhausted, and control goes to the empty check
        // and the return.
        generator.ifNull(returnNull.label());

        // stack: empty

        if (maybeAtomic) {

            visitAnnotation(compiler, " SingletonAtomizerCompiler-atomic");

            LabelInfo notAtomicLab = methodInfo.newLabel("notAtomicLab");
            LabelInfo atomicOK = methodInfo.newLabel("atomicOK");

            // The test is needed only when the static type also allows non-atomic items; a
            // non-atomic item skips ahead to the next branch.
            if (!alwaysAtomic) {

                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(AtomicValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notAtomicLab.label());

                // stack: empty
            }

            // Count first, then compare: the second accepted value makes the count 2, which fails
            // the LE 1 test and falls into the throw.
            generator.iinc(foundVar, 1);
            generator.loadLocal(foundVar);
            generator.push(1);
            generator.ifICmp(GeneratorAdapter.LE, atomicOK.label());

            // stack: empty
            // we have a sequence of length >1

            XPathException typeError = new XPathException("A sequence of more than one item is not allowed as the "
                                             + role.getMessage(), role.getErrorCode());
            typeError.setIsTypeError(true);
            typeError.setLocator(expr);
            // The exception object is built once at compile time, and allocateStatic emits code
            // that pushes it, so every failing evaluation throws that same instance.
            allocateStatic(compiler, typeError);

            //stack: XPathException

            generator.throwException();
            generator.goTo(loop);

            methodInfo.placeLabel(atomicOK);

            // stack: empty

            generator.loadLocal(itemVar);
            // An atomic item is its own atomized value, so the item itself becomes the result.
            generator.storeLocal(resultVar);
            generator.goTo(loop);

            methodInfo.placeLabel(notAtomicLab);

            // stack: empty
        }

        if (maybeExternal) {

            visitAnnotation(compiler, " SingletonAtomizerCompiler-external");

            LabelInfo notExternalLab = methodInfo.newLabel("notExternalLab");
            LabelInfo externalOK = methodInfo.newLabel("externalOK");

            // Items that are not ObjectValue instances fall through to the function and node
            // branches.
            if (!alwaysExternal) {

                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(ObjectValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notExternalLab.label());

                // stack: empty
            }

            generator.iinc(foundVar, 1);
            generator.loadLocal(foundVar);
            generator.push(1);
            generator.ifICmp(GeneratorAdapter.LE, externalOK.label());

            // stack: empty
            // we have a sequence of length >1

            XPathException typeError = new XPathException("A sequence of more than one item is not allowed as the "
                                             + role.getMessage(), role.getErrorCode());
            typeError.setIsTypeError(true);
            typeError.setLocator(expr);
            allocateStatic(compiler, typeError);

            //stack: XPathException

            generator.throwException();
            generator.goTo(loop);

            methodInfo.placeLabel(externalOK);

            // stack: empty

            generator.loadLocal(itemVar);
            // An external object atomizes to a string: its string value is wrapped by
            // StringValue.makeStringValue and becomes the result.
            generator.invokeInstanceMethod(Item.class, "getStringValue");
            generator.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            generator.storeLocal(resultVar);
            generator.goTo(loop);

            methodInfo.placeLabel(notExternalLab);

            // stack: empty
        }

        // A function item cannot be atomized, so this branch does no counting, and reaching it
        // always throws.
        if (maybeFunction) {

            visitAnnotation(compiler, " SingletonAtomizerCompiler-Function");

            LabelInfo notFnItemLab = methodInfo.newLabel("notFnItemLab");

            if (!alwaysFunction) {
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(FunctionItem.class));
                generator.ifZCmp(Opcodes.IFEQ, notFnItemLab.label());

                // stack: empty
            }

            // Uses a separate message naming function items, together with the role's error code.
            XPathException typeError = new XPathException("A function item cannot appear as the "
                                             + role.getMessage(), role.getErrorCode());
            typeError.setIsTypeError(true);
            typeError.setLocator(expr);
            allocateStatic(compiler, typeError);

            //stack: XPathException

            generator.throwException();

            // stack: empty
            
            generator.goTo(done);

            methodInfo.placeLabel(notFnItemLab);

            // stack: empty
        }

        if (maybeNode) {

            visitAnnotation(compiler, " SingletonAtomizerCompiler-Node");

            LabelInfo nodeOK = methodInfo.newLabel("nodeOK");

            if (!alwaysNode) {
                generator.loadLocal(itemVar);
                // An item that is not a NodeInfo jumps straight back to loop and is not counted.
                generator.ifNotInstance(NodeInfo.class, loop);

                // stack: empty
            }

            generator.loadLocal(itemVar);
            generator.checkClass(NodeInfo.class);

            // stack: NodeInfo

            generator.invokeInstanceMethod(NodeInfo.class, "atomize");

            // stack: AtomicSequence

            int valueVar = methodInfo.allocateLocal(AtomicSequence.class);
            // The atomized sequence is kept in a local because it is read twice: once for its
            // length and again for its head.
            generator.storeLocal(valueVar);

            // stack: empty

            generator.loadLocal(valueVar);
            generator.invokeInstanceMethod(AtomicSequence.class, "getLength");

            // stack: int

            generator.loadLocal(foundVar);
            // Adds the typed value's length to the count. Example: with count 0, a node whose
            // typed value has three items gives 3, which fails the LE 1 test and throws; a node
            // with an empty typed value leaves the count at 0.
            generator.math(GeneratorAdapter.ADD, Type.getType(int.class));
            generator.storeLocal(foundVar);

            // stack: empty

            generator.loadLocal(foundVar);
            generator.push(1);

            // stack: 1, int

            generator.ifICmp(GeneratorAdapter.LE, nodeOK.label());

            // stack: empty

            // we found a sequence of length >1

            XPathException typeError = new XPathException("A sequence of more than one item is not allowed as the "
                                             + role.getMessage(), role.getErrorCode());
            typeError.setIsTypeError(true);
            typeError.setLocator(expr);
            allocateStatic(compiler, typeError);

            //stack: XPathException

            generator.throwException();

            generator.goTo(done);

            methodInfo.placeLabel(nodeOK);

            generator.loadLocal(valueVar);
            generator.invokeInstanceMethod(AtomicSequence.class, "getLength");
            // A zero-length typed value sets no result and simply continues with the next item.
            generator.ifZCmp(Opcodes.IFEQ, loop.label());
            generator.loadLocal(valueVar);
            // Reached only when the total count is at most 1; the first atomized value of a node
            // with a non-empty typed value becomes the result.
            generator.invokeInstanceMethod(Sequence.class, "head");
            generator.storeLocal(resultVar);
            generator.goTo(loop);

            // Frees the slot for reuse by code compiled after this branch.
            methodInfo.releaseLocal(valueVar);
        }



        // returnNull and done mark the same point, so the exhausted-iterator exit and the branch
        // exits all land on the empty check.
        methodInfo.placeLabel(returnNull);
        methodInfo.placeLabel(done);

        // The check uses the count, so nodes with empty typed values do not make the input
        // non-empty. Example: a lone node with an empty typed value gives count 0 and throws here.
        if (!allowEmpty) {
            LabelInfo notEmpty = methodInfo.newLabel("notEmpty");
            generator.loadLocal(foundVar);
            generator.ifZCmp(Opcodes.IFNE, notEmpty.label());
            XPathException typeError = new XPathException("An empty sequence is not allowed as the "
                                             + role.getMessage(), role.getErrorCode());
            typeError.setIsTypeError(true);
            typeError.setLocator(expr);
            allocateStatic(compiler, typeError);
            generator.throwException();
            methodInfo.placeLabel(notEmpty);
        }
        // The value left on the stack is null when nothing was accepted and empty input is
        // allowed; otherwise it is the single atomized value.
        generator.loadLocal(resultVar);

        // The slots are freed only after all the generated code that reads them has been emitted.
        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(resultVar);
        methodInfo.releaseLocal(itemVar);
    }


}
