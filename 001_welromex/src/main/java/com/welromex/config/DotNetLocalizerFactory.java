package com.welromex.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.lib.LocalizerFactory;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.option.local.Numberer_da;
import net.sf.saxon.option.local.Numberer_de;
import net.sf.saxon.option.local.Numberer_fr;
import net.sf.saxon.option.local.Numberer_frBE;
import net.sf.saxon.option.local.Numberer_it;
import net.sf.saxon.option.local.Numberer_nl;
import net.sf.saxon.option.local.Numberer_nlBE;
import net.sf.saxon.option.local.Numberer_sv;

/**
 * This class creates localised number formatters from a fixed table of language codes
 * to formatter classes.
 *
 * <p>Unforunately we've ended up with two different variants of this file: JavaLocalizerFactory
 * and DotNetLocalizerFactory. Any changes made here should usually be made there as well.</p>
 */
public class DotNetLocalizerFactory extends LocalizerFactory implements Serializable {

    private Configuration config;
    /**
     * Keys are lower-case language codes. Regional variants are keyed without a hyphen ("frbe",
     * "nlbe"), so a lookup only matches a language supplied in that same form.
     */
    private HashMap<String, Class<? extends Numberer>> numbererClasses = new HashMap<String, Class<? extends Numberer>>(10);
    /**
     * Cache of created numberers keyed "language|country" in lower case. It is filled only on
     * successful instantiation.
     */
    private HashMap<String, Numberer> numbererInstances = new HashMap<String, Numberer>(10);

    public DotNetLocalizerFactory(Configuration config) {
        this.config = config;
        numbererClasses.put("en", Numberer_en.class);
        numbererClasses.put("da", Numberer_da.class);
        numbererClasses.put("de", Numberer_de.class);
        numbererClasses.put("fr", Numberer_fr.class);
        numbererClasses.put("frbe", Numberer_frBE.class);
        numbererClasses.put("it", Numberer_it.class);
        numbererClasses.put("nl", Numberer_nl.class);
        numbererClasses.put("nlbe", Numberer_nlBE.class);
        numbererClasses.put("sv", Numberer_sv.class);
    }

    /**
     * Set properties for a particular language
     * @param lang the language code
     * @param properties the set of properties. These depend on the implementation of the
     *                   LocalizerFactory.
     */

    public void setLanguageProperties(String lang, Properties properties) {
        // no action
    }

    /**
     * Get a Numberer for a given language
     *
     * @param language the language (the xml:lang value). If no Numberer is available
     *                 for it, the default language is used instead.
     * @param country  the country (the value of the xsl:number/@country attribute).
     *                 This is passed on to the Numberer.
     * @return a corresponding numberformatter if available, or null if not.
     */

    public Numberer getNumberer(String language, String country) {
        String defaultLanguage = config.getDefaultLanguage();
        if (language == null) {
            language = defaultLanguage;
        }
        String defaultCountry = config.getDefaultCountry();
        if (country == null) {
            country = defaultCountry;
        }
        // For example, language "DE" with country "AT" gives class key "de" and instance key
        // "de|at".
        String classKey = language.toLowerCase();
        String instanceKey = classKey + '|' + country.toLowerCase();
        Numberer numberer = numbererInstances.get(instanceKey);
        if (numberer != null) {
            return numberer;
        }
        Class numbererClass = numbererClasses.get(classKey);
        if (numbererClass == null) {
            // The fallback call passes the defaults themselves, so it ends here if the default
            // language has no table entry.
            if (country.equals(defaultCountry) && language.equals(defaultLanguage)) {
                return null;     // avoid infinite recursion in misconfigured systems
            }
            return getNumberer(defaultLanguage, defaultCountry);
        } else {
            try {
                // If instantiation fails, the English numberer returned has no country set and is
                // not cached.
                numberer = (Numberer) numbererClass.newInstance();
                numberer.setCountry(country);
                numbererInstances.put(instanceKey, numberer);
                return numberer;
            } catch (InstantiationException e) {
                return new Numberer_en();
            } catch (IllegalAccessException e) {
                return new Numberer_en();
            }
        }
    }

    /**
     * The copy shares this factory's class table object and starts with an empty instance cache.
     */
    public DotNetLocalizerFactory copy() {
        DotNetLocalizerFactory f = new DotNetLocalizerFactory(config);
        f.numbererClasses = numbererClasses;
        return f;
    }

}
