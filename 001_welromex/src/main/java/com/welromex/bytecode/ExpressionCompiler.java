package com.welromex.bytecode;

import com.welromex.bytecode.util.ByteCodeTrace;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.LoopBodyGenerator;
import com.welromex.bytecode.util.MessageBuilder;
import com.welromex.bytecode.util.OnEmpty;
import com.welromex.bytecode.util.OnEmpty.ReturnEmptyString;
import com.welromex.bytecode.util.OnEmpty.ReturnNull;
import com.welromex.bytecode.util.OnEmpty.UnwindAndJump;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.CheckClassAdapter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * This abstract class provides methods compiling byte code for expressions and subclasses that
* do the actual work overrides theses methods when appropriate. These methods write byte code to  create
*  machine coded expressions when possible.
*/
public abstract class ExpressionCompiler {
    /**
     * Compile an Expression (to an Item).
     * @param compiler    Byte code compiled for current expression.
     * @param expression  The expression being compiled.
     * @throws  CannotCompileException when compile is unsupported.
     */
    public abstract void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException;
    /**
     * Compile an Expression (to an iterator).
     * @param compiler    Byte code compiled for current expression.
     * @param expression  The expression being compiled.
     * @throws  CannotCompileException when compile is unsupported.
     */
    public abstract void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException;
    /**
     * Compile an Expression (to an result BooleanValue).
     * @param compiler    Byte code compiled for current expression.
     * @param expression  The expression being compiled.
     * @throws  CannotCompileException when compile is unsupported.
     */
    public abstract void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException;
    /**
     * Compile an Expression (to push target).
     * @param compiler    Byte code compiled for current expression.
     * @param expression  The expression being compiled.
     * @throws  CannotCompileException when compile is unsupported.
     */
    public abstract void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * Compile an Expression result to a primitive type.
     * @param compiler      Byte code compiled for current expression.
     * @param expression    The expression being compiled.
     * @param requiredClass The java class wanted for the result of the byte code.
     * @param onEmpty       Indicates what to do if the expression evaluates to empty.
     * @throws  CannotCompileException when compile is unsupported.
     */
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        // Precondition: if the expression allows empty and requiredClass is an Item class, double,
        // float, int or long, onEmpty must be an UnwindAndJump. Any other kind fails the cast
        // while compiling. Strings instead go through handleEmptyStringResult.
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compileToItem(compiler, expression);
                if (Item.class.isAssignableFrom(requiredClass)) {
                    if (Cardinality.allowsZero(expression.getCardinality())) {
                        // We need to check for empty result.
                        LabelInfo notNull = methodInfo.newLabel("notNullECItem");
                        // The null test consumes the copy. The item stays on the stack for
                        // checkClass and the value call.
                        ga.dup();
                        ga.ifNonNull(notNull.label());
                        UnwindAndJump longJump = (UnwindAndJump) onEmpty;
                        // The unwind stack records the item on the operand stack while the jump is
                        // generated. It is popped afterwards, so the fall-through path sees the
                        // unwind stack as before.
                        longJump.getUnwindStack().push(requiredClass);
                        longJump.generate(ga);
                        methodInfo.placeLabel(notNull);
                        longJump.getUnwindStack().pop();
                    }
                    ga.checkClass(requiredClass);

            } else if (requiredClass == double.class) {
                if (Cardinality.allowsZero(expression.getCardinality())) {
                    LabelInfo notNull = methodInfo.newLabel("notNullECDbl");
                    ga.dup();
                    ga.ifNonNull(notNull.label());
                    UnwindAndJump longJump = (UnwindAndJump) onEmpty;
                    longJump.getUnwindStack().push(DoubleValue.class);
                    longJump.generate(ga);
                    methodInfo.placeLabel(notNull);
                    longJump.getUnwindStack().pop();
                }
                ga.checkClass(DoubleValue.class);
                ga.invokeInstanceMethod(DoubleValue.class, "getDoubleValue");

            } else if (requiredClass == float.class) {
                if (Cardinality.allowsZero(expression.getCardinality())) {
                    LabelInfo notNull = methodInfo.newLabel("notNullECFlt");
                    ga.dup();
                    ga.ifNonNull(notNull.label());
                    UnwindAndJump longJump = (UnwindAndJump) onEmpty;
                    longJump.getUnwindStack().push(FloatValue.class);
                    longJump.generate(ga);
                    methodInfo.placeLabel(notNull);
                    longJump.getUnwindStack().pop();
                }
                ga.checkClass(FloatValue.class);
                ga.invokeInstanceMethod(FloatValue.class, "getFloatValue");

            } else if (requiredClass == int.class || requiredClass == long.class) {
                if (Cardinality.allowsZero(expression.getCardinality())) {
                    LabelInfo notNull = methodInfo.newLabel("notNullECFlt");
                    ga.dup();
                    ga.ifNonNull(notNull.label());
                    UnwindAndJump longJump = (UnwindAndJump) onEmpty;
                    longJump.getUnwindStack().push(Int64Value.class);
                    longJump.generate(ga);
                    methodInfo.placeLabel(notNull);
                    longJump.getUnwindStack().pop();
                }
                // Both int and long are read through longValue.
                ga.checkClass(IntegerValue.class);
                ga.invokeInstanceMethod(IntegerValue.class, "longValue");
                if (requiredClass == int.class) {
                    // The narrowing keeps only the low 32 bits, so 4294967297 becomes 1.
                    ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
                }

            } else if (requiredClass == CharSequence.class || requiredClass == String.class) {
                // exit is created only when the empty check is generated. The ReturnEmptyString
                // and ReturnNull paths land there with "" or null in place of the converted value.
                LabelInfo exit = null;
                if (Cardinality.allowsZero(expression.getCardinality())) {
                    LabelInfo notNull = methodInfo.newLabel("ECstrNotNull");
                    ga.dup();
                    ga.ifNonNull(notNull.label());
                    exit = methodInfo.newLabel("itemToStringExit");
                    handleEmptyStringResult(onEmpty, ga, methodInfo, exit);
                    methodInfo.placeLabel(notNull);
                }
                ga.checkClass(StringValue.class);
                if (requiredClass == CharSequence.class) {
                    ga.invokeInstanceMethod(StringValue.class, "getStringValueCS");
                } else {
                    // For String, the CharSequence is turned into a String by toString.
                    ga.invokeInstanceMethod(StringValue.class, "getStringValueCS");
                    ga.invokeInstanceMethod(Object.class, "toString");
                }
                if (exit != null) {
                    methodInfo.placeLabel(exit);
                }

            } else {
                throw new CannotCompileException("compilePrimitive requiredClass = " + requiredClass);
            }

    }

    /**
     * Determine the action to  take when there is an empty string result.
     * @param onEmpty      Indicates what to do when empty.
     * @param ga           Generator for current bytecode program.
     * @param methodInfo   Current method.
     * @param exit         Label where execution should continue.
     */
    public static void handleEmptyStringResult(OnEmpty onEmpty, Generator ga, GeneratedMethodInfo methodInfo, LabelInfo exit) {
        // Precondition: the null item is on top of the stack. It is replaced by "" or null, and
        // control jumps to exit, skipping the cast and conversion.
        if (onEmpty instanceof ReturnEmptyString) {
            ga.pop();
            ga.push("");
            ga.goTo(exit);
        } else if (onEmpty instanceof ReturnNull) {
            ga.pop();
            ga.pushNull();
            ga.goTo(exit);
        } else if (onEmpty instanceof UnwindAndJump) {
            UnwindAndJump longJump = (UnwindAndJump) onEmpty;
            longJump.getUnwindStack().push(StringValue.class);
            longJump.generate(ga);
            longJump.getUnwindStack().pop();
        } else {
            // Any other OnEmpty, including null, fails while compiling.
            throw new IllegalArgumentException();
        }
    }    
    
    
    /**
     * Compile an Expression as a Loop
     * @param compiler       Byte code compiled for current expression.
     * @param expression     The expression being compiled, must evaluate to an iterator. 
     * @param loopBody       An interface used to generated the body of the loop.
     * @throws  CannotCompileException when compile is unsupported.
     */
    public void compileToLoop(CompilerService compiler, Expression expression,
                              LoopBodyGenerator loopBody) throws CannotCompileException {
        // The iterator stays on the stack for the whole loop. The body must consume the unboxed
        // item and leave the iterator on top, or the next() at loop would act on the wrong value.
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler,"ECCompileToLoop");
        compileToIterator(compiler, expression);
        LabelInfo breakLoop = methodInfo.newLabel("breakLoop");
        LabelInfo loop = methodInfo.placeNewLabel("loop");
        // The first dup keeps the iterator for the next round. The second keeps the item after
        // ifNull consumes one copy.
        ga.dup();
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.ifNull(breakLoop.label());
        Class req = loopBody.getExpectedItemClass();
        unboxItem(ga, req);
        loopBody.generateLoopBody(compiler);
        ga.goTo(loop);
        methodInfo.placeLabel(breakLoop);
        // At breakLoop the iterator and the null item remain. pop2 removes both single-slot
        // references.
        ga.pop2();
    }

    /**
     * Unbox an item.  The value must be the class requiredItem
     * @param ga            Generator for current bytecode program. 
     * @param requiredClass The java class wanted for the result of the byte code.
     */
    public void unboxItem(Generator ga, Class requiredClass) {
        // Item means the value is left boxed. boolean is supported here but not in
        // compileToPrimitive.
        if (requiredClass != Item.class) {
            if (requiredClass  == int.class) {
                ga.checkClass(IntegerValue.class);
                ga.invokeInstanceMethod(IntegerValue.class,  "longValue");
                // Low 32 bits only: 4294967297 becomes 1.
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            } else if (requiredClass == long.class) {
                ga.checkClass(IntegerValue.class);
                ga.invokeInstanceMethod(IntegerValue.class, "longValue");
            } else if (requiredClass == double.class) {
                ga.checkClass(DoubleValue.class);
                ga.invokeInstanceMethod(DoubleValue.class, "getDoubleValue");
            } else if (requiredClass == float.class) {
                ga.checkClass(FloatValue.class);
                ga.invokeInstanceMethod(FloatValue.class, "getFloatValue");
            } else if (requiredClass == CharSequence.class) {
                ga.checkClass(StringValue.class);
                ga.invokeInstanceMethod(StringValue.class, "getStringValueCS");
            } else if (requiredClass == String.class) {
                ga.checkClass(StringValue.class);
                ga.invokeInstanceMethod(StringValue.class, "getStringValueCS");
                ga.invokeInstanceMethod(Object.class, "toString");

            } else if (requiredClass == boolean.class) {
                ga.checkClass(BooleanValue.class);
                ga.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Byte code for instructions that return an item from an int
     *
     * @param compiler   Byte code compiler for relevant function.
     * @param expression Expression to be converted to machine code.
     * @throws CannotCompileException if the expression cannot be compiled to byte code.
     */

    protected final void compileItemFromInt(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "compileItemFromInt");

        // onEmpty stays null when the expression cannot be empty, because compileToPrimitive then
        // generates no empty check and never reads it.
        OnEmpty onEmpty = null;
        LabelInfo returnNull = methodInfo.newLabel("returnNull");

        if (Cardinality.allowsZero(expression.getCardinality())) {
            onEmpty = new UnwindAndJump(returnNull);
        }
        compileToPrimitive(compiler, expression, long.class, onEmpty);
        // Stack walk, with the long taking two slots: [long] becomes [long, ref], then dupX2 gives
        // [ref, long, ref], then dupX2 gives [ref, ref, long, ref], then pop gives [ref, ref,
        // long]. The constructor leaves [ref].
        ga.newInstance(Type.getType(Int64Value.class));
        ga.dupX2();
        ga.dupX2();
        ga.pop();
        ga.invokeConstructor(Int64Value.class, long.class);
        if (onEmpty != null) {
            LabelInfo exit = methodInfo.newLabel("exitItemFromInt");
            ga.goTo(exit);
            // An empty operand arrives here through the unwind jump and yields a null item.
            methodInfo.placeLabel(returnNull);
            ga.pushNull();
            methodInfo.placeLabel(exit);
        }
    }

    /**
     * Byte code for instructions that return an item from  string value.
     *
     * @param compiler   Byte code compiler for relevant function.
     * @param expression Expression to be converted to machine code.
     * @throws CannotCompileException if the expression cannot be compiled to byte code.
     */

    protected final void compileItemFromString(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Generator ga = compiler.getCurrentGenerator();
        // Empty input jumps to returnNull and produces null instead of an empty string value.
        if (Cardinality.allowsZero(expression.getCardinality())) {
            LabelInfo returnNull = methodInfo.newLabel("returnNull");
            LabelInfo exit = methodInfo.newLabel("exit");
            compileToPrimitive(compiler, expression, CharSequence.class, new UnwindAndJump(returnNull));
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            ga.goTo(exit);
            methodInfo.placeLabel(returnNull);
            ga.pushNull();
            methodInfo.placeLabel(exit);
        } else {
            // RETURN_NULL is never acted on here, since no empty check is generated when the
            // cardinality excludes empty.
            compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        }
    }

    /**
     * Add an annotation to the generated code when debugging byte code.
     *
     * @param compiler      Byte Code Compiler for current expression.
     * @param message       Annotation to be added when debugging.
     */
    public static void visitAnnotation(CompilerService compiler, String message) {
        // When byte code debugging is off, nothing is emitted, so calls can stay in place. When it
        // is on, the message is both added as a comment and printed at run time.
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.addComment(compiler, message);
            ga.push(message);
            ga.invokeStaticMethod(ByteCodeTrace.class, "showMessage", String.class);
        }
    }

    /**
     * Allocate a compiler service static variable to represent the constant value.
     * @param compiler      Byte Code Compiler for current expression.
     * @param value          The Constant to be inlined.
     */
    public static void allocateStatic(CompilerService compiler, Object value) {
        // Null is pushed as a constant and needs no static field.
        if (value == null) {
            compiler.getCurrentGenerator().pushNull();
        } else {
            CompilerService.StaticVariableInfo varInfo = compiler.allocateStaticVariableInfo(value);
            compiler.getCurrentGenerator().getStatic(Type.getType(compiler.getCurrentClass().getTypeDescriptor()),
                                          varInfo.name,
                                          Type.getType(varInfo.classVar));
        }
    }

    /**
     *  Generate code to throw an exception when an Expression is executed
     * @param compiler                   Byte Code Compiler for current expression.
     * @param message                    The XPathException Message to be produced when executed.
     * @param errorCode                  The XPathException errorCode when executed.
     * @param locator                    An expression location object providing e. g. location and error code
     * @param isTypeError              An indicator if the exception represents a type error.
     */
    public static void throwXPathException(CompilerService compiler, String message, String errorCode,  SourceLocator locator, boolean isTypeError) {
        // new, dup, message and code, then the constructor leave one exception reference. Each
        // optional step dups it first, because the setter consumes its receiver and athrow needs
        // it afterwards.
        Generator ga = compiler.getCurrentGenerator();
        ga.newInstance(Type.getType(XPathException.class));
        ga.dup();
        ga.push(message);
        ga.push(errorCode);
        ga.invokeConstructor(XPathException.class, String.class, String.class);
        // The location is rebuilt from the system id and line number only, with column -1. The
        // locator object itself is not kept.
        if (locator != null) {
            ga.dup();
            String systemId = locator.getSystemId();
            int lineNumber = locator.getLineNumber();
            ga.newInstance(Type.getType(ExpressionLocation.class));
            ga.dup();
            ga.push(systemId);
            ga.push(lineNumber);
            ga.push(-1);
            ga.invokeConstructor(ExpressionLocation.class, String.class, int.class, int.class);
            ga.checkClass(SourceLocator.class);
            ga.invokeInstanceMethod(TransformerException.class, "setLocator", SourceLocator.class);
        }
        if (isTypeError) {
            ga.dup();
            ga.push(true);
            ga.invokeInstanceMethod(XPathException.class, "setIsTypeError", boolean.class);
        }
        ga.throwException();
    }

    /**
     *  Generate code to throw an exception when an Expression is executed
     * @param compiler                   Byte Code Compiler for current expression.
     * @param builder                    The XPathException Message builder used to produce the message.
     * @param errorCode                  The XPathException errorCode when executed.
     * @param locator                    An expression location object providing e. g. location and error code
     * @param isTypeError              An indicator if the exception represents a type error.
     */
    public static void throwXPathException(CompilerService compiler, MessageBuilder builder, String errorCode,  SourceLocator locator, boolean isTypeError) {
        Generator ga = compiler.getCurrentGenerator();
        // Stack walk: [msg] becomes [msg, ex], then dupX1 gives [ex, msg, ex], then swap gives
        // [ex, ex, msg]. Adding the code gives [ex, ex, msg, code], and the constructor leaves
        // [ex].
        builder.buildMessage();    // leaves string on the stack
        ga.newInstance(Type.getType(XPathException.class));
        ga.dupX1();
        ga.swap();
        ga.push(errorCode);
        ga.invokeConstructor(XPathException.class, String.class, String.class);
        if (locator != null) {
            ga.dup();
            // Unlike the String variant, the locator object itself is held in a static field.
            allocateStatic(compiler, locator);
            ga.invokeInstanceMethod(TransformerException.class, "setLocator", SourceLocator.class);
        }
        if (isTypeError) {
            ga.dup();
            ga.push(true);
            ga.invokeInstanceMethod(XPathException.class, "setIsTypeError", boolean.class);
        }
        ga.throwException();
    }



    /**
     * Check the generated code by using the ASM CheckClassAdapter (provided debug is on).  If verify
     *    fails a diagnostic is sent to stderr and written to a file, and an
     *    IllegalStateException is thrown.
     * @param cw       Class containing generated code, debug must be true if verification takes place.
     * @param objectName Name used in the diagnostic output.
     * @param debug    boolean value to control whether verification takes place.
     * @throws CannotCompileException declared for callers; failed verification raises IllegalStateException.
     */
    public static void verify(ClassWriter cw, String objectName, boolean debug) throws CannotCompileException {
        // Nothing is checked unless debug is true. Any output at all from CheckClassAdapter counts
        // as failure.
        if (debug) {
            StringWriter sw = new StringWriter();
            CheckClassAdapter.verify(new ClassReader(cw.toByteArray()), false, new PrintWriter(sw));
            if (sw.toString().length() != 0) {
                System.err.println("Verify Output for " + objectName + ":");
                // dump the code to  a file for viewing.
                try {
                    // The dump goes to a fixed file in the working directory and replaces any
                    // earlier one.
                    BufferedWriter out = new BufferedWriter(new FileWriter("ByteCodeOutput.txt"));
                    out.write(sw.toString());
                    out.close();
                } catch (IOException e) {
                    System.out.println("Exception ");
                }
                System.err.println(sw);
                // The exception is thrown even when writing the dump failed.
                throw new IllegalStateException("Bytecode failed verification");
            }

        }
    }


    /**
     * Output a line number if we have moved -- allows us to get a line number for an exception
     * @param compiler   Provides method to access the most recent line number.
     * @param ga    Generator.
     * @param expr  Expression.
     */
    public static void visitLineNumber(CompilerService compiler, Generator ga, Expression expr) {
        // A line entry is emitted only when the line changes. mostRecentLineNumber is held by the
        // CompilerService, so successive expressions on one line add a single entry.
        int line = expr.getLineNumber();
        if (line != compiler.mostRecentLineNumber) {
            ga.visitLineNumber(line, ga.newLabel());
            compiler.mostRecentLineNumber = line;
        }
    }


    /**
     * Generates methods for a particular expression that will be invoked by the expressions
     * getIterator, getItem etc., the code for which  is generated by the specific ExpressionCompiler for
     * the expression.
     * @param compiler      Byte Code Compiler for current expression.
     * @param expression    The Expression to be converted to machine code.
     * @param cv            Class writer invoked to build the methods used in the implementation.
     *
     */
     public void generateMethod(CompilerService compiler, Expression expression, ClassVisitor cv) {
     // Default does nothing
     }

}
