// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. A plain stand-in for the XOM object model: it registers under the model's
// URI and recognizes no node, source or result.

package net.sf.saxon.option.xom;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.option.DecliningObjectModel;

/**
 * Stand-in for the XOM external object model. The tree adapters that would wrap its nodes
 * are not part of this build, so it declines every conversion.
 */

public class XOMObjectModel extends DecliningObjectModel {

    /**
     * Real Saxon wraps XOM nodes; this stub declines all.
     */
    private static final XOMObjectModel THE_INSTANCE = new XOMObjectModel();

    public static XOMObjectModel getInstance() {
        return THE_INSTANCE;
    }

    public XOMObjectModel() {
    }

    public String getIdentifyingURI() {
        return NamespaceConstant.OBJECT_MODEL_XOM;
    }
}
