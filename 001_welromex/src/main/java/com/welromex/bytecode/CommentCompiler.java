package com.welromex.bytecode;

import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Comment;

/**
 * Compiler for a Comment constructor expression.
 */

public class CommentCompiler extends SimpleNodeConstructorCompiler {

    // Converts the content on the stack to a string and checks it using the XSLT or XQuery rules
    public void checkContent(CompilerService compiler, Expression expression) {
        Comment comment = (Comment) expression;
        Generator ga = compiler.getCurrentGenerator();

        // Both checks take a String, so the content is converted first.
        ga.invokeInstanceMethod(Object.class, "toString");
        // XSLT and XQuery have different rules for comment content, so the language of the
        // instruction picks the check.
        if (comment.isXSLT()) {
            ga.invokeStaticMethod(Comment.class, "checkContentXSLT", String.class);
       } else {
            ga.invokeStaticMethod(Comment.class, "checkContentXQuery", String.class);
       }
    }

    protected void pushNode(CompilerService compiler, Expression expression) {
        Generator ga = compiler.getCurrentGenerator();
        // Receiver.comment expects the content already on the stack below these two ints; zero is
        // passed for both.
        ga.push(0);                    // locationId
        ga.push(0);                    // properties
        ga.invokeInstanceMethod(Receiver.class, "comment", CharSequence.class, int.class, int.class);
    }

}
