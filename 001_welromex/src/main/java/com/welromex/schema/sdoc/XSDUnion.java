/*
 * Handles an xs:union element while a schema is compiled, collecting member types onto the
 * enclosing simple type definition. prepareAttributes runs first: it finds the containing simple
 * type, allows only id and memberTypes, marks the derivation as union and turns each name in
 * memberTypes into a member reference. validate then walks the children, allowing one annotation
 * ahead of any inline simpleType and counting those simpleTypes. postValidate appends each inline
 * simpleType to the same member list. numberOfMemberTypes is shared by the attribute and child
 * passes, so the at-least-one check covers both sources.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

public class XSDUnion extends SchemaElement {
    private SimpleTypeDefinition typeDefinition;
    /**
     * Totals members from the attribute and from inline children; because validate errors when
     * this is still zero, prepareAttributes must have run before validate.
     */
    private int numberOfMemberTypes = 0;

    public XSDUnion() {}

    @Override
    public void prepareAttributes() throws SchemaException {
        // Must be set before processMemberTypes and postValidate, which both add members to it.
        typeDefinition = getContainingSimpleType();
        AttributeCollection atts = getAttributeList();
        String[] allowed = { "id", "memberTypes" };
        allowAttributes(atts, allowed);

        processId();
        typeDefinition.setDerivationMethodName("union");

        String memberTypes = atts.getValue("", "memberTypes");
        // For example memberTypes="xs:int xs:string" adds two references and raises the count to
        // 2.
        processMemberTypes(memberTypes);
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;

        // iterate over the child axis
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        while (true) {
            NodeInfo child = iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_ANNOTATION) {
                // xs:annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSimpleType) {
                    // An annotation that follows a simpleType child is out of order.
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;

            } else if (fp == StandardNames.XS_SIMPLE_TYPE) {
                // xs:simpleType
                foundSimpleType = true;
                numberOfMemberTypes++;
            } else {
                illegalElement(child);
            }
        }
        // For example a union with no memberTypes attribute and no simpleType child leaves the
        // count at 0 and is rejected.
        if (numberOfMemberTypes == 0) {
            String err = "A union type must have at least one member type";
            error(err);
        }
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // iterate over the child axis
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        while (true) {
            NodeInfo child = iter.next();
            if (child == null) {
                break;
            } else if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                // xs:simpleType
                SimpleTypeDefinition memberType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                int fp = ((XSDSimpleType)child).getSimpleTypeDefinition().getFingerprint();
                // The target is set directly to the inline definition, so the reference does not
                // need resolving by name.
                TypeReference ref = new TypeReference(fp, compiler.getConfiguration(), (SchemaElement)child);
                ref.setTarget(memberType);
                typeDefinition.addMemberType(ref);
            }

        }
    }

    /**
     * Process the value of the memberTypes attribute
     */

    private void processMemberTypes(String memberTypes)
            throws SchemaException {
        // A missing or empty attribute adds nothing, leaving inline children to supply the
        // members.
        if (memberTypes == null || memberTypes.length() == 0) {
            return;
        }
        // Splits on space, tab, newline and carriage return without returning delimiters, so runs
        // of whitespace give no empty names.
        StringTokenizer st = new StringTokenizer(memberTypes, " \t\n\r", false);
        while (st.hasMoreTokens()) {
            String typeName = st.nextToken();
            int fp;
            try {
                fp = getFingerprint(typeName, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                // After the first name that cannot be resolved, the remaining names are not
                // processed.
                return;
            }

            // XSD 1.1 forbids some types to be used as member types of a union

            if (fp == StandardNames.XS_DAY_TIME_DURATION || fp == StandardNames.XS_YEAR_MONTH_DURATION) {
                // Only version 10 gets a warning; other versions accept these types silently.
                if (getConfiguration().getXsdVersion() == 10) {
                    warning("Type " + typeName + " is recognized by Saxon but is not interoperable");
                }
            } else if (fp == StandardNames.XS_ANY_SIMPLE_TYPE ||
                    fp == StandardNames.XS_ANY_ATOMIC_TYPE ||
                    fp == StandardNames.XS_UNTYPED_ATOMIC ||
                    fp == StandardNames.XS_UNTYPED) {
                if (getConfiguration().getXsdVersion() == 10) {
                    warning("In XSD 1.1, type " + typeName + " cannot be used as a member type of a union");
                } else {
                    error("In XSD 1.1, type " + typeName + " cannot be used as a member type of a union");
                }
            }

            // Unlike inline members, these references hold only the fingerprint and no target.
            TypeReference ref = new TypeReference(fp, typeDefinition.getConfiguration(), this);
            typeDefinition.addMemberType(ref);
            numberOfMemberTypes++;
        }
    }
}
