/*
 * Holds one caller entry in public fields and derives a display label and a space-free number from
 * them.
 */
package net.branotra.anruflaut.model;

public class Anrufer {

    public String name;
    public String nummer;
    public boolean aktiv;
    public boolean verzögert;

    public String getDisplayText() {
        String text = name + " (" + nummer + ")";
        // A delayed entry gets a trailing " 2x"; a null name or number shows up as the text null.
        return verzögert ? text + " 2x" : text;
    }

    public boolean istAktiv() {
        return aktiv;
    }

    public boolean istSofort() {
        return !verzögert;
    }

    public String getNummer() {
        // Entferne Leerzeichen
        return nummer != null ? nummer.trim().replace(" ", "") : "";
    }
}
