package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserDefinedType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
 * An xs:simpleType element in a schema document: a named (top-level) or anonymous simple type
 * definition, whose variety is given by its xs:restriction, xs:list or xs:union child.
 */

public class XSDSimpleType extends SchemaElement {

    private SimpleTypeDefinition simpleTypeDefinition = null;
    private boolean isRedefinition;

    /**
     * Create the SimpleTypeDefinition and set its name and final prohibitions. A named type whose
     * name is already defined in the schema is a duplicate, unless it is a redefinition; an anonymous
     * type gets a generated name and is registered for fixup and validation with the schema.
     */

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        simpleTypeDefinition = new SimpleTypeDefinition((EnterpriseConfiguration) getConfiguration());
        simpleTypeDefinition.setLocator(this);
        simpleTypeDefinition.setSchemaDocumentURI(getSystemId());
        // A type directly inside xs:redefine skips the duplicate check and is processed further in
        // postValidate.
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeCollection atts = getAttributeList();
        if (isTopLevel()) {
            String[] allowed = {"final", "id", "name"};
            allowAttributes(atts, allowed);
            // A top-level type must be named. A local type allows only id.
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"id"};
            allowAttributes(atts, allowed);
        }
        processId();

        String name = Whitespace.trim(atts.getValue("", "name"));
        if (name != null) {
            int nameCode;
            try {
                nameCode = getNameCode(name, 1);
            } catch (SchemaException err) {
                // An invalid name still gets a name code, so compilation can continue and report
                // further errors.
                nameCode = StandardNames.XS_INVALID_NAME;
                error(err.getMessage());
            }
            simpleTypeDefinition.setNameCode(nameCode);
            // Masking the name code leaves the fingerprint. Only fingerprints above 1023 are
            // checked against the schema's existing types.
            int fp = nameCode & NamePool.FP_MASK;
            if (!isRedefinition && fp > 1023 && schema.getSchemaType(fp) != null) {
                duplicate("type", name);
            }
        } else {
            simpleTypeDefinition.setNameCode(allocateAnonymousTypeCode());
            // Only anonymous types are added to the schema here.
            schema.addComponent(simpleTypeDefinition);
        }

        String finalVal = atts.getValue("", "final");
        // On a simple type, final accepts only restriction, list and union. The schema's
        // finalDefault is masked to these, so for finalDefault="extension restriction" only
        // restriction applies.
        int allowedFinal = SchemaType.DERIVATION_RESTRICTION | SchemaType.DERIVATION_LIST | SchemaType.DERIVATION_UNION;
        if (finalVal == null) {
            simpleTypeDefinition.setFinalProhibitions(getXSDSchema().getFinalDefault() & allowedFinal);
        } else {
            simpleTypeDefinition.setFinalProhibitions(parseFinalOrBlock("final", finalVal, allowedFinal));
        }
    }

    /**
     * Get the simple type definition built from this element
     * @return the simple type definition
     * @throws SchemaException if the attributes of this element have not been processed, so there
     * is no definition
     */

    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        // This is null until prepareAttributes has run.
        if (simpleTypeDefinition == null) {
            throw new SchemaException("The simple type defined at line " + getLineNumber() + " has not been processed", this);
        }
        return simpleTypeDefinition;
    }

    /**
     * The content is an optional annotation followed by exactly one of restriction, list or union.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    /**
     * From state 0, an annotation moves to state 1 and any derivation child moves to state 2.
     * State 2 accepts nothing more, so a second derivation child is rejected.
     */
    private static final int[] state0terms = {StandardNames.XS_ANNOTATION, StandardNames.XS_RESTRICTION, StandardNames.XS_LIST, StandardNames.XS_UNION};
    private static final int[] state0targets = {1, 2, 2, 2};
    private static final int[] state1terms = {StandardNames.XS_RESTRICTION, StandardNames.XS_LIST, StandardNames.XS_UNION};
    private static final int[] state1targets = {2, 2, 2};
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    /**
     * Only state 2 is final, so a derivation child is required.
     */
    protected boolean isFinalState(int state) {
        return state == 2;
    }

    /**
     * For a redefinition, rename the type being redefined and make it the base of this type, then
     * register both in the redefined schema.
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (!isRedefinition) {
            return;
        }
        XSDRedefine redefine = (XSDRedefine) getParent();
        PreparedSchema externalSchema = redefine.getExternalSchema();
        PreparedSchema redefinedSchema = redefine.getRedefinedSchema();
        // If xs:redefine could not supply both schemas, there is nothing to register and no error
        // is raised here.
        if (externalSchema == null || redefinedSchema == null) {
            return;
        }
        // A redefining type must restrict the type of the same name, so its base fingerprint must
        // equal its own.
        if (simpleTypeDefinition.getBaseTypeFingerprint() != simpleTypeDefinition.getFingerprint()) {
            error("A redefined simple type must be a restriction of the type with the same name");
            return;
        }
        // The old definition is looked up in the schema being redefined, under the shared name.
        SchemaType old = externalSchema.getSchemaType(simpleTypeDefinition.getFingerprint());
        if (!(old instanceof UserDefinedType) || !old.isSimpleType()) {
            error("Cannot redefine simple type " + Err.wrap(simpleTypeDefinition.getName()) +
                    " because it is not present as a simple type in the redefined schema");
            return;
        }
        UserDefinedType oldType = (UserDefinedType) old;
        // Each redefinition raises the level by one over the type it replaces.
        simpleTypeDefinition.setRedefinitionLevel(oldType.getRedefinitionLevel() + 1);
        NamePool pool = getNamePool();
        String localName = pool.getLocalName(simpleTypeDefinition.getFingerprint());
        // The old type is renamed to its local name plus '_' and this definition's hash code, in
        // the target namespace. This frees the original name for the new type, which then takes
        // the renamed type as its base. The masked fingerprint is used as the new name code.
        int newNameCode = pool.allocate(pool.getPrefix(simpleTypeDefinition.getNameCode()),
                getXSDSchema().getTargetNamespace(), localName + '_' + simpleTypeDefinition.hashCode()) & NamePool.FP_MASK;
        oldType.setNameCode(newNameCode);
        TypeReference baseType = new TypeReference(newNameCode, simpleTypeDefinition.getConfiguration(), this);
        simpleTypeDefinition.setBaseTypeReference(baseType);
        // Both are added only after the rename, so their names do not clash.
        redefinedSchema.addType(oldType);
        redefinedSchema.addType(simpleTypeDefinition);
    }
}
