// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. A plain stand-in for the JDOM2 object model: it registers under the model's
// URI and recognizes no node, source or result.

package net.sf.saxon.option.jdom2;

import net.sf.saxon.option.DecliningObjectModel;

/**
 * Stand-in for the JDOM2 external object model. The tree adapters that would wrap its nodes
 * are not part of this build, so it declines every conversion.
 */

public class JDOM2ObjectModel extends DecliningObjectModel {

    private static final JDOM2ObjectModel THE_INSTANCE = new JDOM2ObjectModel();

    public static JDOM2ObjectModel getInstance() {
        return THE_INSTANCE;
    }

    public JDOM2ObjectModel() {
    }

    public String getIdentifyingURI() {
        return "http://jdom.org/jaxp/xpath/jdom2";
    }
}
