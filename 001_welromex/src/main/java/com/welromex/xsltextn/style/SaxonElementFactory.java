package com.welromex.xsltextn.style;

import com.welromex.xsltextn.ExtensionElementFactory;
import com.welromex.xslt3.style.XSLBreak;
import com.welromex.xslt3.style.XSLCatch;
import com.welromex.xslt3.style.XSLIterate;
import com.welromex.xslt3.style.XSLNextIteration;
import com.welromex.xslt3.style.XSLOnCompletion;
import com.welromex.xslt3.style.XSLTry;

import java.util.HashMap;

/**
 * The factory for the extension instructions in the namespace http://saxon.sf.net/, which the
 * configurations declare as an extension element namespace. These instructions make the
 * iteration and error-recovery instructions of XSLT 3.0 available to a stylesheet of an earlier
 * version, under the same local names in the saxon: namespace (for example saxon:iterate with
 * saxon:break, saxon:next-iteration and saxon:on-completion; saxon:try with saxon:catch).
 */

public class SaxonElementFactory implements ExtensionElementFactory {

    /**
     * Shared by every instance. It is filled once in the static initializer and afterwards only
     * read, by getExtensionClass.
     */
    private static HashMap<String, Class> classes = new HashMap<String, Class>(10);

    static {
        // Keys are bare local names with no prefix. Lookup is exact and case-sensitive, as for any
        // HashMap of strings.
        classes.put("iterate", XSLIterate.class);
        classes.put("break", XSLBreak.class);
        classes.put("next-iteration", XSLNextIteration.class);
        classes.put("on-completion", XSLOnCompletion.class);
        classes.put("try", XSLTry.class);
        classes.put("catch", XSLCatch.class);
    }

    public SaxonElementFactory() {
    }

    /**
     * Identify the class that implements a given extension element.
     * @param localname the local name of the extension element
     * @return the StyleElement class for the instruction, or null if the local name is not a
     * saxon: extension instruction
     */

    public Class getExtensionClass(String localname) {
        // Any other local name gives null, which the interface reserves for an element that is not
        // a known extension.
        return classes.get(localname);
    }
}
