/*
 * Generates push-mode bytecode for a copy-of instruction, sending a copy of each selected item to
 * the current receiver. compileToPush evaluates the select expression either as an iterator loop
 * or as a single item and stores each item in one local slot, which generateSingleItemCode reads
 * to emit the copy. The copy code is chosen from the static item type when that type settles it,
 * and otherwise by a runtime test of the item's class and node kind. Documents and elements are
 * copied here, with optional validation wrappers; other kinds go to CopyCompiler's static helpers.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.TableSwitchGenerator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for CopyOf expressions
 */
public class CopyOfCompiler extends ToPushCompiler {
    /**
     * Create a compiled expression
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CopyOf - Push");
        visitLineNumber(compiler, generator, expression);

        CopyOf copyInstr = (CopyOf) expression;
        Expression select = copyInstr.getSelectExpression();
        select.getItemType(th);
        // The item local is shared by every branch below and by the helpers, which load it rather
        // than taking the item from the stack; it is released only after all copy code has been
        // emitted.
        int selectedItemVar = methodInfo.allocateLocal(Item.class);
        // A select that may yield several items is walked with a SequenceIterator; a select of at
        // most one item is evaluated straight to an item.
        if (Cardinality.allowsMany(select.getCardinality())) {
            compiler.compileToIterator(select);
            int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
            generator.storeLocal(iterVar);
            // The loop label sits before the next() call, so each pass fetches one item and jumps
            // back here after copying it.
            LabelInfo loop = methodInfo.placeNewLabel("loop");
            LabelInfo copyOfDone = methodInfo.newLabel("copyOfDone");
            generator.loadLocal(iterVar);
            generator.invokeInstanceMethod(SequenceIterator.class, "next");
            // ifNull consumes the duplicate; a non-null item is stored, while at the end of the
            // sequence the remaining null is carried to copyOfDone.
            generator.dup();
            generator.ifNull(copyOfDone.label());
            generator.storeLocal(selectedItemVar);
            generateSingleItemCode(compiler, copyInstr, selectedItemVar);
            generator.goTo(loop);
            methodInfo.placeLabel(copyOfDone);
            // Discards the null left by the last next() call so the stack is balanced after the
            // loop.
            generator.pop();
            methodInfo.releaseLocal(iterVar);
        } else {
            compiler.compileToItem(copyInstr.getSelectExpression());
            generator.storeLocal(selectedItemVar);
            // The null guard is emitted only when the cardinality allows zero, since then the item
            // result may be null; for exactly one item the copy runs unconditionally.
            if (Cardinality.allowsZero(copyInstr.getSelectExpression().getCardinality())) {
                LabelInfo copyOfDone = methodInfo.newLabel("copyOfDone");
                generator.loadLocal(selectedItemVar);
                generator.ifNull(copyOfDone.label());
                generateSingleItemCode(compiler, copyInstr, selectedItemVar);
                methodInfo.placeLabel(copyOfDone);
            } else {
                generateSingleItemCode(compiler, copyInstr, selectedItemVar);
            }
        }
        methodInfo.releaseLocal(selectedItemVar);

    }

    /**
     * Emits the copy of the item held in selectedItemVar, choosing code by the select expression's
     * static item type. The tests run in order and the first subtype match wins; atomic and
     * function types both go to the non-node copy.
     */
    private void generateSingleItemCode(CompilerService compiler, final CopyOf copyInstr, final int selectedItemVar) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression select = copyInstr.getSelectExpression();
        ItemType resultItemType = select.getItemType(th);
        if (th.isSubType(resultItemType, NodeKindTest.DOCUMENT)) {
            compileCopyDocument(compiler, copyInstr, selectedItemVar);
        } else if (th.isSubType(resultItemType, NodeKindTest.ELEMENT)) {
            compileCopyElement(compiler, copyInstr, selectedItemVar);
        } else if (th.isSubType(resultItemType, NodeKindTest.ATTRIBUTE)) {
            // Validation action preserve is passed as a flag to the attribute copy; other actions give
            // false.
            CopyCompiler.compileCopyAttribute(compiler, copyInstr, selectedItemVar, copyInstr.getValidationAction() == Validation.PRESERVE);
        } else if (th.isSubType(resultItemType, NodeKindTest.TEXT)) {
            CopyCompiler.compileCopyText(compiler, copyInstr, selectedItemVar);
        } else if (th.isSubType(resultItemType, NodeKindTest.COMMENT)) {
            CopyCompiler.compileCopyComment(compiler, copyInstr, selectedItemVar);
        } else if (th.isSubType(resultItemType, NodeKindTest.PROCESSING_INSTRUCTION)) {
            CopyCompiler.compileCopyProcessingInstruction(compiler, copyInstr, selectedItemVar);
        } else if (th.isSubType(resultItemType, NodeKindTest.NAMESPACE)) {
            CopyCompiler.compileCopyNamespace(compiler, copyInstr, selectedItemVar);
        } else if (th.isSubType(resultItemType, BuiltInAtomicType.ANY_ATOMIC)) {
            CopyCompiler.compileCopyNonNode(compiler, copyInstr, selectedItemVar);
        } else if (th.isSubType(resultItemType, AnyFunctionType.getInstance())) {
            CopyCompiler.compileCopyNonNode(compiler, copyInstr, selectedItemVar);
        } else {
            // the contained item might or might not be a node
            // If it's not a node, just attach it to the tree
            LabelInfo copyEnd = methodInfo.newLabel("copyEnd");
            LabelInfo copyNode = methodInfo.newLabel("copyNode");
            generator.loadLocal(selectedItemVar);
            // A null item skips all copying; a non-node item is copied as a non-node, and a node
            // goes on to a switch on its kind.
            generator.ifNull(copyEnd.label());
            generator.loadLocal(selectedItemVar);
            generator.instanceOf(Type.getType(NodeInfo.class));
            // instanceof leaves 1 for a node, so IFNE branches to the node path and 0 falls into
            // the non-node copy.
            generator.ifZCmp(Opcodes.IFNE, copyNode.label());
            CopyCompiler.compileCopyNonNode(compiler, copyInstr, selectedItemVar);
            generator.goTo(copyEnd);
            methodInfo.placeLabel(copyNode);
            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "getNodeKind");
            // generateCase cannot throw the checked CannotCompileException, so failures are
            // gathered here and rethrown once the switch has been emitted.
            final List<CannotCompileException> errors = new ArrayList<>();
            // switch on the node kind
            generator.tableSwitch(new int[]{
                    net.sf.saxon.type.Type.ELEMENT,
                    net.sf.saxon.type.Type.ATTRIBUTE,
                    net.sf.saxon.type.Type.TEXT,
                    net.sf.saxon.type.Type.PROCESSING_INSTRUCTION,
                    net.sf.saxon.type.Type.COMMENT,
                    net.sf.saxon.type.Type.DOCUMENT,
                    net.sf.saxon.type.Type.NAMESPACE
                }, new TableSwitchGenerator() {
                    // The keys are the node kinds; each case jumps to the switch end after
                    // copying.
                    public void generateCase(int key, Label end) {
                        try {
                            switch (key) {
                                case net.sf.saxon.type.Type.ELEMENT:
                                    compileCopyElement(compiler, copyInstr, selectedItemVar);
                                    generator.goTo(end);
                                    break;
                                case net.sf.saxon.type.Type.ATTRIBUTE:
                                    CopyCompiler.compileCopyAttribute(compiler, copyInstr, selectedItemVar, copyInstr.getValidationAction() == Validation.PRESERVE);
                                    generator.goTo(end);
                                    break;
                                case net.sf.saxon.type.Type.TEXT:
                                    CopyCompiler.compileCopyText(compiler, copyInstr, selectedItemVar);
                                    generator.goTo(end);
                                    break;
                                case net.sf.saxon.type.Type.PROCESSING_INSTRUCTION:
                                    CopyCompiler.compileCopyProcessingInstruction(compiler, copyInstr, selectedItemVar);
                                    generator.goTo(end);
                                    break;
                                case net.sf.saxon.type.Type.COMMENT:
                                    CopyCompiler.compileCopyComment(compiler, copyInstr, selectedItemVar);
                                    generator.goTo(end);
                                    break;
                                case net.sf.saxon.type.Type.DOCUMENT:
                                    compileCopyDocument(compiler, copyInstr, selectedItemVar);
                                    generator.goTo(end);
                                    break;
                                case net.sf.saxon.type.Type.NAMESPACE:
                                    CopyCompiler.compileCopyNamespace(compiler, copyInstr, selectedItemVar);
                                    generator.goTo(end);
                                    break;
                                // Keys other than the listed node kinds emit no copy code.
                                default:
                                    break;
                            }
                        } catch (CannotCompileException e) {
                            errors.add(e);
                        }
                    }

                    // A node of a kind not in the key list is skipped without output.
                    public void generateDefault() {
                        generator.goTo(copyEnd);
                    }
                }, true
            );
            // Only the first collected failure is rethrown.
            if (!errors.isEmpty()) {
                throw errors.get(0);
            }

            // The null-item skip, the non-node copy and the switch default all meet here.
            methodInfo.placeLabel(copyEnd);
        }
    }


    /**
     * Emits a document copy through a document validator that the configuration builds around the
     * current receiver, using the instruction's validation action and schema type.
     */
    private void compileCopyDocument(CompilerService compiler, CopyOf expression, int selectedItemVar) throws CannotCompileException {

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CopyOf - Document");
        // Get options argument
        int copyOptions = 4;
        if (expression.isCopyNamespaces()) {
            copyOptions |= 2;
        }
        if (expression.isCopyForUpdate()) {
            copyOptions |= 8;
        }

        // Get the current document validator and set the base URI

        compiler.generateGetContext();
        // The stack for getDocumentValidator is built in argument order: the Configuration as
        // target, then the receiver, the source node's base URI and a ParseOptions object.
        generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
        compiler.generateGetReceiver();
        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.invokeInstanceMethod(NodeInfo.class, "getBaseURI");
        generator.invokeDefaultConstructor(ParseOptions.class);
        // Each setter call consumes one reference, so the ParseOptions is duplicated before each
        // call to keep a copy for the validator call.
        generator.dup();
        generator.push(expression.getValidationAction());
        generator.invokeInstanceMethod(ParseOptions.class, "setSchemaValidationMode", int.class);
        generator.dup();
        generator.push(0);
        generator.invokeInstanceMethod(ParseOptions.class, "setStripSpace", int.class);
        // A top-level type is set only when the instruction names a schema type, loaded as an
        // allocated static.
        if (expression.getSchemaType() != null) {
            generator.dup();
            allocateStatic(compiler, expression.getSchemaType());
            generator.invokeInstanceMethod(ParseOptions.class, "setTopLevelType", SchemaType.class);
        }

        generator.invokeInstanceMethod(Configuration.class, "getDocumentValidator",
                Receiver.class, String.class, ParseOptions.class);
        // The validator is kept in a local because it is loaded again for the system ID and as the
        // copy target.
        int valVar = methodInfo.allocateLocal(Receiver.class);
        generator.storeLocal(valVar);

        // Pass the receiver's system ID to the document validator
        compiler.generateGetReceiver();
        generator.invokeInstanceMethod(Receiver.class, "getSystemId");
        int sysIdVar = methodInfo.allocateLocal(String.class);
        generator.storeLocal(sysIdVar);
        // The setSystemId call runs only when the receiver's system ID is non-null, since a null
        // value jumps past it.
        LabelInfo sysIdNonNull = methodInfo.newLabel("sysIdNonNull");
        generator.loadLocal(sysIdVar);
        generator.ifNull(sysIdNonNull.label());
        generator.loadLocal(valVar);
        generator.loadLocal(sysIdVar);
        generator.invokeInstanceMethod(Receiver.class, "setSystemId", String.class);
        methodInfo.placeLabel(sysIdNonNull);

        // Now copy the contents of the document to the validator

        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.loadLocal(valVar);
        generator.push(copyOptions);
        generator.push(expression.getLocationId());
        generator.invokeInstanceMethod(NodeInfo.class, "copy",
                Receiver.class, int.class, int.class);
        // Both locals are freed once the copy call has been emitted.
        methodInfo.releaseLocal(valVar);
        methodInfo.releaseLocal(sysIdVar);


    }


    /**
     * Emits an element copy, either to the current receiver or, when the instruction is
     * validating, through an element validator that wraps it.
     */
    private void compileCopyElement(CompilerService compiler, CopyOf expression, int selectedItemVar) throws CannotCompileException {

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CopyOf - Element");

        // Same option bits as the document copy: 4, plus 2 and 8, so copying namespaces without
        // update gives 6.
        int copyOptions = 4;
        if (expression.isCopyNamespaces()) {
            copyOptions |= 2;
        }
        if (expression.isCopyForUpdate()) {
            copyOptions |= 8;
        }

        // evalVar holds whichever receiver the copy goes to, so the copy code below serves both
        // branches.
        int evalVar = methodInfo.allocateLocal(SequenceReceiver.class);
        if (expression.isValidating()) {
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
            compiler.generateGetReceiver();
            generator.invokeDefaultConstructor(ParseOptions.class);
            generator.dup();
            generator.push(expression.getValidationAction());
            generator.invokeInstanceMethod(ParseOptions.class, "setSchemaValidationMode", int.class);
            if (expression.getSchemaType() != null) {
                generator.dup();
                allocateStatic(compiler, expression.getSchemaType());
                generator.invokeInstanceMethod(ParseOptions.class, "setTopLevelType", SchemaType.class);
            }
            // The options' top-level element is a NameOfNode built from the copied node, so the
            // validator is given that element's name.
            generator.dup();
            generator.newInstance(NameOfNode.class);
            generator.dup();
            generator.loadLocal(selectedItemVar);
            generator.checkClass(NodeInfo.class);
            generator.invokeConstructor(NameOfNode.class, NodeInfo.class);
            generator.invokeInstanceMethod(ParseOptions.class, "setTopLevelElement", NodeName.class);
            // The location id is the last argument to getElementValidator, after the receiver and
            // the options.
            generator.push(expression.getLocationId());
            generator.invokeInstanceMethod(Configuration.class, "getElementValidator",
                    SequenceReceiver.class, ParseOptions.class, int.class);
            generator.storeLocal(evalVar);
        } else {
            // Without validation the copy goes to the current receiver unchanged.
            compiler.generateGetReceiver();
            generator.storeLocal(evalVar);
        }

        generator.loadLocal(selectedItemVar);
        generator.checkClass(NodeInfo.class);
        generator.loadLocal(evalVar);
        generator.push(copyOptions);
        generator.push(expression.getLocationId());
        generator.invokeInstanceMethod(NodeInfo.class, "copy",
                Receiver.class, int.class, int.class);
    }

}
