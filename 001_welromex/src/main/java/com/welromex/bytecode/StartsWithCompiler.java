/*
 * Generates bytecode that leaves the boolean result of starts-with() or ends-with() on the operand
 * stack. The second argument (the string sought) is compiled before the first (the target), so an
 * empty or zero-length sought string branches to true before the target is evaluated, and an empty
 * target then branches to false. Codepoint collation calls the String methods directly; any other
 * collation first obtains a collator at run time and calls its SubstringMatcher methods.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.CollatingFunction;
import net.sf.saxon.functions.StartsWith;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.SubstringMatcher;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler to implement starts-with() and ends-with()
 */
public class StartsWithCompiler extends ToBooleanCompiler {

    public StartsWithCompiler() {
    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        // Same compilation for starts-with() and ends-with()
        CollatingFunction function = (CollatingFunction)expression;
        // Any CollatingFunction other than StartsWith is compiled as ends-with().
        boolean isStartsWith = function instanceof StartsWith;
        Expression arg0 = function.getArguments()[0];
        Expression arg1 = function.getArguments()[1];
        // A null static collation is not a CodepointCollator, so it also takes the
        // dynamic-collation path.
        StringCollator stringCollator = function.getStaticCollation();

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, isStartsWith ? "StartsWithCompiler" : "EndsWithCompiler");
        visitLineNumber(compiler, generator, expression);

        LabelInfo end = methodInfo.newLabel(isStartsWith ? "endStartsWith" : "endEndsWith");
        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo returnTrue1 = methodInfo.newLabel("returnTrue1");
        LabelInfo returnFalse1 = methodInfo.newLabel("returnFalse1");

        // Mirrors the types currently on the operand stack so that an OnEmpty.UnwindAndJump
        // handler knows what to pop before jumping; each push here must match a value the
        // generated code leaves on the stack.
        Stack<Class> unwindStack = new Stack<Class>();
        if (!(stringCollator instanceof CodepointCollator)) {
            // compile code to fetch the collator if we don't know it statically
            ContainsCompiler.useDynamicCollation(compiler, function, stringCollator);
            unwindStack.push(StringCollator.class);
            // The collator stays at the bottom of the stack until the SubstringMatcher call
            // consumes it, so it is cast here once.
            generator.checkClass(SubstringMatcher.class);
        }

        // An empty sought string unwinds the stack and makes the result true.
        compiler.compileToPrimitive(arg1, String.class,
                new OnEmpty.UnwindAndJump(unwindStack, returnTrue));
        unwindStack.push(String.class);
        // A possibly-empty argument can also arrive as null; dup keeps the string for later use
        // after the null test.
        if (Cardinality.allowsZero(arg1.getCardinality())) {
            generator.dup();
            generator.ifNull(returnTrue1.label());
        }
        // A non-empty string literal cannot have zero length, so the run-time length test is
        // emitted only otherwise; for example, starts-with($s, 'ab') skips it, while
        // starts-with($s, $p) keeps it.
        if (!(arg1 instanceof StringLiteral) || ((StringLiteral)arg1).getStringValue().length() == 0) {
            generator.dup();
            generator.invokeInstanceMethod(String.class, "length");
            generator.ifZCmp(Opcodes.IFEQ, returnTrue1.label());
        }

        // The stack now holds [collator,] seek; an empty target unwinds both and yields false.
        compiler.compileToPrimitive(arg0, String.class,
                new OnEmpty.UnwindAndJump(unwindStack, returnFalse));
        unwindStack.push(String.class);
        if (Cardinality.allowsZero(arg0.getCardinality())) {
            generator.dup();
            generator.ifNull(returnFalse1.label());
        }
        // Under the same condition on arg1, a zero-length target branches to false.
        if (!(arg1 instanceof StringLiteral) || ((StringLiteral)arg1).getStringValue().length() == 0) {
            generator.dup();
            generator.invokeInstanceMethod(String.class, "length");
            generator.ifZCmp(Opcodes.IFEQ, returnFalse1.label());
        }

        // We now have the stack positioned with two strings: seek, and target
        generator.swap();   // (target, seek)

        if (stringCollator instanceof CodepointCollator) {

            if (isStartsWith) {
                // An offset of 0 gives the same result as startsWith(seek).
                generator.push(0);  // start offset
                generator.invokeInstanceMethod(String.class, "startsWith", String.class, int.class);
            } else {
                generator.invokeInstanceMethod(String.class, "endsWith", String.class);
            }

            generator.goTo(end);

        } else {

            // The collator consumes (target, seek) and leaves a boolean, just as the String branch
            // does.
            generator.invokeInstanceMethod(
                    SubstringMatcher.class, isStartsWith ? "startsWith" : "endsWith",
                    String.class, String.class);

            generator.goTo(end);
        }

        // This point is reached with [collator,] seek on the stack; both are discarded.
        methodInfo.placeLabel(returnTrue1);
        if (!(stringCollator instanceof CodepointCollator)) {
            generator.pop();
        }
        generator.pop();
        generator.goTo(returnTrue);

        // This point is reached with [collator,] seek, target on the stack, so up to three values
        // are popped.
        methodInfo.placeLabel(returnFalse1);
        generator.pop();
        if (!(stringCollator instanceof CodepointCollator)) {
            generator.pop();
        }
        generator.pop();

        // The OnEmpty handlers jump here with the stack already unwound, so only the constant is
        // pushed.
        methodInfo.placeLabel(returnFalse);
        generator.push(false);
        generator.goTo(end);

        methodInfo.placeLabel(returnTrue);
        generator.push(true);

        // Every path reaches this label with exactly one boolean on the stack.
        methodInfo.placeLabel(end);
    }

}
