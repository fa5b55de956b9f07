package com.welromex.serialize;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A BinaryEmitter is an Emitter designed for the case where the results of an XSLT
 * transformation or XQuery query contain encoded binary data. The default implementation
 * pays no attention to the markup in the result, and assumes that all the character data
 * is encoded binary data, in a format such as base64
 */

public abstract class BinaryEmitter extends Emitter {

    public BinaryEmitter() {
    }

    /**
     * Ask whether this Emitter writes to a Writer. This always returns false.
     */

    @Override
    public boolean usesWriter() {
        // Output is raw bytes, so no character Writer is involved.
        return false;
    }

    /**
     * Open the output. This implementation does nothing.
     */

    public void open() throws XPathException {
    }

    /**
     * Start of the document. This implementation does nothing.
     */

    public void startDocument(int properties) throws XPathException {
    }

    /**
     * End of output. This implementation does nothing.
     */

    public void endDocument() throws XPathException {
    }

	/**
	 * Start of an element.
	 */

	public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties)
	throws XPathException {
	}

	/**
	 * Namespace.
	 */

	public void namespace(NamespaceBinding namespaceBinding, int properties)
    throws XPathException {
	}

	/**
	 * Attribute
	 */

	public void attribute(NodeName nodeName, SimpleType typeCode,
					CharSequence value, int locationId, int properties) throws XPathException {
	}

	/**
	 * Start of the content of an element
	 */
    public void startContent () throws XPathException {
    }


	/**
	 * End of element
	 */

	public void endElement() throws XPathException {
	}


	/**
	 * Character data
	 */

	public void characters(CharSequence chars, int locationId, int properties)
	throws XPathException {
        // The output stream is obtained lazily on the first text node, so a result containing no
        // character data never opens one.
        if (outputStream == null) {
            if (streamResult == null) {
                throw new IllegalStateException("BinaryEmitter must have a StreamResult to write to");
            }
            // Prefers the stream already held by the StreamResult and only falls back to
            // makeOutputStream when there is none; a result with neither is an error.
            OutputStream os = streamResult.getOutputStream();
            if (os == null) {
                os = makeOutputStream();
            }
            if (os == null) {
                throw new IllegalStateException("BinaryEmitter's StreamResult must have an OutputStream to write to");
            }
            setOutputStream(os);
        }
        // Each call is converted on its own, so the bytes written are the concatenation of the
        // conversions of the individual text chunks, in arrival order.
        byte[] bytes = textNodeToBinary(chars);
        try {
            outputStream.write(bytes);
        } catch (IOException err) {
            // Wrapped so that write failures surface as XPathException, the only checked exception
            // this method declares.
            throw new XPathException(err);
        }

    }

    /**
     * Convert the contents of a text node to binary data.
     * @param value the character data of the text node
     * @return the value converted to binary (for example by reading base64 or hexBinary digits)
     * @throws XPathException if the value cannot be converted to binary
     */

    protected abstract byte[] textNodeToBinary(CharSequence value) throws XPathException;

    /**
	 * Processing Instruction
	 */

	public void processingInstruction(String name, CharSequence remainder, int locationId, int properties)
    throws XPathException {
	}

   /**
     * Output a comment
     */

    public void comment(CharSequence comment, int locationId, int properties)
    throws XPathException {
   }

    /**
     * Ask whether this Emitter uses type annotations.
     * This always returns false.
     */

    @Override
    public boolean usesTypeAnnotations() {
        return false;
    }

}
