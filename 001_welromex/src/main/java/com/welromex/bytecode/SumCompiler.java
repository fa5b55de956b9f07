/*
 * Generates bytecode for the XPath sum() function, leaving the total as an item on the operand
 * stack. When the operand can be compiled as a loop and its static type is a specific atomic type
 * that is not a duration, the inline path is taken: a generated loop body adds each item into a
 * local variable. An optional boolean local records whether any item was seen, so that an empty
 * input yields the second argument or integer zero. Otherwise the operand is compiled to an
 * iterator and passed to Sum.total at run time, and a null result is treated as empty input. The
 * labels exitSum and endSum join the branches, each of which leaves one result on the stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.LoopBodyGenerator;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Sum;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

public class SumCompiler extends ToItemCompiler {

    public SumCompiler() {
    }

    @Override
    public void compileToItem(final CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        Sum sum = (Sum) expression;
        final Expression operand0 = sum.getArguments()[0];
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        // The primitive item type of the first argument selects both the accumulator
        // representation and the loop body; for example, an operand typed xs:integer* gives
        // INTEGER, so the total is kept as an IntegerValue.
        final ItemType it = operand0.getItemType(th).getPrimitiveItemType();

        // The inline loop is used only when the item type is more precise than anyAtomicType and
        // cannot overlap with durations; all other inputs take the run-time Sum.total path in the
        // else branch.
        if (compiler.canCompileToLoop(operand0) &&
                ! (it == BuiltInAtomicType.ANY_ATOMIC) &&
                th.relationship(it, BuiltInAtomicType.DURATION) == TypeHierarchy.DISJOINT) {
            final LabelInfo exitSum = methodInfo.newLabel("exitSum");
            // Doubles and untyped atomic values are summed as a primitive double and floats as a
            // primitive float, while integers and decimals are summed as value objects; the local
            // is allocated with this class.
            final Class inputType = (it == BuiltInAtomicType.DOUBLE ? double.class :
                                     it == BuiltInAtomicType.FLOAT ? float.class :
                                     it == BuiltInAtomicType.UNTYPED_ATOMIC ? double.class :
                                     it == BuiltInAtomicType.INTEGER ? IntegerValue.class :
                                     it == BuiltInAtomicType.DECIMAL ? DecimalValue.class : NumericValue.class);
            final int sumVar = methodInfo.allocateLocal(inputType);
            // The emptiness flag is needed only if the operand may be empty; -1 marks that no flag
            // exists, and every later use of existsVar tests for that sentinel.
            final int existsVar = Cardinality.allowsZero(operand0.getCardinality()) ? methodInfo.allocateLocal(boolean.class) : -1;
            // Initialises the accumulator with a zero of the matching representation; any other
            // primitive type abandons compilation with CannotCompileException before the loop is
            // generated.
            if (it == BuiltInAtomicType.DOUBLE) {
                ga.push(0.0);
            } else if (it == BuiltInAtomicType.FLOAT) {
                ga.push(0.0f);
            } else if (it == BuiltInAtomicType.UNTYPED_ATOMIC) {
                ga.push(0.0);
            } else if (it == BuiltInAtomicType.INTEGER) {
                ga.getStaticField(Int64Value.class, "ZERO", Int64Value.class);    // we might as well start with type long rather than big integer
            } else if (it == BuiltInAtomicType.DECIMAL) {
                ga.getStaticField(DecimalValue.class, "ZERO", DecimalValue.class);
            } else {
                throw new CannotCompileException();
            }
            ga.storeLocal(sumVar);
            if (existsVar != -1) {
                ga.push(false);
                ga.storeLocal(existsVar);
            }

            LoopBodyGenerator gen = new LoopBodyGenerator() {
                @Override
                public void generateLoopBody(CompilerService compiler) throws CannotCompileException {
                    // Each item arrives on the operand stack in the form given by
                    // getExpectedItemClass; the body combines it with the running total and stores
                    // the new total back in sumVar.
                    if (it == BuiltInAtomicType.DOUBLE) {
                        ga.loadLocal(sumVar);
                        ga.math(Opcodes.IADD, Type.DOUBLE_TYPE);
                    } else if (it == BuiltInAtomicType.FLOAT) {
                        ga.loadLocal(sumVar);
                        ga.math(Opcodes.IADD, Type.FLOAT_TYPE);
                    } else if (it == BuiltInAtomicType.INTEGER) {
                        // For integers the item comes as a general Item, so it is cast to
                        // IntegerValue, and plus is called on the item with the total as its
                        // argument.
                        ga.checkClass(IntegerValue.class);
                        ga.loadLocal(sumVar);
                        ga.invokeInstanceMethod(IntegerValue.class, "plus", IntegerValue.class);
                    } else if (it == BuiltInAtomicType.DECIMAL) {
                        throw new CannotCompileException("sum of decimal in loop");
                    } else {
                        // Untyped items are converted with the configuration's string-to-double
                        // converter; the dup keeps the conversion result available both for the
                        // ValidationFailure test and for the later cast to DoubleValue.
                        ConversionRules rules = compiler.getConfiguration().getConversionRules();
                        StringConverter toDouble = rules.getStringConverter(BuiltInAtomicType.DOUBLE);
                        ExpressionCompiler.allocateStatic(compiler, toDouble);
                        ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
                        ga.dup();
                        // if the value can't be converted to a double, the sum is NaN: leave the loop with that result
                        LabelInfo notNaN = methodInfo.newLabel("notNaN");
                        ga.ifNotInstance(ValidationFailure.class, notNaN);
                        ga.getStaticField(DoubleValue.class, "NaN", DoubleValue.class);
                        ga.goTo(exitSum);
                        methodInfo.placeLabel(notNaN);
                        ga.checkClass(DoubleValue.class);
                        ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
                        ga.loadLocal(sumVar);
                        ga.math(Opcodes.IADD, Type.DOUBLE_TYPE);
                    }
                    ga.storeLocal(sumVar);
                    // Setting the flag inside the body records that at least one item was seen,
                    // which disables the empty-input branch after the loop.
                    if (existsVar != -1) {
                        ga.push(true);
                        ga.storeLocal(existsVar);
                    }
                }

                /*@not null*/
                @Override
                public Class getExpectedItemClass() {
                    // Tells the loop generator which representation to leave on the stack for each
                    // item: primitive values for double, float and untyped input, and plain items
                    // for integer and decimal.
                    if (it == BuiltInAtomicType.DOUBLE) {
                        return double.class;
                    } else if (it == BuiltInAtomicType.FLOAT) {
                        return float.class;
                    } else if (it == BuiltInAtomicType.INTEGER) {
                        return Item.class;
                    } else if (it == BuiltInAtomicType.DECIMAL) {
                        return Item.class;
                    } else {
                        return double.class;
                    }
                }
            };
            compiler.compileToLoop(operand0, gen);

            // if the input was empty, return the second argument or zero
            if (existsVar != -1) {
                LabelInfo notEmpty = methodInfo.newLabel("notEmpty");
                ga.loadLocal(existsVar);
                ga.ifTrue(notEmpty);
                if (sum.getArguments().length == 2) {
                    compiler.compileToItem(sum.getArguments()[1]);
                } else {
                    ga.getStaticField(Int64Value.class, "ZERO", Int64Value.class);
                }
                // The empty-input result jumps straight to exitSum, so it bypasses the result
                // construction below.
                ga.goTo(exitSum);
                methodInfo.placeLabel(notEmpty);
            }

            // finally, construct the result
            if (it == BuiltInAtomicType.DOUBLE) {
                // Primitive totals are wrapped in new DoubleValue or FloatValue objects; an
                // integer total is already an IntegerValue and is just loaded.
                ga.newInstance(DoubleValue.class);
                ga.dup();
                ga.loadLocal(sumVar);
                ga.invokeConstructor(DoubleValue.class, double.class);
            } else if (it == BuiltInAtomicType.FLOAT) {
                ga.newInstance(FloatValue.class);
                ga.dup();
                ga.loadLocal(sumVar);
                ga.invokeConstructor(FloatValue.class, float.class);
            } else if (it == BuiltInAtomicType.INTEGER) {
                ga.loadLocal(sumVar);
            } else if (it == BuiltInAtomicType.DECIMAL) {
            }

            // exitSum joins three paths: the normal path, the empty-input branch and the NaN exit
            // taken when an untyped item cannot be converted.
            methodInfo.placeLabel(exitSum);

        } else {
            LabelInfo end = methodInfo.newLabel("endSum");
            // On the run-time path, the operand iterator, the dynamic context and the Sum
            // expression itself, cast to SourceLocator, become the three arguments of Sum.total.
            compiler.compileToIterator(operand0);
            compiler.generateGetContext();
            allocateStatic(compiler, sum);
            ga.checkClass(SourceLocator.class);
            ga.invokeStaticMethod(Sum.class, "total", SequenceIterator.class, XPathContext.class, SourceLocator.class);
            // A copy of the total is kept for the null test; null signals empty input, in which
            // case the copy is popped and replaced by the second argument or Int64Value.ZERO.
            ga.dup();
            // if result is not ()
            ga.ifNonNull(end.label());

            ga.pop();
            if (sum.getArguments().length == 2) {
                compiler.compileToItem(sum.getArguments()[1]);
            } else {
                ga.getStaticField(Int64Value.class, "ZERO", Int64Value.class);
            }

            methodInfo.placeLabel(end);
        }
    }

}
