/*
 * Generates bytecode for substring() in two forms: a CharSequence or String for primitive use, and
 * a StringValue item otherwise. Both forms evaluate the string and numeric arguments to items and
 * call the static Substring.substring helpers. The three-argument helper is also given the dynamic
 * context. Each helper returns a UnicodeString, which is then converted to the form required. An
 * absent string argument leads to a zero-length result at the shared substringReturn label.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Substring;
import net.sf.saxon.regex.UnicodeString;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Compilation of the substring() function
 */
public class SubstringCompiler extends ToItemCompiler {

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression operand,
                                   /*@NotNull*/ Class required, OnEmpty ifEmpty)
            throws CannotCompileException {
        Expression[] args = ((Substring) operand).getArguments();
        int numargs = args.length;
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo method = compiler.getCurrentMethod();
        visitAnnotation(compiler, "Substring-str");

        LabelInfo substringReturn = method.newLabel("substringReturn");

        // push arg0 on stack
        compiler.compileToItem(args[0]);

        // The helper is given substringReturn as its jump target for the case where the string
        // argument is null.
        returnZeroLengthStringIfNull(args[0], gen, method, substringReturn, 0);

        gen.checkClass(StringValue.class);

        // Any argument count other than two is handled as the three-argument form with a length.
        if (numargs == 2) {
            // push the start position
            compiler.compileToItem(args[1]);
            gen.checkClass(NumericValue.class);

            gen.invokeStaticMethod(Substring.class, "substring", StringValue.class, NumericValue.class);
            // The UnicodeString result is converted to a CharSequence, the type this primitive
            // form leaves.
            gen.invokeInstanceMethod(UnicodeString.class, "getCharSequence");

        } else {
            // push the start position and the length
            compiler.compileToItem(args[1]);
            gen.checkClass(NumericValue.class);

            compiler.compileToItem(args[2]);
            gen.checkClass(NumericValue.class);

            compiler.generateGetContext();
            gen.invokeStaticMethod(Substring.class, "substring", StringValue.class, NumericValue.class, NumericValue.class, XPathContext.class);
            gen.invokeInstanceMethod(UnicodeString.class, "getCharSequence");
        }
        method.placeLabel(substringReturn);
        // This runs on the empty-string path too, since both paths meet at the label just above.
        if (required == String.class) {
            gen.invokeInstanceMethod(Object.class, "toString");
        }
    }

    @Override
    public void compileToItem(/*@NotNull*/ CompilerService compiler, Expression operand)
            throws CannotCompileException {
        Expression[] args = ((Substring) operand).getArguments();
        int numargs = args.length;
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo method = compiler.getCurrentMethod();
        visitAnnotation(compiler, "Substring-str");

        LabelInfo substringReturn = method.newLabel("substringReturn");

        // push arg0 on stack
        compiler.compileToItem(args[0]);

        // The null check is only emitted when the argument's cardinality admits an empty sequence.
        // The duplicate lets the test consume one copy while the other is popped and replaced by
        // the shared StringValue.EMPTY_STRING.
        if (Cardinality.allowsZero(args[0].getCardinality()))  {
            LabelInfo nonNull = method.newLabel("stringArgNonNull");
            gen.dup();
            gen.ifNonNull(nonNull.label());
            // the string is empty, so return a zero-length string instantly
            gen.pop();
            allocateStatic(compiler, StringValue.EMPTY_STRING);
            gen.goTo(substringReturn);
            method.placeLabel(nonNull);
        }

        gen.checkClass(StringValue.class);

        if (numargs == 2) {
            // push the start position
            compiler.compileToItem(args[1]);
            gen.checkClass(NumericValue.class);

            gen.invokeStaticMethod(Substring.class, "substring", StringValue.class, NumericValue.class);
            // makeStringValue wraps the UnicodeString so the item form leaves a StringValue,
            // matching the empty-string path.
            gen.invokeStaticMethod(StringValue.class, "makeStringValue", UnicodeString.class);
        } else {
            // push the start position and the length
            compiler.compileToItem(args[1]);
            gen.checkClass(NumericValue.class);

            compiler.compileToItem(args[2]);
            gen.checkClass(NumericValue.class);

            // The three-argument helper also takes the dynamic context, pushed last to match its
            // parameter order.
            compiler.generateGetContext();
            gen.invokeStaticMethod(Substring.class, "substring", StringValue.class, NumericValue.class, NumericValue.class, XPathContext.class);
            gen.invokeStaticMethod(StringValue.class, "makeStringValue", UnicodeString.class);
        }
        method.placeLabel(substringReturn);
    }
}
