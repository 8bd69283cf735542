/*
 * Base fragment that gives subclasses a fixed string tag for each screen and two helpers that show
 * or hide the soft keyboard through the hosting activity's input method service. Both helpers call
 * getActivity(), so they only work while the fragment is attached.
 */
package de.solrera.fobi;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public static final String FRAGMENT_SUCHE = "fragmentFobiSuche";
    public static final String FRAGMENT_SUCHE_RESULT = "fragmentFobiSucheResult";
    public static final String FRAGMENT_SUCHE_DETAILS = "fragmentFobiSucheDetails";
    public static final String FRAGMENT_VERANSTALTUNGEN = "fragmentVeranstaltungen";
    public static final String FRAGMENT_VERANSTALTUNG_ANLEGEN = "fragmentVeranstaltungAnlegen";
    public static final String FRAGMENT_VERANSTALTUNG_SENDEN = "fragmentVeranstaltungSenden";
    public static final String FRAGMENT_VERANSTALTUNG_DETAILS = "fragmentVeranstaltungDetails";
    public static final String FRAGMENT_TEILNEHMER_LISTE = "fragmentTeilnehmerliste";
    public static final String FRAGMENT_TEILNEHMER_ANLEGEN = "fragmentTeilnehmerAnlegen";
    public static final String FRAGMENT_PUNKTEKONTO = "fragmentPunktekonto";
    public static final String FRAGMENT_PUNKTEKONTO_FREISCHALTUNG = "fragmentPunktekontoFreischaltung";
    public static final String FRAGMENT_EFN = "fragmentEfn";
    public static final String FRAGMENT_EFN_DATEN = "fragmentEfnDaten";
    public static final String FRAGMENT_INFO = "fragmentInfo";
    public static final String FRAGMENT_KONZEPTION = "fragmentKonzeption";
    public static final String FRAGMENT_BENUTZER_HILFE = "fragmentBenutzerhilfe";
    public static final String FRAGMENT_IMPRESSUM = "fragmentImpressum";

    /**
     * Toggles rather than opens: if the keyboard is already visible, calling this hides it again.
     */
    public void showKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hides only when some view in the activity holds focus, because the focused view's window
     * token identifies the window to the input method. With no focused view it does nothing.
     */
    public void hideKeyboard(){
        View currentFocusView = getActivity().getCurrentFocus();
        if (currentFocusView != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }
}
