package com.welromex.bytecode.util;

import org.objectweb.asm.Label;

/**
 * An ASM Label that carries a name, so that a trace of the generated code
 * (AnnotatedTraceMethodVisitor) can show it. A name starting with "%" is a comment.
 */
public class NamedLabel extends Label {

    /**
     * Null until setName() is called; ASM itself never reads this field.
     */
    private String name;

    public NamedLabel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
