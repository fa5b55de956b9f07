/*
 * Generates bytecode for substring-after(), leaving a String on the stack. With the codepoint
 * collation it searches with String.indexOf and takes the tail after the match inline. Any other
 * collation hands both strings to SubstringMatcher.substringAfter. An empty argument is treated as
 * the zero-length string.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.SubstringAfter;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.SubstringMatcher;

/**
 * Compilation of the substring-after() function
 */
public class SubstringAfterCompiler extends ToStringCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression operand,
            Class required, OnEmpty ifEmpty) throws CannotCompileException {

        Expression[] args = ((SubstringAfter)operand).getArguments();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo method = compiler.getCurrentMethod();
        visitAnnotation(compiler, "SubstringAfter-str");

        LabelInfo substringReturn = method.newLabel("substringReturn");
        LabelInfo found = method.newLabel("found");

        SubstringAfter fn = (SubstringAfter)operand;
        StringCollator collator = fn.getStaticCollation();
        if (collator instanceof CodepointCollator) {
            // push arg0 on stack
            compiler.compileToPrimitive(args[0], String.class, OnEmpty.RETURN_EMPTY_STRING);
            // The haystack is duplicated so one copy survives indexOf for the later substring
            // call.
            gen.dup();

            // push the string to search for indexOf()

            compiler.compileToPrimitive(args[1], String.class, OnEmpty.RETURN_EMPTY_STRING);
            // The needle goes into a local because its length is needed again after indexOf has
            // consumed it.
            int needle = method.allocateLocal(String.class);
            gen.storeLocal(needle);

            gen.loadLocal(needle);

            // find the position of the needle in the haystack

            gen.invokeInstanceMethod(String.class, "indexOf", String.class);

            // is the result less than zero?

            gen.dup();
            // Only a negative index, meaning no match, falls through. Both the index and the
            // haystack copy are then dropped, so the stack holds just the empty result.
            gen.ifZCmp(Opcodes.IFGE, found.label());
            gen.pop();                          // pop the index of -1
            gen.pop();                          // pop the haystack
            gen.push("");                       // and return ""
            gen.goTo(substringReturn);
            method.placeLabel(found);
            // determine the length of the needle
            gen.loadLocal(needle);
            gen.invokeInstanceMethod(CharSequence.class, "length");
            // The tail starts at the match position plus the needle length. For "tattoo" and "tat"
            // that is 0 + 3, giving "too". An empty needle matches at 0 and returns the whole
            // string.
            gen.math(Opcodes.IADD, Type.INT_TYPE);
            gen.invokeInstanceMethod(String.class, "substring", int.class);
            method.releaseLocal(needle);

        } else {
            // The SubstringMatcher receiver must sit below the two strings, so the collation code
            // is emitted before either argument.
            ContainsCompiler.useDynamicCollation(compiler, fn, collator);
            compiler.compileToPrimitive(args[0], String.class, OnEmpty.RETURN_EMPTY_STRING);
            compiler.compileToPrimitive(args[1], String.class, OnEmpty.RETURN_EMPTY_STRING);
            gen.invokeInstanceMethod(SubstringMatcher.class, "substringAfter", String.class, String.class);
        }
        method.placeLabel(substringReturn);


    }

 }
