/*
 * Compiles a "castable as union type" test into inline bytecode that leaves one boolean on the
 * stack. The operand is read as an iterator, and a local count tracks how many atomic values have
 * been seen. A node is atomized and contributes its number of atomic values to the count; an
 * atomic value contributes one. Whenever the count goes above one the result is false at once, and
 * each single value is checked with CastToUnion.castable, where a failure also gives false. When
 * the iterator ends, the result depends on the allow-empty setting and on whether the count is
 * still zero. The node branch and the atomic branch are emitted only if the operand's static item
 * type can overlap nodes or atomic values.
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
import net.sf.saxon.expr.CastToUnion;
import net.sf.saxon.expr.CastableToUnion;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler for a CastableToUnion expression in a boolean context
 * Compiled code ends up looking like this:
 *
 * <ul><li>if the sequence is empty, return true if empty is allowed,
 * otherwise false
 * <li>if the (atomized) sequence has more than one item, return false
 * <li>Check each item in the sequence for castability; if all items in the sequence
 * are castable, return true. Otherwise return false.
 * </ul>
 */

public class CastableToUnionCompiler extends ToBooleanCompiler {

	public CastableToUnionCompiler () {}


    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
  	    CastableToUnion castableExpr = (CastableToUnion)expression;
		Expression operand = castableExpr.getBaseExpression();
		UnionType targetType = castableExpr.getTargetType();
		Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CastableToUnion-boolean");

        Configuration config = compiler.getConfiguration();
 		TypeHierarchy th = config.getTypeHierarchy();
		ItemType itemType = operand.getItemType(th);
        // The branches are chosen statically: an operand typed as only atomic values gets no node
        // code, and an operand typed as only nodes pops its items instead of testing them as
        // atomic values.
        boolean maybeNode = th.relationship(itemType, AnyNodeTest.getInstance()) != TypeHierarchy.DISJOINT;
        boolean maybeAtomic = th.relationship(itemType, BuiltInAtomicType.ANY_ATOMIC) != TypeHierarchy.DISJOINT;

        LabelInfo end = methodInfo.newLabel("endCastable");
        LabelInfo done = methodInfo.newLabel("doneCastable");
        LabelInfo zeroLab = methodInfo.newLabel("zeroLab");
        LabelInfo notNull = methodInfo.newLabel("notNullCastable");
        LabelInfo notInstance = methodInfo.newLabel("notInstanceCastable");
        LabelInfo notGTLab = methodInfo.newLabel("GTLab");
        LabelInfo gtLab2 = methodInfo.newLabel("GTLab2");

        compiler.compileToIterator(operand); // iterator on top of stack

        // The iterator, the running count and the current atomic value are kept in locals, so the
        // stack is empty at the loop head.
        int itrVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(itrVar);

        ga.push(0);
        int countVar = ga.newLocal(Type.INT_TYPE);
        ga.storeLocal(countVar);
        int atomicVar = methodInfo.allocateLocal(AtomicValue.class);



        LabelInfo loop = methodInfo.placeNewLabel("loop");
        // stack : none
        ga.loadLocal(itrVar);         // Stack: iterator
        ga.invokeInstanceMethod(SequenceIterator.class, "next"); // Stack: item
        ga.dup();                     // stack : item item
        // The dup keeps the item on the stack for the branches; on null the spare copy is popped
        // and control goes to the end-of-sequence code.
        ga.ifNonNull(notNull.label());
        ga.pop();
        ga.goTo(done);

        methodInfo.placeLabel(notNull);

        if (maybeNode) {
            ga.dup();    // stack : item item
            ga.instanceOf(Type.getType(NodeInfo.class));
                                           // stack : item boolean
            ga.ifZCmp(Opcodes.IFEQ, notInstance.label());
            ga.checkClass(NodeInfo.class);   // stack: NodeInfo
            ga.invokeInstanceMethod(NodeInfo.class, "atomize"); // stack : AtomicSequence


            int atomizedValueVar = methodInfo.allocateLocal(AtomicSequence.class);
            ga.storeLocal(atomizedValueVar);
            ga.loadLocal(atomizedValueVar);
            ga.invokeInstanceMethod(AtomicSequence.class, "getLength");

            int lenVar = ga.newLocal(Type.INT_TYPE);
            ga.storeLocal(lenVar);
            ga.loadLocal(countVar);
            ga.loadLocal(lenVar);
            ga.math(Opcodes.IADD, Type.INT_TYPE);
            // The count adds all atomized values, not nodes. For example, a node whose typed value
            // has 2 items brings the count from 0 to 2, so the check below pushes false.
            ga.storeLocal(countVar);

            ga.loadLocal(countVar);
            ga.push(1);
            // Continues only while the count is at most 1; stack is empty here, so the false
            // pushed on the other path is the sole result at end.
            ga.ifICmp(Opcodes.IFLE , notGTLab.label());
            ga.push(false);
            ga.goTo(end);

            methodInfo.placeLabel(notGTLab);


            ga.loadLocal(lenVar);
            // A node that atomizes to nothing adds no value and the loop moves on to the next
            // item.
            ga.ifZCmp(Opcodes.IFEQ,loop.label());

            ga.loadLocal(atomizedValueVar);
            ga.push(0);
            // Only item 0 is tested, since reaching this point means the atomized sequence holds
            // exactly one value.
            ga.invokeInstanceMethod(AtomicSequence.class, "itemAt",  int.class);

            ga.checkClass(AtomicValue.class);
            ga.storeLocal(atomicVar);

            ga.loadLocal(atomicVar);

            allocateStatic(compiler,  targetType);
            allocateStatic(compiler,  castableExpr.getNamespaceResolver());

            compiler.generateGetContext();

            ga.invokeStaticMethod(CastToUnion.class, "castable", AtomicValue.class,
                    UnionType.class, NamespaceResolver.class, XPathContext.class);

            // A castable value goes back to the loop; a value that cannot be cast pushes false and
            // ends the test.
            ga.ifZCmp(Opcodes.IFNE, loop.label());

            ga.push(false);

            ga.goTo(end);

            methodInfo.placeLabel(notInstance);
            // stack : item

            methodInfo.releaseLocal(atomizedValueVar);
        }



        if (maybeAtomic) {
            ga.checkClass(AtomicValue.class);
            ga.storeLocal(atomicVar);

            ga.loadLocal(countVar);
            ga.push(1);
            // Each atomic item adds one to the count; a second item in the sequence brings the
            // count to 2, which yields false.
            ga.math(Opcodes.IADD, Type.INT_TYPE);
            ga.storeLocal(countVar);
            ga.loadLocal(countVar);
            ga.push(1);
            ga.ifICmp(Opcodes.IFLE , gtLab2.label());
            ga.push(false);
            ga.goTo(end);

            methodInfo.placeLabel(gtLab2);

            ga.loadLocal(atomicVar);

            allocateStatic(compiler,  targetType);
            allocateStatic(compiler,  castableExpr.getNamespaceResolver());

            compiler.generateGetContext();
            ga.invokeStaticMethod(CastToUnion.class, "castable", AtomicValue.class,
                    UnionType.class, NamespaceResolver.class, XPathContext.class);

            ga.ifZCmp(Opcodes.IFNE, loop.label());

            ga.push(false);

            ga.goTo(end);

        } else {
            // With no atomic branch, any item that reaches this point is discarded so the stack
            // stays empty at the loop head.
            ga.pop();
        }

        ga.goTo(loop);
        // end atomic




        methodInfo.placeLabel(done);


        // When empty is allowed, reaching the end means every value was castable, so true is the
        // result whatever the count is.
        if (castableExpr.allowsEmpty()) {
            ga.push(true);
            methodInfo.placeLabel(end);
            return;
        }



        // a count of zero means the sequence was empty, which is not allowed
        ga.loadLocal(countVar);
        // A count of 0 reaches here when the sequence had no items or only nodes that atomized to
        // nothing; both give false.
        ga.ifZCmp(Opcodes.IFEQ, zeroLab.label());

        ga.push(true);
        ga.goTo(end);

        methodInfo.placeLabel(zeroLab);
        ga.push(false);

        methodInfo.placeLabel(end);

        methodInfo.releaseLocal(itrVar);
        methodInfo.releaseLocal(atomicVar);



    }

}
