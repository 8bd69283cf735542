package de.solrera.fobi.domain.efn;

/**
 * Signalisiert, daß der neue Barcode auf der Festplatte abgespeichert wurde, oder anderweitig die Barcodedaten geändert wurden.
 */
public class BarcodeUpdatedEvent {
}
