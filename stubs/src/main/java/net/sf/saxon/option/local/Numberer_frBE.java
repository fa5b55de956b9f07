// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. Belgian French numbering: as French, with "septante" and "nonante".

package net.sf.saxon.option.local;

/**
 * Localization class for French as written in Belgium: seventy and ninety are "septante" and
 * "nonante" (so 71 is "septante et un", 91 "nonante et un"); everything else is as in France.
 */

public class Numberer_frBE extends Numberer_fr {

    protected String tensWord(int tens) {
        switch (tens) {
            case 7: return "septante";
            case 9: return "nonante";
            default: return super.tensWord(tens);
        }
    }
}
