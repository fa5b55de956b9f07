package com.welromex.bytecode.util;

/**
 * Wraps a NamedLabel with flags recording whether it has been referenced and whether it has been
 * placed.
 */
public class LabelInfo {
    
    NamedLabel theLabel;
    String name;
    boolean isUsed = false;
    boolean isMarked = false;

    /**
     * Get the label, marking it as being in use
     * 
     * @return the label
     */
    public NamedLabel label() {
        // Fetching the label counts as a use, so even a call made only to inspect it sets isUsed.
        isUsed = true;
        return theLabel;
    }
    
    /**
     * Indicate whether the label is actually in use
     * @return true if the label is in use
     */
    public boolean isUsed() {
        return isUsed;
    }
}
