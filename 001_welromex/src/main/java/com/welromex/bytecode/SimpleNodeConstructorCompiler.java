package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SimpleNodeConstructor;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * Code generator to translate an expression that constructs a comment or
 * a text node or such-like. The method establishes the string value of the node; if
 * the content is empty, either no node is pushed (when isNoNodeIfEmpty() is true) or a
 * zero-length string is used. A helper method is then invoked to construct the node itself.
 */

public abstract class SimpleNodeConstructorCompiler extends ToPushCompiler {

  /**
   * The stack order is receiver, then the optional name, then the content, then pushNode's
   * arguments.
   */
  @Override
  public void compileToPush(CompilerService compiler, Expression expression)
  throws CannotCompileException {
    Generator ga = compiler.getCurrentGenerator();
    GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

    visitAnnotation(compiler, "SimpleNodeConstructorCompiler-Push");
    SimpleNodeConstructor simpleNode = (SimpleNodeConstructor) expression;

    compiler.generateGetReceiver();
    compileNodeName(compiler, expression);
    Expression content = simpleNode.getContentExpression();
    compiler.compileToPrimitive(content, CharSequence.class, OnEmpty.RETURN_NULL);
    LabelInfo end = null;
    // When the content cannot be empty, the null check is not generated at all.
    if (Cardinality.allowsZero(content.getCardinality())) {
      LabelInfo notNull = methodInfo.newLabel("simpleNodeNotNull");
      ga.dup();
      ga.ifNonNull(notNull.label());
      // The null content is popped first; in the no-node case a second pop removes the value
      // pushed by compileNodeName, so nothing is left over.
      ga.pop();
      if (isNoNodeIfEmpty(expression)) {
        end = methodInfo.newLabel("doneSimpleNode");
        ga.pop();
        ga.goTo(end);
      } else {
        ga.push("");
      }
      methodInfo.placeLabel(notNull);
    }
    checkContent(compiler, expression);
    pushNode(compiler, expression);
    if (end != null) {
      methodInfo.placeLabel(end);
    }
  }

  /**
   * Subclasses return true when empty content should produce no node instead of a zero-length
   * string.
   */
  protected boolean isNoNodeIfEmpty(Expression expr) {
    return false;
  }

  protected void checkContent(CompilerService compiler, Expression expression) {
    //Override for nodes that check the content (e.g. to escape special characters)
  }

  protected void compileNodeName(CompilerService compiler, Expression expression)
  throws CannotCompileException {
    //Override for nodes that have names.
  }

  /**
   * Receives the name, if compileNodeName pushed one, and the content on the stack above the
   * receiver, and must consume them.
   */
  protected abstract void pushNode(CompilerService compiler, Expression expression);

  protected boolean isNamedNodeKind() {
    //Override for nodes that have names
    return false;
  }

  /**
   * Builds a detached Orphan node; in this path empty content always becomes a zero-length string.
   */
  @Override
  public void compileToItem(CompilerService compiler, Expression expression)
  throws CannotCompileException {
    Generator ga = compiler.getCurrentGenerator();
    GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

    visitAnnotation(compiler, "SimpleNodeConstructorCompiler-Push");
    SimpleNodeConstructor simpleNode = (SimpleNodeConstructor) expression;
    Configuration config = compiler.getConfiguration();
    TypeHierarchy th = config.getTypeHierarchy();

    ga.newInstance(Orphan.class);
    ga.dup();
    allocateStatic(compiler, config);
    ga.invokeConstructor(Orphan.class, Configuration.class);
    ga.dup();

    ga.push((short)simpleNode.getItemType(th).getPrimitiveType());
    ga.invokeInstanceMethod(Orphan.class, "setNodeKind", short.class);
    if (isNamedNodeKind()) {
      ga.dup();
      ga.newInstance(FingerprintedQName.class);
      ga.dup();
      compileNodeName(compiler, expression);
      ga.push("");  //prefix
      // The two swaps keep the local name in the last slot, giving the arguments ("", "", name) in
      // the order prefix, uri, local name.
      ga.swap();
      ga.push("");  //uri
      ga.swap();
      ga.invokeConstructor(FingerprintedQName.class, String.class, String.class, String.class);
      ga.invokeInstanceMethod(Orphan.class, "setNodeName", NodeName.class);
    }
    ga.dup();
    Expression content = simpleNode.getContentExpression();
    compiler.compileToPrimitive(content, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
    checkContent(compiler, expression);
    ga.invokeInstanceMethod(Orphan.class, "setStringValue", CharSequence.class);
  }
}
