/*
 * Holds Anrufer entries in one public list field, null until assigned.
 */
package net.branotra.anruflaut.model;

import java.util.List;

public class AnruferListe {
    public List<Anrufer> anrufer;
}
