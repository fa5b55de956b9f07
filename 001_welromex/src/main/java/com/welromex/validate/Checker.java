package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
  A Receiver whose event methods do nothing by default; subclasses override
  the events they need to check.
*/


public abstract class Checker implements Receiver {

    /**
     * Null until setPipelineConfiguration() is called. getConfiguration() dereferences it, so it
     * must not be called earlier.
     */
    private PipelineConfiguration pipe;
    private String systemId;

    /**
     * Every event method is a no-op, so a subclass overrides only the events it inspects.
     */
    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, int locationId, int properties) throws XPathException {}

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {}

    public void close()	throws XPathException {}

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {}

    public void endDocument() throws XPathException {}

    public void endElement() throws XPathException {}

    /**
	 * Get the Configuration
	 * @return the Configuration
	 */

	public Configuration getConfiguration(){
		return pipe.getConfiguration();
	}

    /**
     * Get the pipeline configuration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {}

    public void open() throws XPathException {}

    public void processingInstruction(String name, CharSequence data, int locationId, int properties) throws XPathException {}

    /**
      * Set the pipeline configuration
      */

     public void setPipelineConfiguration(PipelineConfiguration pipe) {
         this.pipe = pipe;
     }

     /**
     * Set the System ID
     * @param systemId The system ID
     */

    public void setSystemId(String systemId) {
        // Stored only so that getSystemId() can return it. Nothing in this class reads it
        // otherwise.
        this.systemId = systemId;
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {}

    public void startContent() throws XPathException {}

    public void startDocument(int properties) throws XPathException {}

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties) throws XPathException {}

    /** Get the system ID
     * @return the system ID
     */

    public String getSystemId() {
        return systemId;
    }

    /**
     * Ask whether this Receiver makes any use of type annotations. The default answer (false) is appropriate
     * for a Receiver that ignores types altogether.
     * @return false
     */

    public boolean usesTypeAnnotations() {
        // False means upstream need not supply type annotations. A subclass that inspects types
        // must override this.
        return false;
    }
}
