package com.welromex.serialize;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.serialize.XMLIndenter;

/**
 * Class to indent XML output under a ProfessionalConfiguration, taking the indentation, the line
 * length and the double-spaced elements from the output properties.
 */

public class XMLIndenterPE extends XMLIndenter {

    /**
     * These defaults apply both before setOutputProperties is called and whenever a property is
     * absent or not an integer.
     */
    private int indentSpaces = 3;
    private int lineLength = 80;
    private Set<NodeName> doubleSpacedElements = null;

    public XMLIndenterPE(XMLEmitter next) {
        super(next);
    }

    /**
     * Set the properties for this indenter. An absent or non-numeric indent-spaces or
     * line-length leaves the default (3 and 80); saxon:double-space is a whitespace-separated
     * list of element names in Clark notation.
     */

    public void setOutputProperties(Properties props) {
        super.setOutputProperties(props);
        String value = props.getProperty(SaxonOutputKeys.INDENT_SPACES);
        if (value == null) {
            indentSpaces = 3;
        } else {
            try {
                // Any integer is taken as it is, zero and negative values included. Only a
                // non-numeric value falls back to 3, and " 4 " is trimmed to 4.
                indentSpaces = Integer.parseInt(value.trim());
            } catch (NumberFormatException err) {
                // ignore bad value, use the default
                indentSpaces = 3;
            }
        }

        value = props.getProperty(SaxonOutputKeys.LINE_LENGTH);
        if (value == null) {
            lineLength = 80;
        } else {
            try {
                lineLength = Integer.parseInt(value.trim());
            } catch (NumberFormatException err) {
                // ignore bad value, use the default
                lineLength = 80;
            }
        }

        value = props.getProperty(SaxonOutputKeys.DOUBLE_SPACE);
        if (value != null) {
            doubleSpacedElements = new HashSet<NodeName>(8);
            // Tokens are split on spaces, tabs and line ends, and each one is read as a Clark name
            // such as {uri}para.
            StringTokenizer st = new StringTokenizer(value, " \t\r\n");
            while (st.hasMoreTokens()) {
                doubleSpacedElements.add(FingerprintedQName.fromClarkName(st.nextToken()));
            }
        }
    }

    @Override
    protected int getIndentation() {
        return indentSpaces;
    }

    @Override
    protected boolean isDoubleSpaced(NodeName name) {
        // Null means no double-space property has been given, and then no element is
        // double-spaced.
        return doubleSpacedElements != null && doubleSpacedElements.contains(name);
    }

    @Override
    protected int getLineLength() {
        return lineLength;
    }
}
