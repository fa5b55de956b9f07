/*
 * Generates bytecode for a value-of instruction that produces a parentless text node holding the
 * string value of its select expression. compileToItem first puts that string into a local. It is
 * read directly as a CharSequence when the select is a string that cannot be empty, and taken
 * through getStringValueCS otherwise. Empty input yields either no node (null) or an empty string,
 * depending on isNoNodeIfEmpty. An Orphan of text kind is then built with the stored value.
 * pushNode instead emits a characters call on a Receiver.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

public class ValueOfCompiler extends SimpleNodeConstructorCompiler {


    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        ValueOf valueOf = (ValueOf)expression;
        Expression select = valueOf.getContentExpression();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ValueOfCompiler");
        LabelInfo notNull = methodInfo.newLabel("notNullValOf");
        LabelInfo done = methodInfo.newLabel("doneValOf");
        LabelInfo end = methodInfo.newLabel("endValOf");
        // Holds the text content until the Orphan exists and its string value can be set.
        int valVar = methodInfo.allocateLocal(CharSequence.class);

        // Fast path: the select is statically a string subtype and never empty, so it can be
        // compiled straight to a CharSequence.
        if (th.isSubType(select.getItemType(th), BuiltInAtomicType.STRING) &&
            !Cardinality.allowsZero(select.getCardinality())) {
            compiler.compileToPrimitive(select, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            ga.storeLocal(valVar);
        } else {
            compiler.compileToItem(select);
            if (Cardinality.allowsZero(select.getCardinality())) {
                // The reference is duplicated so that the null test consumes one copy. On the
                // empty branch the remaining null is popped.
                ga.dup();
                ga.ifNonNull(notNull.label());
                ga.pop();
                // When no node is wanted for empty input, null is pushed and node creation is
                // skipped entirely. Otherwise "" is stored, so the result is a text node with
                // empty content.
                if (valueOf.isNoNodeIfEmpty()) {
                    ga.pushNull();
                    ga.goTo(end);
                } else {
                    ga.push("");
                    ga.storeLocal(valVar);
                    ga.goTo(done);
                }
                methodInfo.placeLabel(notNull);
            }
            visitLineNumber(compiler, ga, expression);
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            ga.storeLocal(valVar);
            methodInfo.placeLabel(done);
        }

        // The new Orphan is duplicated so that the constructor call consumes one reference and the
        // other can be stored in oVar.
        ga.newInstance(Type.getType(Orphan.class));
        ga.dup();
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
        ga.invokeConstructor(Orphan.class, Configuration.class);
        int oVar = methodInfo.allocateLocal(Orphan.class);
        ga.storeLocal(oVar);
        ga.loadLocal(oVar);
        // node kind of a text node
        ga.push(3);
        ga.invokeInstanceMethod(Orphan.class, "setNodeKind", short.class);
        ga.loadLocal(oVar);
        ga.loadLocal(valVar);
        ga.invokeInstanceMethod(Orphan.class, "setStringValue", CharSequence.class);
        // Leaves the finished node as the result. The empty-input path joins at end with null on
        // the stack instead.
        ga.loadLocal(oVar);

        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(valVar);
        methodInfo.releaseLocal(oVar);

    }

    @Override
    protected boolean isNoNodeIfEmpty(Expression expr) {
        return ((ValueOf)expr).isNoNodeIfEmpty();
    }

    @Override
    protected void pushNode(CompilerService compiler, Expression expression) {
        ValueOf expr = (ValueOf)expression;
        Generator ga = compiler.getCurrentGenerator();
        ga.push(expr.getLocationId());
        ga.push(expr.getOptions());
        ga.invokeInstanceMethod(Receiver.class, "characters", CharSequence.class, int.class, int.class);
    }



}
