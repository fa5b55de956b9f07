/*
 * Compiles a dateTime constructor by evaluating its two arguments to items, casting them to
 * DateValue and TimeValue, and combining them with DateTimeValue.makeDateTimeValue, whose result
 * is left on the stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.DateTimeConstructor;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.TimeValue;

/**
 * Compile a dateTime operation such as DateTime(date, time)
 */
public class DateTimeConstructorCompiler extends ToItemCompiler {

	@Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compiler.getConfiguration().getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "DateTimeConstructor-Item");
        compiler.compileToItem( ((DateTimeConstructor)expression).getArguments()[0] );
        // The cast gives the stack the DateValue type that the static call's descriptor needs; a
        // non-date item fails the cast at runtime.
        generator.checkClass(DateValue.class);
        compiler.compileToItem( ((DateTimeConstructor)expression).getArguments()[1] );
        // The second argument is cast to TimeValue after it is evaluated, so both operands are in
        // the order the call expects.
        generator.checkClass(TimeValue.class);
        generator.invokeStaticMethod(DateTimeValue.class, "makeDateTimeValue", DateValue.class, TimeValue.class);

    }

}
