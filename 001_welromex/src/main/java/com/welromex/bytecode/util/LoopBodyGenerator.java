package com.welromex.bytecode.util;

import net.sf.saxon.om.Item;

/**
 * An abstract class for loop-body generation
 */
public abstract class LoopBodyGenerator {

    /**
     * Define the logic of the loop body.
     * 
     * @param compiler the CompilerService
     * @throws CannotCompileException if the loop body cannot be compiled
     */
    public abstract void generateLoopBody(CompilerService compiler) throws CannotCompileException;

    /**
     * Item by default; subclasses can narrow the class expected for the current item.
     */
    public Class getExpectedItemClass() {
        return Item.class;
    }
    
    /**
     * Defaults to false; subclasses return true when the body generates little code.
     */
    public boolean isSmallAmountOfCode(){return false; }
    
}
