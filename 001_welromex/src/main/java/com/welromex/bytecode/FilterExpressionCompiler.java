/*
 * Generates JVM bytecode, through the project's Generator and CompilerService, that evaluates an
 * XPath filter expression base[predicate] and leaves a SequenceIterator on the operand stack.
 * compileToIterator picks a strategy at compile time from the predicate's static properties: a
 * numeric literal selects one item by position, other literals become all-or-nothing by their
 * effective boolean value, a focus-independent predicate is evaluated once at run time and tested
 * as a position or a boolean, and a focus-dependent predicate is tested per item. For per-item
 * positional or simple boolean predicates, makeFilterIteratorClass builds and caches a subclass of
 * CompiledFilterIterator whose matches() comes from compileGeneralPredicate or
 * compileSingletonPredicate. Those call the check helpers in a fixed order, sharing local slots
 * and labels: each helper jumps away when its type matches and otherwise falls through to the
 * next.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.iter.CompiledFilterIterator;
import com.welromex.bytecode.util.AnnotatedTraceClassVisitor;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.io.PrintWriter;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FilterIterator;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SubsequenceIterator;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.GroundedIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Compile the expression base[filter] to an iterator
 */
public class FilterExpressionCompiler extends ToIteratorCompiler {

    /**
     * Emits code that pushes one SequenceIterator for exp. Most generated paths either jump to
     * endLab with an iterator on the stack or reach emptyIterLab, which pushes the empty iterator
     * just before endLab. Branches that return early leave their single iterator on the stack
     * without placing these shared labels.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression exp)
            throws CannotCompileException {
        // The controlling expression is the base and the controlled expression is the predicate;
        // for $a[2], start is $a and filter is the literal 2.
        FilterExpression filterExpr = (FilterExpression) exp;
        Expression start = filterExpr.getControllingExpression();
        Expression filter = filterExpr.getControlledExpression();

        Generator generator = compiler.getCurrentGenerator();
        TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();

        visitLineNumber(compiler, generator, exp);
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "FilterExpressionCompiler-Itr");

        methodInfo.newLabel("phaseTwoLab");
        // endLab is the join point for all generated paths and is placed only once: at the bottom,
        // or inside the general-base literal path, which then returns.
        LabelInfo endLab=methodInfo.newLabel("endFilterExp");
        LabelInfo notNullLab = methodInfo.newLabel("notNullLab");
        // emptyIterLab is placed only at the bottom, so every jump to it gets
        // EmptyIterator.emptyIterator() and then falls straight into endLab.
        LabelInfo emptyIterLab = methodInfo.newLabel("emptyIterLab");

        // firstVar holds the first item of a focus-independent predicate, seqItrVar the iterator
        // over it when it may have several items, and posVar the 1-based position to select.
        int firstVar = generator.newLocal(Item.class);
        int seqItrVar = generator.newLocal(SequenceIterator.class);
        int posVar = generator.newLocal(int.class);
        generator.newLocal(boolean.class);
        GroundedValue literalValue = null;
        LabelInfo notNumericLab = null;


        // Records whether seqItrVar was actually written; the second-item checks in the EBV
        // helpers read seqItrVar only when this is true, because the singleton path never stores
        // it.
        boolean seqItrVarCreated=false;
        // see if the filter expression is independent of the context
        if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) == 0 ) {
            // expression will evaluate to true or false or a number
            if ( filter instanceof Literal){
                literalValue = ((Literal)filter).getValue();
                // Only a one-item numeric literal is treated as a position, for example [3]; any
                // other literal is handled by its effective boolean value further down.
                if (literalValue.getLength() == 1 && literalValue instanceof NumericValue) {
                    // expression starts with a numeric value
                    int literalIntValue = 0;
                    try{
                        // For the literal 3 the string value "3" parses to 3. A value such as 2.5
                        // gives "2.5", which parseInt rejects, and no item has a fractional
                        // position.
                        literalIntValue = Integer.parseInt(literalValue.getStringValue());
                    } catch (XPathException | NumberFormatException xe) {
                        // A literal that cannot be read or parsed as an int position compiles
                        // the whole expression to an empty sequence.
                        generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                        return;
                    }

                    // Positions start at 1, so [0] and [-1] go to the else branch and give
                    // nothing. Integer.MAX_VALUE is excluded as well, and parseInt has already
                    // rejected anything larger.
                    if(literalIntValue > 0 && literalIntValue <Integer.MAX_VALUE) {
                        // posVar is set before the base is examined, so every sub-path below can
                        // subtract 1 to get the zero-based index that itemAt expects; [3] becomes
                        // index 2.
                        generator.push(literalIntValue);
                        generator.storeLocal(posVar);
                        if (start instanceof Literal) {
                            // A literal base is not handled on this path; CannotCompileException
                            // propagates out of this method.
                            throw new CannotCompileException();
                        }
                        else if(start instanceof VariableReference) {
                                // allocateStatic pushes the VariableReference object itself, so
                                // evaluateVariable can be called on it with the run-time context
                                // to get the variable's Sequence value.
                                allocateStatic(compiler, start);
                                generator.checkClass(VariableReference.class);
                                compiler.generateGetContext();
                                generator.invokeInstanceMethod(VariableReference.class, "evaluateVariable", XPathContext.class);
                                // The dup lets one copy survive the type test: ifNotInstance
                                // consumes one reference, and on the jump to notMemoLab the other
                                // is still there for toGroundedValue.
                                generator.dup();
                            // Test to see if is instanceof MemoClosure
                                LabelInfo notMemoLab = methodInfo.newLabel("notMemoLab1");
                                generator.ifNotInstance(MemoClosure.class, notMemoLab);
                            // if instance of MemoClosure
                            // get iterator
                                generator.checkClass(MemoClosure.class);
                                generator.invokeInstanceMethod(Sequence.class, "iterate");
                                // Only a MemoClosure not yet fully read gives a ProgressiveIterator,
                                // which reads no further than the item asked for. Any other
                                // iterator is grounded at notProgLab and joins the path at notMemoLab.
                                generator.dup();
                                LabelInfo notProgLab = methodInfo.newLabel("notProgLab");
                                generator.ifNotInstance(MemoClosure.ProgressiveIterator.class, notProgLab);
                                generator.checkClass(MemoClosure.ProgressiveIterator.class);
                                generator.loadLocal(posVar);
                                generator.push(1);
                                generator.math(Generator.SUB, Type.INT_TYPE);
                                // The progressive iterator is asked for index pos-1 only; a null
                                // result means the sequence is shorter than the position.
                                generator.invokeInstanceMethod(MemoClosure.ProgressiveIterator.class, "itemAt", int.class);
                                generator.dup();
                                // if the item is not null then use it
                                LabelInfo nullItem2 = methodInfo.newLabel("nullItem2_FilterExpr");
                                generator.ifNull(nullItem2.label());
                                // makeIterator wraps the found item as a one-item iterator, which
                                // becomes the result of the whole filter expression.
                                generator.invokeStaticMethod(SingletonIterator.class,"makeIterator",Item.class);
                                generator.goTo(endLab);
                                methodInfo.placeLabel(notProgLab);
                                // At notProgLab the iterator from iterate() is still on the stack.
                                // Grounding it gives a GroundedValue, which is also a Sequence, so
                                // the code at notMemoLab treats it like a raw non-MemoClosure
                                // value.
                                generator.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
                            // else place notMemoLab
                                methodInfo.placeLabel(notMemoLab);
                                // Grounding reads the whole value into memory so that itemAt can
                                // index it directly.
                                generator.invokeStaticMethod(SequenceTool.class, "toGroundedValue",Sequence.class);
                                generator.loadLocal(posVar);
                                generator.push(1);
                                generator.math(Generator.SUB, Type.INT_TYPE);
                                generator.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);
                                generator.dup();
                                generator.ifNull(nullItem2.label());
                                generator.invokeStaticMethod(SingletonIterator.class,"makeIterator",Item.class);
                                generator.goTo(endLab);
                                // Both null checks land here with the duplicated null still on the
                                // stack. The pop removes it so the stack holds nothing when
                                // control reaches emptyIterLab, which pushes its own iterator.
                                methodInfo.placeLabel(nullItem2);
                                generator.pop();
                                generator.goTo(emptyIterLab);

                        }
                        else {
                            // Any other base is compiled to an iterator. The dup keeps one copy
                            // for the not-grounded path after the instance test consumes the
                            // other.
                            compiler.compileToIterator(start);
                            generator.dup();
                            LabelInfo notGroundedLab = methodInfo.newLabel("notGroundLab");
                            generator.ifNotInstance(GroundedIterator.class,notGroundedLab);
                            generator.checkClass(GroundedIterator.class);
                            // A GroundedIterator can materialize its whole value, so the item is
                            // fetched by index without stepping through the items before it.
                            generator.invokeInstanceMethod(GroundedIterator.class, "materialize");
                            generator.loadLocal(posVar);
                            generator.push(1);
                            generator.math(Generator.SUB, Type.INT_TYPE);
                            generator.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);
                            generator.dup();
                            LabelInfo gitemNullCheck = methodInfo.newLabel("gitemNullCheck_FilerExpr");
                            generator.ifNull(gitemNullCheck.label());
                            // Item.iterate gives an iterator over the single selected item,
                            // matching the result type of the other paths.
                            generator.invokeInstanceMethod(Item.class,"iterate");
                            generator.goTo(endLab);
                            methodInfo.placeLabel(gitemNullCheck);
                            generator.pop();
                            generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                            generator.goTo(endLab);
                            methodInfo.placeLabel(notGroundedLab);
                            // For an iterator that is not grounded, SubsequenceIterator.make(iter,
                            // pos, pos) keeps only the item at that position; for [3] the
                            // arguments are (iter, 3, 3).
                            generator.loadLocal(posVar);
                            generator.dup();
                            generator.invokeStaticMethod(SubsequenceIterator.class, "make",SequenceIterator.class, int.class, int.class);
                            // endLab is placed here and the method returns. No jump on this path
                            // targets emptyIterLab, so it is left unplaced.
                            methodInfo.placeLabel(endLab);
                            return;
                        }
                    } else {
                        // Out-of-range literal positions give an empty result, and no code is
                        // generated for the base at all.
                        generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                        return;
                    }

                }  else {
                    try {
                        // A non-numeric or multi-item literal has a fixed effective boolean value,
                        // worked out at compile time. True keeps every item of the base unchanged,
                        // so ["abc"] compiles to the base alone. False, as for [""], compiles to
                        // the empty iterator.
                        boolean ebv = literalValue.effectiveBooleanValue();
                        if (ebv) {
                            // all items
                            compiler.compileToIterator(start);
                            return;
                        } else {
                            generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");

                            return;
                        }
                    } catch (XPathException item) {
                        // no items for exceptions (end of the line)
                        generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                        return;
                    }
                }
            }  else {
                // Evaluate the filter expression to see if it is boolean, number, or string
                visitAnnotation(compiler, "FilterExpressionCompiler-Itr2");

                // A predicate with at most one item is compiled straight to an item. A null item
                // stands for the empty sequence, whose effective boolean value is false, so the
                // result is empty.
                if (!Cardinality.allowsMany(filter.getCardinality())){
                    // if the filter is a singleton (optimiser)
                    compiler.compileToItem(filter);
                    // The item is stored and then reloaded because ifNull consumes the value it
                    // tests, while the checks below still need it in firstVar.
                    generator.storeLocal(firstVar);
                    generator.loadLocal(firstVar);
                    generator.ifNull(emptyIterLab.label());
                    seqItrVarCreated=false;
                } else {
                    // A predicate that may have several items is iterated. The iterator is kept in
                    // seqItrVar so later checks can ask for a second item, and the first item from
                    // next() is both stored in firstVar and tested for null.
                    compiler.compileToIterator(filter);
                    generator.dup();
                    generator.storeLocal(seqItrVar);
                    seqItrVarCreated=true;
                    // save first Item as first var
                    generator.invokeInstanceMethod(SequenceIterator.class,"next");
                    generator.dup();
                    generator.storeLocal(firstVar);
                    // check if first item is null (then return empty for filter items)
                    generator.ifNonNull(notNullLab.label());
                    // An empty predicate sequence selects nothing, so this path pushes the empty
                    // iterator and jumps straight to endLab.
                    generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");
                    generator.goTo(endLab);
                    methodInfo.placeLabel(notNullLab);
                }
            }


            // do a numeric check on the filter
            TypeHierarchy hierarchy =filterExpr.getExecutable().getConfiguration().getTypeHierarchy();
            // The positional code is generated only when the predicate's static type can include
            // numbers. For a type disjoint from numeric, such as xs:string, generation goes
            // straight to the effective-boolean checks.
            int relToNumeric = typeHierarchy.relationship(filter.getItemType(hierarchy), BuiltInAtomicType.NUMERIC);
            if (relToNumeric != TypeHierarchy.DISJOINT) {
                // val (first Var) is numeric
                if (relToNumeric != TypeHierarchy.SAME_TYPE && relToNumeric != TypeHierarchy.SUBSUMED_BY) {
                    // When the type only may be numeric, for example item(), a run-time instanceof
                    // test sends non-numeric first items to notNumericLab, where the
                    // effective-boolean checks begin.
                    notNumericLab = methodInfo.newLabel("notNumericLab");
                    generator.loadLocal(firstVar);
                    // check that val is numeric
                    generator.ifNotInstance(NumericValue.class, notNumericLab);
                }
                // A number followed by more items has no effective boolean value, so if next()
                // returns a second item, ebvError is called. pushNull then leaves a reference on
                // the stack for the jump to endLab, matching the iterator that other jumps there
                // carry.
                if (Cardinality.allowsMany(filter.getCardinality())) {
                    LabelInfo singleSeqLab = methodInfo.newLabel("singleSeqLab");
                    generator.loadLocal(seqItrVar);
                    generator.invokeInstanceMethod(SequenceIterator.class,"next");
                    generator.ifNull(singleSeqLab.label());
                    generator.push("sequence of two or more items starting with a numeric value");
                    generator.invokeStaticMethod(ExpressionTool.class,"ebvError", String.class);
                    generator.pushNull();
                    generator.goTo(endLab);
                    methodInfo.placeLabel(singleSeqLab);
                }


                // now do an integer check on the filter
                int relToInteger = typeHierarchy.relationship(filter.getItemType(hierarchy), BuiltInAtomicType.INTEGER);
                // Position selection is generated only when the type can include integers. If the
                // type may also hold other numbers, such as xs:decimal, isWholeNumber is tested at
                // run time, and a fractional value like 2.5 gives the empty iterator.
                if (relToInteger != TypeHierarchy.DISJOINT) {
                    // if filter (first var) is an integer (generate if either already an int or a larger numeric that
                    // needs decimal type checking
                    if (relToInteger != TypeHierarchy.SAME_TYPE && relToInteger != TypeHierarchy.SUBSUMED_BY) {
                        // check that value is whole number (decimal)
                        generator.loadLocal(firstVar);
                        generator.checkClass(NumericValue.class);
                        generator.invokeInstanceMethod(NumericValue.class, "isWholeNumber");
                        // if not a whole number jump to emptyIterLab
                        generator.ifFalse(emptyIterLab);
                    }
                    // if decimal or an int then do a check to see if the int is negative
                    // value of first var to int
                    generator.loadLocal(firstVar);
                    // The number is converted through long to int with L2I and stored as the
                    // position. Values of at least Integer.MAX_VALUE, and values of zero or less,
                    // branch to the empty iterator; 4 becomes position 4 and passes both tests.
                    generator.checkClass(NumericValue.class);
                    generator.invokeInstanceMethod(NumericValue.class, "longValue");
                    generator.visitInsn(Opcodes.L2I);
                    generator.storeLocal(posVar);
                    // if greater then int-max then empty
                    generator.loadLocal(posVar);
                    generator.push(Integer.MAX_VALUE);
                    visitAnnotation(compiler, "FilterExpressionCompiler-Itr - next called2");
                    generator.ifICmp(Generator.GE, emptyIterLab.label());
                    // if <= zero then empty
                    generator.loadLocal(posVar);
                    generator.ifZCmp(Opcodes.IFLE, emptyIterLab.label());
                    // A variable base is evaluated at run time. For a MemoClosure,
                    // SequenceTool.itemAt(seq, pos-1) fetches the item; any other value is
                    // grounded and indexed with GroundedValue.itemAt. A found item is returned
                    // through Item.iterate, and a null item is popped before going to the empty
                    // iterator.
                    if (start instanceof VariableReference) {
                        visitAnnotation(compiler, "FilterExpressionCompiler-Itr - next called3");
                        allocateStatic(compiler, start);
                        generator.checkClass(VariableReference.class);
                        compiler.generateGetContext();
                        generator.invokeInstanceMethod(VariableReference.class, "evaluateVariable", XPathContext.class);
                        generator.dup();
                        LabelInfo notMemoLab = methodInfo.newLabel("notMemoLab");
                        generator.ifNotInstance(MemoClosure.class, notMemoLab);
                        generator.checkClass(MemoClosure.class);
                        generator.loadLocal(posVar);
                        generator.push(1);
                        generator.math(Generator.SUB, Type.INT_TYPE);
                        generator.invokeStaticMethod(SequenceTool.class, "itemAt", Sequence.class, int.class);
                        generator.dup();
                        LabelInfo itemNullCheck = methodInfo.newLabel("itemNullCheck_FilerExpr");
                        generator.ifNull(itemNullCheck.label());
                        generator.invokeInstanceMethod(Item.class, "iterate");
                        generator.goTo(endLab);
                        methodInfo.placeLabel(itemNullCheck);
                        generator.pop();
                        generator.goTo(emptyIterLab);
                        // not a MemoClosure: ground the value and select the item directly
                        methodInfo.placeLabel(notMemoLab);
                        generator.invokeStaticMethod(SequenceTool.class, "toGroundedValue", Sequence.class);
                        generator.loadLocal(posVar);
                        generator.push(1);
                        generator.math(Generator.SUB, Type.INT_TYPE);
                        generator.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);
                        generator.dup();
                        LabelInfo itemIsNull = methodInfo.newLabel("itemIsNull");
                        generator.ifNull(itemIsNull.label());
                        generator.invokeInstanceMethod(Item.class, "iterate");
                        generator.goTo(endLab);
                        methodInfo.placeLabel(itemIsNull);
                        generator.pop();
                        generator.goTo(emptyIterLab);
                    } else if (start instanceof Literal) {
                        visitAnnotation(compiler, "FilterExpressionCompiler-Itr - next called4");
                        // A literal base is pushed as its GroundedValue, which can be indexed
                        // directly with no grounding step.
                        allocateStatic(compiler, ((Literal) start).getValue());
                        generator.loadLocal(posVar);
                        generator.push(1);
                        generator.math(Generator.SUB, Type.INT_TYPE);
                        generator.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);
                        generator.dup();
                        LabelInfo itemNullCheck2 = methodInfo.newLabel("itemNullCheck2_FilerExpr");
                        generator.ifNull(itemNullCheck2.label());
                        generator.invokeInstanceMethod(Item.class, "iterate");
                        generator.goTo(endLab);
                        methodInfo.placeLabel(itemNullCheck2);
                        generator.pop();
                        generator.goTo(emptyIterLab);
                    } else {
                        // The iterator is duplicated so that one copy survives the property test.
                        // When bit 1 of getProperties is set, the iterator is cast to
                        // GroundedIterator and materialized, and the item is fetched by index.
                        compiler.compileToIterator(start);
                        generator.dup();
                        // test the GROUNDED property of the base iterator
                        generator.invokeInstanceMethod(SequenceIterator.class, "getProperties");
                        generator.push(1);
                        generator.math(Generator.AND, Type.INT_TYPE);
                        LabelInfo notGrounded = methodInfo.newLabel("notGrounded");
                        generator.ifZCmp(Opcodes.IFEQ, notGrounded.label());
                        generator.checkClass(GroundedIterator.class);
                        generator.invokeInstanceMethod(GroundedIterator.class, "materialize");
                        generator.checkClass(GroundedValue.class);
                        generator.loadLocal(posVar);
                        generator.push(1);
                        generator.math(Generator.SUB, Type.INT_TYPE);
                        generator.invokeInstanceMethod(GroundedValue.class, "itemAt", int.class);
                        generator.dup();
                        LabelInfo itemNullCheck3 = methodInfo.newLabel("itemNullCheck3_FilerExpr");
                        generator.ifNull(itemNullCheck3.label());
                        generator.invokeInstanceMethod(Item.class, "iterate");
                        generator.goTo(endLab);
                        methodInfo.placeLabel(itemNullCheck3);
                        generator.pop();
                        generator.goTo(emptyIterLab);
                        generator.goTo(endLab);
                        // When the bit is clear, the kept iterator is narrowed with
                        // SubsequenceIterator.make(iter, pos, pos), so only the item at that
                        // position is returned.
                        methodInfo.placeLabel(notGrounded);
                        generator.loadLocal(posVar);
                        generator.dup();
                        generator.invokeStaticMethod(SubsequenceIterator.class, "make", SequenceIterator.class, int.class,
                                int.class);
                        generator.goTo(endLab);
                    }
                }
            }
            // Non-numeric first items rejoin here and are then judged by their effective boolean
            // value instead of a position.
            if (notNumericLab != null) {
                methodInfo.placeLabel(notNumericLab);
            }

            // variable holding the result of the node, boolean and string checks
            int itemVar = generator.newLocal(Type.BOOLEAN_TYPE);
            // This boolean local starts false and is passed to the helpers as their result
            // variable, while firstVar is passed as the item they inspect.
            generator.push(false);
            generator.storeLocal(itemVar);

            // do a bunch of opcode checks to test the value to see if it is an effective boolean value,
            // a node, or a string
            LabelInfo endOfChecks = methodInfo.newLabel("endofChecks_FilterExpr");
            ItemType itemType =filter.getItemType(hierarchy);
            methodInfo.newLabel("boolCheck");
            // The order matters. The node check runs first and, for a node, stores true and jumps
            // to endOfChecks whatever follows it. The boolean and string checks then set the
            // result and, for a predicate that may have several items, report an error through
            // ebvError if a second item exists.
            compileNodeCheck2(compiler, generator, typeHierarchy, itemType,endOfChecks, itemVar, firstVar);
            compileBooleanCheck2(compiler,generator, typeHierarchy, itemType,endOfChecks,
                    (Cardinality.allowsMany(filter.getCardinality()) && seqItrVarCreated), seqItrVar, itemVar, firstVar);
            compileStringCheck2(compiler,generator, typeHierarchy, itemType,endOfChecks,
                    (Cardinality.allowsMany(filter.getCardinality()) && seqItrVarCreated), seqItrVar, itemVar, firstVar);
            // Reached only when the first item matched none of the emitted checks, for example an
            // xs:date, which has no effective boolean value.
            generator.push("sequence starting with an atomic value other than a boolean, number, or string");
            generator.invokeStaticMethod(ExpressionTool.class,"ebvError", String.class);

            methodInfo.placeLabel(endOfChecks);
            // A false result gives the empty iterator. A true result compiles the base unchanged,
            // because a focus-independent predicate keeps either all items or none; [$flag] with
            // $flag true keeps the whole base.
            generator.loadLocal(itemVar);

            // now goto empty if false
            generator.ifFalse(emptyIterLab);

            // and return base iterator
            compiler.compileToIterator(start);

            generator.goTo(endLab);
            // Both locals are released only after all code that reads them has been emitted.
            methodInfo.releaseLocal(seqItrVar);
            methodInfo.releaseLocal(itemVar);
        } else {
            // A focus-dependent predicate must be tested once per base item. If it is neither
            // positional nor a simple boolean filter, FilterIterator.NonNumeric is built over the
            // compiled base iterator, the filter Expression object and the current context, so the
            // predicate itself is not compiled to bytecode.
            if (!filterExpr.isFilterIsPositional() &&
                    !filterExpr.isSimpleBooleanFilter()) {
                // One reference from the dup is consumed by the constructor call, and the other
                // stays on the stack as the result.
                generator.newInstance(FilterIterator.NonNumeric.class);
                generator.dup();
                compiler.compileToIterator(start);
                generator.checkClass(SequenceIterator.class);
                allocateStatic(compiler, filter);
                compiler.generateGetContext();

                generator.invokeConstructor(FilterIterator.NonNumeric.class,
                        SequenceIterator.class, Expression.class, XPathContext.class);
                generator.goTo(endLab);
            } else {


                // Generated filter classes are cached per filter expression through
                // getCompiledClass and setCompiledClass. The class is built on the first request
                // and reused if the same predicate is compiled again.
                Class compiledFilterClass = compiler.getCompiledClass(filter);
                if (compiledFilterClass == null) {
                    compiledFilterClass = makeFilterIteratorClass(compiler, filter);
                    compiler.setCompiledClass(filter, compiledFilterClass);
                }
                // At run time the cached Class is pushed and instantiated through
                // Class.newInstance, which needs the public no-argument constructor that
                // makeFilterIteratorClass generates.
                ExpressionCompiler.allocateStatic(compiler, compiledFilterClass);
                generator.invokeInstanceMethod(Class.class, "newInstance");
                generator.checkClass(CompiledFilterIterator.class);

                // The dup keeps the new iterator as the result after setSequence consumes the
                // other copy together with the base iterator and the context.
                generator.dup();
                compiler.compileToIterator(start);
                generator.checkClass(SequenceIterator.class);
                compiler.generateGetContext();
                generator.invokeInstanceMethod(
                        CompiledFilterIterator.class, "setSequence", SequenceIterator.class, XPathContext.class);
                generator.goTo(endLab);
            }
        }
        // Every jump to emptyIterLab ends here; the empty iterator is pushed and control falls
        // straight into endLab.
        methodInfo.placeLabel(emptyIterLab);
        generator.invokeStaticMethod(EmptyIterator.class, "emptyIterator");

        methodInfo.placeLabel(endLab);
    }

    /**
     * Builds a class extending CompiledFilterIterator with two members: a constructor that calls
     * the superclass constructor, and a matches() method that tests the predicate using the
     * inherited filterContext as its dynamic context. The compile path for the predicate is chosen
     * from its static cardinality and type. The finished bytes are passed to verify and then
     * loaded through compiler.makeClass.
     */
    private Class<? extends com.welromex.bytecode.iter.CompiledFilterIterator> makeFilterIteratorClass(
            CompilerService compiler,
            Expression predicate) throws CannotCompileException {

        ClassWriter classWriter = new ClassWriter(compiler.getFlags());
        ClassVisitor classVisitor = classWriter;
        PrintWriter printWriter = compiler.createPrintWriter("gen_CompiledFilterIterator_" +
                compiler.getUniqueNumber() + ".txt");
        // The annotated text trace is produced only when bytecode display is enabled; otherwise
        // ASM events go straight to the ClassWriter.
        if (compiler.isDisplayByteCode()) {
            classVisitor = new AnnotatedTraceClassVisitor(classWriter, printWriter);
        }


        final String className = "gen_CompiledFilterIterator_" + compiler.getUniqueNumber();
        // visitSource records the predicate's system id as the source file of the generated class.
        classVisitor.visitSource(predicate.getSystemId(), null);

        // Generate the class

        classVisitor.visit(
                Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/bytecode/iter/CompiledFilterIterator",
                new String[0]);

        // The new class, its superclass and its writer are registered with the compiler before any
        // method of it is generated.
        compiler.pushNewClassInfo(
                className, CompiledFilterIterator.class, classWriter);

        // Method: <init>

        // definition
        Method m;
        Generator generator;
        // The constructor only loads this and calls CompiledFilterIterator's no-argument
        // constructor; this is what Class.newInstance in compileToIterator invokes.
        m = Method.getMethod("void <init> ()");
        generator = new Generator(
                Opcodes.ACC_PUBLIC, m, null, classVisitor);
        // Code
        generator.loadThis();
        generator.invokeConstructor(Type.getType(CompiledFilterIterator.class),
                m);
        generator.returnValue();
        generator.endMethod();


        // Method: matches -- this is where they have to check for the EBV for the filter expression
        m = Method.getMethod("boolean matches()");
        // matches() declares XPathException because the predicate code can raise FORG0006 and
        // other dynamic errors.
        Type[] exceptions = new Type[]{Type.getType(XPathException.class)};
        generator =
                new Generator(Opcodes.ACC_PUBLIC, m, exceptions, classVisitor);
        // matches() gets its own local for the XPathContext, and that slot is handed to
        // pushNewMethodInfo. The filterContext field of the superclass is loaded onto the stack
        // just before initNewMethod is called.
        int contextVar = generator.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(generator, false, contextVar);
        visitLineNumber(compiler, generator, predicate);

        generator.loadThis();
        generator.getField(
                Type.getType(CompiledFilterIterator.class),
                "filterContext",
                Type.getType(XPathContext.class));
        compiler.initNewMethod(generator, false);
        TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();
        ItemType predicateItemType = predicate.getItemType(typeHierarchy);
        // An exactly-one boolean uses compileToBoolean directly. An optional single item goes to
        // compileSingletonPredicate, and anything that may have several items goes to
        // compileGeneralPredicate. Each path leaves an int boolean on the stack for the
        // returnValue that follows.
        if (predicate.getCardinality() == StaticProperty.EXACTLY_ONE &&
                typeHierarchy.isSubType(predicateItemType, BuiltInAtomicType.BOOLEAN)) {
            compiler.compileToBoolean(predicate);
        } else if (!Cardinality.allowsMany(predicate.getCardinality())) {
            compileSingletonPredicate(compiler, predicate);
        } else {
            compileGeneralPredicate(compiler, predicate);
        }
        generator.showMessage(compiler,"FilterExpression-itr-test1");
        generator.returnValue();
        // A failure in endMethod is printed to standard error, and generation carries on to
        // popCurrentMethodInfo and verification.
        try{
        generator.endMethod();
        } catch (Exception e){
            System.err.println("**** endMethod failed");
        }

        // Pairs with the pushNewMethodInfo call made when matches() was started.
        compiler.popCurrentMethodInfo();

        // close off the class
        printWriter.flush();
        classVisitor.visitEnd();
        // The finished class is passed to verify, with a description naming the predicate's line
        // number, before makeClass loads it.
        verify(classWriter, "Filter expression at line " + predicate.getLineNumber(), compiler.isDebugByteCode());
        return (Class<? extends CompiledFilterIterator>) compiler.makeClass(classWriter, className);
    }

    /**
     * Compile a predicate that may deliver a sequence of items
     *
     * @param compiler  the compiler that does the compilation
     * @param predicate the expression to be compiled
     * @throws CannotCompileException
     *          if the predicate cannot be compiled
     */

    private void compileGeneralPredicate(CompilerService compiler, Expression predicate) throws CannotCompileException {

        // Emits code that leaves on the stack the truth value of a predicate that may return
        // several items. Only the first item decides the result. A second item is allowed only
        // when the first is a node; after a boolean, number or string, a second item leads to
        // FORG0006. For example (true(), 1) reaches checkNoMoreItems with a second item and raises
        // the error.
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();
        ItemType predicateItemType = predicate.getItemType(typeHierarchy);


        LabelInfo end = methodInfo.newLabel("end");
        LabelInfo checkNoMoreItems = methodInfo.newLabel("checkNoMoreItems");
        LabelInfo error = methodInfo.newLabel("error");
        visitAnnotation(compiler, "FilterExpressionCompiler.compileGeneralPredicate(" + predicate.toString() + ")");

        // create an iterator over the sequence
        compiler.compileToIterator(predicate);
        // iterVar and itemVar come from methodInfo.allocateLocal and are released at the end,
        // while resultVar comes from generator.newLocal.
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iterVar);

        // declare a variable to hold the result
        int resultVar = generator.newLocal(Type.BOOLEAN_TYPE);
        // The result starts false. An empty sequence, a NaN, or a first item for which no check
        // was emitted leaves it that way.
        generator.push(false);
        generator.storeLocal(resultVar);

        // declare a variable to hold the first item
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        int itemVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(itemVar);

        // test if the sequence is empty
        if (Cardinality.allowsZero(predicate.getCardinality())) {
            // The run-time empty test is emitted only when the static cardinality allows zero
            // items; an empty predicate jumps to end with the result still false.
            visitAnnotation(compiler, "FilterExpressionCompiler.compileGeneralPredicate(): test if empty");
            LabelInfo notEmptySequence = methodInfo.newLabel("notEmptySequence");
            generator.loadLocal(itemVar);
            generator.ifNonNull(notEmptySequence.label());
            generator.goTo(end);
            methodInfo.placeLabel(notEmptySequence);
        }

        // test whether the first item is a boolean
        compileBooleanCheck(compiler, generator, typeHierarchy, predicateItemType, checkNoMoreItems, resultVar, itemVar);

        // test whether the first item is a number
        compileNumericCheck(compiler, generator, typeHierarchy, predicateItemType, end, checkNoMoreItems, resultVar, itemVar);

        // test whether the first item is a string
        compileStringCheck(compiler, generator, typeHierarchy, predicateItemType, checkNoMoreItems, resultVar, itemVar);

        // check whether the first item is a node
        compileNodeCheck(compiler, generator, typeHierarchy, predicateItemType, end, error, resultVar, itemVar);

        // check that the sequence does not have any more items
        methodInfo.placeLabel(checkNoMoreItems);
        visitAnnotation(compiler, "FilterExpressionCompiler.compileGeneralPredicate(): check no more items");

        // Boolean, numeric and string results jump here. A null from this second next() means the
        // predicate had exactly one item, so the stored result stands.
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        generator.ifNull(end.label());

        // A second item falls through into error. This label is also the target of
        // compileNodeCheck when the first item is neither a node nor a type handled earlier.
        methodInfo.placeLabel(error);

        throwXPathException(compiler, "Effective boolean value is not defined", "FORG0006", predicate, false);

        methodInfo.placeLabel(end);
        // The result is loaded before the locals are released, since no later code reads them.
        generator.loadLocal(resultVar);
        methodInfo.releaseLocal(itemVar);
        methodInfo.releaseLocal(iterVar);

    }


    /**
     * Compile a predicate that returns a single item
     *
     * @param compiler  the compiler that generates the code
     * @param predicate the expression to be compiled
     * @throws CannotCompileException if the predicate cannot be compiled
     */

    private void compileSingletonPredicate(CompilerService compiler, Expression predicate) throws CannotCompileException {

        // Runs the same checks as the general case for a predicate with at most one item. Every
        // check jumps directly to end, because no second item can exist. The item from
        // compileToItem stays on the stack while resultVar is initialised, and is then stored into
        // itemVar.
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();
        ItemType predicateItemType = predicate.getItemType(typeHierarchy);

        LabelInfo end = methodInfo.newLabel("end");
        LabelInfo error = methodInfo.newLabel("error");
        visitAnnotation(compiler, "FilterExpressionCompiler.compileSingletonPredicate(" + predicate.toString() + ")");

        compiler.compileToItem(predicate);

        int resultVar = generator.newLocal(Type.BOOLEAN_TYPE);
        generator.push(false);
        generator.storeLocal(resultVar);

        int itemVar = methodInfo.allocateLocal(Item.class);
        generator.storeLocal(itemVar);

        // test if the sequence is empty
        if (Cardinality.allowsZero(predicate.getCardinality())) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compileSingletonPredicate(): test if empty");
            Label notEmptySequence = new Label();
            generator.loadLocal(itemVar);
            generator.ifNonNull(notEmptySequence);
            generator.goTo(end);
            generator.mark(notEmptySequence);
        }

        compileBooleanCheck(compiler, generator, typeHierarchy, predicateItemType, end, resultVar, itemVar);

        compileNumericCheck(compiler, generator, typeHierarchy, predicateItemType, end, end, resultVar, itemVar);

        compileStringCheck(compiler, generator, typeHierarchy, predicateItemType, end, resultVar, itemVar);

        compileNodeCheck(compiler, generator, typeHierarchy, predicateItemType, end, error, resultVar, itemVar);

        // throw the exception
        methodInfo.placeLabel(error);
        // The XPathException is created once at compile time, with the predicate as its locator,
        // and pushed by allocateStatic. throwException then throws that one instance each time a
        // first item reaches error.
        XPathException exception = new XPathException("Effective boolean value is not defined", "FORG0006");
        exception.setLocator(predicate);
        allocateStatic(compiler, exception);
        generator.throwException();

        visitAnnotation(compiler, "FilterExpressionCompiler.compileSingletonPredicate(): return");

        methodInfo.placeLabel(end);
        generator.loadLocal(resultVar);
    }

    /**
     * Generate opcodes to test and extract a boolean value from the first item of the predicate
     *
     * @param compiler          the compiler that does the compiling
     * @param generator         The generator to generate the byte-codes
     * @param typeHierarchy     the type hierarchy cache of the configuration
     * @param predicateItemType the item type of the predicate (supplying the predicate to test)
     * @param checkNoMoreItems  label for general predicates
     * @param resultVar         local variable containing the result of the test
     * @param itemVar           local variable containing the first item in the sequence
     */

    private void compileBooleanCheck(CompilerService compiler,
                                     Generator generator,
                                     TypeHierarchy typeHierarchy,
                                     ItemType predicateItemType,
                                     LabelInfo checkNoMoreItems,
                                     int resultVar,
                                     int itemVar) {
        // When the static type can be boolean, emits code that stores the first item's boolean
        // value as the result and jumps to checkNoMoreItems. If the type is not certainly boolean,
        // a run-time instanceof test skips to notBoolean, marked after the jump, so other items
        // fall through to the next check. For a type disjoint from boolean, nothing is emitted.
        int relToBoolean = typeHierarchy.relationship(predicateItemType, BuiltInAtomicType.BOOLEAN);
        if (relToBoolean != TypeHierarchy.DISJOINT) {
            Label notBoolean = null;
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test boolean value");
            if (relToBoolean != TypeHierarchy.SAME_TYPE && relToBoolean != TypeHierarchy.SUBSUMED_BY) {
                notBoolean = new Label();
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(BooleanValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notBoolean);
            }
            generator.loadLocal(itemVar);
            generator.checkClass(BooleanValue.class);
            generator.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
            generator.storeLocal(resultVar);
            generator.goTo(checkNoMoreItems);
            if (notBoolean != null) {
                generator.mark(notBoolean);
            }
        }

    }

    /**
     * Generate opcodes to test and extract a numeric value from the first item of the predicate
     *
     * @param compiler          the compiler that generates the code
     * @param generator         The generator to generate the byte-codes
     * @param typeHierarchy     the type hierarchy cache of the configuration
     * @param predicateItemType the item-type of the first item of the predicate
     * @param end               label marking the end of the predicate code
     * @param checkNoMoreItems  label to go to once the result is known
     * @param resultVar         local variable in which the result of the test is to be left
     * @param itemVar           local variable containing the first item in the sequence
     */

    private void compileNumericCheck(CompilerService compiler,
                                     Generator generator,
                                     TypeHierarchy typeHierarchy,
                                     ItemType predicateItemType,
                                     LabelInfo end,
                                     LabelInfo checkNoMoreItems,
                                     int resultVar,
                                     int itemVar) {
        // A numeric first item is true only when it equals the context position. The position
        // comes from the context's current iterator and is widened from int to long for
        // NumericValue.compareTo. The value 3 at position 3 compares to 0 and stores true; at
        // position 2 it stores false. Both outcomes jump to checkNoMoreItems.
        int relToNumeric = typeHierarchy.relationship(predicateItemType, BuiltInAtomicType.NUMERIC);
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo isZero = methodInfo.newLabel("isZeroLab");
        if (relToNumeric != TypeHierarchy.DISJOINT) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test numeric value");
            LabelInfo notNumeric = null;
            // When the type only may be numeric, a non-number jumps to notNumeric, which is placed
            // after all numeric code so that it reaches the following check.
            if (relToNumeric != TypeHierarchy.SAME_TYPE && relToNumeric != TypeHierarchy.SUBSUMED_BY) {
                notNumeric = methodInfo.newLabel("notNumeric");
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(NumericValue.class));
                generator.ifFalse(notNumeric);
            }



            // The NaN test is emitted only when the type can include double or float. A NaN never
            // equals a position, so it jumps with the result still false.
            if (typeHierarchy.relationship(predicateItemType, BuiltInAtomicType.DOUBLE) != TypeHierarchy.DISJOINT ||
                    typeHierarchy.relationship(predicateItemType, BuiltInAtomicType.FLOAT) != TypeHierarchy.DISJOINT) {
                // check for NaN
                visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test for NaN");
                generator.loadLocal(itemVar);
                generator.checkClass(AtomicValue.class);
                generator.invokeInstanceMethod(AtomicValue.class, "isNaN");
                // a NaN leaves the result false
                Label notNaN = new Label();
                generator.ifZCmp(Opcodes.IFEQ, notNaN);
                generator.goTo(checkNoMoreItems);
                generator.mark(notNaN);
            }

            generator.loadLocal(itemVar);
            generator.checkClass(NumericValue.class);
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getCurrentIterator");
            generator.invokeInstanceMethod(SequenceIterator.class, "position");
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
            generator.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
            // compareTo returning 0 means the number equals the position, and control branches to
            // isZero to store true.
            generator.ifZCmp(Opcodes.IFEQ, isZero.label());
            generator.push(false);
            generator.storeLocal(resultVar);
            generator.goTo(checkNoMoreItems);
            methodInfo.placeLabel(isZero);
            generator.push(true);
            generator.storeLocal(resultVar);
            generator.goTo(checkNoMoreItems);

            if (notNumeric != null) {
                methodInfo.placeLabel(notNumeric);
            }
        }
    }

    /**
     * Generate opcodes to test and extract a string value from the first item of the predicate
     *
     * @param compiler          the compiler for the stylesheet
     * @param generator         The generator to generate the byte-codes
     * @param typeHierarchy     the type hierarchy cache of the configuration
     * @param predicateItemType the static type of the predicate expression
     * @param checkNoMoreItems  label to go to once the result is known
     * @param resultVar         local variable in which the result of the test is to be left
     * @param itemVar           local variable containing the first item in the sequence
     */

    private void compileStringCheck(CompilerService compiler,
                                    Generator generator,
                                    TypeHierarchy typeHierarchy,
                                    ItemType predicateItemType,
                                    LabelInfo checkNoMoreItems,
                                    int resultVar,
                                    int itemVar) {
        // A string's effective boolean value is true when it is not zero-length, so isZeroLength
        // is negated: "" stores false and "abc" stores true. Non-strings skip to notString when
        // the type is not certainly a string.
        int relToString = typeHierarchy.relationship(predicateItemType, BuiltInAtomicType.STRING);
        if (relToString != TypeHierarchy.DISJOINT) {

            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate: test string value");
            Label notString = null;
            if (relToString != TypeHierarchy.SAME_TYPE && relToString != TypeHierarchy.SUBSUMED_BY) {
                notString = new Label();
                generator.loadLocal(itemVar);
                generator.instanceOf(Type.getType(StringValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notString);
            }
            generator.loadLocal(itemVar);
            generator.checkClass(StringValue.class);
            generator.invokeInstanceMethod(StringValue.class, "isZeroLength");
            generator.not();
            generator.storeLocal(resultVar);
            generator.goTo(checkNoMoreItems);
            if (notString != null) {
                generator.mark(notString);
            }
        }
    }

    /**
     * Generate opcodes to return true if the predicate type is a node, and throw an exception
     * if it is not
     *
     * @param compiler          The compiler for the stylesheet
     * @param generator         The generator to generate the byte-codes
     * @param typeHierarchy     the type hierarchy cache of the configuration
     * @param predicateItemType the static type of the predicate expression
     * @param end               label to go to once the result is known
     * @param error             label of the code that raises the error
     * @param resultVar         local variable in which the result of the test is to be left
     * @param itemVar           local variable containing the first item in the sequence
     */

    private void compileNodeCheck(CompilerService compiler,
                                  Generator generator,
                                  TypeHierarchy typeHierarchy,
                                  ItemType predicateItemType,
                                  LabelInfo end,
                                  LabelInfo error,
                                  int resultVar,
                                  int itemVar) {
        // A sequence starting with a node has effective boolean value true whatever follows, so
        // this helper jumps to end instead of the no-more-items check. A type that is certainly a
        // node stores true unconditionally. When the type only may be a node, a non-node first
        // item goes to error, because items of the types checked earlier have already jumped away.
        int relToNode = typeHierarchy.relationship(predicateItemType, AnyNodeTest.getInstance());
        if (relToNode == TypeHierarchy.SAME_TYPE || relToNode == TypeHierarchy.SUBSUMED_BY) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): node exists");
            generator.push(true);
            generator.storeLocal(resultVar);
            generator.goTo(end);
        } else if (relToNode != TypeHierarchy.DISJOINT) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test node existence");
            generator.loadLocal(itemVar);
            generator.ifNotInstance(NodeInfo.class, error);
            generator.push(true);
            generator.storeLocal(resultVar);
            generator.goTo(end);
        }
    }


    /**
     * Boolean check used by compileToIterator. It stores the first item's boolean value and jumps
     * to end; items that are not booleans skip to notBoolean, which is placed after that jump.
     */
    private void compileBooleanCheck2(CompilerService compiler,
                                      Generator generator,
                                      TypeHierarchy typeHierarchy,
                                      ItemType predicateItemType,
                                      LabelInfo end,
                                      boolean oneOrMoreCheck,
                                      int seqItrVar,
                                      int resultVar,
                                      int itemVar) {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        int relToBoolean = typeHierarchy.relationship(predicateItemType, BuiltInAtomicType.BOOLEAN);
        if (relToBoolean != TypeHierarchy.DISJOINT) {
            LabelInfo notBoolean = null;
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test boolean value2");
            if (relToBoolean != TypeHierarchy.SAME_TYPE && relToBoolean != TypeHierarchy.SUBSUMED_BY) {
                notBoolean = methodInfo.newLabel("notBoolean_compileBooleanCheck2");
                generator.loadLocal(itemVar);
                generator.ifNotInstance(BooleanValue.class, notBoolean);
                generator.loadLocal(itemVar);
                generator.checkClass(BooleanValue.class);
                generator.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
                generator.storeLocal(resultVar);

            } else {
                generator.loadLocal(itemVar);
                generator.checkClass(BooleanValue.class);
                generator.invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
                generator.storeLocal(resultVar);

            }

            // The flag is true only when the predicate may have several items and seqItrVar was
            // written. In that case a second item means (true(), false())-style input, which has
            // no effective boolean value, and ebvError is called.
            if (oneOrMoreCheck) {
                generator.loadLocal(seqItrVar);
                generator.checkClass(SequenceIterator.class);
                generator.invokeInstanceMethod(SequenceIterator.class, "next");
                generator.ifNull(end.label());
                generator.push("sequence of two or more items starting with a boolean value");
                generator.invokeStaticMethod(ExpressionTool.class, "ebvError", String.class);

            }


            generator.goTo(end);
            if (notBoolean != null) {
                methodInfo.placeLabel(notBoolean);
            }
        }

    }

    /**
     * String check used by compileToIterator. The result is the negation of isZeroLength, with the
     * same optional second-item test through seqItrVar: "x" alone gives true, while ("x", "y")
     * goes to ebvError.
     */
    private void compileStringCheck2(CompilerService compiler,
                                     Generator generator,
                                     TypeHierarchy typeHierarchy,
                                     ItemType predicateItemType,
                                     LabelInfo end,
                                     boolean oneOrMoreCheck,
                                     int seqItrVar,
                                     int resultVar,
                                     int firstVar) {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        int relToString = typeHierarchy.relationship(predicateItemType, BuiltInAtomicType.STRING);
        if (relToString != TypeHierarchy.DISJOINT) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate: test string value");
            LabelInfo notString = null;
            if (relToString != TypeHierarchy.SAME_TYPE && relToString != TypeHierarchy.SUBSUMED_BY) {
                notString = methodInfo.newLabel("notString_compileStringCheck2");
                generator.loadLocal(firstVar);
                generator.instanceOf(Type.getType(StringValue.class));
                generator.ifZCmp(Opcodes.IFEQ, notString.label());
            }
            generator.loadLocal(firstVar);
            generator.checkClass(StringValue.class);
            generator.invokeInstanceMethod(StringValue.class, "isZeroLength");
            generator.not();
            generator.storeLocal(resultVar);

            if (oneOrMoreCheck) {
                generator.loadLocal(seqItrVar);
                generator.invokeInstanceMethod(SequenceIterator.class, "next");
                generator.ifNull(end.label());
                generator.push("sequence of two or more items starting with a string value");
                generator.invokeStaticMethod(ExpressionTool.class, "ebvError", String.class);

            } // throw error

            generator.goTo(end);
            if (notString != null) {
                methodInfo.placeLabel(notString);
            }
        }
    }

    /**
     * Unlike compileNodeCheck, a first item that may be a node but is not goes to nextCheck,
     * placed right after. It therefore falls into the boolean and string checks that
     * compileToIterator emits next, instead of failing here. A node stores true and jumps to end
     * without any second-item test.
     */
    private void compileNodeCheck2(CompilerService compiler,
                                   Generator generator,
                                   TypeHierarchy typeHierarchy,
                                   ItemType predicateItemType,
                                   LabelInfo end,
                                   int resultVar,
                                   int itemVar) {
        int relToNode = typeHierarchy.relationship(predicateItemType, AnyNodeTest.getInstance());
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo nextCheck = methodInfo.newLabel("nextcheck");
        if (relToNode == TypeHierarchy.SAME_TYPE || relToNode == TypeHierarchy.SUBSUMED_BY) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): node exists");
            generator.push(true);
            generator.storeLocal(resultVar);
            generator.goTo(end);
        } else if (relToNode != TypeHierarchy.DISJOINT) {
            visitAnnotation(compiler, "FilterExpressionCompiler.compilePredicate(): test node existence");
            generator.loadLocal(itemVar);
            generator.ifNotInstance(NodeInfo.class, nextCheck);
            generator.push(true);
            generator.storeLocal(resultVar);
            generator.goTo(end);
            methodInfo.placeLabel(nextCheck);
        }
    }
}
