package com.welromex.bytecode.util;

import com.welromex.bytecode.CallableExpressionCompiler;
import com.welromex.bytecode.ExpressionCompiler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;

/**
 * Finds the ExpressionCompiler for an expression. The engine library's expression classes do
 * not name their compilers, so the compiler is found from the class of the expression:
 * <ol>
 * <li>an expression class of this project that declares <code>getExpressionCompiler()</code>
 * names its own compiler;</li>
 * <li>otherwise the class, and then each of its superclasses in turn, is looked up: a compiler
 * of the bytecode package with the same name plus "Compiler" (SlashExpression -&gt;
 * SlashExpressionCompiler), or for the classes whose compiler has another name, the entry of
 * the table below (ArithmeticExpression -&gt; ArithmeticCompiler, Floor -&gt; RoundingCompiler, ...);</li>
 * <li>otherwise an expression that implements Callable is compiled by
 * CallableExpressionCompiler, which evaluates the subexpressions and calls it.</li>
 * </ol>
 * An expression with no compiler cannot be compiled: CompilerService then leaves the whole
 * expression to the interpreter. One compiler object serves every expression of a class.
 */
public class ExpressionCompilerTable {

    /**
     * Compiler class names are appended directly to this prefix, so the trailing dot is needed.
     */
    private static final String PACKAGE = "com.welromex.bytecode.";

    /** Expression classes whose compiler is not named after them */
    private static final Map<String, String> otherNames = new HashMap<String, String>();

    static {
        // Keys are compared with Class.getName(), so they must be fully qualified. Values are
        // simple names within PACKAGE. A compiler listed for several classes must handle each of
        // them.
        otherNames.put("net.sf.saxon.expr.ArithmeticExpression", "ArithmeticCompiler");
        otherNames.put("net.sf.saxon.expr.ContextItemExpression", "ContextItemCompiler");
        otherNames.put("net.sf.saxon.expr.InstanceOfExpression", "InstanceOfCompiler");
        otherNames.put("net.sf.saxon.expr.instruct.LocalParamSetter", "LocalParamCompiler");
        otherNames.put("net.sf.saxon.functions.UpperCase", "ForceCaseCompiler");
        otherNames.put("net.sf.saxon.functions.LowerCase", "ForceCaseCompiler");
        otherNames.put("net.sf.saxon.functions.NormalizeSpace_0", "NormalizeSpaceCompiler");
        otherNames.put("net.sf.saxon.functions.NormalizeSpace_1", "NormalizeSpaceCompiler");
        otherNames.put("net.sf.saxon.functions.Root", "RootFunctionCompiler");
        otherNames.put("net.sf.saxon.functions.Floor", "RoundingCompiler");
        otherNames.put("net.sf.saxon.functions.Ceiling", "RoundingCompiler");
        otherNames.put("net.sf.saxon.functions.Round", "RoundingCompiler");
        otherNames.put("net.sf.saxon.functions.RoundHalfToEven", "RoundingCompiler");
        otherNames.put("net.sf.saxon.functions.Abs", "RoundingCompiler");
        otherNames.put("com.welromex.functions.hof.FunctionLiteral", "FunctionItemExpressionCompiler");
        otherNames.put("com.welromex.expr.TryCatch", "TryCatchExpressionCompiler");
    }

    /**
     * A concurrent map lets several threads look up and fill the cache. Two threads may both build
     * a compiler for the same class; the later put wins.
     */
    private static final Map<Class, ExpressionCompiler> compilers = new ConcurrentHashMap<Class, ExpressionCompiler>();

    private static final ExpressionCompiler callableCompiler = new CallableExpressionCompiler();

    private ExpressionCompilerTable() {
    }

    /**
     * Get the compiler for an expression
     * @param expr the expression to be compiled
     * @return the compiler for expressions of its class
     * @throws CannotCompileException if no compiler handles the expression
     */

    public static ExpressionCompiler getExpressionCompiler(Expression expr) throws CannotCompileException {
        // The expression's own method is asked on every call, before the cache, so its answer is
        // never cached.
        ExpressionCompiler own = ownCompiler(expr);
        if (own != null) {
            return own;
        }
        ExpressionCompiler comp = compilers.get(expr.getClass());
        if (comp == null) {
            // The first match wins, so a subclass's compiler takes precedence over a superclass's.
            // The walk stops before Expression, whose derived name would be ExpressionCompiler
            // itself.
            for (Class c = expr.getClass(); comp == null && c != null && c != Expression.class; c = c.getSuperclass()) {
                comp = instantiate(c);
            }
            // Callable is tried only after every class in the chain has failed to yield a
            // compiler.
            if (comp == null && expr instanceof Callable) {
                comp = callableCompiler;
            }
            if (comp == null) {
                throw new CannotCompileException(expr, "no compiler for " + expr.getClass().getName());
            }
            // The compiler is cached under the concrete class, even when it was found through a
            // superclass or Callable. Failures are not cached, so a class with no compiler repeats
            // the reflective search on each call.
            compilers.put(expr.getClass(), comp);
        }
        return comp;
    }

    /**
     * A project expression class may name its compiler through a method getExpressionCompiler()
     */

    private static ExpressionCompiler ownCompiler(Expression expr) throws CannotCompileException {
        try {
            // getMethod() sees only public methods, inherited ones included. If the method has
            // another return type, the result is null rather than an error.
            Method m = expr.getClass().getMethod("getExpressionCompiler");
            if (ExpressionCompiler.class.isAssignableFrom(m.getReturnType())) {
                return (ExpressionCompiler) m.invoke(expr);
            }
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            // Any other reflective failure, including an exception thrown by the method itself,
            // becomes a CannotCompileException.
            throw new CannotCompileException(expr, e.getMessage());
        }
    }

    /**
     * Make the compiler for the expression class c, if there is one
     */

    private static ExpressionCompiler instantiate(Class c) {
        String name = otherNames.get(c.getName());
        if (name == null) {
            name = c.getSimpleName() + "Compiler";
        }
        try {
            Class compilerClass = Class.forName(PACKAGE + name);
            // A class of the derived name that is not a concrete ExpressionCompiler counts as no
            // compiler, so the lookup goes on with the superclass.
            if (!ExpressionCompiler.class.isAssignableFrom(compilerClass) ||
                    Modifier.isAbstract(compilerClass.getModifiers())) {
                return null;
            }
            // This needs an accessible no-argument constructor; if it has none, null is returned
            // and the walk continues.
            return (ExpressionCompiler) compilerClass.newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
