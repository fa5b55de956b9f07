// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. A plain stand-in for the Apache Axiom object model: it registers under the model's
// URI and recognizes no node, source or result.

package net.sf.saxon.option.axiom;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.ExternalObjectModel;
import net.sf.saxon.om.NodeInfo;

/**
 * Stand-in for the Apache Axiom external object model. The tree adapters that would wrap Apache Axiom nodes
 * are not part of this build, so every conversion asked of this model is declined (null or false),
 * and the configuration goes on to the other registered models.
 */

public class AxiomObjectModel implements ExternalObjectModel {

    private static final AxiomObjectModel THE_INSTANCE = new AxiomObjectModel();

    public static AxiomObjectModel getInstance() {
        return THE_INSTANCE;
    }

    public AxiomObjectModel() {
    }

    public String getIdentifyingURI() {
        return NamespaceConstant.OBJECT_MODEL_AXIOM;
    }

    public PJConverter getPJConverter(Class targetClass) {
        return null;
    }

    public JPConverter getJPConverter(Class sourceClass, Configuration config) {
        return null;
    }

    public PJConverter getNodeListCreator(Object node) {
        return null;
    }

    public Receiver getDocumentBuilder(Result result) {
        return null;
    }

    public boolean sendSource(Source source, Receiver receiver) {
        return false;
    }

    public NodeInfo unravel(Source source, Configuration config) {
        return null;
    }
}
