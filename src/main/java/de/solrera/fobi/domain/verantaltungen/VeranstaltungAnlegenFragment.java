/*
 * Edits a VeranstaltungModelDB passed in the "veranstaltung" argument, creating a new event or
 * updating an existing one depending on the model's insert flag. Fields are filled from the model
 * on creation and can be refilled from a scanned barcode. Saving copies the field text back into
 * the same model object, validates it and writes it through DatabaseHelper. It then refreshes the
 * list fragment tagged "fragmentVeranstaltungen" and switches to a new VeranstaltungenFragment.
 * mOldVnr keeps the VNR the form opened with, so a changed VNR can be detected and moved.
 */
package de.solrera.fobi.domain.verantaltungen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.db.DatabaseHelper;
import de.solrera.fobi.util.DateParser;
import de.solrera.fobi.util.LuhnAlgorithmus;

public class VeranstaltungAnlegenFragment extends BaseFragment implements View.OnClickListener {

    private EditText mEditTextVnr;
    private EditText mEditTextPasswort;
    private EditText mEditTextEmail;
    private EditText mEditTextThema;
    private EditText mEditTextBeginn;
    private EditText mEditTextEnde;
    private EditText mEditTextPlz;
    private EditText mEditTextOrt;
    private EditText mEditTextBasispunkte;
    private EditText mEditTextLeiter;
    private TextInputLayout mTextInputLayoutVnr;
    private TextInputLayout mTextInputLayoutPasswort;
    private TextInputLayout mTextInputLayoutEmail;
    private TextInputLayout mTextInputLayoutThema;
    private TextInputLayout mTextInputLayoutBeginn;
    private TextInputLayout mTextInputLayoutEnde;
    private TextInputLayout mTextInputLayoutPlz;
    private TextInputLayout mTextInputLayoutOrt;
    private TextInputLayout mTextInputLayoutBasispunkte;
    private TextInputLayout mTextInputLayoutLeiter;

    private VeranstaltungModelDB mVeranstaltung;
    // The VNR the form was opened with; editing moves the event from it to a changed VNR.
    private String mOldVnr;
    /**
     * Created in onCreateView and used by both validation and saving.
     */
    private DatabaseHelper dbManager;

    public VeranstaltungAnlegenFragment() {
        // Set in the constructor so the scan entry of the options menu is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.veranstaltung_anlegen_fragment, container, false);
        // The argument bundle must hold a VeranstaltungModelDB under this key; saving writes the
        // form's values into this object.
        mVeranstaltung = (VeranstaltungModelDB) getArguments().getSerializable("veranstaltung");
        // Read before any field can change, so it holds the VNR the event had when the form
        // opened.
        mOldVnr = mVeranstaltung.getVnr();
        initializeViews(view);
        dbManager = new DatabaseHelper(getContext());

        return view;
    }

    private void initializeViews(View view) {
        mEditTextVnr = view.findViewById(R.id.editTextVnr);
        mEditTextVnr.setText(mVeranstaltung.getVnr());
        mEditTextPasswort = view.findViewById(R.id.editTextPasswort);
        mEditTextPasswort.setText(mVeranstaltung.getPasswort());
        mEditTextEmail = view.findViewById(R.id.editTextEmail);
        mEditTextEmail.setText(mVeranstaltung.getEmail());
        mEditTextThema = view.findViewById(R.id.editTextThema);
        mEditTextThema.setText(mVeranstaltung.getThema());
        mEditTextBeginn = view.findViewById(R.id.editTextBeginn);
        mEditTextBeginn.setText(mVeranstaltung.getBeginn());
        mEditTextEnde = view.findViewById(R.id.editTextEnde);
        mEditTextEnde.setText(mVeranstaltung.getEnde());
        mEditTextPlz = view.findViewById(R.id.editTextPlz);
        mEditTextPlz.setText(mVeranstaltung.getPlz());
        mEditTextOrt = view.findViewById(R.id.editTextOrt);
        mEditTextOrt.setText(mVeranstaltung.getOrt());
        mEditTextBasispunkte = view.findViewById(R.id.editTextBasispunkte);
        mEditTextBasispunkte.setText(mVeranstaltung.getBasispunkte());
        mEditTextLeiter = view.findViewById(R.id.editTextLeiter);
        mEditTextLeiter.setText(mVeranstaltung.getLeiter());
        mTextInputLayoutVnr = view.findViewById(R.id.textInputLayoutVnr);
        mTextInputLayoutPasswort = view.findViewById(R.id.textInputLayoutPasswort);
        mTextInputLayoutEmail = view.findViewById(R.id.textInputLayoutEmail);
        mTextInputLayoutThema = view.findViewById(R.id.textInputLayoutThema);
        mTextInputLayoutBeginn = view.findViewById(R.id.textInputLayoutBeginn);
        mTextInputLayoutEnde = view.findViewById(R.id.textInputLayoutEnde);
        mTextInputLayoutPlz = view.findViewById(R.id.textInputLayoutPlz);
        mTextInputLayoutOrt = view.findViewById(R.id.textInputLayoutOrt);
        mTextInputLayoutBasispunkte = view.findViewById(R.id.textInputLayoutBasispunkte);
        mTextInputLayoutLeiter = view.findViewById(R.id.textInputLayoutLeiter);
        // The floating button is the only view routed to onClick, which saves.
        FloatingActionButton floatingActionButton = view.findViewById(R.id.buttonVeranstaltungAnlegenSpeichern);
        floatingActionButton.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.veranstaltung_anlegen_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuItemScannen:
                buttonVeranstaltungAnlegenScannenHandler();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        // Ids other than the save button fall through and do nothing.
        switch (view.getId()) {
            case R.id.buttonVeranstaltungAnlegenSpeichern:
                buttonVeranstaltungAnlegenSpeichernHandler();
                break;
        }
    }

    private void buttonVeranstaltungAnlegenScannenHandler() {
        // forSupportFragment makes the scan result arrive in this fragment's onActivityResult.
        IntentIntegrator.forSupportFragment(VeranstaltungAnlegenFragment.this).initiateScan();
    }

    private void buttonVeranstaltungAnlegenSpeichernHandler() {
        // Populating comes first so validation sees the current field text; the model keeps these
        // values even when validation fails.
        populateVeranstaltung(mVeranstaltung);
        if (validateEingaben(mVeranstaltung)) {
            saveVeranstaltung(mVeranstaltung);
            hideKeyboard();
            // Navigation happens only after a successful save; on failure the form stays open with
            // its error messages. The cast requires the host to be MainActivity.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.startFragment(new FragmentIntent("fragmentVeranstaltungen", new VeranstaltungenFragment())
                    .createNewInstance(true));
        }
    }

    private void populateVeranstaltung(VeranstaltungModelDB veranstaltungModelDB) {
        veranstaltungModelDB.setVnr(mEditTextVnr.getText().toString());
        veranstaltungModelDB.setPasswort(mEditTextPasswort.getText().toString());
        veranstaltungModelDB.setEmail(mEditTextEmail.getText().toString());
        veranstaltungModelDB.setBeginn(mEditTextBeginn.getText().toString());
        veranstaltungModelDB.setTitel(mEditTextThema.getText().toString());
        veranstaltungModelDB.setPlz(mEditTextPlz.getText().toString());
        veranstaltungModelDB.setOrt(mEditTextOrt.getText().toString());
        veranstaltungModelDB.setBasispunkte(mEditTextBasispunkte.getText().toString());
        veranstaltungModelDB.setEnde(mEditTextEnde.getText().toString());
        veranstaltungModelDB.setLeiter(mEditTextLeiter.getText().toString());
    }

    private boolean validateEingaben(VeranstaltungModelDB veranstaltungModelDB) {
        // The password check runs regardless of the VNR outcome, so a VNR error and a password
        // error can show together.
        boolean valide = true;

        // Clears messages left on the input layouts from an earlier attempt before new ones are
        // set.
        resetError();
        if (veranstaltungModelDB.getVnr().isEmpty()) {
            mTextInputLayoutVnr.setError("VNR fehlt.");
            valide = false;
        } else if (!LuhnAlgorithmus.isVNR(veranstaltungModelDB.getVnr())) {
            // This message is set on the EditText, not on its layout, so resetError does not clear
            // it.
            mEditTextVnr.setError("VNR ist ungültig.");
            valide = false;
        } else if (veranstaltungModelDB.insert || !veranstaltungModelDB.getVnr().equals(mOldVnr)) {
            if (dbManager.existsVeranstaltungWithVNR(veranstaltungModelDB.getVnr())) {
                Toast.makeText(getContext(), "VNR existiert bereits!", Toast.LENGTH_SHORT).show();
                valide = false;
            }
        }
        if (veranstaltungModelDB.getPasswort().isEmpty()) {
            mTextInputLayoutPasswort.setError("Passwort fehlt.");
            valide = false;
        }

        return valide;
    }

    public void resetError() {
        mTextInputLayoutVnr.setError(null);
        mTextInputLayoutPasswort.setError(null);
        mTextInputLayoutEmail.setError(null);
        mTextInputLayoutBeginn.setError(null);
        mTextInputLayoutEnde.setError(null);
        mTextInputLayoutThema.setError(null);
        mTextInputLayoutPlz.setError(null);
        mTextInputLayoutOrt.setError(null);
        mTextInputLayoutBasispunkte.setError(null);
        mTextInputLayoutLeiter.setError(null);
    }

    private void saveVeranstaltung(VeranstaltungModelDB veranstaltungModelDB) {
        if (veranstaltungModelDB.insert) {
            dbManager.insertVeranstaltung(veranstaltungModelDB);
        } else {
            // mOldVnr is passed because populateVeranstaltung has already put the new VNR into the
            // model; the VNR change is written before the remaining fields.
            if (!veranstaltungModelDB.getVnr().equals(mOldVnr)) {
                dbManager.updateVnr(dbManager.getWritableDatabase(), veranstaltungModelDB, mOldVnr);
            }
            dbManager.updateVeranstaltung(veranstaltungModelDB);
        }
        // Fields are emptied after the write; the model itself keeps its values.
        clearFields();
        // Needs a fragment with this tag to still be held by the fragment manager; if none is
        // found, the lookup yields null and the refresh call throws.
        VeranstaltungenFragment veranstaltungenFragment = (VeranstaltungenFragment) getActivity().getSupportFragmentManager().findFragmentByTag("fragmentVeranstaltungen");
        veranstaltungenFragment.refresh();
    }

    public void clearFields() {
        mEditTextVnr.setText("");
        mEditTextPasswort.setText("");
        mEditTextEmail.setText("");
        mEditTextBeginn.setText("");
        mEditTextThema.setText("");
        mEditTextPlz.setText("");
        mEditTextOrt.setText("");
        mEditTextBasispunkte.setText("");
        mEditTextEnde.setText("");
        mEditTextLeiter.setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null for results that did not come from a scan request, and those are ignored
        // here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            // Null contents mean the scanner returned no barcode, for example after the scan was
            // cancelled.
            if (contents == null) {
                Toast.makeText(getContext(), "Kein Barcode gescannt!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!contents.startsWith(LuhnAlgorithmus.VNR_PREFIX)) {
                Toast.makeText(getContext(), "Kein Veranstaltungsbarcode.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Clearing first means fields beyond the barcode's last part end up empty instead of
            // keeping earlier text.
            clearFields();
            String elements[] = contents.split("#;#");

            // max is the last valid index, and each guarded line below fills one field only if its
            // part exists. For a scan of VNR#;#pw#;#mail, split gives 3 parts and max is 2, so
            // only VNR, password and email are set. String.split also drops trailing empty parts.
            // The values reach the model only when saving runs populateVeranstaltung.
            int max = elements.length - 1;

            if (0 <= max) mEditTextVnr.setText(elements[0]);
            if (1 <= max) mEditTextPasswort.setText(elements[1]);
            if (2 <= max) mEditTextEmail.setText(elements[2]);
            // Parts 3 and 5 hold begin and end and are reformatted by DateParser before display;
            // the other parts are used verbatim.
            if (3 <= max) mEditTextBeginn.setText(new DateParser().convertStringToAppString(elements[3], DateParser.DateTimeFormatterStyle.MediumShortStyle));
            if (4 <= max) mEditTextThema.setText(elements[4]);
            if (5 <= max) mEditTextEnde.setText(new DateParser().convertStringToAppString(elements[5], DateParser.DateTimeFormatterStyle.MediumShortStyle));
            if (6 <= max) mEditTextBasispunkte.setText(elements[6]);
            if (7 <= max) mEditTextPlz.setText(elements[7]);
            if (8 <= max) mEditTextOrt.setText(elements[8]);
            if (9 <= max) mEditTextLeiter.setText(elements[9]);
        }
    }

}
