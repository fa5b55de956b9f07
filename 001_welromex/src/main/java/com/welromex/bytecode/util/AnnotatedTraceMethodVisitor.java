package com.welromex.bytecode.util;

import org.objectweb.asm.Label;
import org.objectweb.asm.util.TraceMethodVisitor;

/**
 * A MethodVisitor that prints the ASM calls it visits.
 *
 * modified in Saxon to allow labels to be given names
 */

public class AnnotatedTraceMethodVisitor extends TraceMethodVisitor {

    public AnnotatedTraceMethodVisitor() {
        // A single-space indent before each label replaces the default indent used by the base
        // printer.
        ltab = " ";
    }

    @Override
    protected void appendLabel(Label l) {
        // The name is cached on first use, so a label keeps the same printed name every time it
        // appears.
        String name = (String) labelNames.get(l);
        if (name == null) {
            // The numeric suffix is the count of names already given out, so the names are unique
            // in the order labels are first seen, such as L0, L1.
            name = "L" + labelNames.size();
            if (l instanceof NamedLabel) {
                String labelName = ((NamedLabel)l).getName();
                // A leading '%' puts the given name first: "%loop" becomes "loop_3", whereas
                // "loop" becomes "L3_loop".
                if (labelName.startsWith("%")) {
                    name = labelName.substring(1) + "_" + labelNames.size();
                } else {
                    name = name + "_" + labelName;
                }
            }
            labelNames.put(l, name);
        }
        buf.append(name);
    }

}
