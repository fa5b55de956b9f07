package com.welromex.bytecode.util;

/**
 * Sometimes the message string is already available on the stack by the time one of the Message instructions is
 * to be executed. In this case the MessageFromStack singleton can be used
 */
public class MessageFromStack implements MessageBuilder {

   /**
    * Stateless, so one shared instance serves every caller.
    */
   private static MessageFromStack THE_INSTANCE = new MessageFromStack();
    
   public static MessageFromStack getInstance()  {
       return THE_INSTANCE;
   }
   private MessageFromStack(){}
    
    /**
     * Emits nothing, because the message string is already on the stack.
     */
    public void buildMessage() {
        // intentionally blank
    }
}
