// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. A plain stand-in for the JDOM2 object model: it registers under the model's
// URI and recognizes no node, source or result.

package net.sf.saxon.option.jdom2;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.lib.ExternalObjectModel;
import net.sf.saxon.om.NodeInfo;

/**
 * Stand-in for the JDOM2 external object model. The tree adapters that would wrap JDOM2 nodes
 * are not part of this build, so every conversion asked of this model is declined (null or false),
 * and the configuration goes on to the other registered models.
 */

public class JDOM2ObjectModel implements ExternalObjectModel {

    private static final JDOM2ObjectModel THE_INSTANCE = new JDOM2ObjectModel();

    public static JDOM2ObjectModel getInstance() {
        return THE_INSTANCE;
    }

    public JDOM2ObjectModel() {
    }

    public String getIdentifyingURI() {
        return "http://jdom.org/jaxp/xpath/jdom2";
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
