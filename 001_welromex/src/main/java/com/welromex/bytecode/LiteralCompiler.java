/*
 * Emits JVM bytecode that rebuilds a compile-time constant value when the generated method runs.
 * It can produce the value as a single item, a primitive, an iterator, a boolean or a stream of
 * items sent to the current receiver. The literal's value is always known while compiling, so each
 * entry point picks its instruction shape from that value. Small atomic values are rebuilt inline
 * with constructors or factory calls. Anything else is referenced through allocateStatic.
 * compileToPrimitive and compileToIterator reuse compileToItem for some cases, so any change to
 * its stack result (exactly one Item or null) affects them too.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * Generates bytecode for a literal expression
 */
public class LiteralCompiler extends ExpressionCompiler {

    /**
     * Generate code to compute a literal to an item, reference the static final item directly
     * @param compiler Environment for compilation
     * @param expression Literal expression
     * @throws CannotCompileException Throws error if item cannot be converted
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "LiteralCompiler-item");
        visitLineNumber(compiler, ga, expression);
        Item item;
        try {
            // asItem turns a one-item value into that item and an empty value into null. A
            // sequence of two or more items throws, which is reported as a compile failure.
            item = SequenceTool.asItem(((Literal)expression).getValue());
        } catch (XPathException err) {
            throw new CannotCompileException(expression, "compileItem on non-singleton");
        }
        // An empty literal leaves null on the stack as the item result, and none of the
        // type-specific cases below run.
        if (item == null) {
            ga.pushNull();
            return;
        }
        if (item instanceof AtomicValue) {
            int type = ((AtomicValue)item).getItemType().getFingerprint();
            switch (type) {
                case StandardNames.XS_STRING:
                    String s = item.getStringValue();
                    // A zero-length string reuses the shared EMPTY_STRING constant. Any other
                    // string is held as a static value, so "abc" becomes allocateStatic(new
                    // StringValue("abc")).
                    if (s.length() == 0) {
                        ga.getStaticField(StringValue.class, "EMPTY_STRING", StringValue.class);
                    } else {
                        allocateStatic(compiler, new StringValue(s));
                    }
                    return;

                case StandardNames.XS_BOOLEAN:

                    // The boolean is pushed as a JVM constant and passed to BooleanValue.get, so
                    // no static slot is needed.
                    ga.push(((BooleanValue)item).getBooleanValue());
                    ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
                    return;

                case StandardNames.XS_FLOAT:

                    // The sequence new, dup, push value, invoke constructor leaves one fresh
                    // FloatValue on the stack. The dup keeps a reference after the constructor
                    // consumes one copy. The double case below uses the same pattern.
                    ga.newInstance(Type.getType(FloatValue.class));
                    ga.dup();
                    ga.push(((FloatValue)item).getFloatValue());
                    ga.invokeConstructor(FloatValue.class, float.class);
                    return;

                case StandardNames.XS_DOUBLE:
                    ga.newInstance(Type.getType(DoubleValue.class));
                    ga.dup();
                    ga.push(((DoubleValue)item).getDoubleValue());
                    ga.invokeConstructor(DoubleValue.class, double.class);
                    return;

                case StandardNames.XS_INTEGER:

                    // Only integers held as Int64Value are inlined: literal 42 becomes push 42L
                    // then makeIntegerValue(42L). Any other IntegerValue breaks out of the switch
                    // and is stored as a static by the final line.
                    if (item instanceof Int64Value) {
                        ga.push(((Int64Value)item).longValue());
                        ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
                        return;
                    }
                    break;

                default:
                    break;

            }
        }

        // Reached for non-atomic items, for atomic types not handled by the switch, and for
        // integers that are not Int64Value. The item itself is referenced as a static.
        allocateStatic(compiler, item);
    }

    /**
     * Generate code to compute the expression to returning a primitive result
     *
     * @param compiler      Environment for compilation
     * @param expression    Expression to compile
     * @param requiredClass Primitive class
     * @param onEmpty       Strategy to handle empty values
     * @throws CannotCompileException
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "LiteralCompiler-Primitive");
        visitLineNumber(compiler, ga, expression);
        Literal literal = (Literal)expression;
        // Easy case first
        if (Literal.isEmptySequence(expression)) {
            // Literal value is the empty sequence
            onEmpty.generate(ga);
        } else if (requiredClass == double.class) {
            // The literal's value must be a DoubleValue here (and a FloatValue in the float case).
            // The raw primitive is pushed as a constant.
            ga.push( ((DoubleValue)literal.getValue()).getDoubleValue() );
        } else if (requiredClass == float.class) {
           ga.push( ((FloatValue)literal.getValue()).getFloatValue() );
        } else if (requiredClass == String.class || requiredClass == CharSequence.class) {
            // Literal value is a singleton string
            GroundedValue value = ((Literal)expression).getValue();
            // A StringValue is pushed as a plain Java string constant. Any other value is built as
            // an item, checked to be a StringValue when the code runs, and then unwrapped with
            // getStringValue.
            if (value instanceof StringValue) {
                ga.push(((StringValue)value).getStringValue());
            } else {
                compileToItem(compiler, expression);
                ga.checkClass(StringValue.class);
                ga.invokeInstanceMethod(StringValue.class, "getStringValue");
            }
        } else if (requiredClass == long.class) {
            // Literal is an integer
            try {
                GroundedValue value = ((Literal) expression).getValue();
                ga.push(((IntegerValue) value).longValue());
            } catch (XPathException e) {
                throw new CannotCompileException();
            }
        } else if (requiredClass == int.class) {
            try {
                GroundedValue value = ((Literal) expression).getValue();
                // The integer is pushed as a long and then narrowed with the JVM's long-to-int
                // conversion, which keeps only the low 32 bits.
                ga.push(((IntegerValue) value).longValue());
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            } catch (XPathException e) {
                throw new CannotCompileException();
            }
        } else {
            // Any other required class cannot be produced from a literal, so compilation fails
            // here.
            throw new CannotCompileException();
        }
    }

    /**
     * Generate code to compute an expression as an iterator
     *
     * @param compiler   Environment for compilation
     * @param expression Expression to compile
     * @throws CannotCompileException
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "LiteralCompiler-itr");
        visitLineNumber(compiler, ga, expression);

        GroundedValue value = ((Literal)expression).getValue();
        // The empty sequence uses the shared empty iterator. A single atomic value is built as an
        // item and wrapped in a one-item iterator. Anything else, such as nodes or multi-item
        // sequences, is stored as a static and iterated when the code runs.
        if (value instanceof EmptySequence) {
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
        } else if (value instanceof AtomicValue) {
            compileToItem(compiler, expression);
            ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
        } else {
            ExpressionCompiler.allocateStatic(compiler, value);
            ga.invokeInstanceMethod(Sequence.class, "iterate");
        }

    }

    /**
     * Generate code to compute a literal to a boolean
     * @param compiler Environment for compilation
     * @param expression Literal expression
     * @throws CannotCompileException Throws error if item cannot be converted
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitLineNumber(compiler, ga, expression);
        GroundedValue value = ((Literal)expression).getValue();
        try {
            // The effective boolean value is computed while compiling, so the generated code only
            // pushes a true or false constant. A value that has no effective boolean value ends
            // compilation with an error instead.
            boolean b = ExpressionTool.effectiveBooleanValue(value.iterate());
            ga.push(b);
        } catch (XPathException e) {
            throw new CannotCompileException(expression);
        }
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        compiler.generateGetReceiver();
        // The receiver is kept in a local slot because the loop below needs it on every pass,
        // under each item that is appended.
        int outVar = methodInfo.allocateLocal(SequenceReceiver.class);
        ga.storeLocal(outVar);
        GroundedValue value = ((Literal)expression).getValue();
        ExpressionCompiler.allocateStatic(compiler, value);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
        int seqVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(seqVar);

        LabelInfo end = methodInfo.newLabel("endLit");
        // The loop head is placed here, after the iterator has been stored. Each pass calls next,
        // and the duplicated result is tested for null, which marks the end of the sequence.
        LabelInfo loop = methodInfo.placeNewLabel("loop");
        ga.loadLocal(seqVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.ifNull(end.label());
        ga.loadLocal(outVar);
        // The stack holds the item with the receiver above it. The swap reorders them to receiver
        // then item, which is the order the append call needs.
        ga.swap();
        ga.push(0);
        ga.push(2);
        ga.invokeInstanceMethod(SequenceReceiver.class, "append", Item.class, int.class, int.class);
        ga.goTo(loop);
        methodInfo.placeLabel(end);
        // The null from the final next call is still on the stack after the jump to the end label
        // and must be dropped. Then both locals are released so later code can reuse their slots.
        ga.pop(); //pop the null item
        methodInfo.releaseLocal(outVar);
        methodInfo.releaseLocal(seqVar);
    }

}
