// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. A plain stand-in for the DOM4J object model: it registers under the model's
// URI and recognizes no node, source or result.

package net.sf.saxon.option.dom4j;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.option.DecliningObjectModel;

/**
 * Stand-in for the DOM4J external object model. The tree adapters that would wrap its nodes
 * are not part of this build, so it declines every conversion.
 */

public class DOM4JObjectModel extends DecliningObjectModel {

    private static final DOM4JObjectModel THE_INSTANCE = new DOM4JObjectModel();

    public static DOM4JObjectModel getInstance() {
        return THE_INSTANCE;
    }

    public DOM4JObjectModel() {
    }

    public String getIdentifyingURI() {
        return NamespaceConstant.OBJECT_MODEL_DOM4J;
    }
}
