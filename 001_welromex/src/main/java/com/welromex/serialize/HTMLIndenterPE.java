package com.welromex.serialize;

import java.util.Properties;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.serialize.HTMLIndenter;

/**
 * Class to indent HTML and XHTML output in Saxon-PE, taking the indentation and line length
 * from the output properties.
 */

public class HTMLIndenterPE extends HTMLIndenter {

    private int indentSpaces = 3;
    private int lineLength = 80;

    public HTMLIndenterPE(Receiver next, String method) {
        super(next, method);
    }

    /**
     * An absent or non-numeric property resets the value to its default. For example,
     * indent-spaces "4" gives 4, while "four" or no setting gives 3; line-length likewise falls
     * back to 80.
     */
    public void setOutputProperties(Properties props) {
        String value = props.getProperty("{http://saxon.sf.net/}indent-spaces");
        if (value == null) {
            indentSpaces = 3;
        } else {
            try {
                indentSpaces = Integer.parseInt(value);
            } catch (NumberFormatException err) {
                // ignore bad value, use the default
                indentSpaces = 3;
            }
        }

        value = props.getProperty("{http://saxon.sf.net/}line-length");
        if (value == null) {
            lineLength = 80;
        } else {
            try {
                lineLength = Integer.parseInt(value);
            } catch (NumberFormatException err) {
                // ignore bad value, use the default
                lineLength = 80;
            }
        }
    }

    @Override
    protected int getIndentation() {
        return indentSpaces;
    }

    @Override
    protected int getLineLength() {
        return lineLength;
    }


}
