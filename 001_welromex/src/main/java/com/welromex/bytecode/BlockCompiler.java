/*
 * Generates JVM bytecode for a Saxon Block, whose children are evaluated in order. Push mode, and
 * loop mode when the loop body is small, simply compile each child in turn. Iterator mode has
 * three cases. With no children it returns the empty iterator. With one child it returns that
 * child's own iterator. Otherwise it generates a subclass of CompiledBlockIterator, caches it per
 * expression and creates an instance. That subclass's next() is a state machine over the fields
 * state, currentIterator, current and position. state selects the next child to evaluate, a
 * sequence-valued child is drained through currentIterator, and a state equal to the child count
 * ends the sequence with null.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.iter.CompiledBlockIterator;
import com.welromex.bytecode.util.AnnotatedTraceClassVisitor;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.LoopBodyGenerator;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.commons.TableSwitchGenerator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.Cardinality;

public class BlockCompiler extends ToIteratorCompiler {

    /*
     * Visit/execute the child expressions in sequence, pushing the result
     * of each one
     */
    public void compileToPush(CompilerService compiler, Expression exp)
            throws CannotCompileException {

        Block block = (Block) exp;
        Expression[] childExp = block.getChildren();

        visitAnnotation(compiler, "BlockCompiler-Push");

        // Children are compiled one after another, so their pushed results follow child order; an
        // empty block emits nothing.
        for (int i = 0; i < childExp.length; i++) {
            compiler.compileToPush(childExp[i]);
        }
    }

    /*
     * For blocks where the expected code generated is small, we also loop
     * through the child expressions in sequence and just invoke the subloops
     * for each.
     */
    public void compileToLoop(CompilerService compiler, Expression exp,
            LoopBodyGenerator subLoop) throws CannotCompileException {

        // The same subLoop is handed to every child, so its code may be generated once per child;
        // larger bodies fall back to the inherited ToIteratorCompiler strategy instead.
        if (subLoop.isSmallAmountOfCode()) {
            Generator generator = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            Block block = (Block) exp;
            Expression[] childExp = block.getChildren();

            visitAnnotation(compiler, "BlockCompiler-Push");

            for (int i = 0; i < childExp.length; i++) {
                compiler.compileToLoop(childExp[i], subLoop);

            }
        } else {
            super.compileToLoop(compiler, exp, subLoop);
        }

    }

    /*
     * Generates code that leaves an iterator over the block's result on the stack
     */
    public void compileToIterator(CompilerService compiler, Expression exp)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Block block = (Block) exp;

        Expression[] childExp = block.getChildren();

        visitAnnotation(compiler, "BlockCompiler-Itr");
        // No children needs no state machine, and a single child's iterator already is the block's
        // result, so only two or more children need a generated class.
        if (childExp.length == 0) {
            // empty block
            generator.invokeStaticMethod(EmptyIterator.class, "getInstance");
        } else if (childExp.length == 1) {
            // detect the block with single item and easy to construct
            compiler.compileToIterator(childExp[0]);
        } else {
            // multiple children -- use, construct, and pass a CompiledBlockIterator

            visitLineNumber(compiler, generator, exp);
            // The generated class is cached against this expression, so compiling the same Block
            // again reuses one class instead of emitting another gen_CompiledBlockIterator class.
            Class compiledBlock = compiler.getCompiledClass(exp);
            if (compiledBlock == null) {
                compiledBlock = generateBlockIterator(compiler, exp, childExp);
                compiler.setCompiledClass(exp, compiledBlock);
            }

            // newInstance is invoked on a Class object on the stack and needs the public
            // no-argument constructor written by makeInitMethod.
            allocateStatic(compiler, compiledBlock);
            generator.invokeInstanceMethod(Class.class, "newInstance"); // instance
            // of
            // CompiledBlockIterator

            // now set the context
            int compiledBlockVar = methodInfo.allocateLocal(
                    CompiledBlockIterator.class);
            // newInstance returns Object, so the instance is kept in a local and cast before
            // setContext is called on it; it is then reloaded and cast again so the ready iterator
            // is left on the stack for the caller.
            generator.storeLocal(compiledBlockVar);
            generator.loadLocal(compiledBlockVar);
            generator.checkClass(CompiledBlockIterator.class); // verify that we
            // have a block
            // iterator
            compiler.generateGetContext();
            generator.invokeInstanceMethod(CompiledBlockIterator.class,
                    "setContext", XPathContext.class);

            generator.loadLocal(compiledBlockVar);
            generator.checkClass(CompiledBlockIterator.class); // verify that we
            // still have a
            // block iterator
        }
    }

    /**
     * Builds and loads a new subclass of CompiledBlockIterator for a multi-child block: a unique
     * class name, an optional bytecode trace, a no-argument constructor and the generated next(),
     * then verification before loading.
     */
    private Class<? extends CompiledBlockIterator> generateBlockIterator(CompilerService compiler,
            Expression block, Expression[] childExp) throws CannotCompileException {

        ClassWriter classWriter = new ClassWriter(compiler.getFlags());
        ClassVisitor classVisitor = classWriter;

        String className = "gen_CompiledBlockIterator" + "_" + compiler.getUniqueNumber();
		// The writer is created even when tracing is off; it is only attached to the visitor when
		// isDisplayByteCode is true.
		PrintWriter printWriter = compiler.createPrintWriter(className + ".txt");
        if (compiler.isDisplayByteCode()) {
            classVisitor = new AnnotatedTraceClassVisitor(classVisitor, printWriter);
        }

        classVisitor.visitSource(block.getSystemId(), null);
        classVisitor.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null,
                "com/welromex/bytecode/iter/CompiledBlockIterator",
                new String[] {});

		// Registered before makeNextMethod so that the child code compiled inside next() is
		// generated in the context of this class.
		compiler.pushNewClassInfo(className, CompiledBlockIterator.class, classWriter);

        makeInitMethod(classVisitor);
        makeNextMethod(compiler, block, classVisitor);

        printWriter.flush();
        // visitEnd closes the class only after both methods are written; the finished bytes are
        // then verified, with the block's line number in the message, before being loaded.
        classVisitor.visitEnd();

        verify(classWriter, "BlockIterator at line " + block.getLineNumber(), compiler.isDebugByteCode());

        return compiler.makeClass(classWriter, className);

    }

    /**
     * Emits Item next() as a resumable state machine. Take children A (exactly one item) and B (a
     * sequence). On the first call currentIterator is null, so state 0 runs A: state becomes 1,
     * current becomes A's item, position becomes 1, and that item is returned. On the second call
     * state 1 stores B's iterator in currentIterator and jumps to loop, returning B's first item
     * with position 2. Once B is exhausted, currentIterator is cleared and state 2 equals the
     * child count, so position becomes -1 and null is returned.
     */
    private void makeNextMethod(final CompilerService compiler, Expression block, ClassVisitor classVisitor)
            throws CannotCompileException {

        final Expression[] children = ((Block) block).getChildren();

        Method next = Method.getMethod("net.sf.saxon.om.Item next()");
        visitAnnotation(compiler, "BlockCompiler - next");
        Type[] exceptionTypes = new Type[] { Type.getType(XPathException.class)};
        final Generator generator = new Generator(Opcodes.ACC_PUBLIC, next,
                exceptionTypes, classVisitor);

        // A local is reserved for the XPathContext and registered with the new method info; the
        // context field's value is loaded just before initNewMethod, so child code works with the
        // iterator's stored context.
        int contextVar = generator.newLocal(Type.getType(XPathContext.class));
        compiler.pushNewMethodInfo(generator, false, contextVar);

        visitLineNumber(compiler, generator, block);
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        generator.loadThis();
        generator.getField(Type.getType(CompiledBlockIterator.class),
                "context", Type.getType(XPathContext.class));
        compiler.initNewMethod(generator, true);

        final LabelInfo end = methodInfo.newLabel("endBlock");
        final LabelInfo next1 = methodInfo.newLabel("next");
        LabelInfo nonNullItem = methodInfo.newLabel("nonNullItem");
        LabelInfo nonNullItr = methodInfo.newLabel("nonNullItr");
        // loop is placed at the start of the dispatch, so a case that installs a new
        // currentIterator can jump back and pull its first item in the same call.
        final LabelInfo loop = methodInfo.placeNewLabel("loop"); // will be
                                                                    // target of
                                                                    // branch

        // if currentIterator is non-null, call it
        generator.loadThis();
        generator.getField(Type.getType(CompiledBlockIterator.class),
                "currentIterator", Type.getType(SequenceIterator.class));
        // The field value is duplicated so one copy is tested against null and the other becomes
        // the receiver of next(); on the null path the leftover copy is popped before jumping to
        // the switch.
        generator.dup();
        generator.ifNonNull(nonNullItr.label());
        generator.pop();
        generator.goTo(next1);

        methodInfo.placeLabel(nonNullItr);

        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        // The returned item is written to current whether or not it is null, keeping one copy on
        // the stack for the null test that follows.
        generator.dup();
        generator.loadThis();
        generator.swap();
        generator.putField(Type.getType(CompiledBlockIterator.class),
                "current", Type.getType(Item.class));

        generator.ifNonNull(nonNullItem.label());
        // Otherwise, the inner iterator is exhausted. Set currentIterator to
        // null and switch.
        generator.loadThis();
        // Clearing currentIterator sends the next call straight to the switch, where state already
        // points at the following child.
        generator.pushNull();
        generator.putField(Type.getType(CompiledBlockIterator.class),
                "currentIterator", Type.getType(SequenceIterator.class));
        generator.goTo(next1);

        methodInfo.placeLabel(nonNullItem);
        // increment position
        generator.loadThis();
        // position counts the items delivered so far, so the first item returned reports 1.
        generator.dup();
        generator.getField(Type.getType(CompiledBlockIterator.class),
                "position", Type.INT_TYPE);
        generator.push(1);
        generator.math(GeneratorAdapter.ADD, Type.INT_TYPE);
        generator.putField(Type.getType(CompiledBlockIterator.class),
                "position", Type.INT_TYPE);
        // now current is already set (from above) and just needs to be returned
        generator.goTo(end);

        // If switch was invoked, we start here
        methodInfo.placeLabel(next1);
        // generateCase cannot throw the checked CannotCompileException, so failures are collected
        // here and the first is rethrown once the switch has been generated.
        final List<CannotCompileException> errors = new ArrayList<CannotCompileException>();
        TableSwitchGenerator tabSwitch = new TableSwitchGenerator() {

            public void generateCase(int val, Label arg1) {

                visitAnnotation(compiler, "BlockCompiler - caseStatement");
                // A state equal to children.length means every child has been consumed; with
                // position -1 and current null, any later call lands in this case again and also
                // returns null.
                if (val == children.length) {
                    // if we've done all the expressions, return null
                    visitAnnotation(compiler, "BlockCompiler - default");
                    generator.loadThis();
                    generator.dup();
                    generator.push(-1); // position is -1
                    generator
                            .putField(
                                    Type
                                            .getType(CompiledBlockIterator.class),
                                    "position", Type.INT_TYPE);
                    generator.pushNull();
                    generator
                            .putField(Type.getType(CompiledBlockIterator.class),
                                    "current", Type.getType(Item.class));
                    generator.goTo(end);
                } else {
                    // we have an expression
                    // cases go from 0 up to children.length - 1,
                    // the val (ie index) of case statement
                    // is the child to evaluate; state is set to the next index
                    generator.loadThis();
                    // state is advanced before the child is evaluated, so if the child yields
                    // nothing and control re-enters the switch, it moves on to the following child
                    // rather than repeating this one.
                    generator.push(val + 1);
                    generator
                            .putField(Type.getType(CompiledBlockIterator.class),
                                    "state", Type.INT_TYPE);

                    // Children whose cardinality allows more than one item are evaluated lazily
                    // through an iterator; the rest are evaluated to a single item.
                    if (Cardinality.allowsMany(children[val].getCardinality())) {
                        try {
                            visitAnnotation(compiler, "BlockCompiler - caseStatement"+val);
                            compiler.compileToIterator(children[val]);
                        } catch (CannotCompileException e) {
                            errors.add(e);
                            return;
                        }
                        generator.loadThis();
                        generator.swap();
                        generator
                                .putField(
                                        Type
                                                .getType(CompiledBlockIterator.class),
                                        "currentIterator", Type
                                                .getType(SequenceIterator.class));
                        // Jumping to loop makes this same call return the new iterator's first
                        // item, or fall through to the next child if that iterator is empty.
                        generator.goTo(loop);

                    } else {
                        try {
                            visitAnnotation(compiler, "BlockCompiler - caseStatement-asItem"+val);
                            compiler.compileToItem(children[val]);
                        } catch (CannotCompileException e) {
                            errors.add(e);
                            return;
                        }
                        // For a child that may be empty, a null item is stored in current and
                        // control returns to next1, skipping the child without advancing position.
                        if (Cardinality.allowsZero(children[val]
                                .getCardinality())) {
                            // if inner item can be null we must check for this
                            // at runtime
                            generator.dup();
                            generator.loadThis();
                            generator.swap();
                            generator.putField(Type
                                    .getType(CompiledBlockIterator.class),
                                    "current", Type.getType(Item.class));
                            generator.ifNull(next1.label());
                        } else {
                            generator.loadThis(); //item, this
                            generator.swap(); // this, item
                            generator.putField(Type
                                    .getType(CompiledBlockIterator.class),
                                    "current", Type.getType(Item.class));
                        }

                        generator.loadThis();
                        generator.dup();
                        generator
                                .getField(
                                        Type
                                                .getType(CompiledBlockIterator.class),
                                        "position", Type.INT_TYPE);
                        generator.push(1);
                        generator.math(GeneratorAdapter.ADD, Type.INT_TYPE);
                        // this, position+1
                        generator
                                .putField(
                                        Type
                                                .getType(CompiledBlockIterator.class),
                                        "position", Type.INT_TYPE);
                        generator.goTo(end);
                    }
                }
            }

            // No default code is emitted; states 0 through children.length each have their own
            // case.
            public void generateDefault() {
            }
        };

        // Keys 0 to children.length give one case per child plus the terminating case; for
        // example, three children produce keys 0, 1, 2 and 3.
        int[] states = new int[children.length + 1];
        for (int i = 0; i < children.length + 1; i++) {
            states[i] = i;
        }
        generator.loadThis();
        generator.getField(Type.getType(CompiledBlockIterator.class), "state",
                Type.INT_TYPE);
        generator.tableSwitch(states, tabSwitch);

        // This check runs only after tableSwitch returns, because generateCase runs inside it; a
        // case that failed stopped generating its own code early.
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }

        // Every successful path sets current before jumping here, so returning current yields
        // either the next item or null at the end of the sequence.
        methodInfo.placeLabel(end);

        // return this.current
        generator.loadThis();
        generator.getField(Type.getType(CompiledBlockIterator.class),
                "current", Type.getType(Item.class));
        generator.returnValue();

        // end the method
        try {
            // A failure in endMethod is printed to standard error and not rethrown, so execution
            // still reaches popCurrentMethodInfo.
            generator.endMethod();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("*** end method failed");
        }

        // Pairs with the pushNewMethodInfo call at the start of this method.
        compiler.popCurrentMethodInfo();
    }

    /**
     * Writes a public no-argument constructor that only calls CompiledBlockIterator's no-argument
     * constructor; Class.newInstance in compileToIterator relies on it.
     */
    private void makeInitMethod(ClassVisitor classVisitor) {
        // generate a default constructor
        Method con = Method.getMethod("void <init> ()");
        Generator conGen = new Generator(Opcodes.ACC_PUBLIC, con,
                null, classVisitor);
        conGen.loadThis();
        // call parent's constructor
        conGen.invokeConstructor(
                Type.getType(CompiledBlockIterator.class), con);
        conGen.returnValue();
        conGen.endMethod();

    }
}
