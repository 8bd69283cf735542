/*
 * Collects a new participant for the event whose vnr is held in mCurrentVnr, either typed in or
 * filled from a barcode scan, and stores it. Saving builds a TeilnehmerModel from the fields,
 * validates it and applies the email switch. It then inserts the participant through
 * DatabaseHelper, clears the form, opens UnterschriftActivity with the EFN, hides the keyboard and
 * posts NewTeilnehmerEvent on the default EventBus. The EFN switch marks a participant without an
 * EFN by locking and emptying that field. Scans go through the ZXing IntentIntegrator and come
 * back in onActivityResult.
 */
package de.solrera.fobi.domain.teilnehmer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.greenrobot.event.EventBus;
import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.R;
import de.solrera.fobi.db.DatabaseHelper;
import de.solrera.fobi.domain.unterschrift.UnterschriftActivity;
import de.solrera.fobi.util.EmailValidator;
import de.solrera.fobi.util.LuhnAlgorithmus;

public class TeilnehmerAnlegenFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used only for the duplicate-EFN check. saveTeilnehmer opens its own helper.
     */
    private DatabaseHelper dbManager;

    /**
     * Must be set from outside before saving, since nothing in this class assigns it. It is
     * written into each new participant and used in the duplicate-EFN check.
     */
    public String mCurrentVnr;

    private EditText mEditTextEfn;
    private Switch mSwitchEfn;
    private EditText mEditTextName;
    private EditText mEditTextEmail;
    private Switch mSwitchEmail;

    /**
     * Without setHasOptionsMenu, onCreateOptionsMenu and onOptionsItemSelected are not called for
     * this fragment.
     */
    public TeilnehmerAnlegenFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.teilnehmer_anlegen_fragment, container, false);

        initializeViews(rootView);

        dbManager = new DatabaseHelper(getContext());

        return rootView;
    }

    private void initializeViews(View rootView) {
        mEditTextEfn = rootView.findViewById(R.id.editTextEfn);
        mSwitchEfn = rootView.findViewById(R.id.switchEfn);
        mSwitchEfn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means the participant has no EFN: the field is emptied and locked, which
                // lets validateEingaben accept the empty value. Unchecking only unlocks the field,
                // and its text stays empty.
                if(isChecked){
                    mEditTextEfn.setEnabled(false);
                    mEditTextEfn.setText("");
                }else{
                    mEditTextEfn.setEnabled(true);
                }
            }
        });

        mEditTextName = rootView.findViewById(R.id.editTextName);
        mEditTextEmail = rootView.findViewById(R.id.editTextEmail);

        mSwitchEmail = rootView.findViewById(R.id.switchEmail);
        // Email is saved by default. Turning the switch off stores an empty email.
        mSwitchEmail.setChecked(true);

        Button buttonEfnScannen = rootView.findViewById(R.id.buttonEfnScannen);
        buttonEfnScannen.setOnClickListener(this);

        FloatingActionButton buttonTeilnehmerAnlegenSpeichern = rootView.findViewById(R.id.buttonTeilnehmerAnlegenSpeichern);
        buttonTeilnehmerAnlegenSpeichern.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.teilnehmer_anlegen_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The scan menu item does the same as the scan button and reports the event as
            // handled. Other items go to the base class.
            case R.id.menuItemScannen:
                buttonTeilnehmerAnlegenScannenHandler();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.buttonTeilnehmerAnlegenSpeichern:
                buttonTeilnehmerAnlegenSpeichernHandler();
                break;
            case R.id.buttonEfnScannen:
                buttonTeilnehmerAnlegenScannenHandler();
                break;
        }
    }

    private void buttonTeilnehmerAnlegenScannenHandler() {
            // initiateScan launches the scanner activity, and its result arrives in this
            // fragment's onActivityResult.
            IntentIntegrator.forSupportFragment(this).initiateScan();
    }

    private void buttonTeilnehmerAnlegenSpeichernHandler() {
        TeilnehmerModel neuerTeilnehmer = new TeilnehmerModel();
        // populateTeilnehmer copies the raw field texts. Validation sees the typed email before
        // the switch is applied, so with the switch off a non-empty invalid address still blocks
        // saving.
        populateTeilnehmer(neuerTeilnehmer);
        if(validateEingaben(neuerTeilnehmer)){
            //Wenn der Email-Switch ausgeschaltet ist, wird der Teilnehmer ohne Email gespeichert
            if(!mSwitchEmail.isChecked()){
                neuerTeilnehmer.setEmail("");
            }

            // saveTeilnehmer already clears the form and starts UnterschriftActivity before the
            // keyboard is hidden and the event is posted.
            saveTeilnehmer(neuerTeilnehmer);

            // Tastatur schliessen
            hideKeyboard();

            //Neuen Teilnehmer per EventBus bekanntgeben
            EventBus.getDefault().post(new NewTeilnehmerEvent());
        }

    }

    private void populateTeilnehmer(TeilnehmerModel teilnehmer) {
        teilnehmer.setVnr(mCurrentVnr);
        teilnehmer.setEfn(mEditTextEfn.getText().toString());
        teilnehmer.setName(mEditTextName.getText().toString());
        teilnehmer.setEmail(mEditTextEmail.getText().toString());
    }

    /**
     * The checks run in order and stop at the first failure, each with its own toast: EFN missing
     * while the no-EFN switch is off; EFN failing LuhnAlgorithmus.isEFN; EFN already stored for
     * this vnr; non-empty email rejected by EmailValidator. An empty EFN with the switch on
     * passes, and so does an empty email.
     */
    private boolean validateEingaben(TeilnehmerModel neuerTeilnehmer) {


        // A scan can still fill the locked EFN field, because setText works on a disabled
        // EditText. In that case the EFN checks below apply.
        if(neuerTeilnehmer.getEfn().isEmpty()  && !mSwitchEfn.isChecked()){
            Toast.makeText(getContext(), "EFN fehlt.", Toast.LENGTH_SHORT).show();

            return false;
        }
        else if (!neuerTeilnehmer.getEfn().isEmpty() && !LuhnAlgorithmus.isEFN(neuerTeilnehmer.getEfn())){
            Toast.makeText(getActivity(), "Ungültige EFN", Toast.LENGTH_SHORT).show();

            return false;
        }
        else if (!neuerTeilnehmer.getEfn().isEmpty() && dbManager.existsTeilnehmerWithEfnAndVnr(neuerTeilnehmer.getEfn(), mCurrentVnr)){
            Toast.makeText(getContext(), "EFN existiert bereits.", Toast.LENGTH_SHORT).show();

            return false;
        }
        else if(!neuerTeilnehmer.getEmail().isEmpty() && !new EmailValidator().validate(neuerTeilnehmer.getEmail())){
            Toast.makeText(getContext(), "E-Mail ist ungültig", Toast.LENGTH_SHORT).show();

            return false;
        }

        return true;
    }

   private void saveTeilnehmer(TeilnehmerModel neuerTeilnehmer) {

       DatabaseHelper dbManager = new DatabaseHelper(getContext());

       dbManager.insertTeilnehmer(neuerTeilnehmer);
       Toast.makeText(getContext(), "Teilnehmer erfolgreich gespeichert!", Toast.LENGTH_SHORT).show();

       clearFields();

       Intent intent = new Intent(getContext(), UnterschriftActivity.class);
       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Activity-Stack der Unterschrift löschen
       // The EFN comes from the model, so it survives clearFields above. It is empty for a
       // participant saved without an EFN.
       intent.putExtra("EFN", neuerTeilnehmer.getEfn());
       startActivity(intent);
   }

    /**
     * Empties the three text fields. Both switches keep their state.
     */
    public void clearFields(){
        mEditTextEfn.setText("");
        mEditTextName.setText("");
        mEditTextEmail.setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from a scan, so those
        // results are ignored here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String scanContent = result.getContents();
            if (scanContent == null) {
                Toast.makeText(getContext(), "Kein Barcode gescannt!", Toast.LENGTH_SHORT).show();
             } else {
                //durch trenner splitten
                String[] scanResult = scanContent.split("#;#");

                // index is the last valid position. Each field is set only if the scan has that
                // many parts, and parts after the third are ignored. Only the EFN is trimmed.
                int index = scanResult.length-1;

                if(0<=index){ mEditTextEfn.setText(scanResult[0].trim()); }
                if(1<=index){ mEditTextName.setText(scanResult[1]); }
                if(2<=index){ mEditTextEmail.setText(scanResult[2]); }
            }
        }
    }
}
