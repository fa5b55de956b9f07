package com.welromex.expr.ee;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.expr.StaticQueryContextPE;

import net.sf.saxon.Configuration;

/**
 * The StaticQueryContext made by an EnterpriseConfiguration. Beyond the PE context it allows
 * a query to be schema-aware, which needs a license for schema-aware XQuery.
 */

public class StaticQueryContextEE extends StaticQueryContextPE {

    public StaticQueryContextEE(Configuration config) {
        super(config);
    }

    /**
     * Say whether this query is schema-aware
     * @param aware true if this query is schema-aware
     * @throws net.sf.saxon.trans.LicenseException if schema awareness is requested and the
     * license does not cover schema-aware XQuery
     */

    @Override
    public void setSchemaAware(boolean aware) {
        if (aware) {
            ((ProfessionalConfiguration) getConfiguration()).checkLicensedFeature(4, "schema-aware XQuery");
        }
        super.setSchemaAware(aware);
    }
}
