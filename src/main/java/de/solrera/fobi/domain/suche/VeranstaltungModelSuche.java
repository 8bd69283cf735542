/*
 * Holds one event found by the continuing-education search as ten text fields and one flag, filled
 * through setters. Being Serializable, the whole object can travel in an Intent extra or a Bundle.
 * Only the number, title, place, begin and the flag have getters here.
 */
package de.solrera.fobi.domain.suche;

import java.io.Serializable;

/**
 * Eine Veranstaltung aus der Fortbildungssuche. json ist true, wenn die Kammer der Veranstaltung
 * zu den aktiven Ärztekammern gehört.
 */
public class VeranstaltungModelSuche implements Serializable {
    private String vnr;
    private String kategorie;
    private String kuerzel;
    private String name;
    private String url;
    private String titel;
    private String ort;
    /**
     * Begin and end stay plain strings, so no date is parsed or checked in this class.
     */
    private String beginn;
    private String ende;
    /**
     * Points are kept as text too, so a value such as "3" is never turned into a number here.
     */
    private String punkte;
    /**
     * Stays false unless setJson(true) is called, since a new object starts with the boolean
     * default.
     */
    private boolean json;

    public String getVnr() {
        return vnr;
    }

    public void setVnr(String vnr) {
        this.vnr = vnr;
    }

    public void setKategorie(String kategorie) {
        this.kategorie = kategorie;
    }

    public void setKuerzel(String kuerzel) {
        this.kuerzel = kuerzel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitel() {
        return titel;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    public String getOrt() {
        return ort;
    }

    public void setOrt(String ort) {
        this.ort = ort;
    }

    public String getBeginn() {
        return beginn;
    }

    public void setBeginn(String beginn) {
        this.beginn = beginn;
    }

    public void setEnde(String ende) {
        this.ende = ende;
    }

    public void setPunkte(String punkte) {
        this.punkte = punkte;
    }

    public boolean isJson() {
        return json;
    }

    public void setJson(boolean json) {
        this.json = json;
    }
}
