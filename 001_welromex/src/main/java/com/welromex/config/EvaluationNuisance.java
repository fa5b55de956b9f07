/*
 * Wraps the next receiver in the pipeline and rewrites each text chunk so an asterisk follows
 * every tenth character; other events go through the proxy to that receiver.
 */
package com.welromex.config;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * Inserts an asterisk after every tenth character of text content passed down the pipeline.
 */

public class EvaluationNuisance extends ProxyReceiver {

    public EvaluationNuisance(Receiver next) {
        super(next);
    }
    
    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        FastStringBuffer fsb = new FastStringBuffer(chars.length());
        for (int i=0; i<chars.length(); i++) {
            fsb.append(chars.charAt(i));
            // Counting restarts on each call, so a 25-character chunk gets asterisks after indices
            // 9 and 19, giving 27 characters.
            if (i % 10 == 9) {
                fsb.append('*');
            }
        }
        super.characters(fsb, locationId, properties);
    }

}
