package com.welromex.bytecode.util;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

import java.lang.reflect.Modifier;

/**
 * Subclass of the ASM GeneratorAdapter that takes java.lang.Class arguments, resolves members by
 * reflection and tracks label use through LabelInfo.
 */
public class Generator extends GeneratorAdapter {

    public Generator(int access, org.objectweb.asm.commons.Method method,
            Type[] exceptions, ClassVisitor cv) {
        // The generic signature is always passed as null, so generated methods carry no generic
        // signature.
        super(access, method, null, exceptions, cv);
    }

    /**
     * Generate jump-if-instance instructions
     *
     * @param theClass the class of interest
     * @param label the destination when if is an instance
     */
    public void ifInstance(Class theClass, LabelInfo label) {
        // instanceof leaves 1 or 0 on the stack, so IFNE jumps when the object is an instance; a
        // null reference gives 0 and falls through.
        instanceOf(Type.getType(theClass));
        ifZCmp(Opcodes.IFNE, label.label());
    }
    
    /**
     * Generate jump-if-not-instance instructions
     *
     * @param theClass the class of interest
     * @param label the destination when if is not an instance
     */
    public void ifNotInstance(Class theClass, LabelInfo label) {
        instanceOf(Type.getType(theClass));
        ifZCmp(Opcodes.IFEQ, label.label());
    }

    /**
     * Overload so that the labelInfo contains a reference to the appropriate location in the code
     *
     * @param labelInfo the label to jump to
     */
    public void goTo(LabelInfo labelInfo) {
        goTo(labelInfo.label());
    }

    public void pushNull() {
        push((String) null);
    }

    /**
     * Generate bytecode for "if true goto"
     *
     * @param label the label to jump to if true
     */
    public void ifTrue(LabelInfo label) {
        ifZCmp(Opcodes.IFNE, label.label());
    }

    public void ifFalse(LabelInfo label) {
        ifZCmp(Opcodes.IFEQ, label.label());
    }

    /**
     * Generate bytecode for "if identical goto"
     * @param label the label to jump to on if true
     */
    public void ifSameObject(LabelInfo label) {
        // Compares the two references on top of the stack and pops both; this writes to the method
        // visitor directly rather than through a LabelInfo-aware helper.
        mv.visitJumpInsn(Opcodes.IF_ACMPEQ, label.label());
    }

    public void ifNotSameObject(LabelInfo label) {
        mv.visitJumpInsn(Opcodes.IF_ACMPNE, label.label());
    }
    
    /**
     * Do a checkcast instruction against a concrete class
     *
     * @param theClass the class against which to cast. If theClass represents a
     * primitive type <code>int</code> or <code>double</code> etc an AssertionError will be thrown.
     */
    public void checkClass(Class theClass) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot do checkClass against a primitive type");
        }

        checkCast(Type.getType(theClass));
    }

    /**
     * Generate a comment. This is only generated if debugging is active.
     * Otherwise the comment is ignored
     *
     * @param compiler the CompilerService
     * @param message the message or comment.
     */
    public void addComment(CompilerService compiler, String message) {
        // The comment travels as a named label whose name starts with "%", so it adds no
        // instructions and only appears when debugging is on.
        if (compiler.isDebugByteCode()) {
            NamedLabel label = new NamedLabel();
            label.setName("%" + message);
            super.visitLabel(label);
        }
    }

    /**
     * Generate code to show a message.  Code is only generated if debugging is
     * active
     *
     * @param compiler the CompilerService object
     * @param message The message to generate
     */
    public void showMessage(CompilerService compiler, String message) {
        if (compiler.isDebugByteCode()) {
            // Code is emitted on the compiler's current generator; the static call below goes
            // through this instance, so both are assumed to be the same generator.
            Generator ga = compiler.getCurrentGenerator();
            ga.push(message);
            invokeStaticMethod(ByteCodeTrace.class, "showMessage", String.class);
        }
    }

    /**
     * Generate code to show a label and the value of the object on top of the stack.
     * Note that toString() is called against the object
     *
     * @param compiler the CompilerService object
     * @param label the label
     */
    public void showObject(CompilerService compiler, String label) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            // Stack sequence: obj, obj, label, obj, obj; the original object survives under the
            // call's arguments so the caller's stack is unchanged afterwards.
            ga.dup();
            ga.push(label);
            ga.swap();
            ga.dup();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            LabelInfo nullLab = methodInfo.newLabel("nullCheck");
            LabelInfo exitLab = methodInfo.newLabel("exitShowObject");
            // nullLab is the target for the null case, so the toString call just below runs only
            // when the value is non-null.
            ga.ifNull(nullLab.label());
            ga.invokeInstanceMethod(Object.class, "toString");
            invokeStaticMethod(ByteCodeTrace.class, "showObjectVariable", String.class, String.class);
            ga.goTo(exitLab);
            methodInfo.placeLabel(nullLab);
            // Arriving here the duplicate has been consumed by IFNULL, so this pop removes the
            // remaining copy before pushing "null".
            ga.pop();
            ga.push("null");
            invokeStaticMethod(ByteCodeTrace.class, "showObjectVariable", String.class, String.class);
            methodInfo.placeLabel(exitLab);
        }
    }

    /**
     * Generate construct to show an object variable.
     *
     * @param compiler the CompilerService obejct
     * @param name the name of the variable
     * @param slot the location of the variable
     */
    public void showObjectVariable(CompilerService compiler, String name, int slot) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(name);
            // toString is invoked without a null check, so a null variable makes the generated
            // code throw NullPointerException.
            ga.loadArgOrLocal(slot);
            ga.invokeInstanceMethod(Object.class, "toString");
            invokeStaticMethod(ByteCodeTrace.class, "showObjectVariable", String.class, String.class);
        }
    }

    /**
     * Generate construct to show a long variable.
     *
     * @param compiler the CompilerService obejct
     * @param name the name of the variable
     * @param slot the location of the variable
     */
    public void showLongVariable(CompilerService compiler, String name, int slot) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(name);
            // loadLocal rejects slots below firstLocal, so long and int parameters cannot be shown
            // this way, unlike showObjectVariable.
            ga.loadLocal(slot);
            invokeStaticMethod(ByteCodeTrace.class, "showLongVariable", String.class, long.class);
        }
    }

    /**
     * Generate construct to show an <code>int</code> variable.
     *
     * @param compiler the CompilerService obejct
     * @param name the name of the variable
     * @param slot the location of the variable
     */
    public void showIntVariable(CompilerService compiler, String name, int slot) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(name);
            ga.loadLocal(slot);
            invokeStaticMethod(ByteCodeTrace.class, "showIntVariable", String.class, int.class);
        }
    }

    /**
     * Get a static field
     *
     * @param theClass the class in which the field is defined
     * @param fieldName the name of the field
     * @param fieldClass the runtime class of the field
     */
    public void getStaticField(Class theClass, String fieldName, Class fieldClass) {
        getStatic(Type.getType(theClass), fieldName, Type.getType(fieldClass));
    }

    /**
     * Invoke a static method
     *
     * @param theClass the class in which the static method is defined
     * @param methodName the name of the method to invoke
     * @param argTypes variable length argument array of the argument types for
     * the method
     */
    public void invokeStaticMethod(Class theClass, String methodName, Class... argTypes) {
        try {
            // getMethod finds only public methods, including inherited ones; any failure to
            // resolve becomes an AssertionError because it indicates a code-generator mistake.
            java.lang.reflect.Method rMethod = theClass.getMethod(methodName, argTypes);
            if (!(Modifier.isStatic(rMethod.getModifiers() & Modifier.STATIC))) {
                throw new NoSuchMethodException();
            }
            invokeStatic(Type.getType(theClass), Method.getMethod(rMethod));
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Invoke an instance method
     *
     * @param theClass the class in which the method is defined
     * @param methodName the name of the method to invoke
     * @param argTypes variable length argument array of the argument types for
     * the method
     */
    public void invokeInstanceMethod(Class theClass, String methodName, Class... argTypes) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot invoke instance methods on a primitive type");
        }
        try {
            java.lang.reflect.Method method = theClass.getMethod(methodName, argTypes);
            if (Modifier.isStatic(method.getModifiers() & Modifier.STATIC)) {
                throw new NoSuchMethodException("Method " + methodName + "is static");
            }
            // Interfaces need invokeinterface; invokevirtual on an interface type would fail
            // verification.
            if (theClass.isInterface()) {
                invokeInterface(Type.getType(theClass), Method.getMethod(method));
            } else {
                invokeVirtual(Type.getType(theClass), Method.getMethod(method));
            }
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Get an instance field
     *
     * @param theClass the class on which the field is defined
     * @param fieldName the name of the field
     */
    public void getInstanceField(Class theClass, String fieldName) {
        try {
            getField(Type.getType(theClass), fieldName, Type.getType(theClass.getField(fieldName).getType()));
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }

    }

    /**
     * Make a call to the default constructor
     *
     * @param theClass The Class on which to call the constructor
     */
    public void invokeDefaultConstructor(Class theClass) {
        // NEW then DUP: the constructor consumes one reference and the other is left as the
        // result.
        newInstance(Type.getType(theClass));
        dup();
        try {
            invokeConstructor(Type.getType(theClass), Method.getMethod(theClass.getConstructor(EMPTY_CLASS_ARRAY)));
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }
    /**
     * Empty argument list used to look up the public no-argument constructor.
     */
    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

    /**
     * Create a new instance of a class
     *
     * @param theClass the class whose instance is to be created
     */
    public void newInstance(Class theClass) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot instantiate a primitive type");
        }
        newInstance(Type.getType(theClass));
    }

    /**
     * Call a constructor
     *
     * @param theClass the class on which the constructor is defined
     * @param argTypes variable length argument array of the argument types for
     * the method
     */
    public void invokeConstructor(Class theClass, Class... argTypes) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot instantiate a primitive type");
        }
        try {
            invokeConstructor(Type.getType(theClass), Method.getMethod(theClass.getConstructor(argTypes)));
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Allocate a new local variable
     *
     * @param theClass the data-type of the variable
     * @return the slot number allocated to the variable
     */
    public int newLocal(Class theClass) {
        // Returns the slot number allocated by GeneratorAdapter, which is at or above firstLocal.
        return newLocal(Type.getType(theClass));
    }

    /**
     * Generate bytecode to load a local variable onto the operand stack.
     *
     * @param local the index of the local variable
     */
    @Override
    public void loadLocal(int local) {
        checkLocal(local);
        super.loadLocal(local);
    }

    /**
     * Generate bytcode to load a parameter or local variable onto the operand
     * stack
     *
     * @param slot The slot number of the parameter or local variable
     */
    public void loadArgOrLocal(int slot) {
        // Slots below firstLocal hold the method's parameters; loadArg and storeArg take the
        // argument index, which equals the slot only when every earlier argument occupies one
        // slot.
        if (slot < firstLocal) {
            loadArg(slot);
        } else {
            loadLocal(slot);
        }
    }

    /**
     * Generate bytecode to store a value from the operand stack to a local
     * variable.
     *
     * @param local the number of the local variable to be written
     */
    @Override
    public void storeLocal(int local) {
        checkLocal(local);
        super.storeLocal(local);
    }

    /**
     * Generate code to store a value from the operand stack to a parameter or local variable
     * @param slot the slot number of the parameter or local variable
     */
    public void storeArgOrLocal(int slot) {
        if (slot < firstLocal) {
            storeArg(slot);
        } else {
            storeLocal(slot);
        }
    }

    /**
     * Get the ASM type of a local variable
     *
     * @param local the number of the local variable of interest
     * @return the Type of the local variable
     */
    @Override
    public Type getLocalType(int local) {
        checkLocal(local);

        return super.getLocalType(local);
    }

    private void checkLocal(int local) {
        // Guards the local-only accessors so a parameter slot is never treated as a local; for
        // example with firstLocal 3, slot 2 throws.
        if (local < firstLocal) {
            throw new IllegalArgumentException(
                    "local (" + local + ") is < firstLocal (" + firstLocal + ")");
        }
    }

    /**
     * Register a try-catch block for an exception
     *
     * @param start Label for start point
     * @param end Label for end point (exclusive)
     * @param handler Label for start of exception handler
     * @param exceptionClazz String of the class name in JVM format eg : String
     *                       name should be "java/lang/String"
     */
    public void visitTryCatchBlock(LabelInfo start, LabelInfo end, LabelInfo handler,
            String exceptionClazz) {
        // Marks all three labels as in use even where label() is called on them anyway, so handler
        // labels are always treated as used.
        start.isUsed = true;
        end.isUsed = true;
        handler.isUsed = true;
        visitTryCatchBlock(start.label(), end.label(), handler.label(), exceptionClazz);
    }

    /**
     * Concatenate strings
     *
     * @param n the number of strings on the stack
     */
    public void concatenateStrings(int n) {
        // Zero or one string needs no work: with one, it is already the result; with zero, nothing
        // is pushed.
        switch (n) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // For stack a, b: swap gives b, a; new SB and dup_x2 give SB, b, a, SB; then swap
                // and construct with a, then append b, giving "ab".
                swap();
                newInstance(StringBuilder.class);
                dupX2();
                swap();
                invokeConstructor(StringBuilder.class, String.class);
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                invokeInstanceMethod(Object.class, "toString");
                break;

            case 3:
                // Reorders a, b, c into the right order for three appends to a no-argument
                // StringBuilder, producing "abc".
                dupX2();
                pop();
                swap();
                newInstance(StringBuilder.class);
                dup();
                invokeConstructor(StringBuilder.class);
                swap();
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                swap();
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                swap();
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                invokeInstanceMethod(Object.class, "toString");
                break;

            default:
                // With n strings on the stack, the constructor takes the top (last) string, then
                // each earlier string is inserted at index 0, rebuilding the original order.
                newInstance(StringBuilder.class);
                dupX1();
                swap();
                invokeConstructor(StringBuilder.class, String.class);
                for (int i = 1; i < n; i++) {
                    swap();
                    push(0);
                    swap();
                    invokeInstanceMethod(StringBuilder.class, "insert", int.class, String.class);
                }
                invokeInstanceMethod(Object.class, "toString");
                break;
        }
    }

    @Override
    public void ifCmp(Type type, int mode, Label label) {
        int intOp = -1;
        switch (type.getSort()) {
            case Type.LONG:
                mv.visitInsn(Opcodes.LCMP);
                mv.visitJumpInsn(mode, label);
                return;
            case Type.DOUBLE:
                // The L variant yields -1 on NaN, so GE and GT are false for NaN; the G variant
                // yields 1, so LT and LE are false for NaN.
                mv.visitInsn(mode == GE || mode == GT ? Opcodes.DCMPL : Opcodes.DCMPG);
                mv.visitJumpInsn(mode, label);
                return;
            case Type.FLOAT:
                mv.visitInsn(mode == GE || mode == GT ? Opcodes.FCMPL : Opcodes.FCMPG);
                mv.visitJumpInsn(mode, label);
                return;
            case Type.ARRAY:
            case Type.OBJECT:
                // References support only equality tests; any ordering mode throws.
                switch (mode) {
                    case EQ:
                        mv.visitJumpInsn(Opcodes.IF_ACMPEQ, label);
                        return;
                    case NE:
                        mv.visitJumpInsn(Opcodes.IF_ACMPNE, label);
                        return;
                }
                throw new IllegalArgumentException("Bad comparison for type "
                        + type);
        }
        // Remaining sorts (int, short, char, byte, boolean) use integer compare-and-jump; an
        // unknown mode leaves -1, which is not a valid opcode.
        switch (mode) {
            case EQ:
                intOp = Opcodes.IF_ICMPEQ;
                break;
            case NE:
                intOp = Opcodes.IF_ICMPNE;
                break;
            case LT:
                intOp = Opcodes.IF_ICMPLT;
                break;
            case GE:
                intOp = Opcodes.IF_ICMPGE;
                break;
            case GT:
                intOp = Opcodes.IF_ICMPGT;
                break;
            case LE:
                intOp = Opcodes.IF_ICMPLE;
                break;
        }
        mv.visitJumpInsn(intOp, label);
    }

}
