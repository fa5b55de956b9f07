package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.tree.iter.EmptyIterator;

public class ChooseCompiler extends ToIteratorCompiler {
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ChooseCompiler-Itr");

        // label to jump to the end of 'choose'
        LabelInfo end = methodInfo.newLabel("endChoose");

       // Conditions and actions are parallel arrays; action i runs when condition i is the first
       // one to be true.
       Expression[] conditions = choose.getConditions();

        boolean needsOtherwise = true;

        // loop over each case in 'choose'
        for (int i = 0; i < conditions.length; i++) {
            Expression test = conditions[i];

            // a final condition that is the constant true() is an 'otherwise' branch
            LabelInfo notTestPassed = null;
            // Only a last condition that is the constant true() counts as otherwise; a true()
            // earlier in the list is still compiled as a test.
            if (i == conditions.length - 1 && Literal.isConstantBoolean(test, true)) {
                // it's 'otherwise'. it must be the last case label
                needsOtherwise = false;
            } else {
                // create a label for 'test failed' (ie, this case will not be executed)
                notTestPassed = methodInfo.newLabel("notTrue" + i);
                // evaluate 'test'
                compiler.compileToBoolean(test);
                // if 'test' evaluates to false, jump to the next case label
                ga.ifZCmp(Opcodes.IFEQ, notTestPassed.label());
            }

            visitAnnotation(compiler, "when " + test.toString());
            compiler.compileToIterator(choose.getActions()[i]);

            // jump to the end of 'choose'
            ga.goTo(end);

            if (notTestPassed != null) {
                // place the 'not this case' label
                methodInfo.placeLabel(notTestPassed);
                // Ties the false branch to the source line of its test, for debugging.
                ga.visitLineNumber(test.getLineNumber(), notTestPassed.label());
                visitAnnotation(compiler, "when not " + test.toString());

            }
        }

        if (needsOtherwise) {
            // With no otherwise branch, falling through every test yields an empty iterator, so
            // the stack is consistent at the end label.
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
        }

        // place the 'end of choose' label
        methodInfo.placeLabel(end);
    }

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ChooseCompiler-Item");

        // label to jump to the end of 'choose'
        LabelInfo end = methodInfo.newLabel("endChoose");

       Expression[] conditions = choose.getConditions();

        boolean needsOtherwise = true;

        // loop over each case in 'choose'
        for (int i = 0; i < conditions.length; i++) {
            Expression test = conditions[i];

            // a final condition that is the constant true() is an 'otherwise' branch
            LabelInfo notTestPassed = null;
            if (i == conditions.length - 1 && Literal.isConstantBoolean(test, true)) {
                // it's 'otherwise'. it must be the last case label
                needsOtherwise = false;
            } else {
                // create a label for 'test failed' (ie, this case will not be executed)
                notTestPassed = methodInfo.newLabel("notTrue" + i);
                // evaluate 'test'
                compiler.compileToBoolean(test);
                // if 'test' evaluates to false, jump to the next case label
                ga.ifFalse(notTestPassed);
            }

            compiler.compileToItem(choose.getActions()[i]);

       // jump to the end of 'choose'
            if (i != conditions.length - 1 || needsOtherwise) {
                ga.goTo(end);
            }

            if (notTestPassed != null) {
                // place the 'not this case' label
                methodInfo.placeLabel(notTestPassed);
            }
        }

        if (needsOtherwise) {
            // Null stands for the empty sequence when no branch is taken.
            ga.pushNull();
        }

        // place the 'end of choose' label
        methodInfo.placeLabel(end);

    }

    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ChooseCompiler-Boolean");

        // label to jump to the end of 'choose'
        LabelInfo end = methodInfo.newLabel("endChoose");

        Expression[] conditions = choose.getConditions();

        boolean needsOtherwise = true;

        // loop over each case in 'choose'
        for (int i = 0; i < conditions.length; i++) {
            Expression test = conditions[i];

            // a final condition that is the constant true() is an 'otherwise' branch
            LabelInfo notTestPassed = null;
            if (i == conditions.length - 1 && Literal.isConstantBoolean(test, true)) {
                // it's 'otherwise'. it must be the last case label
                needsOtherwise = false;
            } else {
                // create a label for 'test failed' (ie, this case will not be executed)
                notTestPassed = methodInfo.newLabel("notTrue" + i);
                // evaluate 'test'
                compiler.compileToBoolean(test);
                // if 'test' evaluates to false, jump to the next case label
                ga.ifZCmp(Opcodes.IFEQ, notTestPassed.label());
            }

          compiler.compileToBoolean(choose.getActions()[i]);

       // jump to the end of 'choose'
        ga.goTo(end);

           if (notTestPassed != null) {
             // place the 'not this case' label
               methodInfo.placeLabel(notTestPassed);
             }           
        }

        if (needsOtherwise) {
            // With no branch taken the result is false, matching the effective boolean value of an
            // empty sequence.
            ga.push(false);
        }



        // place the 'end of choose' label
        methodInfo.placeLabel(end);
    }

    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        Choose choose = (Choose) expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ChooseCompiler-Boolean");

        // label to jump to the end of 'choose'
        LabelInfo end = methodInfo.newLabel("endChoose");

        Expression[] conditions = choose.getConditions();

        boolean needsOtherwise = true;

        // loop over each case in 'choose'
        for (int i = 0; i < conditions.length; i++) {
            Expression test = conditions[i];

            // a final condition that is the constant true() is an 'otherwise' branch
            LabelInfo notTestPassed = null;
            if (i == conditions.length - 1 && Literal.isConstantBoolean(test, true)) {
                // it's 'otherwise'. it must be the last case label
                needsOtherwise = false;
            } else {
                // create a label for 'test failed' (ie, this case will not be executed)
                notTestPassed = methodInfo.newLabel("notTrue" + i);
                // evaluate 'test'
                compiler.compileToBoolean(test);
                // if 'test' evaluates to false, jump to the next case label
                ga.ifZCmp(Opcodes.IFEQ, notTestPassed.label());
            }

          compiler.compileToPrimitive(choose.getActions()[i], requiredClass, onEmpty);

       // jump to the end of 'choose'
        ga.goTo(end);

           if (notTestPassed != null) {
             // place the 'not this case' label
               methodInfo.placeLabel(notTestPassed);
             }           
        }

        if (needsOtherwise) {
            compiler.compileToPrimitive(Literal.makeEmptySequence(), requiredClass, onEmpty);
        }



        // place the 'end of choose' label
        methodInfo.placeLabel(end);
}


    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Choose choose = (Choose) expression;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ChooseCompiler-Push");

        // label to jump to the end of 'choose'
        LabelInfo end = methodInfo.newLabel("endChoose");

       Expression[] conditions = choose.getConditions();

        // loop over each case in 'choose'
        for (int i = 0; i < conditions.length; i++) {
            Expression test = conditions[i];

            // a final condition that is the constant true() is an 'otherwise' branch
            LabelInfo notTestPassed = null;
            // In push mode, when no branch matches, nothing is pushed and nothing needs to be left
            // on the stack.
            if (i == conditions.length - 1 && Literal.isConstantBoolean(test, true)) {
                // it's 'otherwise'. it must be the last case label
            } else {
                // create a label for 'test failed' (ie, this case will not be executed)
                notTestPassed = methodInfo.newLabel("notTrue" + i);
                // evaluate 'test'
                compiler.compileToBoolean(test);
                // if 'test' evaluates to false, jump to the next case label
                ga.ifZCmp(Opcodes.IFEQ, notTestPassed.label());
            }

            compiler.compileToPush(choose.getActions()[i]);

       // jump to the end of 'choose'
               ga.goTo(end);

           if (notTestPassed != null) {
             // place the 'not this case' label
               methodInfo.placeLabel(notTestPassed);
             }           
        }

        // place the 'end of choose' label
        methodInfo.placeLabel(end);

    }
}
