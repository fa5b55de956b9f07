package com.welromex.bytecode.util;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.util.TraceClassVisitor;
import org.objectweb.asm.util.TraceMethodVisitor;

import java.io.PrintWriter;

/**
 * A ClassVisitor that prints the ASM calls made to generate a class.
 *
 * Modifications in this Saxon version allow labels to be augmented with names
 */

public class AnnotatedTraceClassVisitor extends TraceClassVisitor {

    /**
     * Constructs a new {@link TraceClassVisitor}.
     * @param cv the class visitor to which this visitor delegates calls. May
     *      be <tt>null</tt>.
     * @param pw the print writer to be used to print the class.
     */
    public AnnotatedTraceClassVisitor(final ClassVisitor cv,
                              final PrintWriter pw) {
        // With a null cv, calls are only printed and are not forwarded to any other visitor.
        super(cv, pw);
    }

    /**
     * Swaps in the annotated method visitor so that each method's labels are printed with their
     * names.
     */
    @Override
    protected TraceMethodVisitor createTraceMethodVisitor() {
        return new AnnotatedTraceMethodVisitor();
    }

}
