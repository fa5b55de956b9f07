/*
 * Emits bytecode that leaves one String on the operand stack: the prefix, then the value held in a
 * local variable slot, then the suffix; buildMessage writes through the Generator given at
 * construction.
 */
package com.welromex.bytecode.util;

import org.objectweb.asm.Type;

public class MessageTemplate implements MessageBuilder{
        Generator ga;
        String prefixStr = null;
        String suffixStr = null;
        /**
         * Slot of a local variable; Generator.loadLocal throws IllegalArgumentException for slots
         * below firstLocal, so parameters cannot be used.
         */
        int instanceVar;
        public MessageTemplate(Generator ga, String prefix, int value, String suffix){
            instanceVar = value;
            prefixStr = prefix;
            suffixStr = suffix;
            this.ga = ga;
        }
        
        /**
         * Build the message
         */
        public void buildMessage(){
            ga.newInstance(Type.getType(StringBuilder.class));                     
            // The constructor call consumes this copy, leaving one initialised builder on the
            // stack.
            ga.dup();
            ga.push(prefixStr);
            ga.invokeConstructor(StringBuilder.class, String.class);
            ga.loadLocal(instanceVar);
            // The local must hold a CharSequence; append returns the same builder, so one builder
            // stays on the stack.
            ga.invokeInstanceMethod(StringBuilder.class, "append", CharSequence.class);
            ga.push(suffixStr);
            ga.invokeInstanceMethod(StringBuilder.class, "append", String.class);
            ga.invokeInstanceMethod(StringBuilder.class, "toString");
        }
        
    }
