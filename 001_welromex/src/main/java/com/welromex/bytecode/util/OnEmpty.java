package com.welromex.bytecode.util;

import java.util.Stack;

/**
 * Strategy deciding what code to generate when a source sequence is empty.
 */
public  abstract class OnEmpty {
    public static final OnEmpty RETURN_EMPTY_STRING = new ReturnEmptyString();
    public static final OnEmpty RETURN_NULL = new ReturnNull();
    public abstract void generate(Generator ga);

    public static class ReturnEmptyString extends OnEmpty{
        @Override
        public void generate(Generator ga) {
            // Leaves a zero-length string on the stack as the result.
            ga.push("");
        }
    }    
    public static class ReturnNull extends OnEmpty{
        @Override
        public void generate(Generator ga) {
            ga.pushNull();
        }
    }

    /**
     * An OnEmpty option which unwinds the operand stack and then jumps to a label.
     */
    public static class UnwindAndJump extends OnEmpty{
        LabelInfo label;
        /**
         * Types of values pushed so far, bottom first; shared with the caller, not copied, so
         * later changes made by the caller are seen.
         */
        Stack<Class> theUnwindStack;

        /**
         * Create an unwind-and-jump option.
         * 
         * @param unwindStack a stack giving the types of the objects that are currently on the stack
         * and need to be removed before jumping to the label. This is the stack that exists at startup;
         * clients must take care not to change this stack.
         * @param label the label to receive control when the source sequence is empty
         */
        public UnwindAndJump(Stack<Class> unwindStack, LabelInfo label){
            this.label = label;
            theUnwindStack = unwindStack;    
        }
        
        /**
         * Create an unwind-and-jump option. The unwind stack is
         * initially null. Clients increase the size of the stack using the getUnwindStack method.
         * 
         * @param label the label to receive control when the source sequence is empty
         */
        public UnwindAndJump(LabelInfo label){
            this.label = label;
            theUnwindStack = null;
        }

        @Override
        public void generate(Generator ga){
            if (theUnwindStack != null){
                // Pops from the top of the stack down; long and double take two stack words, so
                // they need pop2.
                for(int i=theUnwindStack.size()-1; i >= 0; i--){
                    Class type = theUnwindStack.get(i);
                    if (type == double.class || type == long.class){
                        ga.pop2();                        
                    } else {
                        ga.pop();
                    }
                }
            }

            // Leaves the operand stack as it was below the unwound values before jumping to the
            // label.
            ga.goTo(label);
        }

        public LabelInfo getLabel(){
            return label;
        }
        /**
         * Get the Stack
         * @return the unwind stack
         */
        public Stack<Class> getUnwindStack(){
            if(theUnwindStack == null){
                // Created lazily so callers can push types after construction; a null stack means
                // nothing to unwind.
                theUnwindStack = new Stack<Class>();
            }
            return theUnwindStack;
        }
        
    }

}
