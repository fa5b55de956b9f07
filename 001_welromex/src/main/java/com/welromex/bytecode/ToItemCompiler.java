/*
 * Derives the iterator, boolean and push forms of an expression from the code that compileToItem
 * emits. That code leaves one Item on the operand stack, or null for an empty sequence.
 * compileToIterator wraps that item in a singleton iterator. compileToBoolean stores it in a local
 * and emits a chain of runtime type tests that compute its effective boolean value, throwing
 * FORG0006 if none matches. compileToPush appends the item to the current receiver, skipping a
 * null. returnZeroLengthStringIfNull lets subclasses turn a null argument into an early "" result.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * ToItemCompiler is a base class for a category of ExpressionCompilers
 * whose natural result is a single item; the other forms of evaluation
 * are derived from compileToItem.
 */
public abstract class ToItemCompiler extends ExpressionCompiler {

    /**
     * Perform compilation when the result of the expression is to be expressed as an iterator
     *
     * @param compiler The compilation context
     * @param expression the expression to be compiled
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          if compilation is not possible
     */

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        // compileToItem must run first so that the item is on the stack as the single argument
        // makeIterator consumes.
        compileToItem(compiler, expression);
        Generator ga = compiler.getCurrentGenerator();
        ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
    }

    /**
     * Each type test below is emitted only when the expression's static item type could overlap
     * it. For an expression typed xs:integer, only the numeric test and the error fallback are
     * generated, since its relationship to boolean, string and node types is DISJOINT. Every test
     * that succeeds leaves exactly one boolean on the stack and jumps to end.
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        visitAnnotation(compiler, "ToItemCompiler-Boolean");
        compileToItem(compiler, expression);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // The item is kept in a local because each emitted test reloads it; the local is released
        // only after end is placed.
        int itemVar = methodInfo.allocateLocal(Item.class);
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

        // Storing the item empties the operand stack, so every branch below starts from the same
        // stack.
        ga.storeLocal(itemVar);
        LabelInfo lab = methodInfo.newLabel("lab");
        LabelInfo end = methodInfo.newLabel("endToitem");

        if (Cardinality.allowsZero(expression.getCardinality())) {
            // there is no test for whether we have more than one item.
            ga.loadLocal(itemVar);
            ga.ifNonNull(lab.label());
            // A null item gives false (0 as a JVM boolean), and the jump to end skips every type
            // test.
            ga.push(0);
            ga.goTo(end);
            methodInfo.placeLabel(lab);
        }
        // a type relationship of 4 means the two types are disjoint
        if (th.relationship(expression.getItemType(th), BuiltInAtomicType.BOOLEAN) != TypeHierarchy.DISJOINT) {
            ga.loadLocal(itemVar);
            ga.instanceOf(Type.getType(BooleanValue.class));
            LabelInfo notBoolean = methodInfo.newLabel("notBoolean");
            // instanceof yields 0 when the item is not a BooleanValue, so IFEQ skips to the next
            // test with an empty stack.
            ga.ifZCmp(Opcodes.IFEQ, notBoolean.label());
            ga.loadLocal(itemVar);
            ga.checkClass(BooleanValue.class);
            ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            ga.goTo(end);
            methodInfo.placeLabel(notBoolean);
        }
        if (th.relationship(expression.getItemType(th), BuiltInAtomicType.NUMERIC) != TypeHierarchy.DISJOINT) {
            ga.loadLocal(itemVar);
            ga.instanceOf(Type.getType(NumericValue.class));
            LabelInfo notNumeric = methodInfo.newLabel("notNumeric");
            ga.ifFalse(notNumeric);
            ga.loadLocal(itemVar);
            ga.checkClass(AtomicValue.class);
            // A NumericValue item is cast to AtomicValue, and its effectiveBooleanValue result is
            // left as the boolean.
            ga.invokeInstanceMethod(AtomicValue.class, "effectiveBooleanValue");
            ga.goTo(end);
            methodInfo.placeLabel(notNumeric);
        }

        // Any of the three static types, string, untypedAtomic or anyURI, enables the one
        // StringValue instance test below.
        if (th.relationship(expression.getItemType(th), BuiltInAtomicType.STRING) != TypeHierarchy.DISJOINT
                || th.relationship(expression.getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC) != TypeHierarchy.DISJOINT
                || th.relationship(expression.getItemType(th), BuiltInAtomicType.ANY_URI) != TypeHierarchy.DISJOINT) {
            ga.loadLocal(itemVar);
            ga.instanceOf(Type.getType(StringValue.class));
            LabelInfo notString = methodInfo.newLabel("notString");
            ga.ifZCmp(Opcodes.IFEQ, notString.label());
            ga.loadLocal(itemVar);
            ga.checkClass(StringValue.class);
            ga.invokeInstanceMethod(StringValue.class, "isZeroLength");
            // not() flips isZeroLength, so "" gives false and "a" gives true.
            ga.not();
            ga.goTo(end);
            methodInfo.placeLabel(notString);
        }
        if (th.relationship(expression.getItemType(th), AnyNodeTest.getInstance()) != TypeHierarchy.DISJOINT) {
            ga.loadLocal(itemVar);
            ga.instanceOf(Type.getType(NodeInfo.class));
            LabelInfo notNode = methodInfo.newLabel("notNode");
            ga.ifZCmp(Opcodes.IFEQ, notNode.label());
            // Any node counts as true; its content is not examined.
            ga.push(true);
            ga.goTo(end);
            methodInfo.placeLabel(notNode);
        }

        // Reached only when every emitted test failed. The exception is built at compile time with
        // the expression as its locator. allocateStatic makes it available to the generated code
        // and leaves it on the stack for throwException.
        XPathException err = new XPathException("Effective boolean value is not defined for an item other than a boolean, number, string, or URI", "FORG0006");
        err.setLocator(expression);
        allocateStatic(compiler, err);
        ga.throwException();
        // This push is never executed after the throw. It gives the fall-through into end the same
        // single boolean that every jump to end carries.
        ga.push(false);

        methodInfo.placeLabel(end);
        // The local is released after end, once no branch still reads it.
        methodInfo.releaseLocal(itemVar);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "ToItemCompilerPush");

        // The receiver is pushed before compileToItem, so the stack holds receiver then item, the
        // order append needs.
        compiler.generateGetReceiver();
        compileToItem(compiler, expression);
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo endPush = null;
        if (Cardinality.allowsZero(expression.getCardinality())) {
            // A null item stands for the empty sequence: nothing is appended.
            LabelInfo itemNonNull = methodInfo.newLabel("itemNonNull");
            endPush = methodInfo.newLabel("endPush");
            ga.dup();
            ga.ifNonNull(itemNonNull.label());
            // The two pops discard the null item and the receiver beneath it, leaving the stack as
            // it was before this method.
            ga.pop();
            ga.pop();
            ga.goTo(endPush);
            methodInfo.placeLabel(itemNonNull);
        }
        // append consumes both the receiver and the item, so nothing is left on the stack on
        // either path.
        ga.invokeInstanceMethod(SequenceReceiver.class, "append", Item.class);
        if (endPush != null) {
            methodInfo.placeLabel(endPush);
        }
    }

    /**
     * Precondition: the argument value is on top of the stack, with extraPops further values
     * beneath it that are not wanted at returnLabel, where a string result is expected. Nothing is
     * emitted when the argument's cardinality excludes the empty sequence.
     */
    protected void returnZeroLengthStringIfNull(Expression arg, Generator ga, GeneratedMethodInfo methodInfo,
                                                LabelInfo returnLabel, int extraPops) {
        if (Cardinality.allowsZero(arg.getCardinality())) {
            // Special handling for the case where the argument is an empty sequence
            LabelInfo stringArgNonNull = methodInfo.newLabel("stringArgNonNull");
            // dup keeps a copy for the non-null path, because ifNonNull consumes the value it
            // tests.
            ga.dup();
            ga.ifNonNull(stringArgNonNull.label());
            // With extraPops = 2, this pops three values: the null copy and the two values beneath
            // it.
            for (int i=0; i<extraPops+1; i++) {
                ga.pop();
            }
            // The zero-length string becomes the result delivered at returnLabel in place of the
            // empty argument.
            ga.push("");
            ga.goTo(returnLabel);
            methodInfo.placeLabel(stringArgNonNull);
        }
    }
}
