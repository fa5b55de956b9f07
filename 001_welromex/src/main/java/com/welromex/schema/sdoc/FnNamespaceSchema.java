/*
 * Builds the fn-namespace schema entirely in code and returns it fixed up and validated. The
 * single method creates each component, names it through the configuration's NamePool, and
 * registers it on one SingleNamespaceSchema. Each declaration is created before anything refers to
 * it: the nr attribute, group-type and fn:group, match-type and fn:match, fn:non-match, then the
 * result type and its element. The last step runs fixup and validate with a SchemaCompiler that
 * has been given this schema. Because every input is fixed, a SchemaException at any step is
 * rethrown as an AssertionError rather than reported as a schema error.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;

/**
 * Construct the schema for the fn namespace, declaring the elements and types used
 * in the result of analyze-string: fn:analyze-string-result, fn:match, fn:non-match
 * and fn:group.
 */

public class FnNamespaceSchema {

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/2005/xpath-functions");
        NamePool pool = config.getNamePool();
        AttributeDecl nr = new AttributeDecl(config, true);
        // The nr attribute has an empty prefix and URI, so it is in no namespace and appears
        // unprefixed on the elements that use it.
        nr.setNameCode(pool.allocate("", "", "nr"));
        // Values of nr must be xs:positiveInteger, so 0 or a negative number fails validation.
        nr.setTypeReference(new TypeReference(StandardNames.XS_POSITIVE_INTEGER, config, null));
        schema.addAttributeDecl(nr);

        // define the attribute use for the attribute nr
        AttributeUse nrUse = new AttributeUse(config);
        // The use points at the shared nr declaration; only group-type adds this use below.
        nrUse.setTarget(nr);
        nrUse.setUse((short) 5);

        // define the group-type
        UserComplexType groupType = new UserComplexType(config, null);
        groupType.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "group-type"));
        groupType.setBaseTypeReference(new TypeReference(StandardNames.XS_ANY_TYPE, config, null));
        // Mixed variety allows character data to be interleaved with the child elements.
        groupType.setVariety(ComplexType.VARIETY_MIXED);
        groupType.addAttributeUse(nrUse);

        schema.addType(groupType);
        // The particle is attached before fn:group exists; its target is set once that declaration
        // is created, giving group-type a content model of fn:group children with a minimum of
        // zero.
        Particle groupParticle = new ElementParticle(config, null);
        groupParticle.setMinOccurs(0);
        groupParticle.setMaxOccurs(-1);
        try {
            groupType.setParticle(groupParticle);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }

        // define the element fn:group
        ElementDecl group = new ElementDecl(config, true, null);
        group.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "group"));
        // The generated id is the element's Clark name, in the form {namespace-URI}group.
        group.setGeneratedId(pool.getClarkName(group.getFingerprint()));
        groupParticle.setTarget(group);
        schema.addElementDecl(group);

        // define the match-type
        UserComplexType matchType = new UserComplexType(config, null);
        matchType.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "match-type"));
        matchType.setBaseTypeReference(new TypeReference(StandardNames.XS_ANY_TYPE, config, null));
        matchType.setVariety(ComplexType.VARIETY_MIXED);
        schema.addType(matchType);
        // A new ElementParticle is created rather than reusing the one held by group-type; only
        // the variable is reused.
        groupParticle = new ElementParticle(config, null);
        groupParticle.setMinOccurs(0);
        groupParticle.setMaxOccurs(-1);
        // Both match-type and group-type point at the same fn:group declaration, so groups in
        // either place share one definition.
        groupParticle.setTarget(group);
        try {
            matchType.setParticle(groupParticle);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }

        // declare fn:match as an element of type match-type
        ElementDecl match = new ElementDecl(config, true, null);
        match.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "match"));
        match.setGeneratedId(pool.getClarkName(match.getFingerprint()));
        // The type is referenced by fingerprint, so match-type must already be named; it was added
        // to the schema above.
        match.setTypeReference(new TypeReference(matchType.getFingerprint(), config, null));
        schema.addElementDecl(match);

        // declare fn:non-match
        ElementDecl nonMatch = new ElementDecl(config, true, null);
        nonMatch.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "non-match"));
        nonMatch.setGeneratedId(pool.getClarkName(nonMatch.getFingerprint()));
        // fn:non-match holds only a string, so it can have no child elements.
        nonMatch.setTypeReference(new TypeReference(StandardNames.XS_STRING, config, null));
        schema.addElementDecl(nonMatch);

        // define the analyze-string-result-type
        UserComplexType resultType = new UserComplexType(config, null);
        resultType.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "analyze-string-result-type"));
        resultType.setBaseTypeReference(new TypeReference(StandardNames.XS_ANY_TYPE, config, null));
        // Element-only content, unlike the two mixed types: text directly inside
        // analyze-string-result is not allowed, only child elements.
        resultType.setVariety(ComplexType.VARIETY_ELEMENT_ONLY);

        schema.addType(resultType);
        // Each occurrence of the choice picks exactly one fn:match or one fn:non-match, since both
        // branch particles have a min and max of 1.
        ModelGroup mg = new ChoiceModelGroup();
        groupParticle = new ElementParticle(config, null);
        groupParticle.setMinOccurs(1);
        groupParticle.setMaxOccurs(1);
        groupParticle.setTarget(match);
        mg.addParticle(groupParticle);
        groupParticle = new ElementParticle(config, null);
        groupParticle.setMinOccurs(1);
        groupParticle.setMaxOccurs(1);
        groupParticle.setTarget(nonMatch);
        mg.addParticle(groupParticle);

        ModelGroupParticle mgp = new ModelGroupParticle(config, null);
        // Repetition comes from this outer particle. A minimum of 0 makes an empty
        // fn:analyze-string-result valid, and the choice can repeat in any order, for example
        // non-match, match, non-match.
        mgp.setMinOccurs(0);
        mgp.setMaxOccurs(-1);
        mgp.setTarget(mg);

        try {
            resultType.setParticle(mgp);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }

        // declare fn:analyze-string-result as an element of type analyze-string-result-type
        ElementDecl result = new ElementDecl(config, true, null);
        result.setNameCode(pool.allocate("fn", "http://www.w3.org/2005/xpath-functions", "analyze-string-result"));
        result.setGeneratedId(pool.getClarkName(result.getFingerprint()));
        result.setTypeReference(new TypeReference(resultType.getFingerprint(), config, null));
        schema.addElementDecl(result);

        SchemaCompiler compiler = new SchemaCompiler(config);
        // The compiler is given this schema before fixup and validate, which both take the
        // compiler; fixup is called first.
        compiler.setPreparedSchema(schema);
        try {
            schema.fixup(compiler);
            schema.validate(compiler);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage()); 
        }
        return schema;
    }

}
