/*
 * Generates bytecode for AtomicSequenceConverter expressions, which apply a Converter to the
 * atomic values of a base expression. The item form returns null for an empty operand, converts to
 * string inline, and otherwise calls the expression's converter at run time after embedding it
 * with allocateStatic. The string form chooses by the operand's primitive type: integers, doubles
 * and floats are compiled as primitives and formatted, strings and untypedAtomic values pass
 * through, and other types use the item's string value. prepareForEmptiness and
 * postpareForEmptiness bracket the primitive cases so that an empty operand yields the caller's
 * empty result. The iterator form wraps the operand's iterator in an ItemMappingIterator; other
 * required classes go to the superclass.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.StringValue;

/**
 * Compile an expression converting a sequence of atomic values
 */

public class AtomicSequenceConverterCompiler extends ToIteratorCompiler {

    /**
     * Every path leaves one reference on the stack: null for an empty operand, otherwise the
     * converted AtomicValue.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression operand = ((AtomicSequenceConverter) expression).getBaseExpression();
        Converter converter = ((AtomicSequenceConverter) expression).getConverter();
        Generator ga = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item");
        visitLineNumber(compiler, ga, expression);

        final LabelInfo end = methodInfo.newLabel("endASC");
        compiler.compileToItem(operand);
        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item-Returned");
        // The null test is emitted only when the operand's cardinality allows zero items;
        // otherwise the value goes straight to conversion.
        if (Cardinality.allowsZero(operand.getCardinality())) {
            final LabelInfo notNull = methodInfo.newLabel("notNullASC");
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            ga.pushNull();
            ga.goTo(end);
            methodInfo.placeLabel(notNull);
        }
        if (converter instanceof Converter.ToStringConverter) {
            // conversion to string is generated inline
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            // The CharSequence from getStringValueCS is wrapped as a StringValue, so the result is
            // still an item.
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);

        } else {
            allocateStatic(compiler, converter);
            // allocateStatic leaves the converter above the value; swap puts it beneath, as the
            // receiver of convert, with the value as its argument.
            ga.swap();
            ga.checkClass(AtomicValue.class);
            ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
            // convert yields a ConversionResult, and asAtomic turns it into the AtomicValue
            // result.
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
        }
        methodInfo.placeLabel(end);
    }

    /**
     * Only String and CharSequence are handled here; every other required class is passed to the
     * superclass.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, final Expression expression,
                                   final Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {

        if (requiredClass == String.class || requiredClass == CharSequence.class) {
            TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
            Expression operand = ((AtomicSequenceConverter) expression).getBaseExpression();
            Generator ga = compiler.getCurrentGenerator();
            final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item");
            visitLineNumber(compiler, ga, expression);

            // The primitive type of the static item type selects the branch below. An integer that
            // fits neither int nor long falls through to the generic item branch.
            final int operandType = operand.getItemType(th).getPrimitiveType();

            OnEmpty innerOnEmpty = onEmpty;

            // If the subexpression may return an empty sequence, contrive to supply a stack frame
            // to help the inner expression to handle the empty sequence. Unless it does that
            // already, of course.
            final boolean needToHandleEmpty = Cardinality.allowsZero(operand.getCardinality())
                    && !(innerOnEmpty instanceof OnEmpty.UnwindAndJump);
            // The label exists only when needToHandleEmpty is true, and both helpers test that
            // same flag before using it, so a null label is never placed.
            final LabelInfo handleEmpty = needToHandleEmpty ? methodInfo.newLabel("handleEmpty") : null;

            // isInRangeForInt is checked before isInRangeForLong, so an integer in int range takes
            // the narrower int path.
            if (operandType == StandardNames.XS_INTEGER && compiler.isInRangeForInt(operand)) {
                // prepare must run before the operand is compiled so the inner code receives the
                // new jump target. postpare must run after the toString call so the empty value
                // pushed at handleEmpty skips the conversion.
                innerOnEmpty = prepareForEmptiness(innerOnEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, int.class, innerOnEmpty);
                // Integer.toString already returns a String, so neither required class needs an
                // extra toString call.
                ga.invokeStaticMethod(Integer.class, "toString", int.class);
                postpareForEmptiness(onEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);
            } else if (operandType == StandardNames.XS_INTEGER && compiler.isInRangeForLong(operand)) {
                innerOnEmpty = prepareForEmptiness(innerOnEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, long.class, innerOnEmpty);
                ga.invokeStaticMethod(Long.class, "toString", long.class);
                postpareForEmptiness(onEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);
            } else if (operandType == StandardNames.XS_DOUBLE) {
                innerOnEmpty = prepareForEmptiness(innerOnEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, double.class, innerOnEmpty);
                ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
                if (requiredClass == String.class) {
                    // The formatted double is converted to String only when String itself is
                    // required; a CharSequence request keeps it as returned.
                    ga.invokeInstanceMethod(Object.class, "toString");
                }
                postpareForEmptiness(onEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);
            } else if (operandType == StandardNames.XS_FLOAT) {
                innerOnEmpty = prepareForEmptiness(innerOnEmpty, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, float.class, innerOnEmpty);
                ga.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
                if (requiredClass == String.class) {
                    ga.invokeInstanceMethod(Object.class, "toString");
                }
                postpareForEmptiness(onEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);
            } else if (operandType == StandardNames.XS_STRING || operandType == StandardNames.XS_UNTYPED_ATOMIC) {
                // the conversion is redundant anyway
                compiler.compileToPrimitive(operand, requiredClass, onEmpty);
            } else {
                // Other primitive types, and integers beyond long range, are loaded as items and
                // turned into text with getStringValueCS.
                final LabelInfo end = methodInfo.newLabel("endASC");
                compiler.compileToItem(operand);
                visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item-Returned");
                if (Cardinality.allowsZero(operand.getCardinality())) {
                    final LabelInfo notNull = methodInfo.newLabel("notNullASC");
                    ga.dup();
                    ga.ifNonNull(notNull.label());
                    // The empty result is chosen from the onEmpty kind while the code is
                    // generated; an unrecognised kind aborts with IllegalArgumentException.
                    if (onEmpty instanceof OnEmpty.ReturnEmptyString) {
                        ga.pop();
                        ga.push("");
                        ga.goTo(end);
                    } else if (onEmpty instanceof OnEmpty.ReturnNull) {
                        ga.pop();
                        ga.pushNull();
                        ga.goTo(end);
                    } else if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                        OnEmpty.UnwindAndJump longJump = (OnEmpty.UnwindAndJump) onEmpty;
                        // The null item left after the failed test is registered as a StringValue
                        // slot while the jump code is generated, then removed again.
                        longJump.getUnwindStack().push(StringValue.class);
                        longJump.generate(ga);
                        longJump.getUnwindStack().pop();
                    } else {
                        throw new IllegalArgumentException();
                    }
                    methodInfo.placeLabel(notNull);
                }
                ga.invokeInstanceMethod(Item.class, "getStringValueCS");
                if (requiredClass == String.class) {
                    ga.invokeInstanceMethod(Object.class, "toString");
                }
                methodInfo.placeLabel(end);
            }

        } else {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        }
    }

    /**
     * Returns the caller's onEmpty unchanged when no local handling is needed. Otherwise a new
     * UnwindAndJump aimed at handleEmpty replaces it, for the inner compile only.
     */
    private OnEmpty prepareForEmptiness(OnEmpty oe2, boolean needToHandleEmpty, LabelInfo handleEmpty) {
        if (needToHandleEmpty) {
            // On an empty sequence the inner expression unwinds its stack and jumps to handleEmpty
            oe2 = new OnEmpty.UnwindAndJump(handleEmpty);
        }
        return oe2;
    }

    /**
     * Emits the empty-case tail after the converted value. Both the normal path and the
     * handleEmpty path reach exit with one reference on the stack.
     */
    private void postpareForEmptiness(OnEmpty onEmpty, Generator ga, GeneratedMethodInfo methodInfo, boolean needToHandleEmpty, LabelInfo handleEmpty) {
        if (needToHandleEmpty) {
            LabelInfo exit = methodInfo.newLabel("exit");
            // A non-empty result skips the code for the empty case
            ga.goTo(exit);
            // The inner expression jumps here if it returns an empty sequence
            methodInfo.placeLabel(handleEmpty);
            // An outer UnwindAndJump never reaches here, because needToHandleEmpty is false for
            // it; any kind other than these two ends in AssertionError.
            if (onEmpty instanceof OnEmpty.ReturnEmptyString) {
                ga.push("");
            } else if (onEmpty instanceof OnEmpty.ReturnNull) {
                ga.pushNull();
            } else {
                // Should never happen: if we allow empty sequences we must have a ReturnEmpty onEmpty
                throw new AssertionError();
            }
            methodInfo.placeLabel(exit);
        }
    }


    /**
     * Both branches build the iterator in the order the constructor call needs: NEW and DUP first,
     * then the operand iterator, the mapping function and the boolean. One initialized
     * ItemMappingIterator remains after invokeConstructor.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression operand = ((AtomicSequenceConverter) expression).getBaseExpression();
        Converter converter = ((AtomicSequenceConverter) expression).getConverter();
        Generator ga = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Itr");

        // This is an identity test against the shared TO_STRING converter, unlike the instanceof
        // test in compileToItem; any other converter takes the general branch.
        if (converter == Converter.TO_STRING) {
            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-string");
            ga.newInstance(Type.getType(ItemMappingIterator.class));
            ga.dup();
            compiler.compileToIterator(operand);
            visitLineNumber(compiler, ga, expression);
            // The mapping function comes from a static field, so no mapping-function object is
            // embedded for this expression.
            ga.getStaticField(AtomicSequenceConverter.class,
                    "TO_STRING_MAPPER", AtomicSequenceConverter.ToStringMappingFunction.class);
            ga.push(true);
            ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class,
                    ItemMappingFunction.class, boolean.class);
        } else {
            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-1");
            visitLineNumber(compiler, ga, expression);
            // The mapping function is created and given its converter while the code is being
            // generated. allocateStatic then embeds it, so the generated code pushes this instance
            // as the constructor's second argument.
            AtomicSequenceConverter.AtomicSequenceMappingFunction amf =
                    new AtomicSequenceConverter.AtomicSequenceMappingFunction();
            amf.setConverter(converter);
            ga.newInstance(Type.getType(ItemMappingIterator.class));
            ga.dup();
            compiler.compileToIterator(operand);
            allocateStatic(compiler, amf);
            ga.push(true);
            ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class,
                    ItemMappingFunction.class, boolean.class);
        }
    }

}
