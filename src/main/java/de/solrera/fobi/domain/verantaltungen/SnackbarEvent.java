/*
 * Wraps one public message string set at construction.
 */
package de.solrera.fobi.domain.verantaltungen;

public class SnackbarEvent {

    public String message;

    public SnackbarEvent(String message) {
        this.message = message;
    }
}
