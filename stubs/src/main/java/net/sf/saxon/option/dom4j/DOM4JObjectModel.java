// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. A plain stand-in for the DOM4J object model: it registers under the model's
// URI and recognizes no node, source or result.

package net.sf.saxon.option.dom4j;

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
 * Stand-in for the DOM4J external object model. The tree adapters that would wrap DOM4J nodes
 * are not part of this build, so every conversion asked of this model is declined (null or false),
 * and the configuration goes on to the other registered models.
 */

public class DOM4JObjectModel implements ExternalObjectModel {

    private static final DOM4JObjectModel THE_INSTANCE = new DOM4JObjectModel();

    public static DOM4JObjectModel getInstance() {
        return THE_INSTANCE;
    }

    public DOM4JObjectModel() {
    }

    public String getIdentifyingURI() {
        return NamespaceConstant.OBJECT_MODEL_DOM4J;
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
