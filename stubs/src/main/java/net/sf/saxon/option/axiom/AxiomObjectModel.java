// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. A plain stand-in for the Apache Axiom object model: it registers under the model's
// URI and recognizes no node, source or result.

package net.sf.saxon.option.axiom;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.option.DecliningObjectModel;

/**
 * Stand-in for the Apache Axiom external object model. The tree adapters that would wrap its nodes
 * are not part of this build, so it declines every conversion.
 */

public class AxiomObjectModel extends DecliningObjectModel {

    private static final AxiomObjectModel THE_INSTANCE = new AxiomObjectModel();

    public static AxiomObjectModel getInstance() {
        return THE_INSTANCE;
    }

    public AxiomObjectModel() {
    }

    public String getIdentifyingURI() {
        return NamespaceConstant.OBJECT_MODEL_AXIOM;
    }
}
