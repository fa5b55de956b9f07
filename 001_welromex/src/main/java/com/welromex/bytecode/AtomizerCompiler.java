/*
 * Generates bytecode that atomizes an operand in three forms: as a single item, as a string, or as
 * an iterator. compileToItem picks the code to emit from the operand's static item type. It emits
 * a plain cast when the operand is always atomic, an atomize call when it is always a node, and a
 * string conversion for external objects. For a mixed type it emits a run-time chain of instanceof
 * tests. compileToPrimitive handles only untyped operands wanted as String or CharSequence, with a
 * direct attribute lookup for an attribute step with a name test, and passes every other request
 * to the superclass. compileToIterator wraps the operand's iterator in one of three atomizing
 * iterator classes.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisAtomizingIterator;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedNode;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.UntypedAtomizingIterator;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

public class AtomizerCompiler extends ToIteratorCompiler {

    public AtomizerCompiler() {}

    /**
     * Casts the expression to Atomizer without checking, so it must be given an Atomizer; any
     * other expression fails with ClassCastException during compilation.
     */
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Atomizer atomizer = (Atomizer)expression;
        Expression arg = ((Atomizer)expression).getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "AtomizerCompiler-Item");
        visitLineNumber(compiler, ga, expression);
        // Leaves the operand's single item on the stack, or null when the operand is empty; each
        // branch below that completes replaces that value with exactly one result before end.
        compiler.compileToItem(arg);
        boolean allowEmpty = Cardinality.allowsZero(atomizer.getCardinality());
        LabelInfo end = methodInfo.newLabel("endAtomizer");
        // An empty operand gives a null result: dup and ifNull jump straight to end with the null
        // copy still on the stack as the value.
        if (allowEmpty) {
            ga.dup();
            ga.ifNull(end.label());
        }

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        ItemType type = atomizer.getOperandItemType(th);

        // The maybe flags say whether the operand type overlaps a category, and the always flags
        // say whether it lies wholly inside one. For example, an operand typed node() sets
        // alwaysNode, while item() sets all four maybe flags and no always flag, so it takes the
        // run-time test chain.
        boolean maybeNode, maybeAtomic, maybeFunction, maybeExternal;

        // a relationship of 4 means the types are disjoint
        maybeNode = (th.relationship(type, AnyNodeTest.getInstance()) != 4);
        maybeAtomic = (th.relationship(type, BuiltInAtomicType.ANY_ATOMIC) != 4);
        maybeFunction = (th.relationship(type, AnyFunctionType.getInstance()) != 4);
        maybeExternal = (th.relationship(type, ExternalObjectType.EXTERNAL_OBJECT_TYPE) != 4);

        boolean alwaysNode = th.isSubType(type, AnyNodeTest.getInstance());
        boolean alwaysAtomic = th.isSubType(type, BuiltInAtomicType.ANY_ATOMIC);
        boolean alwaysFunction = th.isSubType(type, AnyFunctionType.getInstance());
        boolean alwaysExternal = th.isSubType(type, ExternalObjectType.EXTERNAL_OBJECT_TYPE);
        if (alwaysNode) {
            ga.checkClass(NodeInfo.class);
            ga.invokeInstanceMethod(NodeInfo.class, "atomize");
            ga.checkClass(AtomicValue.class);
        } else if (alwaysAtomic) {
            ga.checkClass(AtomicValue.class);
        } else if (alwaysFunction) {
            // A statically function-typed operand stops compilation with CannotCompileException,
            // and no code is emitted for it.
            throw new CannotCompileException("Argument of data() is a function item");
        } else if (alwaysExternal) {
            // An external object atomizes to its string value wrapped in a StringValue.
            ga.invokeInstanceMethod(Item.class, "getStringValue");
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        } else {
            // For a mixed type the item is saved in a fresh local so each instanceof test can
            // reload it. A matching test pushes its result and jumps to end, and a failing one
            // falls through to the next test.
            int itemVar = methodInfo.allocateLocal(Item.class);
            ga.storeLocal(itemVar);
            if (maybeAtomic) {
                LabelInfo notAtomicLab = methodInfo.newLabel("notAtomicLab");
                ga.loadLocal(itemVar);
                // An atomic item is already its own atomized value, so it is reloaded unchanged.
                ga.ifNotInstance(AtomicValue.class, notAtomicLab);
                ga.loadLocal(itemVar);
                ga.goTo(end);
                methodInfo.placeLabel(notAtomicLab);
            }
            if (maybeNode) {
                LabelInfo notNodeLab = methodInfo.newLabel("notNodeLab");
                ga.loadLocal(itemVar);
                ga.ifNotInstance(NodeInfo.class, notNodeLab);
                ga.loadLocal(itemVar);
                ga.checkClass(NodeInfo.class);
                // The result of atomize is cast to AtomicValue, the same as in the alwaysNode
                // branch.
                ga.invokeInstanceMethod(NodeInfo.class, "atomize");
                ga.checkClass(AtomicValue.class);
                ga.goTo(end);
                methodInfo.placeLabel(notNodeLab);
            }
            if (maybeExternal) {
                LabelInfo notExternalLab = methodInfo.newLabel("notExternalLab");
                ga.loadLocal(itemVar);
                ga.ifNotInstance(ObjectValue.class, notExternalLab);
                ga.loadLocal(itemVar);
                ga.invokeInstanceMethod(Item.class, "getStringValue");
                ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
                ga.goTo(end);
                methodInfo.placeLabel(notExternalLab);
            }
            if (maybeFunction) {
                LabelInfo notFunctionLab = methodInfo.newLabel("notFunctionLab");
                ga.loadLocal(itemVar);
                ga.ifNotInstance(FunctionItem.class, notFunctionLab);
                // The error is built once at compile time with code FOTY0013, marked as a type
                // error and located at this expression. allocateStatic makes it available to the
                // generated code, which throws it when a function item arrives.
                XPathException err1 = new XPathException("Cannot atomize a function item", "FOTY0013");
                err1.setIsTypeError(true);
                err1.setLocator(expression);
                allocateStatic(compiler, err1);
                ga.throwException();
                ga.loadLocal(itemVar);
                ga.goTo(end);
                methodInfo.placeLabel(notFunctionLab);
            }
            // An item matching none of the tested classes is returned unchanged.
            ga.loadLocal(itemVar);
        }
        methodInfo.placeLabel(end);
    }

    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
    throws CannotCompileException
    {
        // A typed operand, or any class other than String or CharSequence, goes to the superclass
        // in the else branch.
        if ((requiredClass == String.class || requiredClass == CharSequence.class) &&
             ((Atomizer)expression).isUntyped()) {

            Atomizer atomizer = (Atomizer)expression;
            Expression arg = ((Atomizer)expression).getBaseExpression();
            Generator ga = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            visitAnnotation(compiler, "AtomizerCompiler-String");
            visitLineNumber(compiler, ga, expression);

            // The operand is untyped, so the string value of the item can be
            // used directly as the result

            boolean allowEmpty = Cardinality.allowsZero(atomizer.getCardinality());

            // When the base is an attribute axis step with a name test, the attribute is looked up
            // by name on the context node and yields a String directly, so the axis step is never
            // compiled as an item.
            if (arg instanceof AxisExpression &&
                    ((AxisExpression)arg).getAxis() == AxisInfo.ATTRIBUTE &&
                    ((AxisExpression)arg).getNodeTest() instanceof NameTest) {

                // fast path for data(@x)
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getContextItem");

                LabelInfo exit = methodInfo.newLabel("attToStringExit");
                // If the context may be absent, a null context item throws an XPDY0002 error
                // prebuilt at compile time; otherwise execution continues at notUndef with the
                // item still on the stack.
                if (((AxisExpression)arg).isContextPossiblyUndefined()) {
                    LabelInfo notUndef = methodInfo.newLabel("notUndef");
                    ga.dup();
                    ga.ifNonNull(notUndef.label());
                    XPathException e = new XPathException("Context item for attribute axis step is absent");
                    e.setErrorCode("XPDY0002");
                    e.setIsTypeError(false);
                    e.setLocator(expression);
                    allocateStatic(compiler, e);
                    ga.throwException();
                    ga.goTo(exit);
                    methodInfo.placeLabel(notUndef);
                }

                NameTest test = ((NameTest)((AxisExpression)arg).getNodeTest());

                // Two lookups are possible: a FingerprintedNode is searched by the integer
                // fingerprint, and any other node by namespace URI and local part. Both leave the
                // attribute value, or null when the attribute is absent.
                LabelInfo hasFing = methodInfo.newLabel("hasFing");
                LabelInfo gotAttribute = methodInfo.newLabel("gotAttribute");
                ga.dup();
                // ifInstance consumes only the dup copy, so the context item is still on the stack
                // for whichever lookup runs.
                ga.ifInstance(FingerprintedNode.class, hasFing);
                ga.checkClass(NodeInfo.class);
                ga.push(test.getNamespaceURI());
                ga.push(test.getLocalPart());
                ga.invokeInstanceMethod(NodeInfo.class, "getAttributeValue", String.class, String.class);
                ga.goTo(gotAttribute);
                methodInfo.placeLabel(hasFing);
                ga.checkClass(FingerprintedNode.class);
                ga.push(test.getFingerprint());
                ga.invokeInstanceMethod(FingerprintedNode.class, "getAttributeValue", int.class);

                methodInfo.placeLabel(gotAttribute);
                // A non-null value is the result. A null (attribute absent) is handed to
                // handleEmptyStringResult with the onEmpty policy before exit. This path does not
                // consult allowEmpty.
                ga.dup();
                ga.ifNonNull(exit.label());
                handleEmptyStringResult(onEmpty, ga, methodInfo, exit);
                methodInfo.placeLabel(exit);

            } else {
                // General untyped path: evaluate the operand as one item, then take its string
                // value.
                compiler.compileToItem(arg);

                LabelInfo exit = null;
                if (allowEmpty) {
                    // A null item skips getStringValueCS; handleEmptyStringResult deals with it
                    // according to onEmpty, using exit as its target.
                    LabelInfo notNull = methodInfo.newLabel("ACstrNotNull");
                    ga.dup();
                    ga.ifNonNull(notNull.label());
                    exit = methodInfo.newLabel("itemToStringExit");
                    handleEmptyStringResult(onEmpty, ga, methodInfo, exit);
                    methodInfo.placeLabel(notNull);
                }

                // getStringValueCS yields a CharSequence, and toString is added only when the
                // caller needs a String.
                ga.invokeInstanceMethod(Item.class, "getStringValueCS");
                if (requiredClass==String.class) {
                    ga.invokeInstanceMethod(Object.class, "toString");
                }
                // exit exists only when empty was allowed, so the label is placed just in that
                // case.
                if (exit != null) {
                    methodInfo.placeLabel(exit);
                }
            }
        } else {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        }
    }

    /**
     * Each branch emits newInstance, dup, the operand iterator and a constructor call. The
     * constructor consumes the dup and the iterator, leaving the single new atomizing iterator on
     * the stack.
     */
    public void compileToIterator(CompilerService compiler, Expression expression)
    throws CannotCompileException {
        Expression arg = ((Atomizer)expression).getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "AtomizerCompiler-Itr");
        boolean untyped = ((Atomizer)expression).isUntyped();
        if (arg instanceof AxisExpression) {
            ga.newInstance(Type.getType(AxisAtomizingIterator.class));
            ga.dup();
            compiler.compileToIterator(arg);
            visitLineNumber(compiler, ga, expression);
            // AxisAtomizingIterator takes an AxisIterator, so the operand's SequenceIterator is
            // cast before the constructor call.
            ga.cast(Type.getType(SequenceIterator.class), Type.getType(AxisIterator.class));
            ga.invokeConstructor(AxisAtomizingIterator.class, AxisIterator.class);
        } else if (untyped) {
            ga.newInstance(Type.getType(UntypedAtomizingIterator.class));
            ga.dup();
            compiler.compileToIterator(arg);
            visitLineNumber(compiler, ga, expression);
            ga.invokeConstructor(UntypedAtomizingIterator.class, SequenceIterator.class);
        } else {
            ga.newInstance(Type.getType(AtomizingIterator.class));
            ga.dup();
            compiler.compileToIterator(arg);
            visitLineNumber(compiler, ga, expression);
            ga.invokeConstructor(AtomizingIterator.class, SequenceIterator.class);
        }
    }

}
