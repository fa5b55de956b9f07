package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.TextFragmentValue;

/**
 * Compile document node constructor expression by byte code generation
 */
public class DocumentInstrCompiler extends ToPushCompiler {
    public DocumentInstrCompiler(){}

    /**
     * Compile the expression into bytecode as a sequence of items, writing to a PushReceiver
     * @param compiler the compilerService object
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression can't be compiled. This is only thrown
     * if the caller needs to clean up partially generated code; however the caller should
     * be able to assume that the compilation attempt has no effect on the state of the generated code.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "DocumentInstrCompiler-Push");

        visitLineNumber(compiler, ga, expression);
        DocumentInstr instr = (DocumentInstr) expression;

        // When types are preserved and the content is not text-only, events are streamed straight
        // to the current receiver with no intermediate tree. Otherwise the node is built as an
        // item and then appended.
        if (instr.isPreservingTypes() && !instr.isTextOnly()) {
            compiler.generateGetReceiver();
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "startDocument", int.class);
            compiler.compileToPush(instr.getContentExpression());
            compiler.generateGetReceiver();
            ga.invokeInstanceMethod(Receiver.class, "endDocument");

        } else {

            // Both paths of the null check join at docDone with nothing left on the stack, so
            // stack heights match at the label.
            LabelInfo nonNull = methodInfo.newLabel("docNonNull");
            LabelInfo docDone = methodInfo.newLabel("docDone");

            compileToItem(compiler, instr);

            // The dup'd copy is consumed by the null test. If the item is null, the remaining null
            // is popped and nothing is appended.
            ga.dup();
            ga.ifNonNull(nonNull.label());
            ga.pop();
            ga.goTo(docDone);
            methodInfo.placeLabel(nonNull);
            // Loading the receiver and swapping gives "Receiver, Item" for append(). The current
            // receiver must be a SequenceReceiver for this call.
            compiler.generateGetReceiver();
            ga.swap();
            ga.push(instr.getLocationId());
            ga.push(2);
            ga.invokeInstanceMethod(SequenceReceiver.class, "append", Item.class, int.class, int.class);

            methodInfo.placeLabel(docDone);
        }
    }

    /**
     * Compile the expression into bytecode as an Item value
     * @param compiler the compilerService object
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression can't be compiled. This is only thrown
     * if the caller needs to clean up partially generated code; however the caller should
     * be able to assume that the compilation attempt has no effect on the state of the generated code.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "DocumentInstrCompiler-Item");
        visitLineNumber(compiler, ga, expression);

        DocumentInstr instr = (DocumentInstr)expression;
        if (instr.isTextOnly()) {

            // Text-only content becomes a TextFragmentValue holding a single string, with no tree
            // builder involved. The stack holds two references: one for the constructor and one
            // left as the result.
            ga.newInstance(TextFragmentValue.class);
            ga.dup();
            // Constant text is pushed as a string literal, so no loop is generated.
            if (instr.getConstantText() != null) {
                ga.push(instr.getConstantText().toString());
            } else {
                // The string values of all content items are concatenated with no separator. For
                // example, items "a" and "bc" give "abc", and empty content gives a zero-length
                // string.
                int fsbVar = methodInfo.allocateLocal(FastStringBuffer.class);
                int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
                ga.newInstance(FastStringBuffer.class);
                ga.dup();
                ga.push(64);
                ga.invokeConstructor(FastStringBuffer.class, int.class);  //stack: FSB
                ga.storeLocal(fsbVar);

                // stack: -
                compiler.compileToIterator(instr.getContentExpression());  //stack: SequenceIterator
                ga.storeLocal(iterVar);

                // stack: -
                LabelInfo loopDone = methodInfo.newLabel("docLoopDone");
                LabelInfo loop = methodInfo.placeNewLabel("docLoop");
                ga.loadLocal(iterVar);  //stack: SequenceIterator
                ga.invokeInstanceMethod(SequenceIterator.class, "next"); //stack: item or null
                // The dup'd copy is consumed by ifNull. At loopDone one null is still on the
                // stack, which is why it is popped at that point.
                ga.dup();
                ga.ifNull(loopDone.label()); //stack: item (non-null)

                ga.invokeInstanceMethod(Item.class, "getStringValueCS");
                // Swapping gives "FSB, CharSequence", the order append() expects.
                ga.loadLocal(fsbVar);    //stack: CharSequence, FSB
                ga.swap();
                ga.invokeInstanceMethod(FastStringBuffer.class, "append", CharSequence.class);
                ga.goTo(loop);

                methodInfo.placeLabel(loopDone);
                ga.pop();
                ga.loadLocal(fsbVar);   //stack: FSB
                ga.invokeInstanceMethod(FastStringBuffer.class, "condense");   //stack: CharSequence
                // Both locals are released only after their last load, so the slots can be reused
                // by later code.
                methodInfo.releaseLocal(fsbVar);
                methodInfo.releaseLocal(iterVar);
            }
            ga.push(instr.getBaseURI());
            ga.invokeConstructor(TextFragmentValue.class, CharSequence.class, String.class);
            // setConfiguration returns nothing, so the dup keeps the TextFragmentValue on the
            // stack as the result of this method.
            ga.dup();

            allocateStatic(compiler, compiler.getConfiguration());
            ga.invokeInstanceMethod(TextFragmentValue.class, "setConfiguration", Configuration.class);

        } else {
            // The Builder made here stays at the bottom of the stack through every configuration
            // call. Each call is preceded by a dup, so the Builder is still there for
            // getCurrentRoot at the end.
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            ga.invokeInstanceMethod(Controller.class, "makeBuilder");
            ga.dup();

            ga.push(instr.getBaseURI());
            ga.invokeInstanceMethod(Builder.class, "setBaseURI", String.class);

            ga.dup();
            ga.push(false);
            ga.invokeInstanceMethod(Builder.class, "setTiming", boolean.class);

            ga.dup();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            ga.invokeInstanceMethod(Controller.class, "makePipelineConfiguration");
            // After setHostLanguage the stack is "Builder, Builder, PipelineConfiguration", ready
            // for setPipelineConfiguration on the Builder.
            ga.dup();
            ga.push(instr.getHostLanguage());
            ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", int.class);
            ga.invokeInstanceMethod(Receiver.class, "setPipelineConfiguration", PipelineConfiguration.class);

            // The swap reorders "Builder, Context, Builder" so that the context is the target and
            // the Builder is the new destination. The validation options are applied to output
            // sent to it.
            ga.dup();
            compiler.generateGetContext();
            ga.swap();
            allocateStatic(compiler, instr.getValidationOptions());
            ga.invokeInstanceMethod(XPathContext.class, "changeOutputDestination", Receiver.class, ParseOptions.class);

            // Events are sent to the context's receiver after the destination change, not to the
            // Builder directly. The node is still read back from the Builder.
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getReceiver");
            compiler.pushNewReceiverInfo(ga);

            // open/startDocument must come before the content and endDocument/close after it. The
            // receiver info pushed above must be popped before anything else uses the current
            // receiver.
            compiler.generateGetReceiver();
            ga.invokeInstanceMethod(Receiver.class, "open");
            compiler.generateGetReceiver();
            ga.push(0);
            ga.invokeInstanceMethod(Receiver.class, "startDocument", int.class);
            compiler.compileToPush(instr.getContentExpression());
            compiler.generateGetReceiver();
            ga.invokeInstanceMethod(Receiver.class, "endDocument");
            compiler.generateGetReceiver();
            ga.invokeInstanceMethod(Receiver.class, "close");
            compiler.popReceiverInfo();

            // The root is read only after close(), once the whole document has been written to the
            // Builder.
            ga.invokeInstanceMethod(Builder.class, "getCurrentRoot");
        }

    }

    /**
     * Compile the expression into bytecode as a sequence of items, returning a SequenceIterator
     * @param compiler the compilerService object
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression can't be compiled. This is only thrown
     * if the caller needs to clean up partially generated code; however the caller should
     * be able to assume that the compilation attempt has no effect on the state of the generated code.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        DocumentInstr documentInstr = (DocumentInstr) expression;
        visitAnnotation(compiler, "DocumentInstrCompiler-Iter");
        int m = documentInstr.getImplementationMethod();

        LabelInfo notNull = methodInfo.newLabel("notNullDocInstr");
        LabelInfo end = methodInfo.newLabel("endDocInstr");

        // An evaluate() implementation gives at most one item. A null item yields the empty
        // sequence, and any other item is wrapped as a single-item iterator.
        if ((m & Expression.EVALUATE_METHOD) != 0) {
            compileToItem(compiler, expression);
            // stack: Object - top-level item being constructed
            ga.dup();
            ga.ifNonNull(notNull.label());

            ga.pop();
            ga.invokeStaticMethod(EmptySequence.class, "getInstance");
            ga.goTo(end);
            methodInfo.placeLabel(notNull);

            ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);

            methodInfo.placeLabel(end);

        } else if ((m & Expression.ITERATE_METHOD) != 0) {
            ga.throwException(Type.getType(AssertionError.class), "iterate() is not implemented in the subclass ");

        } else {

            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getController");

            // stack: Controller
            ga.push(20);
            ga.invokeInstanceMethod(Controller.class, "allocateSequenceOutputter", int.class);
            // stack: SequenceOutputter

            int seqReceiverVar = methodInfo.allocateLocal(SequenceOutputter.class);
            // The outputter is kept in a local because it is needed both as the receiver for the
            // content and afterwards.
            ga.storeLocal(seqReceiverVar);

            // stack: -
            ga.loadLocal(seqReceiverVar);
            ga.invokeInstanceMethod(SequenceOutputter.class, "getPipelineConfiguration");
            ga.push(documentInstr.getHostLanguage());
            ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", int.class);

            // stack: -
            ga.loadLocal(seqReceiverVar);

            // This consumes the outputter on the stack and makes it the current receiver for the
            // document node. It is paired with popReceiverInfo below.
            compiler.pushNewReceiverInfo(ga);

            compileToPush(compiler, documentInstr);
            compiler.popReceiverInfo();

            ga.loadLocal(seqReceiverVar);
            ga.invokeInstanceMethod(SequenceOutputter.class, "close");

            ga.loadLocal(seqReceiverVar);
            ga.invokeInstanceMethod(SequenceOutputter.class, "iterate");
        }
    }

}
