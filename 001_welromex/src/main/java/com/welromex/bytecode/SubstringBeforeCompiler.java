/*
 * Generates bytecode for substring-before(), leaving a String on the stack. With the codepoint
 * collation it finds the needle with String.indexOf and cuts the prefix inline. With any other
 * collation it calls SubstringMatcher.substringBefore. An empty argument counts as the zero-length
 * string.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.SubstringBefore;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.SubstringMatcher;

/**
 * Compilation of the substring-before() function
 */
public class SubstringBeforeCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression operand,
            Class required, OnEmpty ifEmpty) throws CannotCompileException {

        Expression[] args = ((SubstringBefore)operand).getArguments();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo method = compiler.getCurrentMethod();
        visitAnnotation(compiler, "SubstringBefore-str");

        LabelInfo substringReturn = method.newLabel("substringReturn");
        LabelInfo found = method.newLabel("found");

        SubstringBefore fn = (SubstringBefore)operand;
        StringCollator collator = fn.getStaticCollation();
        if (collator instanceof CodepointCollator) {
            // push arg0 on stack
            compiler.compileToPrimitive(args[0], String.class, OnEmpty.RETURN_EMPTY_STRING);
            // The duplicate keeps the haystack on the stack for substring once indexOf has
            // consumed the other copy.
            gen.dup();
            // push the string to search for indexOf()
            compiler.compileToPrimitive(args[1], String.class, OnEmpty.RETURN_EMPTY_STRING);
            gen.invokeInstanceMethod(String.class, "indexOf", String.class);
            // is the result greater than zero?
            gen.dup();
            // Only a strictly positive index gives a non-empty prefix. No match (-1) and a match
            // at the start (0), which includes an empty needle, both produce "".
            gen.ifZCmp(Opcodes.IFGT, found.label());
            gen.pop();                          // pop the index
            gen.pop();
            gen.push("");
            gen.goTo(substringReturn);
            method.placeLabel(found);
            // from the index on the stack, determine the initial substring
            gen.push(0);
            // Pushing 0 and swapping turns [haystack, index] into [haystack, 0, index], the order
            // substring(begin, end) needs. For "tattoo" and "too" the index is 3, giving "tat".
            gen.swap();
            gen.invokeInstanceMethod(String.class, "substring", int.class, int.class);
        } else {
            // The matcher is the receiver of substringBefore, so it must be pushed before the two
            // string arguments.
            ContainsCompiler.useDynamicCollation(compiler, fn, collator);
            compiler.compileToPrimitive(args[0], String.class, OnEmpty.RETURN_EMPTY_STRING);
            compiler.compileToPrimitive(args[1], String.class, OnEmpty.RETURN_EMPTY_STRING);
            gen.invokeInstanceMethod(SubstringMatcher.class, "substringBefore", String.class, String.class);
        }
        method.placeLabel(substringReturn);


    }

 }
