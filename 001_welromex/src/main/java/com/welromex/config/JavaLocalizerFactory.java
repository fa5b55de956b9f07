package com.welromex.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.lib.LocalizerFactory;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.trans.XPathException;

/**
 * This class creates localised number formatters. The formatter classes are supplied
 * by configuration, so that it is possible for developers to supply their own localisation
 * modules.
 *
 * <p>Unforunately we've ended up with two different variants of this file: DotNetLocalizerFactory,
 * and JavaLocalizerFactory. And when making the next change to this file, the change will need
 * to be made to both.</p>
 */

public class JavaLocalizerFactory extends LocalizerFactory implements Serializable {

    private Configuration config;
    /**
     * Keys are stored lower-cased. For example, "fr-BE" becomes "fr-be", matching the lower-cased
     * lookups in getNumberer.
     */
    private HashMap<String, String> numbererClassNames = new HashMap<String, String>(10);
    private HashMap<String, Numberer> numberers = new HashMap<String, Numberer>(10);

    public JavaLocalizerFactory(Configuration config) {
        this.config = config;
    }

    /**
     * Only the "class" property is read, and any other properties are ignored.
     */
    public void setLanguageProperties(String lang, Properties properties) {
        String className = properties.getProperty("class");
        if (className != null) {
            setLocalizationClass(lang, className);
        }
    }

    public void setLocalizationClass(String language, String className) {
        numbererClassNames.put(language.toLowerCase(), className);
    }

    /**
     * Get a Numberer for a given language
     *
     * @param language the language (the xml:lang value). If it represents a dialect or
     *                 variant, such as en-GB, then the dialect will be ignored if
     *                 the Numberer is not available, and the base language used instead.
     * @param country  the country (the value of the xsl:number/@country attribute).
     *                 This is passed on to the Numberer.
     * @return a corresponding numberformatter; the English one if nothing more specific is found.
     */

    public Numberer getNumberer(String language, String country) {
        if (language == null) {
            language = config.getDefaultLanguage();
        }
        if (country == null) {
            country = config.getDefaultCountry();
        }
        // For example, "fr-BE" with country "BE" gives the cache key "fr-be|be".
        String key = (language + '|' + country).toLowerCase();
        Numberer numberer = numberers.get(key);
        if (numberer == null) {
            int pos;
            // The requested language is tried first, then the configured default language.
            String[] fallbacks = new String[]{language, config.getDefaultLanguage()};
            String className = null;
            for (String fallback : fallbacks) {
                String lang = fallback.toLowerCase();
                // Conduct a lookup, falling back to progressively less specific language-country pairs
                while (true) {
                    className = numbererClassNames.get(lang);
                    if (className != null) {
                        break;
                    } else if ("en".equals(lang)) {
                        // if English is not in the list, default is the Saxon English formatter
                        className = "net.sf.saxon.expr.number.Numberer_en";
                        break;
                    } else {
                        pos = lang.indexOf("-");
                        if (pos < 0) {
                            // nothing specific found, try the default
                            break;
                        }
                        lang = lang.substring(0, pos);
                    }
                }
                if (className != null) {
                    // we found a configured Numberer for this language
                    break;
                }
            }
            if (className == null) {
                // couldn't find the default language in the list of numberer classes
                className = "net.sf.saxon.expr.number.Numberer_en";
            }
            try {
                // A class that cannot be created falls back to English. The result is cached under
                // the key, so the failure is not retried.
                numberer = (Numberer)config.getInstance(className, null);
            } catch (XPathException err) {
                numberer = new Numberer_en();
            }
            numberer.setCountry(country);
            numberers.put(key, numberer);
            return numberer;
        } else {
            return numberer;
        }
    }

    /**
     * The copy gets its own class-name table, so later setLocalizationClass calls on either
     * factory do not affect the other. Its numberer cache starts empty.
     */
    public JavaLocalizerFactory copy() {
        JavaLocalizerFactory f = new JavaLocalizerFactory(config);
        f.numbererClassNames = new HashMap(numbererClassNames);
        f.numberers = new HashMap(10);
        return f;
    }
}
