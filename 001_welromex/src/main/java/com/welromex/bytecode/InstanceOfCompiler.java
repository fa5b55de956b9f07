/*
 * Generates bytecode that leaves one boolean on the stack, telling whether the base expression's
 * value matches the required item type and cardinality. Static type analysis first drops any check
 * already proven at compile time. When the argument may yield several items, the code walks a
 * SequenceIterator, testing each item and counting, and closes the iterator when it fails early.
 * Otherwise it evaluates a single item and treats null as the empty sequence. For a specific type,
 * the ItemType and Configuration are stored in locals before the branch and released once both
 * paths are done.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compile bytecode for an InstanceOfExpression (similar to a typeswitch in many cases)
 * generating optimized expressions for various combinations of cardinality and item
 * type. Where the required cardinality allows at most one item, sequences of length 2
 * or more are rejected without evaluating more than the first two items in the sequence.
 */
public class InstanceOfCompiler extends ToBooleanCompiler {

    public InstanceOfCompiler() {
    }

    /**
     * Every generated path ends by pushing true or false at the done label, so callers can rely on
     * a single boolean being left.
     */
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

        InstanceOfExpression exp = (InstanceOfExpression) expression;
        Expression arg = exp.getBaseExpression();
        int requiredCardinality = exp.getRequiredCardinality();
        ItemType requiredType = exp.getRequiredItemType();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "compileToBoolean(instanceOf())");

        // These are identity comparisons against singleton types. The four generic types are
        // tested with a plain JVM instanceof, and any other type counts as specific and needs a
        // runtime matchesItem call.
        boolean anyItem = (requiredType == AnyItemType.getInstance());
        boolean anyNode = (requiredType == AnyNodeTest.getInstance());
        boolean anyAtomic = requiredType == BuiltInAtomicType.ANY_ATOMIC;
        boolean anyFunction = (requiredType == AnyFunctionType.getInstance());
        boolean specificType = !anyItem && !anyNode && !anyAtomic && !anyFunction;

        // See how much of the work can be done at compile time

        boolean itemTypeOK = th.isSubType(arg.getItemType(th), requiredType);
        // For example, with a required cardinality of exactly one and an argument also of exactly
        // one, cardinalityOK is true, so no item counting is generated.
        boolean cardinalityOK = Cardinality.subsumes(requiredCardinality, arg.getCardinality());

        // The value -1 stays in place when no locals are needed, and releaseLocal is still called
        // with it at the end.
        int itemTypeVar = -1;
        int configVar = -1;

        // allocateStatic leaves the required ItemType on the stack. It is stored in a local before
        // any branching so that every loop iteration can reload it.
        if (specificType && !itemTypeOK) {
            ExpressionCompiler.allocateStatic(compiler, requiredType);
            itemTypeVar = methodInfo.allocateLocal(ItemType.class);
            ga.storeLocal(itemTypeVar);

            // The Configuration is read from the dynamic context once and kept for the matchesItem
            // calls.
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
            configVar = methodInfo.allocateLocal(Configuration.class);
            ga.storeLocal(configVar);
        }

        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo testEmpty = methodInfo.newLabel("testEmpty");
        LabelInfo done = methodInfo.newLabel("doneInstOf");

        if (Cardinality.allowsMany(arg.getCardinality())) {

            LabelInfo closeAndReturnFalse = methodInfo.newLabel("closeAndReturnFalse");

            // Compile the sub-expression to return an item iterator

            compiler.compileToIterator(arg);

            // The iterator is kept in a local because both the loop head and the close-on-failure
            // path reload it.
            int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
            ga.storeLocal(iterVar);

            visitLineNumber(compiler, ga, expression);

            int countVar = -1;

            // The count starts at -1, so it becomes 0 after the first item and 1 after the second.
            // An empty sequence leaves -1, which the IFLT test catches. A second item gives 1,
            // which the IFGT test rejects, so no more than two items are ever read.
            if (!cardinalityOK) {
                countVar = ga.newLocal(Type.INT_TYPE);
                ga.push(-1);
                ga.storeLocal(countVar);
            }

            LabelInfo loop = methodInfo.placeNewLabel("loop");

            // Process the nth item in the sequence starting with n=0

            ga.loadLocal(iterVar);
            // The duplicate lets the null test consume one copy while the item type test uses the
            // other. When the item type is already proven, there is no duplicate and the null test
            // consumes the only copy.
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            if (!itemTypeOK) {
                ga.dup();
            }

            // A null from next() means the sequence is exhausted. The extra copy, if any, is still
            // on the stack and is popped at testEmpty.
            ga.ifNull(testEmpty.label());

            if (!itemTypeOK) {
                if (anyNode) {
                    ga.instanceOf(Type.getType(NodeInfo.class));
                    ga.ifZCmp(Opcodes.IFEQ, closeAndReturnFalse.label());
                } else if (anyAtomic) {
                    ga.instanceOf(Type.getType(AtomicValue.class));
                    ga.ifZCmp(Opcodes.IFEQ, closeAndReturnFalse.label());
                } else if (anyFunction) {
                    ga.instanceOf(Type.getType(FunctionItem.class));
                    ga.ifZCmp(Opcodes.IFEQ, closeAndReturnFalse.label());
                } else if (specificType) {
                    // stack now contains the Item
                    ga.loadLocal(itemTypeVar);
                    // The swap puts the ItemType under the Item, so the ItemType becomes the
                    // receiver and the Item becomes the first argument of matchesItem.
                    ga.swap();
                    ga.push(false); // allowURIPromotion=false
                    ga.loadLocal(configVar);
                    ga.invokeInstanceMethod(ItemType.class, "matchesItem",
                            Item.class, boolean.class, Configuration.class);
                    ga.ifZCmp(Opcodes.IFEQ, closeAndReturnFalse.label());
                }
            }

            if (!cardinalityOK) {
                ga.iinc(countVar, 1);
                // Only when at most one item is allowed does a count above zero fail immediately.
                // Otherwise the count is kept only for the zero test after the loop.
                if (!Cardinality.allowsMany(requiredCardinality)) {
                    // false if there is more than one item
                    ga.loadLocal(countVar);
                    ga.ifZCmp(Opcodes.IFGT, closeAndReturnFalse.label());
                }
            }

            ga.goTo(loop);

            // testEmpty is reached only after next() has returned null. The iterator is therefore
            // exhausted and does not need closing.
            methodInfo.placeLabel(testEmpty);

            if (!itemTypeOK) {
                ga.pop();
            }

            // If at least one item is required and the count is still -1, no item was seen and the
            // result is false.
            if (!cardinalityOK && !Cardinality.allowsZero(requiredCardinality)) {
                // return false if the item count is zero
                ga.loadLocal(countVar);
                ga.ifZCmp(Opcodes.IFLT, returnFalse.label());
            }

            methodInfo.placeLabel(returnTrue);
            ga.push(true);
            ga.goTo(done);

            // A failure inside the loop leaves the iterator unfinished, so it is closed here
            // before the code falls through to push false.
            methodInfo.placeLabel(closeAndReturnFalse);
            ga.loadLocal(iterVar);
            ga.invokeInstanceMethod(SequenceIterator.class, "close");

            methodInfo.placeLabel(returnFalse);
            ga.push(false);

            methodInfo.placeLabel(done);

            methodInfo.releaseLocal(iterVar);

        } else {
            // In this case compileToItem leaves either the single item or null for an empty value.
            compiler.compileToItem(arg);

            visitLineNumber(compiler, ga, expression);

            // For single expressions, return true if the item is null and the required cardinality allows zero

            if (Cardinality.allowsZero(arg.getCardinality())) {
                // An empty value skips the type test. For example, "() instance of xs:string?"
                // jumps to returnTrue, while a required cardinality that forbids zero jumps to
                // returnFalse.
                LabelInfo notNull = methodInfo.newLabel("notNullIO");
                ga.dup();
                ga.ifNonNull(notNull.label());
                ga.pop();
                if (Cardinality.allowsZero(requiredCardinality)) {
                    ga.goTo(returnTrue.label());
                } else {
                    ga.goTo(returnFalse.label());
                }
                methodInfo.placeLabel(notNull);
            }

            if (itemTypeOK) {
                // With the type already proven and the empty case handled, the item itself is no
                // longer needed, so it is discarded before falling into returnTrue.
                ga.pop();   // no longer needed
            } else if (anyNode) {
                ga.instanceOf(Type.getType(NodeInfo.class));
                ga.ifZCmp(Opcodes.IFEQ, returnFalse.label());
            } else if (anyAtomic) {
                ga.instanceOf(Type.getType(AtomicValue.class));
                ga.ifZCmp(Opcodes.IFEQ, returnFalse.label());
            } else if (anyFunction) {
                ga.instanceOf(Type.getType(FunctionItem.class));
                ga.ifZCmp(Opcodes.IFEQ, returnFalse.label());
            } else if (specificType) {
                // stack now contains the Item
                ga.loadLocal(itemTypeVar);
                ga.swap();
                ga.push(false); // allowURIPromotion=false
                ga.loadLocal(configVar);
                ga.invokeInstanceMethod(ItemType.class, "matchesItem",
                        Item.class, boolean.class, Configuration.class);
                ga.ifZCmp(Opcodes.IFEQ, returnFalse.label());
            }

            // returnTrue is reached by falling through after a passed test, or by the jump taken
            // for an allowed empty value.
            methodInfo.placeLabel(returnTrue);
            ga.push(true);
            ga.goTo(done);

            methodInfo.placeLabel(returnFalse);
            ga.push(false);

            methodInfo.placeLabel(done);
        }

        methodInfo.releaseLocal(itemTypeVar);
        methodInfo.releaseLocal(configVar);
    }

}
