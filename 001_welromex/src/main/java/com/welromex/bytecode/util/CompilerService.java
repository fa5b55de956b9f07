package com.welromex.bytecode.util;

import com.welromex.bytecode.CompiledExpression;
import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.GeneratedCode;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.IdentityComparable;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Class CompilerService is a helper class to help compile the Saxon
 * expressions or patterns to byteCode. Expressions or patterns use methods
 * in CompilerService for most of the operations performed while generating code.
 *
 * In terms of byteCode, the CompilerService is the main class that keeps track
 * of the state of the generated class that is being worked on. This includes the
 * method that is currently being written, and the other information
 * about the byteCode class.
 */
public class CompilerService {

    private Configuration config;

    private int flags = ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES;

    // When you compile an expression, you're working in a method and a class.
    // The class may have multiple methods, but there is only one current method. The
    // expressions use these to find where to write the new instructions. Most
    // of them want to use getCurrentGenerator(); getCurrentMethod() is more peripheral.

    // The current method is the one on top of currentMethods, and the class
    // that the method is in is the one on top of currentClasses.

    private Stack<GeneratedMethodInfo> currentMethods = new Stack<GeneratedMethodInfo>();

    private Stack<GeneratedClassInfo> currentClasses = new Stack<GeneratedClassInfo>();

    // This structure is used to provide a place to store methods that
    // need to be added to the current class. It is used when some expressions
    // can be compiled more efficiently if additional methods can be added to
    // the current class. The expression's compileToXXXX method registers the
    // method. When the code for the method is really output to the byteCode
    // stream, the generateMethod method in the corresponding ExpressionCompiler
    // gets called.

    private HashMap<ExpressionCompiler, GeneratedExpression> addMethods = new HashMap<ExpressionCompiler, GeneratedExpression>();

    /**
     * This static counter is shared by every CompilerService instance.
     */
    public static int tracePoint = 0;

    private int sequenceNumber = 0; // Used to make needed names unique.

    private boolean displayByteCode;

    private boolean debugByteCode;

    private String debugByteCodeDirectory;

    // Keeps track of the most recently emitted line number; reset whenever a new method is started.
    public int mostRecentLineNumber = -1;

    public CompilerService(Configuration config) {
        this.config = config;
        if (config.getBooleanProperty("http://saxon.sf.net/feature/debugByteCode")) {
            // Frame computation is dropped in debug mode and only max stack and locals are
            // computed, so frames in the class written here are not recomputed.
            flags = ClassWriter.COMPUTE_MAXS;
            displayByteCode = true;
            debugByteCode = true;

            debugByteCodeDirectory = (String) config.getConfigurationProperty("http://saxon.sf.net/feature/debugByteCodeDir");
            if (debugByteCodeDirectory == null) {
                debugByteCodeDirectory = "saxonByteCode";
            }
        }
        if (config.getBooleanProperty("http://saxon.sf.net/feature/displayByteCode")) {
            displayByteCode = true;
        }
    }

    public static boolean isLanguagePrimitiveType(AtomicType targetType) {
        int prim = targetType.getFingerprint();
        return prim == StandardNames.XS_STRING
                || prim == StandardNames.XS_BOOLEAN
                || prim == StandardNames.XS_DOUBLE
                || prim == StandardNames.XS_FLOAT
                || prim == StandardNames.XS_UNTYPED_ATOMIC
                || prim == StandardNames.XS_INTEGER;
    }

    /**
     * @return the displayByteCode
     */
    public boolean isDisplayByteCode() {
        return displayByteCode;
    }

    /**
     * @return the debugByteCode
     */
    public boolean isDebugByteCode() {
        return debugByteCode;
    }

    /**
     * Output goes to the debug directory only in debug mode; if the file cannot be opened it falls
     * back to standard output.
     */
    public PrintWriter createPrintWriter(String filename) {
        if (debugByteCodeDirectory != null) {
            File dir = new File(debugByteCodeDirectory);
            // The directory is created on demand; the result of mkdirs is not checked, so failure
            // shows up as the IOException below.
            dir.mkdirs();
            File file = new File(dir, filename);
            try {
                return new PrintWriter(new FileWriter(file));
            } catch (IOException e) {
                return new PrintWriter(System.out);
            }
        } else {
            return new PrintWriter(System.out);
        }
    }

    // This method is called by an expression's compileToXXXX() method
    // to register with this compiler service that a given method be added
    // to the generated class that the expression is being compiled to.

    public void addNewMethod(ExpressionCompiler ec, Expression e) {
        addMethods.put(ec, new GeneratedExpression(ec, e));
    }

    // This is a wrapper class for the method. It contains
    // two fields: a reference to the ExpressionCompiler to use to generate
    // the code, and a reference to the Expression to compile.

    public class GeneratedExpression {
        ExpressionCompiler exprCompiler;
        Expression expr;

        public GeneratedExpression(ExpressionCompiler ec, Expression e) {
            exprCompiler = ec;
            expr = e;
        }

        public ExpressionCompiler getExpressionCompiler() {
            return exprCompiler;
        }

        public Expression getExpression() {
            return expr;
        }
    }

    /**
     * Create a sequence from an expression
     *
     * @param expression The expression to create a sequence for
     * @throws CannotCompileException
     */
    public void compileToSequence(Expression expression) throws CannotCompileException {

        Generator ga = getCurrentGenerator();
        GeneratedMethodInfo methodInfo = this.getCurrentMethod();

        // Easy case: when the expression can return many items, compile
        // to an iterator, and then have the run-time instantiate an extent
        // from the iterator.

        if (Cardinality.allowsMany(expression.getCardinality())) {
            compileToIterator(expression);
            ga.invokeStaticMethod(SequenceExtent.class, "makeSequenceExtent", SequenceIterator.class);
            return;
        }

        // There is at most one result from the expression.

        compileToItem(expression);

        // When the expression returns the empty sequence, compileToItem
        // leaves a null on the runtime stack. Check at runtime whether an
        // item was returned, and if not, replace the null with the empty
        // sequence from EmptySequence.getInstance.

        if (Cardinality.allowsZero(expression.getCardinality())) {
            LabelInfo nonNull = methodInfo.newLabel("nonNull");
            // The duplicate is consumed by the null test, so the original value stays on the stack
            // on the non-null path.
            ga.dup();
            ga.ifNonNull(nonNull.label());
            // On the null path the null is discarded and the empty sequence takes its place, so
            // both paths leave one value on the stack.
            ga.pop();
            ga.invokeStaticMethod(EmptySequence.class, "getInstance");
            methodInfo.placeLabel(nonNull);
        }
    }

    public static class StaticVariableInfo {

        public String name; // The name of the static variable
        public Class classVar; // The class of the static variable
        public Object object; // The value of the static variable
    }

    public static class StaticSubClasses {

        public String name; // The name of the class variable
        public Object object; // The value of the static variable - could be a sub-class
    }
    // Map from expressions (or patterns) to the classes already compiled for them.
    public HashMap<ObjectIdentityWrapper, CompilerService.StaticSubClasses> cClassMap = new HashMap<ObjectIdentityWrapper, CompilerService.StaticSubClasses>();

    /**
     * Get the class registered for a given 'operator' - for example given a pattern, get the class which is used
     * when running that pattern in generated code.
     *
     * @param expr the expression
     * @return The Class implementing that expression if it is in the map, otherwise null
     */
    public Class getCompiledClass(Object expr) {
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(expr);
        // Keys are wrapped so lookup follows ObjectIdentityWrapper equality, not the raw object's
        // equals.
        if (cClassMap.get(oiw) != null) {
            return (Class) cClassMap.get(oiw).object;
        }
        return null;
    }

    /**
     * Set the class registered for a given 'operator' - for example given a pattern, set the class which is used
     * when running that pattern in generated code.
     *
     * @param expr  the expression or pattern (operator)
     * @param clss  The Class implementing that operator
     */
    public void setCompiledClass(Object expr, Class clss) {
        CompilerService.StaticSubClasses staticSubClass = new CompilerService.StaticSubClasses();
        // Only an Expression can be registered here; any other object causes a ClassCastException.
        staticSubClass.name = ((Expression) expr).getExpressionName();
        staticSubClass.object = clss;
        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(expr);
        cClassMap.put(oiw, staticSubClass);
    }

    /**
     * Wrapper used as a map key: StructuredQNames are hashed on their URI and display name,
     * and objects are compared with IdentityComparable.isIdentical() where available,
     * otherwise with equals().
     */
    private static class ObjectIdentityWrapper {

        private Object theObject;

        public ObjectIdentityWrapper(Object obj) {
            theObject = obj;
        }

        public Object getObject() {
            return theObject;
        }

        @Override
        public int hashCode() {
            if (theObject instanceof StructuredQName) {
                StructuredQName sQName = (StructuredQName) theObject;
                // QNames hash on URI plus display name, so two QName objects with equal parts
                // share a bucket.
                return (sQName.getURI() + sQName.getDisplayName()).hashCode();
            } else {
                return theObject.hashCode();
            }
        }

        /**
         * The equality test requires that the objects are of the same type,
         * and if they are, they are identical according to
         * IdentityComparable.isIdentical(), or if they are not IdentityComparable,
         * then according to equals.
         * @param o2 another object
         * @return true if the objects are of the same type and identical according to obj.isIdentical()
         */
        @Override
        public boolean equals(Object o2) {
            if (o2 instanceof ObjectIdentityWrapper) {
                ObjectIdentityWrapper oiw2 = (ObjectIdentityWrapper) o2;
                // Objects of different classes never match, even if equals or isIdentical would
                // accept them.
                if (oiw2.theObject.getClass() != theObject.getClass()) {
                    return false;
                } else {
                    // Where IdentityComparable is implemented, isIdentical is used in place of
                    // equals.
                    return theObject instanceof IdentityComparable ? ((IdentityComparable) oiw2.theObject).isIdentical(((IdentityComparable) theObject))
                            : oiw2.theObject.equals(theObject);
                }
            } else {
                return false;
            }
        }
    }

    /**
     * GeneratedClassInfo keeps track of the information about the class
     * currently being generated.
     */
    public static class GeneratedClassInfo {

        String className; // Name of the generated class.
        Class superclass; // Reference to the super class real Java class object.
        ClassWriter cw; // A reference to the ClassWriter we wrote out to.

        // Static fields to be added to the generated class, with the values to assign to them.
        HashMap<CompilerService.ObjectIdentityWrapper, CompilerService.StaticVariableInfo> staticVarsMap = new HashMap<CompilerService.ObjectIdentityWrapper, CompilerService.StaticVariableInfo>();

        public String getClassName() {
            return className;
        }

        public ClassWriter getClassWriter() {
            return cw;
        }

        public Class getSuperclass() {
            return superclass;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setSuperClass(Class superclass) {
            this.superclass = superclass;
        }

        public void setClassWriter(ClassWriter cw) {
            this.cw = cw;
        }

        public String getTypeDescriptor() {
            /* convert className to type descriptor - for example, "test.Evens" is converted to "Ltest/Evens;"  */
            StringBuilder newBuffer = new StringBuilder("L");
            for (int i = 0; i < className.length(); i++) {
                char c = className.charAt(i);
                newBuffer.append(c == '.' ? '/' : c);
            }
            newBuffer.append(';');
            return newBuffer.toString();
        }
    }
    /**
     *
     * @return the next number to use in the sequence.
     */
    public int getUniqueNumber() {
        // The post-increment returns 0 on the first call, then 1, 2 and so on; this counter is
        // shared by every class made with this service.
        return sequenceNumber++;
    }

    /**
     * This code is used when an expression or pattern has to change the
     * current sequence receiver. We save the old one so that we can
     * restore it later and set up the new one. For example,
     * consider <xsl:variable><xsl:element name='foo'/></xsl:variable>,
     * While compiling the xsl:element the expression returns instructions,
     * not a value. These instructions operate on the current sequence
     * receiver. Therefore, we push the current receiver on to a stack,
     * set a new receiver, compile the xsl:element expression, and then
     * restore the current receiver.
     *
     * @param ga The current generator; the new receiver is expected on top of its stack.
     */
    public void pushNewReceiverInfo(Generator ga) {
        // Set the receiver for the xsl:variable
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        int newReceiverPosition = methodInfo.allocateLocal(SequenceReceiver.class);
        // The original receiver is saved only once per method; nested pushes reuse the slot saved
        // first.
        if (!methodInfo.isSequenceReceiverInitialized()) {
            // If the old receiver has not been saved yet, then
            // save it and save information that it has been pushed.
            int oldReceiverPosition = methodInfo.allocateLocal(SequenceReceiver.class);
            this.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
            ga.storeLocal(oldReceiverPosition);

            methodInfo.pushSequenceReceiverInfo(oldReceiverPosition);
        }

        // The new receiver must already be on the operand stack here; storing it after getReceiver
        // keeps the saved original from being overwritten.
        ga.storeLocal(newReceiverPosition);

        this.generateGetContext();
        ga.loadLocal(newReceiverPosition);
        ga.invokeInstanceMethod(XPathContext.class, "setReceiver", SequenceReceiver.class);

        methodInfo.pushSequenceReceiverInfo(newReceiverPosition);
    }

    /**
     * See the description of pushNewReceiverInfo for a description of
     * what this does. This is used when an expression has to restore
     * the sequence receiver that was in use before
     * pushNewReceiverInfo was executed.
     */
    public void popReceiverInfo() {
        GeneratedMethodInfo methodInfo = getCurrentMethod();

        methodInfo.popSequenceReceiverInfo();

        // Reset the receiver for the containing element
        this.generateGetContext();
        // The receiver position read next is the one left on top after the pop, so the outer
        // receiver is restored into the context.
        Generator ga = methodInfo.currentGenerator;
        ga.loadLocal(methodInfo.getSequenceReceiverPosition());
        ga.invokeInstanceMethod(XPathContext.class, "setReceiver", SequenceReceiver.class);

        // If the receiver now on top is the saved original, it is popped too, so the next
        // pushNewReceiverInfo saves the original again.
        if (!methodInfo.isSequenceReceiverInitialized()) {
            methodInfo.popSequenceReceiverInfo();
        }
    }

    /**
     * Method pushNewMethodInfo is called by the compile<whatever> methods to signal that
     * they are going to generate code to a new method. This method is
     * used to setup the state information for the new method.
     *
     * @param ga              The generator to use for this method.
     * @param contextIsArgument true if the XPathContext is a method argument rather than a local
     * @param contextVariablePosition the argument or local position of the XPathContext
     */
    public void pushNewMethodInfo(Generator ga, boolean contextIsArgument, int contextVariablePosition) {
        // A new method needs its own line numbers, so the last emitted line is forgotten.
        mostRecentLineNumber = -1;
        GeneratedMethodInfo methodInfo = new GeneratedMethodInfo();
        methodInfo.currentGenerator = ga;
        methodInfo.debug = this.isDebugByteCode();
        methodInfo.pushContextVariableInfo(contextVariablePosition, contextIsArgument);
        currentMethods.push(methodInfo);
        // When the context is an argument, its receiver is cached in a local at once; otherwise
        // initNewMethod sets up the receiver later.
        if (contextIsArgument) {
            ga.loadArg(contextVariablePosition);
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
            int receiverPosition = methodInfo.allocateLocal(SequenceReceiver.class);
            ga.storeLocal(receiverPosition);
            currentMethods.peek().pushSequenceReceiverInfo(receiverPosition);
        }

    }

    /**
     * Generates code to store the XPathContext, which is sitting on the
     * stack, in the local variable of the current method, and optionally
     * to hold its SequenceReceiver in a local too.
     *
     * @param ga The generator to use for this new method.
     * @param holdReceiverAsLocal If true, the receiver is fetched from the
     * XPathContext and stored in a new local; otherwise it is fetched from
     * the context each time it is needed.
     */
    public void initNewMethod(Generator ga, boolean holdReceiverAsLocal) {

        GeneratedMethodInfo info = currentMethods.peek();

        if (holdReceiverAsLocal) {

            // If the receiver is needed in a local, set up locals for
            // both the context variable and the receiver.

            ga.dup();
            ga.storeLocal(info.getContextVariablePosition());
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
            int receiverPosition = ga.newLocal(SequenceReceiver.class);
            ga.storeLocal(receiverPosition);
            info.pushSequenceReceiverInfo(receiverPosition);
        } else {
            // Otherwise just set up the local for the context variable.
            ga.storeLocal(info.getContextVariablePosition());
            // A position of -1 tells generateGetReceiver to fetch the receiver from the context
            // each time.
            info.pushSequenceReceiverInfo(-1);
        }
    }

    public void pushNewClassInfo(String className, Class superclass, ClassWriter cw) {
        GeneratedClassInfo generatedClassInfo = new GeneratedClassInfo();
        generatedClassInfo.setClassWriter(cw);
        generatedClassInfo.setSuperClass(superclass);
        generatedClassInfo.setClassName(className);
        currentClasses.push(generatedClassInfo);
    }

    public Stack<GeneratedMethodInfo> getCurrentMethods() {
        return currentMethods;
    }

    public GeneratedMethodInfo getCurrentMethod() {
        if (currentMethods.isEmpty()) {
            return null;
        } else {
            return currentMethods.peek();
        }
    }

    public GeneratedClassInfo getCurrentClass() {
        return currentClasses.peek();
    }

    public Configuration getConfiguration() {
        return config;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Compile an expression to a generated class and instantiate it.
     *
     * @param expr the expression to compile
     * @param objectName name used to build the generated class name and in messages
     * @param evaluationModes bit mask of the evaluation methods to generate
     * @return the compiled expression, or null if it could not be compiled
     */
    public CompiledExpression compileToByteCode(Expression expr, String objectName, int evaluationModes) {
        try {
        ClassWriter cw = new ClassWriter(flags);
        ClassVisitor cv = cw;
        // The mask keeps the hash non-negative, so the class name never contains a minus sign; for
        // example a hash of -5 becomes 2147483643.
        String className = "CE_" + makeValidJavaName(objectName) + "_" + (expr.hashCode() & 0x7FFFFFFF);
        PrintWriter pw = createPrintWriter(className);
        Type[] exceptions = new Type[]{
            Type.getType(XPathException.class)};

        if (isDisplayByteCode()) {
            cv = new AnnotatedTraceClassVisitor(cv, pw);
        }
        cw.visitSource(expr.getSystemId(), null);
        cv.visit(
                Opcodes.V1_5,
                Opcodes.ACC_PUBLIC,
                className,
                null,
                "com/welromex/bytecode/GeneratedCode",
                new String[0]);
        pushNewClassInfo(className, GeneratedCode.class, cw);

        Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, null, cv);
        ExpressionCompiler.visitLineNumber(this, ga, expr);

        ga.loadThis();
        ga.invokeConstructor(Type.getType(GeneratedCode.class), m);
        ga.returnValue();
        ga.endMethod();

        // evaluation mode: iterate
        if ((evaluationModes & Expression.ITERATE_METHOD) != 0) {
            m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
            ga = new Generator(Opcodes.ACC_PUBLIC, m, exceptions, cv);
            this.pushNewMethodInfo(ga, true, 0);
            try {
                this.compileToIterator(expr);
            } catch (CannotCompileException e) {
                if (this.isDebugByteCode()) {
                    System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                    e.printStackTrace(System.err);
                    return null;
                } else if (config.isTiming()) {
                    config.getStandardErrorOutput().println("Cannot run " + objectName + " in compile mode - using interpreter");
                }
                return null;
            }
            ga.returnValue();
            try {
                ga.endMethod();
            } catch(Exception e) {
                e.printStackTrace();
                System.err.println("*** end method failed");
            }
            this.popCurrentMethodInfo();
        }
        // evaluation mode: evaluateItem
        if ((evaluationModes & Expression.EVALUATE_METHOD) != 0) {
            m = Method.getMethod("net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)");
            ga = new Generator(Opcodes.ACC_PUBLIC, m, exceptions, cv);
            this.pushNewMethodInfo(ga, true, 0);
            try {
                this.compileToItem(expr);
            } catch (CannotCompileException e) {
                if (this.isDebugByteCode()) {
                    System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                    e.printStackTrace(System.err);
                } else if (config.isTiming()) {
                    config.getStandardErrorOutput().println("Cannot run " + objectName + " in compile mode - using interpreter");
                }
                return null;
            }
            ga.returnValue();
            try {
                ga.endMethod();
            } catch(Exception e) {
                e.printStackTrace();
                System.err.println("*** end method failed");
            }
            this.popCurrentMethodInfo();
            // When only evaluateItem is requested, iterate is still generated and wraps its single
            // item in an iterator.
            if ((evaluationModes & Expression.ITERATE_METHOD) == 0) {
                m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
                ga = new Generator(Opcodes.ACC_PUBLIC, m, exceptions, cv);
                this.pushNewMethodInfo(ga, true, 0);
                ga.loadThis();
                ga.loadArg(0);
                ga.invokeInstanceMethod(GeneratedCode.class, "evaluateItem", XPathContext.class);
                ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
                ga.returnValue();
                try {
                    ga.endMethod();
                } catch(Exception e) {
                    e.printStackTrace();
                    System.err.println("*** end method failed");
                }
                this.popCurrentMethodInfo();
            }
        }
        // evaluation mode 128: effective boolean value
        if (evaluationModes == Expression.EFFECTIVE_BOOLEAN_VALUE) {

            // generate the effectiveBooleanValue method

            m = Method.getMethod("boolean effectiveBooleanValue(net.sf.saxon.expr.XPathContext)");
            ga = new Generator(Opcodes.ACC_PUBLIC, m, exceptions, cv);
            this.pushNewMethodInfo(ga, true, 0);
            try {
                this.compileToBoolean(expr);
            } catch (CannotCompileException e) {
                if (this.isDebugByteCode()) {
                    System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                    e.printStackTrace(System.err);
                    return null;
                } else if (config.isTiming()) {
                    config.getStandardErrorOutput().println("Cannot run " + objectName + " in compile mode - using interpreter");
                }
                return null;
            }
            ga.returnValue();
            try {
                ga.endMethod();
            } catch(Exception e) {
                e.printStackTrace();
                System.err.println("*** end method failed");
            }
            this.popCurrentMethodInfo();

            // generate the evaluateItem method

            m = Method.getMethod("net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)");
            ga = new Generator(Opcodes.ACC_PUBLIC, m, exceptions, cv);
            this.pushNewMethodInfo(ga, true, 0);
            ga.loadThis();
            ga.loadArg(0);
            ga.invokeInstanceMethod(GeneratedCode.class, "effectiveBooleanValue", XPathContext.class);
            // The primitive boolean is boxed through BooleanValue.get so evaluateItem returns an
            // Item.
            ga.invokeStaticMethod(BooleanValue.class, "get", Boolean.TYPE);
            ga.returnValue();
            try {
                ga.endMethod();
            } catch(Exception e) {
                e.printStackTrace();
                System.err.println("*** end method failed");
            }
            this.popCurrentMethodInfo();

            // generate the iterate method

            m = Method.getMethod("net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)");
            ga = new Generator(Opcodes.ACC_PUBLIC, m, exceptions, cv);
            this.pushNewMethodInfo(ga, true, 0);
            ga.loadThis();
            ga.loadArg(0);
            ga.invokeInstanceMethod(GeneratedCode.class, "evaluateItem", XPathContext.class);
            ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
            ga.returnValue();
            try {
                ga.endMethod();
            } catch(Exception e) {
                e.printStackTrace();
                System.err.println("*** end method failed");
            }
            this.popCurrentMethodInfo();
        }

        // evaluation mode: process (push mode)
        if ((evaluationModes & Expression.PROCESS_METHOD) != 0) {

            m = Method.getMethod("void process(net.sf.saxon.expr.XPathContext)");
            ga = new Generator(Opcodes.ACC_PUBLIC, m, exceptions, cv);
            this.pushNewMethodInfo(ga, true, 0);
            ExpressionCompiler.visitLineNumber(this, ga, expr);
            try {
                this.compileToPush(expr);
            } catch (CannotCompileException e) {
                if (this.isDebugByteCode()) {
                    System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                    e.printStackTrace(System.err);
                    return null;
                } else if (config.isTiming()) {
                    config.getStandardErrorOutput().println("Cannot run " + objectName + " in compile mode - using interpreter");
                }
                return null;
            }
            ga.returnValue();
            ga.endMethod();
            this.popCurrentMethodInfo();

        }

        // Extra methods registered through addNewMethod are written after the evaluation methods
        // and before the class is ended.
        for (GeneratedExpression ge : addMethods.values()) {
            ge.getExpressionCompiler().generateMethod(this, ge.getExpression(), cv);
        }

        pw.flush();
        cv.visitEnd();

        try {
            // Verification failure returns null, so the caller falls back to interpretation rather
            // than loading bad code.
            ExpressionCompiler.verify(cw, objectName, this.isDebugByteCode());
        } catch (CannotCompileException e) {
            e.printStackTrace();
            return null;
        }

        Class generated = makeClass(cw, className);
        GeneratedCode gc;
        try {
            gc = (GeneratedCode) generated.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }

        // Give the generated code access to the configuration.
        gc.setConfiguration(config);

        return new CompiledExpression(expr, gc);
        } catch (UnsupportedOperationException e) {
            if (this.isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
            } else if (config.isTiming()) {
                config.getStandardErrorOutput().println("Cannot run " + objectName + " in compile mode - using interpreter");
            }
            return null;
        } catch (VerifyError e) {
            if (this.isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                // In debug mode a VerifyError is rethrown so the faulty class surfaces; otherwise
                // null makes the caller interpret.
                throw e;
            } else if (config.isTiming()) {
                config.getStandardErrorOutput().println("Cannot run " + objectName + " in compile mode - using interpreter");
            }
            return null;
        } catch (IllegalStateException e) {
            if (this.isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else if (config.isTiming()) {
                config.getStandardErrorOutput().println("Cannot run " + objectName + " in compile mode - using interpreter");
            }
            return null;
        } catch (ClassFormatError e) {
            if (this.isDebugByteCode()) {
                System.err.println("Cannot compile " + objectName + ": " + e.getMessage());
                e.printStackTrace(System.err);
                throw e;
            } else if (config.isTiming()) {
                config.getStandardErrorOutput().println("Cannot run " + objectName + " in compile mode - using interpreter");
            }
            System.err.println("Warning: " + objectName + ": " + e.getMessage());
            return null;
        }
    }

    // ------------------------------------
    // Forward expression compiling methods
    // ------------------------------------
    // These call back to the expression to tell the expression to compile
    // itself, passing this service so that the expressions can get at the
    // configuration and other information that they need.
    // Each version of compileToXXX() should leave the item or items
    // that would be returned on the runtime expression stack. If the
    // expression doesn't return anything, then nothing is put on the stack.

    /**
     * This is the top-level expression compiler method to use to compile an
     * expression to a SequenceIterator. The responsibility for this compilation
     * is actually delegated to the compiler that ExpressionCompilerTable finds for the expression.
     * @param expr Expression to compile
     * @throws CannotCompileException when requested to compile an expression that can't be compiled.
     */
    public void compileToIterator(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = ExpressionCompilerTable.getExpressionCompiler(expr);
        comp.compileToIterator(this, expr);
    }

    /**
     * This is the top-level expression compiler method to use to compile an
     * expression to "push mode". The responsibility for this compilation is
     * actually delegated to the compiler that ExpressionCompilerTable finds for the expression.
     * @param expr Expression to compile
     * @throws CannotCompileException when requested to compile an expression that can't be compiled.
     */
    public void compileToPush(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = ExpressionCompilerTable.getExpressionCompiler(expr);
        comp.compileToPush(this, expr);
    }
    /**
     * This is the top-level expression compiler method to use to compile an
     * expression to an Item. The responsibility for this compilation is
     * actually delegated to the compiler that ExpressionCompilerTable finds for the expression.
     * @param expr Expression to compile
     * @throws CannotCompileException when requested to compile an expression that can't be compiled.
     */
    public void compileToItem(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = ExpressionCompilerTable.getExpressionCompiler(expr);
        comp.compileToItem(this, expr);
    }
    /**
     * This is the top-level expression compiler method to use to compile an
     * expression to an effective boolean value. The responsibility for this compilation is
     * actually delegated to the compiler that ExpressionCompilerTable finds for the expression.
     * @param expr Expression to compile
     * @throws CannotCompileException when requested to compile an expression that can't be compiled.
     */
    public void compileToBoolean(Expression expr) throws CannotCompileException {
        ExpressionCompiler comp = ExpressionCompilerTable.getExpressionCompiler(expr);
        comp.compileToBoolean(this, expr);
    }
    /**
     * Returns true if the expression exp's value is guaranteed to be within the range of an int
     * @param exp Expression
     * @return true or false
     */
    public boolean isInRangeForInt(Expression exp) {
        IntegerValue[] bounds = exp.getIntegerBounds();
        // Both bounds must be known; null bounds mean the range is unknown and the answer is
        // false.
        return bounds != null && bounds[0].compareTo(-2147483648L) >= 0 && bounds[1].compareTo(2147483647L) <= 0;
    }
    /**
     * Returns true if the expression exp's value is guaranteed to be within the range of a long
     * @param exp Expression
     * @return true or false
     */
    public boolean isInRangeForLong(Expression exp) {
        IntegerValue[] bounds = exp.getIntegerBounds();
        // Because bounds are compared against the full long range, this is true whenever bounds
        // exist and fit within a long.
        return bounds != null && bounds[0].compareTo(Long.MIN_VALUE) >= 0 && bounds[1].compareTo(Long.MAX_VALUE) <= 0;
    }

    /**
     * This is the top-level expression compiler method to use to compile an
     * expression to a Java primitive. The responsibility for this compilation is
     * actually delegated to the compiler that ExpressionCompilerTable finds for the expression.
     *
     * @param expr          Expression to compile
     * @param requiredClass the class desired for the result
     * @param onEmpty       indicates what to do if the result is empty
     * @throws CannotCompileException when requested to compile an expression that can't be compiled.
     */
    public void compileToPrimitive(Expression expr, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        ExpressionCompiler comp = ExpressionCompilerTable.getExpressionCompiler(expr);
        comp.compileToPrimitive(this, expr, requiredClass, onEmpty);
    }

    /**
     * Checks if the expression meets the requirements for inline-loop compilation
     *
     * @param expr Expression to compile
     * @return true if compileToLoop can be used.
     */
    public boolean canCompileToLoop(Expression expr) {
        // Only a ForExpression can be compiled as an inline loop.
        return (expr instanceof ForExpression);
    }

    /**
     * This is the method to call when you need to compile an expression so
     * that it is generated as an inline loop. The loop body is generated by
     * calling methods on the LoopBodyGenerator.
     *
     * @param expr         The expression to generate.
     * @param bodyGen      Generator for the body of the loop, invoked for each item.
     * @throws CannotCompileException If the expression cannot be compiled.
     */
    public void compileToLoop(Expression expr, LoopBodyGenerator bodyGen) throws CannotCompileException {
        ExpressionCompiler comp = ExpressionCompilerTable.getExpressionCompiler(expr);
        comp.compileToLoop(this, expr, bodyGen);
    }
    // ------------------------------------
    // Expression compiler helper-methods
    // ------------------------------------
    // These methods help expressions access what they need when they are
    // asked to compile.

    public Generator getCurrentGenerator() {
        return currentMethods.peek().currentGenerator;
    }

    public void popCurrentMethodInfo() {
        // Labels are checked before the pop, while this method's info is still the one on top of
        // the stack.
        currentMethods.peek().checkLabels();
        currentMethods.pop();
    }

    /**
     * This method is used by expressions to generate code to 'get'
     * the XPathContext object for a dynamic context during expression
     * evaluation. This is necessary because the XPathContext may be
     * either in an argument or in a local.
     */
    public void generateGetContext() {
        GeneratedMethodInfo gci = currentMethods.peek();
        if (gci.isContextVariableAnArgument()) {
            this.getCurrentGenerator().loadArg(gci.getContextVariablePosition());
        } else {
            this.getCurrentGenerator().loadLocal(gci.getContextVariablePosition());
        }
    }

    /**
     * This method is used by expressions to generate code to 'get'
     * the SequenceReceiver object for the dynamic context, either from
     * a local or from the XPathContext.
     */
    public void generateGetReceiver() {
        GeneratedMethodInfo gci = currentMethods.peek();
        // A position of -1 means no local holds the receiver, so it is read from the XPathContext.
        if (gci.getSequenceReceiverPosition() == -1) {
            generateGetContext();
            Generator ga = this.getCurrentGenerator();
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
        } else {
            this.getCurrentGenerator().loadLocal(gci.getSequenceReceiverPosition());
        }
    }

    public Class makeClass(ClassWriter writer, String className) {
        String definedClassName = className;
        ClassVisitor cv = writer;
        PrintWriter pw = null;

        // The literal string "className" is used as the file name, not the value of the variable.
        pw = this.createPrintWriter("className");
        if (this.isDisplayByteCode()) {
            cv = new AnnotatedTraceClassVisitor(cv, pw);
        }
        // A mismatch is only reported; the current class is still used.
        if (!this.getCurrentClass().className.equals(className)) {
            System.err.println(this.getCurrentClass().className + " != " + className);
        }

        // Now, write out static class variables

        for (CompilerService.StaticVariableInfo staticVar : this.getCurrentClass().staticVarsMap.values()) {
            // Fields are declared public static so they can be set by reflection once the class is
            // loaded.
            cv.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, staticVar.name, Type.getType(staticVar.classVar).getDescriptor(), null, null).visitEnd();
        }

        pw.flush();
        cv.visitEnd();
        // The bytes are taken only after visitEnd, so the static fields added above are included.
        byte[] classFile = writer.toByteArray();
        ClassLoader myClassLoader = Configuration.getPlatform().getClassLoaderForGeneratedClass(definedClassName, classFile, this.getConfiguration(), this.getClass());

        try {
            Class myClass = myClassLoader.loadClass(className);
            // One instance is created here, before the static fields are set.
            myClass.newInstance();

            // Now, set static class variables
            for (CompilerService.StaticVariableInfo staticVar : this.getCurrentClass().staticVarsMap.values()) {
                // Static fields are set to their values only after loading, since the class file
                // holds no initial values for them.
                myClass.getField(staticVar.name).set(null, staticVar.object);
            }

            // The class info is popped only on success; on failure the AssertionError leaves it on
            // the stack.
            currentClasses.pop(); // Remove our (now no longer current) GeneratedClassInfo object from the stack.
            return myClass;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * This method is used to allocate the static field variable and compute what its class is.
     *
     * @param value The value to allocate
     * @return the StaticVariableInfo information describing the variable
     */
    public StaticVariableInfo allocateStaticVariableInfo(Object value) {
        // Reuse the variable if this value already has one.

        ObjectIdentityWrapper oiw = new ObjectIdentityWrapper(value);
        // The same value gets one static field per class, so repeated constants share a field.
        if (this.getCurrentClass().staticVarsMap.get(oiw) != null) {
            return this.getCurrentClass().staticVarsMap.get(oiw);
        } else {
            String name = value.getClass().getSimpleName();
            // Array simple names end in "[]", which is not valid in a field name, so it is
            // stripped; an Object[] value gives a name like "nObject7".
            if (value.getClass().getSimpleName().endsWith("[]")) {
                name = "n" + name.substring(0, name.length() - 2) + this.getUniqueNumber();
            } else {
                name = "n" + name + this.getUniqueNumber();
            }
            StaticVariableInfo staticVariableInfo = new StaticVariableInfo();
            staticVariableInfo.name = name;
            Class staticClass;
            // Skip generated classes (named "gen_...") to find the declared type of the field
            for (staticClass = value.getClass(); staticClass.getName().startsWith("gen_"); staticClass = staticClass.getSuperclass()) {
            }
            staticVariableInfo.classVar = staticClass;
            staticVariableInfo.object = value;
            getCurrentClass().staticVarsMap.put(oiw, staticVariableInfo);
            return staticVariableInfo;
        }
    }

    private void appendJavaName(String local, FastStringBuffer sb) {
        for (int i = 0; i < local.length(); i++) {
            char c = local.charAt(i);
            if (!Character.isJavaIdentifierPart(c)) {
                // A slash becomes "_Slash_" and other illegal characters become "_"; for example
                // "a/b-c" gives "a_Slash_b_c".
                if (c == '/') {
                    sb.append("_Slash_");
                } else {
                    sb.append('_');
                }
            } else {
                sb.append(c);
            }
        }
    }

    public String makeValidJavaName(String name) {
        // Names are cut to 256 characters before mapping, which keeps the generated class name
        // bounded.
        if (name.length() > 256) {
            name = name.substring(0, 256);
        }
        FastStringBuffer sb = new FastStringBuffer(name.length());
        appendJavaName(name, sb);
        return sb.toString();
    }
}
