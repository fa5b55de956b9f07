/*
 * Declares an instruction split into left and right halves around its content expression, with
 * both halves sharing the context stack and the state stack.
 */
package com.welromex.stream.adjunct;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface DivisibleInstruction {

    void processLeft(Stack<XPathContext> contextStack, Stack<Object> state) throws XPathException;

    void processRight(Stack<XPathContext> contextStack, Stack<Object> state) throws XPathException;

    Expression getContentExpression();
}
