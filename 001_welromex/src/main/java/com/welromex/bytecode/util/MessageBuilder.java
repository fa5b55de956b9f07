package com.welromex.bytecode.util;

/**
 * Generates bytecode that leaves a message string on the operand stack.
 */
public interface MessageBuilder {

    /**
     * Build the message
     */
    public void buildMessage();
}
