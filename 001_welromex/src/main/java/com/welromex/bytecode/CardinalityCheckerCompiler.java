/*
 * Compiles a CardinalityChecker in three modes, each making sure its base yields an allowed number
 * of items. As an iterator, the base is normally wrapped in a CardinalityCheckingIterator. When
 * the base can report its length at run time, however, the count is checked at once and the
 * unwrapped iterator is returned. As a single item, the count is checked by calling next once or
 * twice. In push mode, content goes through a TypeCheckingFilter that also takes over a directly
 * nested ItemChecker's type, or else the inherited push compilation is used.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.Callback;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TypeCheckingFilter;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.CardinalityCheckingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.type.ItemType;

/**
 * Compiler for cardinality checker expressions
 * The compiler takes shortcuts in certain common cases.
 *
 */
public class CardinalityCheckerCompiler extends ToIteratorCompiler
{
    /**
     * Compile to a sequence iterator
     *
     * @param compiler  CompilerService
     * @param expression Expression
     * @throws com.welromex.bytecode.util.CannotCompileException
     *
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException
    {
        Expression base = ((CardinalityChecker)expression).getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        int requiredCardinality = ((CardinalityChecker)expression).getRequiredCardinality();
        RoleLocator role = ((CardinalityChecker)expression).getRoleLocator();
        visitAnnotation(compiler, "CardinalityCheckerCompiler-Itr");
        visitLineNumber(compiler, ga, expression);
        // Only the base iterator is on the stack at notLastFinder. At ok there is either that
        // iterator, already counted, or the wrapper built for it.
        LabelInfo notLastFinder = methodInfo.newLabel("notLastFinder");
        LabelInfo ok = methodInfo.newLabel("cardinalityOK");
        compiler.compileToIterator(base);  // iterator
        // The shortcut is emitted only when the base might give a LastPositionFinder. The property
        // test below still decides on each run, falling back to wrapping.
        if (CountCompiler.maybeLastPositionFinder(base)) {
            //stack: [seq] 
            // Shortcut if the iterator can report its length without being consumed
            ga.dup(); // [seq, seq]
            ga.invokeInstanceMethod(SequenceIterator.class, "getProperties");
            // [seq, int]
            ga.push(2);
            // The masked property bit decides whether the cast to LastPositionFinder is made; a
            // zero result skips to the wrapping code with just the iterator on the stack.
            ga.math(Opcodes.IAND, Type.INT_TYPE);
            // [seq, int]
            ga.ifZCmp(Opcodes.IFEQ, notLastFinder.label());
            ga.dup();
            // [seq, seq]
            ga.checkClass(LastPositionFinder.class);
            // getLength works on the duplicate, so the original iterator stays beneath it, unread,
            // to be returned as the result.
            ga.invokeInstanceMethod(LastPositionFinder.class, "getLength");
            // [seq, int]
            if (requiredCardinality == StaticProperty.EMPTY) {
                // Only a length of 0 jumps to ok; a length of 2, for example, falls into the error
                // with the role's error code.
                ga.ifZCmp(Opcodes.IFEQ, ok.label());  // [seq]
                throwXPathException(compiler,
                                    "An empty sequence is the only allowed value for the " + role.getMessage(),
                                    role.getErrorCode(),
                                    expression,
                                    true);
            } else if (requiredCardinality == StaticProperty.ALLOWS_ZERO_OR_ONE) {
                ga.push(1);
                // Lengths 0 and 1 jump to ok. A length of 2 falls through to the exception built
                // by Callback.makeMultipleItemsException from the checker and the context.
                ga.ifICmp(Opcodes.IFLE, ok.label());  // [seq]
                allocateStatic(compiler, expression);
                compiler.generateGetContext();
                ga.invokeStaticMethod(Callback.class, "makeMultipleItemsException", CardinalityChecker.class, XPathContext.class);
                // [Exception]
                ga.throwException();
            } else if (requiredCardinality == StaticProperty.EXACTLY_ONE) {
                LabelInfo notEmpty = methodInfo.newLabel("cardinalityNotEmpty");
                LabelInfo notOk = methodInfo.newLabel("cardinalityNotOK");
                // The length is tested twice, so it is duplicated. A length of 1 passes once the
                // copy is popped. Otherwise the remaining copy separates 0, which gives the
                // empty-sequence error, from 2 or more, which gives the multiple-items error.
                ga.dup();      // [seq, int, int]
                ga.push(1);
                ga.ifICmp(Opcodes.IFNE, notOk.label());   // [seq, int]
                ga.pop();
                ga.goTo(ok);
                methodInfo.placeLabel(notOk);
                ga.ifZCmp(Opcodes.IFNE, notEmpty.label());
                throwXPathException(compiler,
                                    "An empty sequence is not allowed as the " + role.getMessage(),
                                    role.getErrorCode(),
                                    expression,
                                    true);
                methodInfo.placeLabel(notEmpty);
                // Throw an exception for more than one
                allocateStatic(compiler, expression);
                compiler.generateGetContext();
                ga.invokeStaticMethod(Callback.class, "makeMultipleItemsException", CardinalityChecker.class, XPathContext.class);
                // [Exception]
                ga.throwException();
            } else if (requiredCardinality == StaticProperty.ALLOWS_ONE_OR_MORE) {
                // Any non-zero length passes; only 0 is rejected.
                ga.ifZCmp(Opcodes.IFNE, ok.label());  // [seq]
                throwXPathException(compiler,
                                    "An empty sequence is not allowed as the " + role.getMessage(),
                                    role.getErrorCode(),
                                    expression,
                                    true);
            } else{
                // Any other required cardinality stops compilation here instead of emitting a
                // length check.
                throw new IllegalStateException("Unexpected required cardinality " + requiredCardinality);
            }
            methodInfo.placeLabel(notLastFinder);
        }
        // Standard case where we wrap the iterator
        ga.newInstance(Type.getType(CardinalityCheckingIterator.class));
        // The uninitialised wrapper is swapped below the iterator and the pair is duplicated. The
        // constructor then consumes one copy together with cardinality, role and location, and the
        // pop drops the spare iterator, leaving the wrapper.
        ga.swap();  // [cardchecker, iterator]
        ga.dup2();  // [cardchecker, iterator, cardchecker, iterator]
        ga.push(requiredCardinality);
        allocateStatic(compiler, role);
        allocateStatic(compiler, expression);
        ga.invokeConstructor(CardinalityCheckingIterator.class,
                SequenceIterator.class, int.class, RoleLocator.class, SourceLocator.class);
        // stack is now [cardchecker, iterator]
        ga.pop();
        methodInfo.placeLabel(ok);
        // The two paths reach ok with different iterator classes on the stack; the cast types the
        // result as a plain SequenceIterator for both.
        ga.checkClass(SequenceIterator.class);
        // stack is now [iterator]
    }

    /**
     * Compile to an item or null
     *
     * @param compiler  CompilerService
     * @param expression Expression
     * @throws com.welromex.bytecode.util.CannotCompileException
     *
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException
    {
        // Emits code leaving one Item, or null for an empty sequence, on the stack. Only
        // cardinalities that allow at most one item are accepted.
        Expression base = ((CardinalityChecker)expression).getBaseExpression();
        int requiredCardinality = ((CardinalityChecker)expression).getRequiredCardinality();
        RoleLocator role = ((CardinalityChecker)expression).getRoleLocator();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CardinalityCheckerCompiler-Item");
        compiler.compileToIterator(base);
        //stack: [SequenceIterator]
        ga.checkClass(SequenceIterator.class);
        if (requiredCardinality == StaticProperty.EMPTY) {
            // only an empty sequence is allowed
            LabelInfo returnNull = methodInfo.newLabel("returnNull00");
            // One next call is enough: a null result pushes null as the answer, and any item
            // raises the error.
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            // [Item]
            ga.ifNull(returnNull.label());
            throwXPathException(compiler,
                                "An empty sequence is the only allowed value for the " + role.getMessage(),
                                role.getErrorCode(),
                                expression,
                                true);
            methodInfo.placeLabel(returnNull);
            ga.pushNull();
        } else if (requiredCardinality == StaticProperty.ALLOWS_ZERO_OR_ONE) {
            // returns the first item or null; more than one item is an error
            LabelInfo returnFirst = methodInfo.newLabel("returnFirst01");
            // stack: [SequenceIterator]
            ga.dup();   //  [SequenceIterator, SequenceIterator]
            // The first item is kept beneath the iterator while a second next call probes for
            // more. If that probe gives null, the first item remains as the result, and it is null
            // when the input is empty.
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            // [SequenceIterator, Item]
            ga.swap();
            // [Item, SequenceIterator]
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            // [Item, Item]
            ga.ifNull(returnFirst.label());
            // Reached only when a second item exists, as with a two-item input.
            allocateStatic(compiler, expression);
            compiler.generateGetContext();
            ga.invokeStaticMethod(Callback.class, "makeMultipleItemsException", CardinalityChecker.class, XPathContext.class);
            // [Exception]
            ga.throwException();
            methodInfo.placeLabel(returnFirst);
            // stack [Item]
        } else if (requiredCardinality == StaticProperty.EXACTLY_ONE) {
            // returns the single item; an empty sequence or more than one item is an error
            LabelInfo notEmpty = methodInfo.newLabel("notEmpty11");
            LabelInfo returnFirst = methodInfo.newLabel("returnFirst11");
            // stack: [SequenceIterator]
            ga.dup();   //  [SequenceIterator, SequenceIterator]
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            // [SequenceIterator, Item]
            ga.dup();
            // One copy of the first item is tested for null while the other stays as the candidate
            // result.
            ga.ifNonNull(notEmpty.label());
            throwXPathException(compiler, 
                                "An empty sequence is not allowed as the " + role.getMessage(),
                                role.getErrorCode(),
                                expression,
                                true);
            methodInfo.placeLabel(notEmpty);
            // The swap brings the iterator back on top, so a second next call can confirm that no
            // further item follows.
            ga.swap();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.ifNull(returnFirst.label());
            // Throw an exception for more than one
            allocateStatic(compiler, expression);
            compiler.generateGetContext();
            ga.invokeStaticMethod(Callback.class, "makeMultipleItemsException", CardinalityChecker.class, XPathContext.class);
            // [Exception]
            ga.throwException();
            methodInfo.placeLabel(returnFirst);
            // stack [Item]
        } else {
            // Cardinalities that allow several items, including one-or-more, cannot be compiled to
            // a single item.
            throw new IllegalStateException("CardinalityChecker: compileToItem called when multiple items allowed");
        }
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Builds a TypeCheckingFilter over the current receiver and pushes the base's content into
        // it when the base supports push evaluation.
        CardinalityChecker cc = (CardinalityChecker)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        Expression next = cc.getBaseExpression();

        ItemType type = net.sf.saxon.type.Type.ITEM_TYPE;
        // A directly nested ItemChecker is absorbed: its required type goes to the same filter and
        // its base is compiled instead. Otherwise the type stays ITEM_TYPE, which every item
        // matches.
        if (next instanceof ItemChecker) {
            type = ((ItemChecker)next).getRequiredType();
            next = ((ItemChecker)next).getBaseExpression();
        }

        // The inherited push compilation is used when the base lacks the process method or the
        // required type is a DocumentNodeTest.
        if ((next.getImplementationMethod() & Expression.PROCESS_METHOD) == 0 || type instanceof DocumentNodeTest) {
            super.compileToPush(compiler, expression);
        } else {
            // Create the TypeCheckingFilter
            ga.newInstance(TypeCheckingFilter.class);
            ga.dup();
            compiler.generateGetReceiver();
            ga.invokeConstructor(TypeCheckingFilter.class, Receiver.class);
            int filterVar = methodInfo.allocateLocal(TypeCheckingFilter.class);
            ga.storeLocal(filterVar);

            ga.loadLocal(filterVar);
            // setRequiredType receives the item type, the required cardinality, the role, and the
            // checker itself as location.
            allocateStatic(compiler, type);
            ga.push(cc.getRequiredCardinality());
            allocateStatic(compiler, cc.getRoleLocator());
            allocateStatic(compiler, cc);
            ga.invokeInstanceMethod(TypeCheckingFilter.class, "setRequiredType",
            		ItemType.class, int.class, RoleLocator.class, SourceLocator.class);

            // Push the checked content into the filter
            ga.loadLocal(filterVar);
            compiler.pushNewReceiverInfo(ga);
            compiler.compileToPush(next);
            ga.loadLocal(filterVar);
            // close comes after all of the content, the first point at which a count below the
            // required minimum can be known.
            ga.invokeInstanceMethod(TypeCheckingFilter.class, "close");
            compiler.popReceiverInfo();
        }
    }
}
