package de.solrera.fobi.domain.efn;

/**
 * BarcodeDataModel Hält alle relevanten Daten für Barcode-Erzeugung_Fragment und Barcode-Fragment
 */
public class BarcodeDataModel {
    /**
     * Callers call isEmpty() on every field, so each must be non-null and empty when unset.
     */
    public String efn;
    public String titel;
    public String vorname;
    public String nachname;
    public String email;
}
