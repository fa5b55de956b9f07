package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.trans.XPathException;

public class ProfessionalTransformerFactory extends TransformerFactoryImpl {

    /**
     * Create a TransformerFactory with a Professional Configuration
     */
    public ProfessionalTransformerFactory() {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        // Only the no-argument form links the new configuration back to this factory; a supplied
        // configuration is used as given.
        config.setProcessor(this);
        setConfiguration(config);
    }

    /**
     * Create a TransformerFactory with a supplied Professional Configuration
     */
    public ProfessionalTransformerFactory(ProfessionalConfiguration config) {
        setConfiguration(config);
    }


    /**
     * Allows the user to set specific attributes on the underlying implementation.
     *
     * @param name  The name of the attribute.
     * @param value The value of the attribute.
     * @throws IllegalArgumentException when the attribute is not supported
     */
    public void setAttribute(String name, Object value)
            throws IllegalArgumentException {

        if (name.equals("http://saxon.sf.net/feature/configuration-file")) {
            ConfigurationReaderPE reader = new ConfigurationReaderPE();
            try {
                // This replaces the whole configuration, discarding any attributes already set on
                // the previous one.
                setConfiguration(reader.makeConfiguration(new StreamSource(new File((String) value))));
            } catch (XPathException err) {
                // The original XPathException is kept as the cause.
                throw new IllegalArgumentException(err);
            }
            return;
        }

        super.setAttribute(name, value);

    }

}
