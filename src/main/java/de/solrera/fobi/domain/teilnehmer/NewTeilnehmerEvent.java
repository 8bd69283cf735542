package de.solrera.fobi.domain.teilnehmer;

/**
 * Bus Event, das nach dem Anlegen eines neuen Teilnehmers gesendet wird
 */
public class NewTeilnehmerEvent {
}
