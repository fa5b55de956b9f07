package com.welromex.schema;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Abstract superclass for user-defined schema type definitions
 */

public abstract class UserDefinedType extends SchemaStructure
                implements Serializable, UserSchemaComponent, SchemaType
	{

    /**
     * Bit mask of blocked derivation methods. A method is allowed only when it shares no bit with
     * this mask, so 0 allows every method.
     */
    protected int finalProhibitions = 0;

    private TypeReference baseTypeReference;

    /**
     * -1 means no containing declaration is known. getDescription then falls back to the system id
     * and line number.
     */
    private int containingDeclarationName = -1;     // the fingerprint of the containing element or attribute name
    private boolean containingDeclarationIsElement = true;

    /**
     * Get the name of this Data Type definition component. The name is unqualified, there
     * is a getTargetNamespace method to give the namespace
     *
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(getNameCode());
    }

    /**
     * Get the target namespace
     *
     * @return the namespace URI of the name of this type
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(getNameCode());
    }

    /**
     * Ask whether this Data Type definition component is external (that is, imported)
     *
     * @return false
     */

    public boolean isExternalType() {
        return false;
    }

    /**
     * Get the fingerprint of this type.
     *
     * @return the fingerprint, or -1 if the type has no name code
     */

    public int getFingerprint() {
        if (nameCode == -1) {
            return -1;
        } else {
            // -1 is tested first, since masking it would give 0xfffff. Otherwise only the low 20
            // bits are kept, for example 0x300205 gives 0x205 (517).
            return nameCode & NamePool.FP_MASK;
        }
    }

    /**
     * Get the namecode of the type
     *
     * @return the namecode
     */

    public int getNameCode() {
        return nameCode;
    }


    /**
     * Ask whether this is an anonymous type
     *
     * @return true if this is an anonymous type
     */

    public boolean isAnonymousType() {
        // A type is anonymous when it has no name code or its name lies in the anonymous-type
        // namespace; getDescription applies the same test.
        return nameCode == -1 ||
                getNamePool()
                        .getURI(getFingerprint())
                        .equals("http://ns.welromex.com/anonymous-type");
    }



    /**
     * -1 until setNameCode is called; a placeholder type may start unnamed.
     */
    private int nameCode = -1;

    /**
     * Set the name code of the type. (Used to update an originally unattached
     * placeholder type)
     *
     * @param nameCode the name code
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    public int getBaseTypeFingerprint() {
        if (baseTypeReference != null) {
            return baseTypeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    public String getLocalName() {
        return getName();
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    public final boolean isComplexType() {
        return !isSimpleType();
    }


    /**
     * Get the block value for this type
     *
     * @return 0
     */

    public int getBlock() {
        return 0;
    }

    public NamePool getNamePool() {
        Configuration config = getConfiguration();
        return config.getNamePool();
    }

    public SchemaType getBaseType() throws UnresolvedReferenceException {
        // With no base reference, a type derives from the root of the simple or complex hierarchy.
        if (baseTypeReference == null) {
            if(isSimpleType()){
                return AnySimpleType.getInstance();
            } else {
                return AnyType.getInstance();
            }
        } else {
            return (SchemaType) baseTypeReference.getTarget();
        }
    }

    public void setBaseTypeReference(TypeReference baseType) {
        this.baseTypeReference = baseType;
    }

    public int getDerivationMethod() {
        return derivation;
    }

    public boolean allowsDerivation(int derivation) {
        return (finalProhibitions & derivation) == 0;
    }

    public int getFinalProhibitions() {
        return finalProhibitions;
    }

    private int derivation = DERIVATION_RESTRICTION;

    public void setDerivationMethodName(String der) throws SchemaException {
        // Only these four keywords are accepted, matched case-sensitively. Any other value throws
        // rather than leaving the method as restriction.
        if (der.equals("restriction")) {
            derivation = DERIVATION_RESTRICTION;
        } else if (der.equals("union")) {
            derivation = DERIVATION_UNION;
        } else if (der.equals("list")) {
            derivation = DERIVATION_LIST;
        } else if (der.equals("extension")) {
            derivation = DERIVATION_EXTENSION;
        } else {
            throw new SchemaException("Unknown derivation method: " + der);
        }
    }

    public void setDerivationMethod(int der) {
        this.derivation = der;
    }

    public void setFinalProhibitions(int allowed) {
        finalProhibitions = allowed;
    }

    /**
     * Check that this type is validly derived from the given base type
     * @param baseType the base type
     * @param block the derivations that are blocked
     * @throws net.sf.saxon.type.SchemaException if the derivation is not allowed
     */
    public void checkTypeDerivationIsOK(SchemaType baseType, int block) throws SchemaException {
        // Valid only when this object is a complex type; for a simple type the cast fails.
        UserComplexType.checkTypeDerivation((ComplexType) this, baseType, block);
    }

    /**
     * Set information about the containing declaration (element or attribute name) for this
     * type, for use in diagnostics
     *
     * @param name      the fingerprint of the element or attribute name
     * @param isElement true if this is an element declaration, false if it is an attribute
     *                  declaration
     */

    public void setContainingDeclaration(int name, boolean isElement) {
        containingDeclarationName = name;
        containingDeclarationIsElement = isElement;
    }

    /**
     * Get a description of this type for use in diagnostics
     *
     * @return a description such as "of element foo" where available
     */

    public String getDescription() {
        int fp = getFingerprint();
        NamePool namePool = getNamePool();
        if (fp == -1 || "http://ns.welromex.com/anonymous-type".equals(namePool.getURI(fp))) {
            if (containingDeclarationName != -1) {
                return "of " +
                        (containingDeclarationIsElement ? "element " : "attribute ") +
                        namePool.getDisplayName(containingDeclarationName);
            } else {
                String sysId = getSystemId();
                if (sysId == null) {
                    return namePool.getDisplayName(fp);
                }
                String modFile = sysId;
                // Only the last path segment is kept: "file:/a/b/types.xsd" at line 12 gives "at
                // types.xsd#12".
                int slash = sysId.lastIndexOf('/');
                if (slash >= 0) {
                    modFile = sysId.substring(slash + 1);
                }
                return "at " + modFile + '#' + getLineNumber();
            }
        } else {
            return namePool.getDisplayName(fp);
        }
    }

    public int getContainingDeclarationName() {
        return containingDeclarationName;
    }

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }

    /**
     * Ask whether this is the same type as another type.
     *
     * @param other the other type to compare
     * @return true if the other type is the same as this
     */

    public boolean isSameType(SchemaType other) {
        // Two distinct objects are the same type only if fingerprint, line, column and system id
        // all match. A missing system id on either side makes them differ. A type that is not
        // user-defined is compared by fingerprint alone.
        if (this == other) {
            return true;
        }
        if (other instanceof UserDefinedType) {
            UserDefinedType udt = (UserDefinedType) other;
            return getFingerprint() == udt.getFingerprint() &&
                    getLineNumber() == udt.getLineNumber() &&
                    getColumnNumber() == udt.getColumnNumber() &&
                    isSameURI(getSystemId(), udt.getSystemId());
        } else {
            return getFingerprint() == other.getFingerprint();
        }
    }

    private static boolean isSameURI(String first, String second) {
        if (first == null) {
            return false;
        }
        if (second == null) {
            return false;
        }
        if (first.equals(second)) {
            return true;
        }
        // treat file:///x/y and file:/x/y as the same URI
        if (first.startsWith("file:///")) {
            first = "file:/" + first.substring(8);
        }
        if (second.startsWith("file:///")) {
            second = "file:/" + second.substring(8);
        }
        return first.equals(second);
    }

    /**
     * Set of complexTypes that extend this one (optional).
     */

    protected Set<UserComplexType> extendedTypes;

    /**
     * Maintain the set of types that extend this one
     *
     * @param subType the type that has been declared as an extension
     */

    protected void registerExtensionType(UserComplexType subType) {
        // The set is created on first registration; registering the same subtype again has no
        // effect.
        if (extendedTypes == null) {
            extendedTypes = new HashSet<UserComplexType>(5);
        }
        extendedTypes.add(subType);
    }

    /**
     * set of types that extends this type
     *
     * @return the set of types known to extend this one, possibly empty
     */

    public Set<UserComplexType> getExtensionTypes() {
        if (extendedTypes == null) {
            // With no registrations this returns an empty set; otherwise it returns the live
            // field, so callers see later registrations.
            return Collections.emptySet();
        }
        return extendedTypes;
    }

    /**
     * Set the extension types to be identical to another set of types
     *
     * @param types the set of types that extends this type
     *
     */
    public void setExtendedTypes(Set<UserComplexType> types) {
        // The given set is stored as is, not copied. Later calls to registerExtensionType add to
        // it, so it must accept additions.
        extendedTypes = types;
    }


}
