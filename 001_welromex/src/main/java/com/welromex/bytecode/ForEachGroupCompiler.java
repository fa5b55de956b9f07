/*
 * Emits JVM bytecode that evaluates an xsl:for-each-group instruction, either in push mode or as
 * an iterator. Both entry points rely on getGroupIterator. It compiles the select expression and
 * wraps it in the grouping iterator for the instruction's algorithm, binds the group and key
 * slots, and may add a sorting wrapper, leaving the result on the operand stack. compileToPush
 * stores that iterator, makes it the current and current-group iterator of a fresh major context,
 * and loops over it with the body compiled inline. compileToIterator instead compiles the body as
 * a mapping function and returns a ContextMappingIterator over the groups.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.map.CompiledContextMappingFunction;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import java.net.URI;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicSortComparer;
import net.sf.saxon.expr.sort.GroupAdjacentIterator;
import net.sf.saxon.expr.sort.GroupByIterator;
import net.sf.saxon.expr.sort.GroupEndingIterator;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.GroupStartingIterator;
import net.sf.saxon.expr.sort.SortKeyEvaluator;
import net.sf.saxon.expr.sort.SortedGroupIterator;
import net.sf.saxon.functions.CollatingFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternSponsor;
import net.sf.saxon.trans.Rule;

/**
 * Compiler for the xsl:for-each-group instruction.
 */
public class ForEachGroupCompiler extends ToPushCompiler {
    /**
     * Generated code leaves nothing on the stack; each group is processed by the inlined action
     * body with the group context active.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ForEachGroup instr = (ForEachGroup) expression;
        visitAnnotation(compiler, "ForEachGroupCompiler-Push");
        visitLineNumber(compiler, gen, expression);
        // Leaves exactly one GroupIterator on the operand stack, which the next store consumes.
        getGroupIterator(compiler, expression);
        // stack contains group iterator
        int gvslot = methodInfo.allocateLocal(GroupIterator.class);
        gen.storeLocal(gvslot);
        // create a new context for the grouping.
        // We do this by calling newContext() followed by setCurrentGroupIterator()
        compiler.generateGetContext();
        // newContext yields a major context, which is needed because setCurrentGroupIterator and
        // setCurrentTemplateRule are only called on XPathContextMajor.
        gen.invokeInstanceMethod(XPathContext.class, "newContext");
        int groupContext = methodInfo.allocateLocal(XPathContextMajor.class);
        gen.storeLocal(groupContext);
    // Registers the group context local for code compiled until the matching pop after the loop,
    // so the body is compiled against the new context rather than the caller's.
    methodInfo.pushContextVariableInfo(groupContext, false);
    gen.loadLocal(groupContext);
    gen.loadLocal(gvslot);
    // Both the current iterator and the current group iterator are the same object, so the body
    // sees the current group as its context and also through the current group iterator.
    gen.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", SequenceIterator.class);
    gen.loadLocal(groupContext);
    gen.loadLocal(gvslot);
    gen.invokeInstanceMethod(XPathContextMajor.class, "setCurrentGroupIterator", GroupIterator.class);
    gen.loadLocal(groupContext);
    gen.pushNull();
        // Inside for-each-group XSLT has no current template rule, so it is cleared to null.
        gen.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule", Rule.class);
        // Placed here so every goTo at the end of the body jumps back to the next call.
        LabelInfo top = methodInfo.placeNewLabel("groupLoop");
        LabelInfo finished = methodInfo.newLabel("groupBreak");
        // start of the loop
        gen.loadLocal(gvslot);
        // Advancing the group iterator also moves the context's current item, since the context
        // holds this same iterator.
        gen.invokeInstanceMethod(SequenceIterator.class, "next");
        // skip out of the loop if the iterator is exhausted
        gen.ifNull(finished.label());

        // Compile the body of the xsl:for-each-group
        compiler.compileToPush(instr.getActionExpression());
        // end of the loop
        gen.goTo(top);
        // Context info and locals are released only after the break label, because the loop body
        // uses them on every pass.
        methodInfo.placeLabel(finished);
        methodInfo.popContextVariableInfo();
        methodInfo.releaseLocal(groupContext);
        methodInfo.releaseLocal(gvslot);
    }

    /**
     * Emits code that leaves a fully configured GroupIterator on the stack; callers must store or
     * consume it.
     */
    private void getGroupIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, gen, expression);
        ForEachGroup instr = (ForEachGroup)expression;
        compiler.compileToIterator(instr.getSelectExpression());
        // The population iterator is kept in a local because it has to be pushed again after the
        // new and dup for the chosen grouping iterator.
        int gvslot = methodInfo.allocateLocal(SequenceIterator.class);
        gen.storeLocal(gvslot);
        // Each case pushes constructor arguments in the order of the listed constructor signature,
        // with the uninitialised object and its duplicate beneath them.
        switch (instr.getAlgorithm()) {
            case ForEachGroup.GROUP_BY:
                compiler.generateGetContext();
                // group-by gets its own minor context whose current iterator is the population,
                // and that context is passed both to the iterator and to the comparer factory.
                gen.invokeInstanceMethod(XPathContext.class, "newMinorContext");
                int gcontext = methodInfo.allocateLocal(XPathContext.class);
                gen.storeLocal(gcontext);
                gen.loadLocal(gcontext);
                gen.loadLocal(gvslot);
                gen.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", SequenceIterator.class);
                gen.newInstance(GroupByIterator.class);
                gen.dup();
                gen.loadLocal(gvslot);
                allocateStatic(compiler, instr.getGroupingKey());
                gen.loadLocal(gcontext);
                // Without a compile-time collation, the collator is resolved at run time from the
                // collation name expression.
                if (instr.getCollation() == null) {
                    getStringCollator(compiler, instr);
                } else {
                    allocateStatic(compiler, instr.getCollation());
                }
                // we still have the string collator on the stack
                gen.push(instr.getKeyItemType());
                gen.loadLocal(gcontext);
                // Consumes collator, type and context and leaves one AtomicComparer for the
                // constructor.
                gen.invokeStaticMethod(
                        AtomicSortComparer.class, "makeSortComparer", StringCollator.class, int.class, XPathContext.class);
                gen.push(instr.isComposite());
                gen.invokeConstructor(GroupByIterator.class,
                                SequenceIterator.class, Expression.class, XPathContext.class, AtomicComparer.class, boolean.class);
                // The minor context local is no longer needed once it has been passed to the
                // constructor.
                methodInfo.releaseLocal(gcontext);
                break;
            case ForEachGroup.GROUP_ADJACENT:
                // group-adjacent passes the caller's context directly instead of creating a minor
                // context.
                gen.newInstance(GroupAdjacentIterator.class);
                gen.dup();
                gen.loadLocal(gvslot);
                allocateStatic(compiler, instr.getGroupingKey());
                compiler.generateGetContext();
                if (instr.getCollation() == null) {
                    getStringCollator(compiler, instr);
                } else {
                    allocateStatic(compiler, instr.getCollation());
                }
                // we still have the string collator on the stack
                gen.push(instr.getKeyItemType());
                compiler.generateGetContext();
                gen.invokeStaticMethod(AtomicSortComparer.class, "makeSortComparer",
                        StringCollator.class, int.class, XPathContext.class);
                gen.push(instr.isComposite());
                gen.invokeConstructor(GroupAdjacentIterator.class,
                                      SequenceIterator.class, Expression.class, XPathContext.class, AtomicComparer.class, boolean.class);

                break;
            case ForEachGroup.GROUP_STARTING:
                gen.newInstance(GroupStartingIterator.class);
                gen.dup();
                gen.loadLocal(gvslot);
                // For pattern-based grouping the key is expected to be a PatternSponsor, and its
                // pattern is stored as a static constant; any other key type fails the cast at
                // compile time.
                allocateStatic(compiler, ((PatternSponsor) instr.getGroupingKey()).getPattern());
                compiler.generateGetContext();
                gen.invokeConstructor(GroupStartingIterator.class,
                                SequenceIterator.class, Pattern.class, XPathContext.class);
                break;
            case ForEachGroup.GROUP_ENDING:
                gen.newInstance(GroupEndingIterator.class);
                gen.dup();
                gen.loadLocal(gvslot);
                allocateStatic(compiler, ((PatternSponsor)instr.getGroupingKey()).getPattern());
                compiler.generateGetContext();
                gen.invokeConstructor(GroupEndingIterator.class,
                                SequenceIterator.class, Pattern.class, XPathContext.class);
                break;
            default:
                // Any algorithm other than the four handled here is treated as an internal error.
                throw new AssertionError("Unknown grouping algorithm");
        }
        // Safe to release because the population iterator has already been passed into the
        // constructor.
        methodInfo.releaseLocal(gvslot);
        if (instr.getGroupBinding() != null) {
            // The dup keeps the iterator on the stack, because the setter call consumes the copy
            // it is called on.
            gen.dup();
            gen.push(instr.getGroupBinding().getLocalSlotNumber());
            gen.invokeInstanceMethod(GroupIterator.class, "setGroupSlot", int.class);
        }
        if (instr.getKeyBinding() != null) {
            gen.dup();
            gen.push(instr.getKeyBinding().getLocalSlotNumber());
            gen.invokeInstanceMethod(GroupIterator.class, "setKeySlot", int.class);
        }
        // With sort keys, the grouping iterator is wrapped so groups are delivered in sorted
        // order; the wrapper is what remains on the stack.
        if (instr.getSortKeyDefinitions() != null) {
            int git = methodInfo.allocateLocal(GroupByIterator.class);
            gen.storeLocal(git);
            gen.newInstance(SortedGroupIterator.class);
            gen.dup();
            compiler.generateGetContext();
            gen.loadLocal(git);
            // The instruction itself is passed as the SortKeyEvaluator argument.
            allocateStatic(compiler, instr);
            if (instr.getSortKeyComparators() == null) {
                // If no comparators were prepared at compile time, generated code builds them at
                // run time into a local slot.
                int slot = SortExpressionCompiler.compileSortKeyDefinitions(compiler, instr.getSortKeyDefinitions());
                // Value is now in local storage
                gen.loadLocal(slot);
            } else {
                allocateStatic(compiler, instr.getSortKeyComparators());
            }
            instr.getSortKeyComparators();
            gen.invokeConstructor(SortedGroupIterator.class,
                                XPathContext.class, GroupIterator.class, SortKeyEvaluator.class, AtomicComparer[].class);

            // The slot bindings are repeated on the sorted wrapper, since that wrapper is the
            // iterator callers will see.
            if (instr.getGroupBinding() != null) {
                gen.dup();
                gen.push(instr.getGroupBinding().getLocalSlotNumber());
                gen.invokeInstanceMethod(GroupIterator.class, "setGroupSlot", int.class);
            }
            if (instr.getKeyBinding() != null) {
                gen.dup();
                gen.push(instr.getKeyBinding().getLocalSlotNumber());
                gen.invokeInstanceMethod(GroupIterator.class, "setKeySlot", int.class);
            }

            methodInfo.releaseLocal(git);
        }
        // stack now contains group iterator

    }

    /**
     * Returns the concatenated results of applying the action body once per group, with the body
     * compiled as a separate mapping function.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Configuration config = compiler.getConfiguration();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ForEachGroup instr = (ForEachGroup) expression;
        visitAnnotation(compiler, "ForEachGroupCompiler-Itr");
        visitLineNumber(compiler, gen, expression);
        CompiledContextMappingFunction contextMapFunc = SlashExpressionCompiler.generateMappingFunction(compiler, instr.getActionExpression());
        // Emitted after the mapping function is generated, so the group iterator is the value on
        // top of the stack here.
        getGroupIterator(compiler, expression);
        // stack now contains group iterator
        int git = methodInfo.allocateLocal(GroupIterator.class);
        gen.storeLocal(git);

        gen.newInstance(ContextMappingIterator.class);
        gen.dup();
        // Stack is new, new, mapping function; the context built next becomes the second
        // constructor argument.
        allocateStatic(compiler, contextMapFunc);
        compiler.generateGetContext();
        gen.invokeInstanceMethod(XPathContext.class, "newContext");
        // Each setter consumes one reference, so the new context is duplicated before every call
        // to keep one copy for the constructor.
        gen.dup();
        gen.loadLocal(git);
        gen.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", SequenceIterator.class);
        gen.dup();
        gen.loadLocal(git);
        gen.invokeInstanceMethod(XPathContextMajor.class, "setCurrentGroupIterator", GroupIterator.class);
        gen.dup();
        gen.pushNull();
        // As in push mode, the current template rule is cleared for the group context.
        gen.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule", Rule.class);

        gen.invokeConstructor(ContextMappingIterator.class, ContextMappingFunction.class, XPathContext.class);

        methodInfo.releaseLocal(git);
    }



    /**
     * Leaves a StringCollator on the stack, looked up by the expanded collation name at run time.
     */
    private void getStringCollator(CompilerService compiler, ForEachGroup instr) throws CannotCompileException {
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // An empty collation name value becomes the empty string rather than null.
        compiler.compileToPrimitive(instr.getCollationNameExpression(), String.class, OnEmpty.RETURN_EMPTY_STRING);
        // collation name String now on stack
        allocateStatic(compiler, instr.getBaseURI());
        // The name is resolved against the instruction's static base URI, for example a relative
        // name becoming an absolute collation URI.
        gen.invokeStaticMethod(CollatingFunction.class, "expandCollationURI", String.class, URI.class);
        // generated null, or expanded collation name, on stack
        compiler.generateGetContext();
        // The context was pushed after the name, but getCollation needs the receiver below its
        // String argument, so the two are swapped.
        gen.swap();
        gen.invokeInstanceMethod(XPathContext.class, "getCollation", String.class);
    }

}
