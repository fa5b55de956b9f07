package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.LengthFacet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserUnionType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;

/**
* The Predefined XML namespace schema
 */

public class XMLNamespaceSchema {

    /**
     * Builds the schema for the xml: namespace by hand, declaring xml:lang, xml:space, xml:base
     * and xml:id.
     */
    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        SchemaCompiler compiler = new SchemaCompiler(config);
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/XML/1998/namespace");
        // xml:lang is typed as a union of type 555 and a zero-length string type, so an empty
        // value is also accepted.
        List<TypeReference> members = new ArrayList<TypeReference>(2);
        members.add(new TypeReference(555, config, null));

        UserAtomicType zeroLengthStringType = new UserAtomicType(config);
        zeroLengthStringType.setBaseTypeReference(new TypeReference(513, config, null));
        zeroLengthStringType.setNameCode(
                config.getNamePool().allocate("saxon", "http://saxon.sf.net/", "zero-length-string"));
        schema.addType(zeroLengthStringType);
        List<Facet> facetList = new ArrayList<Facet>(1);
        LengthFacet lengthFacet = new LengthFacet();
        // A length of 0 means the only valid value of this type is the empty string.
        lengthFacet.setNumericValue(0);
        facetList.add(lengthFacet);
        zeroLengthStringType.setFacetList(facetList);

        // The member is referenced by fingerprint, so its name code must be set before this point.
        members.add(new TypeReference(zeroLengthStringType.getFingerprint(), config, null));

        UserUnionType unionType = new UserUnionType(config);
        unionType.setMemberTypeReferences(members);
        unionType.setNameCode(389);
        schema.addType(unionType);

        AttributeDecl xmlLang = new AttributeDecl(schema.getConfiguration(), true);
        xmlLang.setNameCode(387);
        xmlLang.setSimpleType(unionType);
        schema.addAttributeDecl(xmlLang);

        UserAtomicType spaceType = new UserAtomicType(config);
        spaceType.setBaseTypeReference(new TypeReference(559, config, null));
        spaceType.setNameCode(6);
        facetList = new ArrayList<Facet>(1);
        EnumerationFacet defaultFacet = new EnumerationFacet();
        defaultFacet.setValue("default");
        EnumerationFacet preserveFacet = new EnumerationFacet();
        preserveFacet.setValue("preserve");
        facetList.add(defaultFacet);
        facetList.add(preserveFacet);
        spaceType.setFacetList(facetList);
        try {
            // The enumeration facets are merged into a single facet, so that xml:space accepts
            // exactly "default" or "preserve".
            spaceType.mergeEnumerationFacets(compiler);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }     // can't happen
        schema.addType(spaceType);

        AttributeDecl xmlSpace = new AttributeDecl(schema.getConfiguration(), true);
        xmlSpace.setNameCode(386);
        xmlSpace.setSimpleType(spaceType);
        schema.addAttributeDecl(xmlSpace);

        AttributeDecl xmlBase = new AttributeDecl(schema.getConfiguration(), true);
        xmlBase.setNameCode(385);
        xmlBase.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(xmlBase);

        AttributeDecl xmlId = new AttributeDecl(schema.getConfiguration(), true);
        xmlId.setNameCode(388);
        xmlId.setSimpleType(BuiltInAtomicType.ID);
        schema.addAttributeDecl(xmlId);

        return schema;
    }

}
