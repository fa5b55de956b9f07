// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. A plain stand-in for the JDOM object model: it registers under the model's
// URI and recognizes no node, source or result.

package net.sf.saxon.option.jdom;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.option.DecliningObjectModel;

/**
 * Stand-in for the JDOM external object model. The tree adapters that would wrap its nodes
 * are not part of this build, so it declines every conversion.
 */

public class JDOMObjectModel extends DecliningObjectModel {

    private static final JDOMObjectModel THE_INSTANCE = new JDOMObjectModel();

    public static JDOMObjectModel getInstance() {
        return THE_INSTANCE;
    }

    public JDOMObjectModel() {
    }

    public String getIdentifyingURI() {
        return NamespaceConstant.OBJECT_MODEL_JDOM;
    }
}
