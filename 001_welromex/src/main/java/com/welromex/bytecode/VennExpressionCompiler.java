/*
 * Emits bytecode for the node-set operators union, intersect and except. Each operand is compiled
 * to an iterator and stored in its own local. An operand not statically marked as an ordered node
 * set is first wrapped in a DocumentOrderIterator that uses the global order comparer. The two
 * locals are then passed, with that comparer, to the enumeration chosen by the operator token, and
 * the new enumeration is the iterator left on the stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.DifferenceEnumeration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IntersectionEnumeration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.UnionEnumeration;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.expr.sort.ItemOrderComparer;
import net.sf.saxon.om.SequenceIterator;

public class VennExpressionCompiler extends ToIteratorCompiler {

    public VennExpressionCompiler() {
    }

    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        VennExpression expr = (VennExpression)expression;
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression operand0 = expr.getOperands()[0];
        Expression operand1 = expr.getOperands()[1];
        // The operator is a Token code, and it selects one of the three enumeration classes below.
        int operator = expr.getOperator();

        compiler.compileToIterator(operand0);
        // The first iterator is kept in a local so that the second operand's code can run, and the
        // second operand's sort wrapping can be built, while it waits.
        int iter0Var = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iter0Var);
        // Sort the operand into document order unless it is already known to be ordered
        if ((operand0.getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
            // New, dup, load, comparer, then constructor: the dup keeps a reference to the new
            // DocumentOrderIterator after the constructor consumes one, and storing it back
            // replaces the unsorted iterator.
            generator.newInstance(Type.getType(DocumentOrderIterator.class));
            generator.dup();
            generator.loadLocal(iter0Var);
            generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            generator.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, ItemOrderComparer.class);
            generator.storeLocal(iter0Var);
        }
        compiler.compileToIterator(operand1);
        int iter1Var = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iter1Var);
        // The second operand gets the same treatment, so each input reaches the enumeration in
        // document order.
        if ((operand1.getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
            generator.newInstance(Type.getType(DocumentOrderIterator.class));
            generator.dup();
            generator.loadLocal(iter1Var);
            generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            generator.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, ItemOrderComparer.class);
            generator.storeLocal(iter1Var);
        }

        // Union, intersect and except are the only operators compiled; all three enumerations take
        // both iterators plus the same global comparer, so the operand order decides the result of
        // except.
        switch(operator) {
            // Builds a UnionEnumeration over both iterators, with the first operand's iterator
            // passed first.
            case Token.UNION: {
                generator.newInstance(Type.getType(UnionEnumeration.class));
                generator.dup();
                generator.loadLocal(iter0Var);
                generator.loadLocal(iter1Var);
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.invokeConstructor(UnionEnumeration.class, SequenceIterator.class, SequenceIterator.class, ItemOrderComparer.class);
                break;
            }
            // Builds an IntersectionEnumeration from the same two iterators and comparer.
            case Token.INTERSECT: {
                generator.newInstance(Type.getType(IntersectionEnumeration.class));
                generator.dup();
                generator.loadLocal(iter0Var);
                generator.loadLocal(iter1Var);
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.invokeConstructor(IntersectionEnumeration.class, SequenceIterator.class, SequenceIterator.class, ItemOrderComparer.class);
                break;
            }
            // Builds a DifferenceEnumeration. Here the argument order matters: for A except B,
            // iter0Var holds A and iter1Var holds B.
            case Token.EXCEPT: {
                generator.newInstance(Type.getType(DifferenceEnumeration.class));
                generator.dup();
                generator.loadLocal(iter0Var);
                generator.loadLocal(iter1Var);
                generator.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                generator.invokeConstructor(DifferenceEnumeration.class, SequenceIterator.class, SequenceIterator.class, ItemOrderComparer.class);
                break;
            }
            // For any other token, the generated code throws the UnsupportedOperationException
            // that allocateStatic makes available to the generated class.
            default: {
                //Throw unsupported operation exception
                allocateStatic(compiler, new UnsupportedOperationException("Unknown operator in Venn Expression"));
                generator.throwException();
                methodInfo.releaseLocal(iter0Var);
                methodInfo.releaseLocal(iter1Var);
            }
        }
    }


}
