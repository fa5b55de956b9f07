/*
 * Generates bytecode that calls a Java constructor or method, or reads a field, for an extension
 * function call, and leaves a SequenceIterator over the result on the operand stack.
 * compileToIterator is the entry point. It may first push the result converter, then calls
 * compileToObject to emit the call itself, then wraps the raw Java result as XPath values, turning
 * void and null results into the empty iterator. compileToObject uses stackConvertedArguments to
 * push the target instance, an optional XPathContext and each converted argument in the order the
 * target expects, with unbox handling primitive parameters. Method and constructor invocations sit
 * inside a try/catch that turns any Exception into the error built by
 * Callback.makeJavaInvocationException.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.Callback;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.expr.JavaExtensionFunctionCall;
import org.objectweb.asm.Type;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

/**
 * This class provides the bytecode generation support required for invoking
 * Java extension functions (constructors, static and instance methods, and fields).
 */
public class JavaExtensionFunctionCallCompiler extends ToIteratorCompiler {

    public JavaExtensionFunctionCallCompiler() {
    }

    /**
     * Every branch below must leave exactly one SequenceIterator on the stack, including the
     * null-result path, so that stack heights agree where they merge at the end label.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {

        JavaExtensionFunctionCall jefc = (JavaExtensionFunctionCall)expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "JavaExtensionFunctionCallCompiler-Itr " + jefc.getDisplayName());
        visitLineNumber(compiler, ga, expression);
        // Records whether a converter lies beneath the call result, so the null path knows it must
        // pop that too.
        boolean resultConverterOnStack = false;

        // If the return class is a SequenceIterator or a primitive (including void),
        // no result conversion is needed; otherwise push the result converter first
        // so that it is available for converting the result later

        JPConverter resultConverter = jefc.getResultConverter();
        // The converter is needed only for object results that are not already iterators. It is
        // pushed before the call so that it sits beneath the result, ready to serve as the
        // receiver of JPConverter.convert later.
        if (SequenceIterator.class.isAssignableFrom(
                                    jefc.getReturnClass())
            || jefc.getReturnClass().isPrimitive()) {
            // nothing to put on the stack
        } else {
            // put the converter on the stack in case
            // we need to apply it to the result before it is returned
            resultConverterOnStack = true;
            allocateStatic(compiler, resultConverter);
        }
        // Leaves the raw Java result on top of the stack, or nothing for a void call.
        compileToObject(compiler, expression);
        // the result of the Java call is now on the stack
        LabelInfo nonNullResult = methodInfo.newLabel("nonNullResult");
        LabelInfo end = methodInfo.newLabel("endJEFC");
        // A void call leaves no value, so the empty iterator is pushed instead of converting
        // anything.
        if (jefc.getReturnClass() == void.class) {
            // return the empty sequence iterator if we have a void return type
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
            ga.checkClass(SequenceIterator.class);
        } else if (jefc.getReturnClass().isPrimitive()) {
            // wrap the primitive result as an atomic value
            if (jefc.getReturnClass() == int.class) {
                // Int64Value takes only a long, so int, short and byte are widened first; for
                // example, an int 42 becomes 42L and then a single integer value.
                ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            } else if (jefc.getReturnClass() == boolean.class) {
                ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
            } else if (jefc.getReturnClass() == long.class) {
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            } else if (jefc.getReturnClass() == short.class) {
                ga.cast(Type.SHORT_TYPE, Type.LONG_TYPE);
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            } else if (jefc.getReturnClass() == byte.class) {
                ga.cast(Type.BYTE_TYPE, Type.LONG_TYPE);
                ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            } else if (jefc.getReturnClass() == char.class) {
                // A char becomes a one-character String and then a string value; for example, 'a'
                // becomes the string "a".
                ga.invokeStaticMethod(Character.class, "toString", char.class);
                ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            } else if (jefc.getReturnClass() == float.class) {
                ga.invokeStaticMethod(FloatValue.class, "makeFloatValue", float.class);
            } else if (jefc.getReturnClass() == double.class) {
                ga.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class);
            } else {
                // Reached by no primitive type except void, which is handled above.
                throw new IllegalStateException();
            }
            // Turns the single atomic value into a one-item iterator, matching what the other
            // branches leave.
            ga.invokeInstanceMethod(Sequence.class, "iterate");
        } else {
            // return non-null value or the empty iterator if it is null
            ga.dup();
            ga.ifNonNull(nonNullResult.label());
            // Drops the null result. Any converter lies beneath it and is dropped next, so only
            // the empty iterator remains.
            ga.pop();
            if ( resultConverterOnStack ) {
                // toss the converter object from the top of stack
                // (since we placed it on the stack early on)
                ga.pop();
            }
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
            ga.checkClass(SequenceIterator.class);
            // Skips the conversion and the node-check wrapping, which a null result never gets.
            ga.goTo(end);
            methodInfo.placeLabel(nonNullResult);
            // If the instance is already an iterator we skip the
            //  conversion operation

            if (SequenceIterator.class.isAssignableFrom(
                    jefc.getReturnClass())) {
                // No converter was pushed for iterator return types, so a cast is all that is
                // needed.
                ga.checkClass(SequenceIterator.class);
            } else {
                // The stack is now converter, result, context, which are the receiver and
                // arguments of JPConverter.convert(Object, XPathContext); that call returns a
                // Sequence.
                compiler.generateGetContext();
                ga.invokeInstanceMethod(JPConverter.class, "convert",
                                        Object.class, XPathContext.class);
                ga.invokeInstanceMethod(Sequence.class, "iterate");
            }

            // Node checking applies only on this object-result path; primitive, void and null
            // results are never wrapped.
            if (jefc.isNodeCheckRequired()) {
                // Wrap the iterator for any function that creates nodes.

                int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
                // The iterator is parked in a temporary local because ItemMappingIterator must be
                // created with NEW and DUP beneath its constructor arguments.
                ga.storeLocal(iterVar);

                ga.newInstance(ItemMappingIterator.class);
                ga.dup();
                ga.loadLocal(iterVar);
                ga.newInstance(JavaExtensionFunctionCall.ConfigurationCheckingFunction.class);
                ga.dup();
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
                ga.invokeConstructor(JavaExtensionFunctionCall.ConfigurationCheckingFunction.class, Configuration.class);
                ga.push(true);
                // Consumes the uninitialised copy, the saved base iterator, the checking function
                // and true, and leaves the initialised wrapper on the stack.
                ga.invokeConstructor(ItemMappingIterator.class,
                        SequenceIterator.class, ItemMappingFunction.class, boolean.class);
                // The slot is released once its value has been consumed, so it can be reused.
                methodInfo.releaseLocal(iterVar);
            }
        }
        methodInfo.placeLabel(end);
    }

    /**
     * Produce the code that leaves the result of a Java extension function call on the
     * stack as an Object (perhaps a primitive)
     */

    private void compileToObject (CompilerService compiler, Expression expression)
                                                             throws CannotCompileException {

        JavaExtensionFunctionCall jefc = (JavaExtensionFunctionCall)expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();
        // These labels bound a try region around the invoke instruction only, plus its handler and
        // the point after the handler. Argument conversion lies outside the region, so exceptions
        // thrown while converting arguments are not wrapped.
        LabelInfo enterTry = mi.newLabel("enterTry");
        LabelInfo leaveTry = mi.newLabel("leaveTry");
        LabelInfo enterCatch = mi.newLabel("enterCatch");
        LabelInfo leaveCatch = mi.newLabel("leaveCatch");

        Class theClass = jefc.getTargetClass();
        AccessibleObject theMethod = jefc.getTargetMethod();

        // Only method and constructor calls get a handler; field reads are emitted without one.
        if ( theMethod instanceof Method ||
             theMethod instanceof Constructor ) {
            // Catches Exception and its subclasses only; Errors pass through unwrapped.
            ga.visitTryCatchBlock(enterTry, leaveTry, enterCatch,
                                "java/lang/Exception");

        }

        if (theMethod instanceof Constructor) {
            // NEW and DUP come before the arguments. The constructor consumes one reference plus
            // the arguments, and the other reference remains as the result.
            ga.newInstance(Type.getType(theClass));
            ga.dup();
            // A constructor is stacked as static, with no target instance and no context
            // parameter.
            stackConvertedArguments(compiler, ga, jefc, false, true);
            mi.placeLabel(enterTry);
            ga.invokeConstructor(theClass, jefc.getParameterTypes());
            mi.placeLabel(leaveTry);
            ga.goTo(leaveCatch);

            // At the handler the caught exception is on the stack. Pushing the call expression
            // supplies the second argument for building the error that is thrown. The normal path
            // jumps past this code.
            mi.placeLabel(enterCatch);
            allocateStatic(compiler, jefc);
            ga.invokeStaticMethod(Callback.class,
                                  "makeJavaInvocationException",
                                    Exception.class,
                                    JavaExtensionFunctionCall.class   );
            ga.throwException();
            mi.placeLabel(leaveCatch);
        } else if (theMethod instanceof Method) {
            boolean isStatic = Modifier.isStatic(
                                        ((Method) theMethod).getModifiers());
            // A method receives the context when its first declared parameter is exactly
            // XPathContext. That parameter is then supplied by generated code and not by an XPath
            // argument.
            boolean usesContext =
                        jefc.getParameterTypes().length > 0 &&
                        jefc.getParameterTypes()[0] == XPathContext.class;
            if (usesContext) {
                if (isStatic) {
                    stackConvertedArguments(compiler, ga, jefc, true, true);
                    mi.placeLabel(enterTry);
                    ga.invokeStaticMethod(theClass,
                                ((Method) theMethod).getName(),
                                jefc.getParameterTypes() );
                    mi.placeLabel(leaveTry);
                } else {
                    stackConvertedArguments(compiler, ga, jefc, true, false);
                    mi.placeLabel(enterTry);
                    ga.invokeInstanceMethod(theClass, ((Method) theMethod)
                            .getName(), jefc.getParameterTypes());
                    mi.placeLabel(leaveTry);
                }
            } else if (isStatic) {
                stackConvertedArguments(compiler, ga, jefc, false, true);
                mi.placeLabel(enterTry);
                ga.invokeStaticMethod(theClass,
                                ((Method) theMethod).getName(),
                                jefc.getParameterTypes() );
                mi.placeLabel(leaveTry);
            } else {

                stackConvertedArguments(compiler, ga, jefc, false, false);
                mi.placeLabel(enterTry);
                ga.invokeInstanceMethod(theClass, ((Method) theMethod).getName(),
                                        jefc.getParameterTypes());
                mi.placeLabel(leaveTry);
            }
            // On normal completion, execution jumps over the handler.
            ga.goTo(leaveCatch);

            mi.placeLabel(enterCatch);
            allocateStatic(compiler, jefc);
            ga.invokeStaticMethod(Callback.class,
                                  "makeJavaInvocationException",
                                    Exception.class,
                                    JavaExtensionFunctionCall.class   );
            ga.throwException();
            mi.placeLabel(leaveCatch);
        } else if (theMethod instanceof Field) {

            Field field = (Field) theMethod;
            boolean isStatic = Modifier.isStatic(field.getModifiers());
            if (isStatic) {
                // A static field read needs no arguments on the stack.
                ga.getStaticField(theClass, field.getName(), field.getType());
            } else {
                // For an instance field, argument 0 is the object. With isStatic false it is
                // converted to the target class and pushed before the field read.
                stackConvertedArguments(compiler, ga, jefc, false, false);
                ga.getInstanceField(theClass, field.getName());
            }
        }
    }

    /**
     * Emit code to put converted arguments of the Java function on the stack.
     *
     * @param compiler        The CompilerService for the current compilation
     * @param ga              The Generator for the current method
     * @param jfc             The JavaExtensionFunctionCall expression
     * @param usesContext     true if the XPathContext is passed as the first parameter
     * @param isStatic        true if no target instance is passed as the first argument
     */
    private void stackConvertedArguments(CompilerService compiler, Generator ga,
                        JavaExtensionFunctionCall jfc, boolean usesContext,
                        boolean isStatic)
                                throws CannotCompileException {
        // offset maps argument index i to parameter-type index i + offset. The target instance,
        // which is argument 0 of an instance call, has no parameter slot, so it subtracts one. The
        // XPathContext parameter has no argument, so it adds one.
        int offset = 0;
        for (int i = 0; i < jfc.getArguments().length; i++) {
            // The context goes just before the first real argument: index 0 for static calls,
            // index 1 after the target. Example: instance method m(XPathContext, String) with
            // arguments [target, s]. At i=0 the target is pushed and offset becomes -1; at i=1 the
            // context is pushed, offset returns to 0, and s is converted to parameterTypes[1],
            // String.
            if ( usesContext && i == (isStatic?0:1) ) {
                compiler.generateGetContext();
                offset++;
            }
            PJConverter converter = jfc.getArgumentConverters()[i];
            Class requiredClass;
            // In an instance call argument 0 is the receiver, so it is converted to the target
            // class.
            if ( i == 0 && !isStatic ) {
                requiredClass = jfc.getTargetClass();
                offset--;
            } else {
               requiredClass = jfc.getParameterTypes()[i + offset];
            }
            if ( !(converter instanceof PJConverter.Identity) ) {
                // if given a literal, hook the converted result
                // rather than the original expression
                boolean done = false;
                // A literal argument is converted once at compile time, with a null context, and
                // the converted value is pushed as a constant. If that conversion throws, done
                // stays false and the runtime conversion below is used instead.
                if (jfc.getArguments()[i] instanceof Literal) {
                    try {
                        Object obj = converter
                                .convert(((Literal) (jfc.getArguments()[i]))
                                                 .getValue(), requiredClass,
                                         null);
                        allocateStatic(compiler, obj);
                        done = true;
                    } catch (Exception err) {
                        done = false;
                    }
                }
                if ( !done ) {
                    // For the runtime conversion the stack becomes converter, sequence, required
                    // class, context, which are the receiver and arguments of
                    // PJConverter.convert(Sequence, Class, XPathContext); that call returns an
                    // Object.
                    allocateStatic(compiler, converter );
                    compiler.compileToSequence(jfc.getArguments()[i]);
                    allocateStatic(compiler, requiredClass);
                    compiler.generateGetContext();
                    ga.invokeInstanceMethod(PJConverter.class, "convert", Sequence.class,
                                        Class.class, XPathContext.class);
                }
                // Both paths leave an Object, so primitive parameters need the wrapper cast and
                // unboxing, while reference parameters need only a cast.
                if (requiredClass.isPrimitive()) {
                    unbox(ga, requiredClass);
                } else {
                    ga.checkClass(requiredClass);
                }
            } else if ( requiredClass == Item.class ) {
                compiler.compileToItem(jfc.getArguments()[i]);
                ga.checkClass(requiredClass);
            } else {
                // Other Identity cases still go through convert and a cast; this path applies no
                // unboxing.
                allocateStatic(compiler, converter);
                compiler.compileToSequence(jfc.getArguments()[i]);
                allocateStatic(compiler, requiredClass);
                compiler.generateGetContext();
                ga.invokeInstanceMethod(PJConverter.class, "convert", Sequence.class,
                                        Class.class, XPathContext.class);
                ga.checkClass(requiredClass);
            }
        }
        // If the loop never reached the context position, because there are no arguments besides
        // any target, the context is pushed last. For a static m(XPathContext) called with no
        // arguments, the loop body never runs and only this push happens.
        if ( usesContext
                && jfc.getArguments().length == (isStatic?0:1) ) {
            compiler.generateGetContext();
        }
    }

     /**
      * Casts the Object left by convert to the wrapper class of requiredClass, then calls the
      * wrapper's value method to leave the primitive. Any non-primitive class, or void, throws
      * IllegalStateException during compilation.
      */
     private void unbox (Generator ga,  Class requiredClass) {
        if ( requiredClass == int.class ) {
            ga.checkClass(Integer.class);
            ga.invokeInstanceMethod(Integer.class, "intValue");
        } else if ( requiredClass == boolean.class ) {
            ga.checkClass(Boolean.class);
            ga.invokeInstanceMethod(Boolean.class, "booleanValue");
        } else if ( requiredClass == long.class ) {
            ga.checkClass(Long.class);
            ga.invokeInstanceMethod(Long.class, "longValue");
        } else if ( requiredClass == short.class ) {
            ga.checkClass(Short.class);
            ga.invokeInstanceMethod(Short.class, "shortValue");
        } else if ( requiredClass == byte.class ) {
            ga.checkClass(Byte.class);
            ga.invokeInstanceMethod(Byte.class, "byteValue");
        } else if ( requiredClass == char.class ) {
            ga.checkClass(Character.class);
            ga.invokeInstanceMethod(Character.class, "charValue");
        } else if ( requiredClass == float.class ) {
            ga.checkClass(Float.class);
            ga.invokeInstanceMethod(Float.class, "floatValue");
        } else if ( requiredClass == double.class ) {
            ga.checkClass(Double.class);
            ga.invokeInstanceMethod(Double.class, "doubleValue");
        } else {
            throw new IllegalStateException();
        }
    }

}
