/*
 * A serializable record for one event as the database holds it: event number, password, e-mail,
 * title, start, report type, and postcode, place, base points, end and leader, all kept as
 * strings. The no-argument constructor sets every string field except meldeart to "", while the
 * five-argument constructor sets only the five it takes. The setters for the last five fields
 * return this, so they can be chained.
 */
package de.solrera.fobi.domain.verantaltungen;

import java.io.Serializable;

public class VeranstaltungModelDB implements Serializable {
    private int v_id;
    public boolean insert = true;

    private String vnr;
    private String passwort;
    private String email;
    private String titel;
    private String beginn;

    /**
     * Neither constructor sets meldeart, so getMeldeart returns null until setMeldeart is called.
     */
    private String meldeart;

    /**
     * These initializers also run for the five-argument constructor, so an object built that way
     * has these five fields as "", not null.
     */
    private String plz = "";
    private String ort = "";
    private String basispunkte = "";
    private String ende = "";
    private String leiter = "";

    public VeranstaltungModelDB() {
        vnr = "";
        passwort = "";
        email = "";
        beginn = "";
        titel = "";
        plz = "";
        ort = "";
        basispunkte = "";
        ende = "";
        leiter = "";
    }

    /**
     * Fields not passed keep their defaults: v_id 0, meldeart null, plz through leiter "".
     * Arguments passed as null stay null.
     */
    public VeranstaltungModelDB(String vnr, String passwort, String email, String titel, String beginn) {
        this.vnr = vnr;
        this.passwort = passwort;
        this.email = email;
        this.beginn = beginn;
        this.titel = titel;
    }

    public int getV_id() {
        return v_id;
    }

    public void setV_id(int v_id) {
        this.v_id = v_id;
    }

    public String getVnr() {
        return vnr;
    }

    public void setVnr(String vnr) {
        this.vnr = vnr;
    }

    public String getPasswort() {
        return passwort;
    }

    public void setPasswort(String passwort) {
        this.passwort = passwort;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the field set by setTitel; the class has no getTitel.
     */
    public String getThema() {
        return titel;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    public String getBeginn() {
        return beginn;
    }

    public void setBeginn(String beginn) {
        this.beginn = beginn;
    }

    public String getMeldeart() {
        return meldeart;
    }

    public void setMeldeart(String meldeart) {
        this.meldeart = meldeart;
    }

    public String getPlz() {
        return plz;
    }

    /**
     * Returning this allows chains such as new
     * VeranstaltungModelDB().setPlz(p).setOrt(o).setLeiter(l).
     */
    public VeranstaltungModelDB setPlz(String plz) {
        this.plz = plz;
        return this;
    }

    public String getOrt() {
        return ort;
    }

    public VeranstaltungModelDB setOrt(String ort) {
        this.ort = ort;
        return this;
    }

    public String getBasispunkte() {
        return basispunkte;
    }

    public VeranstaltungModelDB setBasispunkte(String basispunkte) {
        this.basispunkte = basispunkte;
        return this;
    }

    public String getEnde() {
        return ende;
    }

    public VeranstaltungModelDB setEnde(String ende) {
        this.ende = ende;
        return this;
    }

    public String getLeiter() {
        return leiter;
    }

    public VeranstaltungModelDB setLeiter(String leiter) {
        this.leiter = leiter;
        return this;
    }
}
