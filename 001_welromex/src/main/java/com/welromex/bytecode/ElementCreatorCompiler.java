package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;
import com.welromex.validate.SkipValidator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.OnEmptyHandler;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * Compile bytecode for element construction instruction. This class does the work common to
 * the fixed element constructor (instruction or expression) and the computed element constructor.
 */
public abstract class ElementCreatorCompiler extends ToPushCompiler {

    public ElementCreatorCompiler() {}

    /**
     * For debug purposes, replace the implementing class
     * @param compiler the compilerService object
     * @param expression the expression to be compiled
     * @param mode control of push/item/iterator mode
     */
    public abstract void identifyExpression(CompilerService compiler, Expression expression, String mode);

    /**
     * Generate code to construct the node name of the element using the relevant reference in the
     * "expression" argument. Different calls apply depending on whether this is a fixed element
     * constructor (instruction or expression) or a computed element constructor.
     * @param compiler the compilerService object
     * @param expression the expression to be compiled
     */
    protected abstract void pushNodeName(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * Generates code to add a type stripper unless the underlying receiver already uses type annotations,
     * and makes the resulting receiver the current one.
     */

    protected static void addTypeStripper(CompilerService compiler) {
        // Only a receiver that reports usesTypeAnnotations gets wrapped in
        // TreeReceiver(SkipValidator(receiver)). Any other receiver is reused as it is.
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo noStripNeeded = methodInfo.newLabel("noStripNeeded");
        LabelInfo returnReceiver = methodInfo.newLabel("returnReceiver");
        compiler.generateGetReceiver();
        ga.invokeInstanceMethod(Receiver.class, "usesTypeAnnotations");
        ga.ifFalse(noStripNeeded);
        ga.newInstance(TreeReceiver.class);  //stack: TreeReceiver
        ga.dup();
        ga.newInstance(SkipValidator.class);
        ga.dup();
        compiler.generateGetReceiver();  //stack: ..., SkipValidator, Receiver
        ga.invokeConstructor(SkipValidator.class, Receiver.class);
        ga.invokeConstructor(TreeReceiver.class, Receiver.class);
        ga.goTo(returnReceiver);
        // Both branches leave exactly one Receiver on the stack at returnReceiver. That receiver
        // becomes current, and the caller must pop this receiver info later.
        methodInfo.placeLabel(noStripNeeded);
        compiler.generateGetReceiver();
        methodInfo.placeLabel(returnReceiver);
        compiler.pushNewReceiverInfo(ga);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        identifyExpression(compiler, expression, "push");
        visitAnnotation(compiler, "ElementCreator-push");
        visitLineNumber(compiler, ga, expression);
        ElementCreator elementCreator = (ElementCreator)expression;

        // Validation action preserve gives the annotation AnyType; every other value gives Untyped.
        SchemaType typeCode = elementCreator.getValidationAction() == Validation.PRESERVE ?
            AnyType.getInstance() : Untyped.getInstance();
        // This counts each pushNewReceiverInfo made in this method, so the same number of pops
        // happens after endElement.
        int resetReceiver = 0;

        // Nothing in this method assigns the variable, so the name always comes from pushNodeName.
        int nodeNameVar = -1;     // local variable holding pre-computed element name

        // With types preserved, no stripper or validator is inserted and events go to the current
        // receiver unchanged.
        if (!elementCreator.isPreservingTypes()) {
            resetReceiver++;
            if (elementCreator.getValidationAction() == Validation.STRIP) {
                addTypeStripper(compiler);
            } else {
                // Stack for getElementValidator: "Configuration, Receiver, ParseOptions,
                // location". The current receiver must be a SequenceReceiver.
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
                compiler.generateGetReceiver();

                // The shared static options are copied before setTopLevelElement, so the element
                // name does not change the options seen by other uses.
                ga.newInstance(ParseOptions.class);
                ga.dup();
                allocateStatic(compiler, elementCreator.getValidationOptions());
                ga.invokeConstructor(ParseOptions.class, ParseOptions.class);
                ga.dup();

                pushNodeName(compiler, elementCreator);
                ga.invokeInstanceMethod(ParseOptions.class, "setTopLevelElement", NodeName.class);
                ga.push(expression.getLocationId());
                ga.invokeInstanceMethod(Configuration.class, "getElementValidator", SequenceReceiver.class, ParseOptions.class, int.class);

                // stack: the new validating receiver
                int validatorVar = methodInfo.allocateLocal(Receiver.class);
                ga.storeLocal(validatorVar);

                // stack -
                // create a tree to check the result of validation
                ga.loadLocal(validatorVar);
                compiler.generateGetReceiver();
                LabelInfo sameReceiver = methodInfo.newLabel("sameReceiver");
                LabelInfo doneReceiver = methodInfo.newLabel("doneReceiver");
                // if the receiver is the same object, we have allocated it at this level
                ga.ifSameObject(sameReceiver);
                // Otherwise, we have allocated some lower level receiver
                ga.newInstance(Type.getType(TreeReceiver.class));  //stack: TreeReceiver
                ga.dup();
                ga.loadLocal(validatorVar);
                ga.invokeConstructor(TreeReceiver.class, Receiver.class);
                ga.goTo(doneReceiver);
                methodInfo.placeLabel(sameReceiver);
                compiler.generateGetReceiver();
                methodInfo.placeLabel(doneReceiver);

                // stack: Receiver
                compiler.pushNewReceiverInfo(ga);
                methodInfo.releaseLocal(validatorVar);
            }
        }
        if (elementCreator.getOnEmpty() != null) {

            // Stack for the constructor: "OnEmptyHandler, OnEmptyHandler, Receiver, Expression,
            // XPathContext". The handler wraps the current receiver and becomes the new current
            // one.
            ga.newInstance(OnEmptyHandler.class);  //stack: OnEmptyHandler
            ga.dup();
            compiler.generateGetReceiver();      //stack: OnEmptyHandler, Receiver
            allocateStatic(compiler, elementCreator.getOnEmpty());
            compiler.generateGetContext();
            ga.invokeConstructor(OnEmptyHandler.class, Receiver.class, Expression.class, XPathContext.class);
            compiler.pushNewReceiverInfo(ga);
            resetReceiver++;
        }

        LabelInfo nonNullSystemId = methodInfo.newLabel("nonNullSystemId");
        if (elementCreator.getBaseURI() != null) {
            // if the Receiver does not contain a base URI (e.g., it is SequenceOutputter), then
            // we set the base URI here, on ElementCreator.
            compiler.generateGetReceiver();
            ga.showObject(compiler, "Receiver: ");
            ga.invokeInstanceMethod(Receiver.class, "getSystemId");
            ga.ifNonNull(nonNullSystemId.label());
            compiler.generateGetReceiver();
            ga.push(elementCreator.getBaseURI());
            ga.invokeInstanceMethod(Receiver.class, "setSystemId", String.class);
            methodInfo.placeLabel(nonNullSystemId);
        }

        Expression content = elementCreator.getContentExpression();
        int locationId = expression.getLocationId();

        // One bit is set when namespaces are not inherited, and another when not inheriting
        // from the parent.
        int properties = 0;
        if (!elementCreator.isInheritNamespaces()) {
            properties |= ReceiverOptions.DISINHERIT_NAMESPACES;
        }
        if (!elementCreator.isInheritFromParent()) {
            properties |= ReceiverOptions.REFUSE_NAMESPACE_INHERITANCE;
        }
        compiler.generateGetReceiver();
        if (nodeNameVar == -1) {
            pushNodeName(compiler, expression);
        } else {
            ga.loadLocal(nodeNameVar);
        }
        allocateStatic(compiler, typeCode);
        ga.push(locationId);
        ga.push(properties);
        ga.invokeInstanceMethod(Receiver.class, "startElement",
                                NodeName.class, SchemaType.class, int.class, int.class);
        outputNamespaceNodes(compiler, expression);

        // A literal empty sequence would emit no events, so no code is generated for it.
        if (!Literal.isEmptySequence(content)) {
            compiler.compileToPush(content);
        }

        compiler.generateGetReceiver();
        ga.invokeInstanceMethod(Receiver.class, "endElement");

        // Exactly as many receiver infos are popped as were pushed in this method: zero, one or
        // two.
        for (int i=0; i<resetReceiver; i++) {
            compiler.popReceiverInfo();
        }
        methodInfo.releaseLocal(nodeNameVar);

    }

    /**
     * This is a hook that does nothing here. It runs after startElement and before the content, so
     * namespaces precede any children.
     */
    protected void outputNamespaceNodes(CompilerService compiler, Expression expression) {}

}
