// Stand-in written for this project: the common part of the plain stand-ins for the external
// object models (axiom, dom4j, jdom, jdom2, xom), which recognize no node, source or result.

package net.sf.saxon.option;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.lib.ExternalObjectModel;
import net.sf.saxon.om.NodeInfo;

/**
 * An external object model whose tree adapters are not part of this build: it registers under the
 * model's URI, and every conversion asked of it is declined (null or false), so the configuration
 * goes on to the other registered models.
 */

public abstract class DecliningObjectModel implements ExternalObjectModel {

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
