package com.welromex.bytecode.util;

import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * The GeneratedMethodInfo object holds information about the method being currently generated,
 * especially the stacks of information that track context variable and sequence receiver
 * allocations, plus labels (including xsl:iterate loop and break labels and the tail-call label)
 * and local variable slots. It also holds a reference to the current generator for byte code.
 */

public class GeneratedMethodInfo {

    /**
     * Information about a context variable, as each expression can work with
     * a known or an unknown variable
     */

    private static class ContextVariableInfo {
        /**
         * Local variable slot holding the context for the expression currently being generated.
         */
        public int contextVariablePosition;
        /**
         * True when the context is a method argument rather than a local that the generated code
         * created.
         */
        public boolean contextIsArgument;
    }

    /**
     * Information about a sequence receiver, as a sequence receiver can either
     * be initialized or not
     */

    private static class SequenceReceiverInfo {
        /**
         * Local variable slot of the receiver, or -1 if it has not been allocated.
         */
        public int receiverPosition;
    }

    // Structure holding information about a local variable slot in the method being generated.

    public static class LocalSlotInfo {

        /**
         * A slot with inUse false can be reused by allocateLocal, but only for exactly the same
         * Class.
         */
        public boolean inUse;
        public Class theClass;
        public int slotNumber;
    }

    /**
     * debug control
     */
    public boolean debug;

    /**
     * LabelInfo for tail-call loops
     */
    private LabelInfo tailCallLabel = null;

    /**
     * Stack of context variable info
     */
    private Stack<ContextVariableInfo> contextVariableStack = new Stack<>();

    /**
     * Stack of sequence receiver info
     */
    private Stack<SequenceReceiverInfo> sequenceReceiverStack = new Stack<>();

    /**
     * Set of LabelInfo in the method
     */
    public Set<LabelInfo> labelMap = new HashSet<>();

    /**
     * List of local variable slots in the method
     */
    public List<LocalSlotInfo> slotList = new ArrayList<>(20);

    /**
     * Stack of xsl:iterate loop labels
     */
    private Stack<LabelInfo> xslIterateLoopLabelStack = new Stack<>();

    /**
     * Stack of xsl:iterate break labels
     */
    private Stack<LabelInfo> xslIterateBreakLabelStack = new Stack<>();

    /**
     * PUSH information about whether the context variable of the expression
     * is known or unknown
     *
     * @param receiverPosition local variable number
     * @param isArgument       true if the context variable is passed as an argument
     */

    public void pushContextVariableInfo(int receiverPosition, boolean isArgument) {
        // Every push must be matched by popContextVariableInfo; getters read only the top entry of
        // the stack.
        ContextVariableInfo cs = new ContextVariableInfo();
        cs.contextVariablePosition = receiverPosition;
        cs.contextIsArgument = isArgument;
        contextVariableStack.push(cs);
    }

    /**
     * PUSH information about whether the sequence receiver of the expression
     * is allocated of unallocated
     *
     * @param receiverPosition local variable number, or -1 if unallocated
     */

    public void pushSequenceReceiverInfo(int receiverPosition) {
        SequenceReceiverInfo cs = new SequenceReceiverInfo();
        cs.receiverPosition = receiverPosition;
        sequenceReceiverStack.push(cs);
    }

    /**
     * POP the context variable stack
     */

    public void popContextVariableInfo() {
        // Throws EmptyStackException if it is called more often than the matching push.
        contextVariableStack.pop();
    }

    /**
     * POP the previous sequence receiver
     */

    public void popSequenceReceiverInfo() {
        sequenceReceiverStack.pop();
    }

    /**
     * Get the local variable position holding the context
     *
     * @return the position of the context variable
     */

    public int getContextVariablePosition() {
        // Throws EmptyStackException if nothing has been pushed.
        return contextVariableStack.peek().contextVariablePosition;
    }

    /**
     * Get the local variable for the sequence receiver
     *
     * @return position of the local variable holding the sequence receiver
     */

    public int getSequenceReceiverPosition() {
        return sequenceReceiverStack.peek().receiverPosition;
    }

    /**
     * Test whether the sequence receiver variable has been initialized or not.
     *
     * @return true if the sequence receiver variable is initialized, else false.
     */
    public boolean isSequenceReceiverInitialized() {
        // Reads the bottom of the stack, not the top, so the answer depends only on the outermost
        // receiver pushed for this method.
        return sequenceReceiverStack.get(0).receiverPosition != -1;
    }


    /**
     * Test whether the context variable is passed as an argument
     *
     * @return true if the context variable is passed as an argument
     */

    public boolean isContextVariableAnArgument() {
        return contextVariableStack.peek().contextIsArgument;
    }

    /**
     * Create a label object and insert it in the Labels map. This does not write byte code!
     *
     * @param name - the name of the label to be stored in the table
     * @return the labelInfo object
     */

    public LabelInfo newLabel(String name) {
        LabelInfo labelInfo = new LabelInfo();
        labelInfo.name = name;
        // A NamedLabel is used so that AnnotatedTraceMethodVisitor can print this name.
        labelInfo.theLabel = new NamedLabel();
        labelInfo.theLabel.setName(name);
        // Registered here so that checkLabels() can later find labels that were used but never
        // placed.
        labelMap.add(labelInfo);
        return labelInfo;
    }


    /**
     * Mark the position of the label object and set its marked attribute true.
     * This will generate a TRACE_POINT bytecode if the debug flag is set
     *
     * @param labelInfo the object holding all the information about the label
     */

    public void placeLabel(LabelInfo labelInfo) {
        // A label can be marked only once; a second mark would give two targets for the same
        // jumps.
        if (labelInfo.isMarked) {
            throw new AssertionError("The Label: " + labelInfo.name + " has already been marked");
        }
        labelInfo.isMarked = true;
        currentGenerator.mark(labelInfo.theLabel);
        generateTracePoint(labelInfo.name);
    }

    /**
     * Create and mark a label
     *
     * @param name the name of the label
     * @return the new LabelInfo item
     */

    public LabelInfo placeNewLabel(String name) {
        LabelInfo label = newLabel(name);
        placeLabel(label);
        return label;
    }


    /**
     * Check all labels are resolved: every label that has been used must also have been marked.
     */

    public void checkLabels() {
        for (LabelInfo labelInfo : labelMap) {
            // An unused label that was never marked is allowed; only a jump to a position that was
            // never placed is an error.
            if (labelInfo.isUsed() && !labelInfo.isMarked) {
                throw new AssertionError("The Label: " + labelInfo.name + " has been used but not marked");
            }
        }
    }


    /**
     * This represents the Java Stack used for storing information about the current active
     * binding xsl:iterate loops and labels
     *
     * @return a Stack of LabelInfo items pointing at the start of the active loop
     */

    public Stack<LabelInfo> getXslIterateLoopLabelStack() {
        return xslIterateLoopLabelStack;
    }

    /**
     * This represents the Java Stack used for storing information about the current active
     * binding xsl:iterate loops and labels.
     *
     * @return a Stack of LabelInfo items pointing at the label for the break statement in the active loop
     */

    public Stack<LabelInfo> getXslIterateBreakLabelStack() {
        return xslIterateBreakLabelStack;
    }


    /**
     * Allocate a new local variable slot
     *
     * @param theClass the required type of the variable
     * @return the allocated local variable number
     */

    public int allocateLocal(Class theClass) {
        // see if there is currently the required type that is unallocated
        for (LocalSlotInfo slot : slotList) {
            // Matching is on the exact Class, so a free slot of a supertype or subtype is not
            // reused.
            if (slot.theClass == theClass && !slot.inUse) {
                slot.inUse = true;
                return slot.slotNumber;
            }
        }
        // else allocate a new slot and record the details
        int local = currentGenerator.newLocal(Type.getType(theClass));
        LocalSlotInfo slot = new LocalSlotInfo();
        slot.theClass = theClass;
        slot.inUse = true;
        slot.slotNumber = local;
        slotList.add(slot);
        return local;
    }

    /**
     * Declare a slot as no longer being used.
     * If this is not done, each time the slot is declared, a new slot will be allocated
     * @param slotNumber the local variable slot to be released.
     */

    public void releaseLocal(int slotNumber) {
        for (LocalSlotInfo slot : slotList) {
            // An unknown slot number is silently ignored.
            if (slot.slotNumber == slotNumber) {
                slot.inUse = false;
                return;
            }
        }
    }

    /**
     * Generate a TRACE_POINT bytecode, this will only happen if the debug flag is set
     *
     * @param labelName - the name of the label (not used in the generated trace call)
     */

    private void generateTracePoint(String labelName) {
        if (debug) {
            // The counter is static and shared across all generated methods, so trace numbers go
            // on rising from one class to the next.
            currentGenerator.push(CompilerService.tracePoint++);
            currentGenerator.invokeStaticMethod(ByteCodeTrace.class, "trace", int.class);
        }
    }

    /**
     * The current generator for producing byte code
     */

    public Generator currentGenerator;

    /**
     * Set label identifying start of a tail call loop
     * @param label the label identifying start of tail call loop
     */

    public void setTailCallLabel(LabelInfo label) {
        tailCallLabel = label;
    }

    /**
     * Deliver label identifying start of a tail call loop
     * @return the label identifying start of tail call loop
     */

    public LabelInfo getTailCallLabel() {
        return tailCallLabel;
    }

}
