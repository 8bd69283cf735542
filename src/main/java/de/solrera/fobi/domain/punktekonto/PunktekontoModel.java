/*
 * One event row of the point account; isNew flags rows whose hash was unseen.
 */
package de.solrera.fobi.domain.punktekonto;

import java.io.Serializable;

public class PunktekontoModel implements Serializable {
    public String titel = "";
    public String ort = "";
    public String datum = "";
    public String punkte = "";
	public boolean isNew = false;

}
