package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * This represents a reference to a type definition. If the reference is to a built-in type, the object will be created
 * at schema load time. If the reference is to a user-defined type, it will be created during schema analysis, and
 * resolved during schema fixup. In some cases, the reference will originally have been to a Simpletype in the
 * SchemaModel, and will be replaced during fixup by a reference to a UserSimpleType. Users of the schema component
 * model will therefore not see any TypeReference objects once schema fixup has been completed.
 */
public class TypeReference extends SchemaStructure implements ComponentReference {

    private int fingerprint;
    private SchemaType target;

    public TypeReference(int fingerprint, EnterpriseConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        if (locator != null) {
            setLocator(locator);
        }
        // Fingerprints below 1024 denote built-in types, which are resolved immediately; any other
        // fingerprint stays unresolved until fixup.
        if (fingerprint < 1024) {
            setTarget(BuiltInType.getSchemaType(fingerprint));
        }
        setConfiguration(config);
    }

    public boolean isResolved() {
        return target != null;
    }

    public void setTarget(SchemaType target) {
        this.target = target;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getSymbolSpace() {
        return SymbolSpace.TYPE;
    }

    public boolean isAnonymousType() {
        int fingerprint = getFingerprint();
        // Built-in fingerprints are skipped before the name pool is consulted; anonymous types are
        // recognised by their reserved namespace URI.
        return fingerprint > 1023 && getConfiguration().getNamePool().getURI(fingerprint).equals("http://ns.welromex.com/anonymous-type");
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        } else if (target instanceof SimpleTypeDefinition) {
            UserSimpleType ust = ((SimpleTypeDefinition) target).getSimpleType();
            if (ust != null) {
                target = ust;
            }
        }
        return target;
    }

    /**
     * Attempt to resolve a reference temporarily, during schema analysis. We may not have
     * enough information to fully resolve the reference at this point.
     */

    public void tryToResolve(SchemaCompiler compiler) {
        // The schema being compiled is searched first, then the configuration's super-schema; if
        // both fail, the target stays null.
        if (target == null) {
            target = compiler.getPreparedSchema().getType(getFingerprint());
        }
        if (target == null) {
            target = getConfiguration().getSuperSchema().getType(getFingerprint());
        }
    }
}
