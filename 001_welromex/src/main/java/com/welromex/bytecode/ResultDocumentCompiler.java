/*
 * Generates code for a result-document instruction by compiling its content expression into a
 * separate bytecode method. It then calls the instruction's own process method with that compiled
 * content and the current context.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;

/**
 * Code generator for a result-document instruction: the content expression is compiled
 * separately, and the instruction's process method is invoked with the compiled content.
 */

public class ResultDocumentCompiler extends ToPushCompiler {

  @Override
  public void compileToPush(CompilerService compiler, Expression expression)
  throws CannotCompileException {
    Generator ga = compiler.getCurrentGenerator();

    ResultDocument instr = (ResultDocument) expression;
    Expression content = instr.getContentExpression();
    Expression compiledContent = compiler.compileToByteCode(content,
                                                            "resultDocument",
                                                            Expression.PROCESS_METHOD);
    // A null result means the content could not be compiled, so the whole instruction is abandoned
    // with CannotCompileException.
    if (compiledContent == null) {
      throw new CannotCompileException(content);
    }
    // The instruction is pushed first as the receiver, then the Expression argument, then the
    // XPathContext, matching process(Expression, XPathContext).
    allocateStatic(compiler, instr);
    allocateStatic(compiler, compiledContent);
    compiler.generateGetContext();
    ga.invokeInstanceMethod(ResultDocument.class,
                            "process",
                            Expression.class,
                            XPathContext.class);
  }

}
