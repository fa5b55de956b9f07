/*
 * Generates bytecode for contains(): with the codepoint collation it calls String.indexOf,
 * otherwise it obtains a SubstringMatcher and asks it. useDynamicCollation must run before the two
 * string arguments are evaluated, because it leaves the matcher on the stack as the receiver of
 * the later contains call. returnIfEmpty is a stack helper that branches away when a string value
 * is null or zero-length.
 */
package com.welromex.bytecode;

import org.objectweb.asm.Opcodes;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import java.net.URI;
import java.text.RuleBasedCollator;
import java.util.Comparator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.RuleBasedSubstringMatcher;
import net.sf.saxon.expr.sort.SimpleCollation;
import net.sf.saxon.functions.CollatingFunction;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.SubstringMatcher;
import net.sf.saxon.value.Cardinality;

/**
 * Compile an expression of the form
 * contains(string,substring), using String.indexOf() for the codepoint collation
 * and a SubstringMatcher otherwise.
 */
public class ContainsCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler,
                                 Expression expression)
            throws CannotCompileException {

           Contains contains = (Contains)expression;
           Expression arg0 = contains.getArguments()[0];
           Expression arg1 = contains.getArguments()[1];
           StringCollator stringCollator = contains.getStaticCollation();

           Generator ga = compiler.getCurrentGenerator();
           GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

           visitAnnotation(compiler, "ContainsCompiler");
           visitLineNumber(compiler, ga, expression);

           LabelInfo end = methodInfo.newLabel("endContains");
           LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
           LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
           if (!(stringCollator instanceof CodepointCollator)) {
               useDynamicCollation(compiler, contains, stringCollator);              
           }

           // Empty sequences become empty strings, so with the codepoint collation contains("abc",
           // ()) finds "" at index 0 and returns true.
           compiler.compileToPrimitive(arg0, String.class, OnEmpty.RETURN_EMPTY_STRING);
           compiler.compileToPrimitive(arg1, String.class, OnEmpty.RETURN_EMPTY_STRING);

           if (stringCollator instanceof CodepointCollator) {
                ga.push(0);
                // For contains("banana", "nan") indexOf returns 2, which jumps to returnTrue; a
                // miss returns -1 and falls through to push false.
                ga.invokeInstanceMethod(String.class, "indexOf", String.class, int.class);
                // indexOf() >= 0 means the substring was found
                ga.ifZCmp(Opcodes.IFGE, returnTrue.label());                
           } else {
                  // The matcher call already yields the boolean, so this path skips both constant
                  // pushes.
                  ga.invokeInstanceMethod(SubstringMatcher.class, "contains", String.class, String.class);
                  ga.goTo(end);
           }
           methodInfo.placeLabel(returnFalse);
           ga.push(false);
           ga.goTo(end);

           methodInfo.placeLabel(returnTrue);
           ga.push(true);

           methodInfo.placeLabel(end);

    }

    /**
     * Leaves a non-empty value on the stack as a CharSequence, or discards popsNeeded stack
     * entries and jumps to returnLabel when the value is null or has length zero. popsNeeded
     * counts the tested value itself plus anything beneath it that the return path must not see.
     * The null test is emitted only when the argument's cardinality allows empty.
     */
    protected static void returnIfEmpty(CompilerService compiler, Expression arg, LabelInfo returnLabel, int popsNeeded) {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        if (Cardinality.allowsZero(arg.getCardinality())) {
            LabelInfo stringArgNonNull = methodInfo.newLabel("stringArgNonNull");
            ga.dup();
            ga.ifNonNull(stringArgNonNull.label());
            for (int i=0; i<popsNeeded; i++) {
                ga.pop();
            }
            ga.goTo(returnLabel);
            methodInfo.placeLabel(stringArgNonNull);
        }
        ga.checkClass(CharSequence.class);
        ga.dup();
        ga.invokeInstanceMethod(CharSequence.class, "length");
        LabelInfo stringArgNonEmpty = methodInfo.newLabel("stringArgNonEmpty");
        ga.ifZCmp(Opcodes.IFNE, stringArgNonEmpty.label());
        for (int i=0; i<popsNeeded; i++) {
            ga.pop();
        }
        ga.goTo(returnLabel);

        methodInfo.placeLabel(stringArgNonEmpty);
    }

    /**
     * Leaves a SubstringMatcher for the function's collation on the stack, or raises FOCH0004 at
     * runtime when the collation cannot match substrings. A collator known at compile time is
     * stored as a constant. Otherwise the third argument is evaluated as a collation URI, resolved
     * against the expression's base URI and looked up in the dynamic context, so a null collator
     * requires that argument to exist.
     */
    public static void useDynamicCollation(CompilerService compiler,
                                           CollatingFunction function,
                                           StringCollator stringCollator)
                                            throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        int collationVar = methodInfo.allocateLocal(StringCollator.class);
        if (stringCollator != null) {
            allocateStatic(compiler, stringCollator);
            ga.storeLocal(collationVar);
        } else {
            compiler.compileToPrimitive(function.getArguments()[2], String.class, OnEmpty.RETURN_EMPTY_STRING);
            allocateStatic(compiler, function.getExpressionBaseURI());
            ga.invokeStaticMethod(CollatingFunction.class, "expandCollationURI",
                                            String.class, URI.class);
            compiler.generateGetContext();
            // The swap puts the context beneath the expanded URI so getCollation is called on the
            // context with the URI as its argument.
            ga.swap();
            ga.invokeInstanceMethod(XPathContext.class, "getCollation", String.class);
            ga.storeLocal(collationVar);
        }

        // A SimpleCollation wrapping a java.text RuleBasedCollator is replaced by a
        // RuleBasedSubstringMatcher built from that collator, so it can pass the substring check
        // below; any other collation is checked as it is.
        LabelInfo notRuleBased = methodInfo.newLabel("notRuleBased");
        ga.loadLocal(collationVar);
        ga.ifNotInstance(SimpleCollation.class, notRuleBased);
        ga.loadLocal(collationVar);
        ga.checkClass(SimpleCollation.class);
        ga.invokeInstanceMethod(SimpleCollation.class, "getCollation");
        int rbcVar = methodInfo.allocateLocal(Comparator.class);
        ga.dup();
        ga.storeLocal(rbcVar);
        ga.ifNotInstance(RuleBasedCollator.class, notRuleBased);
        ga.newInstance(RuleBasedSubstringMatcher.class);
        ga.dup();
        ga.loadLocal(rbcVar);
        ga.checkClass(RuleBasedCollator.class);
        ga.invokeConstructor(RuleBasedSubstringMatcher.class, RuleBasedCollator.class);
        ga.storeLocal(collationVar);
        methodInfo.placeLabel(notRuleBased);

        LabelInfo isSubstrMatcher = methodInfo.newLabel("isSubstrMatcher");
        ga.loadLocal(collationVar);
        ga.ifInstance(SubstringMatcher.class, isSubstrMatcher);
        throwXPathException(compiler, "The collation requested for "
                                                + function.getDisplayName()
                                                + " does not support substring matching", "FOCH0004", function, false);

        methodInfo.placeLabel(isSubstrMatcher);
        // The chosen matcher is left on the stack for the caller's contains call.
        ga.loadLocal(collationVar);
        methodInfo.releaseLocal(collationVar);
        methodInfo.releaseLocal(rbcVar);
    }


}
