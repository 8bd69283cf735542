/*
 * Holds one participant: its database id, the event vnr, the EFN, the name and the email, with
 * plain getters and setters.
 */
package de.solrera.fobi.domain.teilnehmer;

public class TeilnehmerModel {

    /**
     * Stays 0 unless setT_id is called, since neither constructor sets it.
     */
    private int t_id;
    private String vnr;
    private String efn;
    private String name;
    private String email;

    /**
     * Starts every text field as an empty string, so callers can call isEmpty on them without a
     * null check.
     */
    public TeilnehmerModel(){
        this.vnr = "";
        this.efn = "";
        this.name = "";
        this.email = "";
    }

    /**
     * Stores the values exactly as given, including null. TeilnehmerAdapter calls isEmpty on the
     * email, so a null email would fail there.
     */
    public TeilnehmerModel( String vnr, String efn, String name, String email){
        this.vnr = vnr;
        this.efn = efn;
        this.name = name;
        this.email = email;
    }

    public int getT_id() {
        return t_id;
    }

    public String getVnr() {
        return vnr;
    }

    public String getEfn() {
        return efn;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public void setT_id(int t_id) {
        this.t_id = t_id;
    }

    public void setVnr(String vnr) {
        this.vnr = vnr;
    }

    public void setEfn(String efn) {
        this.efn = efn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
