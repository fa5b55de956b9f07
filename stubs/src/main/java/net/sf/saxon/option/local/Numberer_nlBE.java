// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. Belgian Dutch (Flemish) numbering.

package net.sf.saxon.option.local;

/**
 * Localization class for Dutch as written in Belgium. Numbers, ordinals, months and days are
 * written as in the Netherlands, so everything is inherited; the class lets the nl-BE
 * localization be configured on its own.
 */

public class Numberer_nlBE extends Numberer_nl {
}
