/*
 * Builds the info menu as a fixed list of labels and sends each tap to an action chosen by its
 * position. Two entries open WebView fragments through the hosting MainActivity. One exports the
 * stored personal data and token to the clipboard as JSON. The others hand off to the store app or
 * to an email chooser through implicit intents. All actions run on the UI thread from the list's
 * click listener.
 */
package de.solrera.fobi.domain.info;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.SharedPreferencesManager;
import de.solrera.fobi.domain.efn.BarcodeDataModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class InfoFragment extends Fragment {

    /**
     * These three are set in onCreateView and only read from the click listener after that.
     */
    ListView mListView;
    ArrayAdapter<String> mAdapter;
    ArrayList<String> mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_fragment, container, false);

        // The insertion order here is the contract with the switch below: case i handles
        // mList.get(i), so reordering or inserting a label needs the cases renumbered.
        mList = new ArrayList<>();
        mList.add("Anleitung");
        mList.add("Konzeption");
        mList.add("Daten exportieren");
        mList.add("Support Anfrage");
        mList.add("App bewerten");
        mList.add("App weiterempfehlen");
        // Position 6 has no matching case, so tapping the version line does nothing.
        mList.add("Version 2.4.0");
        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, mList);

        mListView = view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast assumes the fragment is always hosted by MainActivity; any other host
                // throws ClassCastException on the first tap.
                MainActivity ma = (MainActivity)getActivity();
                switch (i) {
                    // Anleitung
                    case 0:
                        FragmentIntent fi0 = new FragmentIntent("fragmentBenutzerhilfe", new BenutzerhilfeFragment());
                        ma.startFragment(fi0);
                        break;

                    // Konzeption
                    case 1:
                        FragmentIntent fi1 = new FragmentIntent("fragmentKonzeption", new KonzeptionFragment());
                        ma.startFragment(fi1);
                        break;

                    // Daten exportieren
                    case 2:
                        exportData();
                        break;

                    // Support Anfrage
                    case 3:
                        sendEmailSupport();
                        break;

                    // App bewerten
                    case 4:
                        rateApp();
                        break;

                    // App weiterempfehlen
                    case 5:
                        sendEmailEmpfehlung();
                        break;
                }
            }
        });
        mListView.setAdapter(mAdapter);

        return view;
    }

    private void rateApp() {
        // The market scheme is handled only by a store app; the catch below falls back to a web
        // URL when none is installed.
        Uri uri = Uri.parse("market://details?id=de.solrera.fobi");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT together with
        // MULTIPLE_TASK opens it in its own task instead of stacking it on this app.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=de.solrera.fobi")));
        }
    }

    private void exportData() {
        SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(getContext());
        // Everything exported is read from local preferences, so this works offline and reflects
        // only what was last saved there.
        BarcodeDataModel barcodeDataModel = sharedPreferencesManager.getBarcodeDataPreferences();
        String efn = barcodeDataModel.efn;
        String titel = barcodeDataModel.titel;
        String vorname = barcodeDataModel.vorname;
        String nachname = barcodeDataModel.nachname;
        String email = barcodeDataModel.email;
        String zugangscode = sharedPreferencesManager.getToken();

        // The pattern gives a four-digit year, then two-digit month and day joined by dashes. The
        // fixed German locale keeps the output independent of the device's language settings.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        Date dateFrom = sharedPreferencesManager.getPunktekontoDatumVon();
        Date dateTo = sharedPreferencesManager.getPunktekontoDatumBis();

        // A null date makes format throw, and a missing clipboard service makes setPrimaryClip
        // throw; either ends the copy here, before the clipboard is changed, and the notice says
        // so.
        String message = "Ihre Daten wurden erfolgreich in die Zwischenablage kopiert.";
        try {
            // With org.json, putting a null value removes the key, so any unset field is left out
            // of the exported object rather than written as null.
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("efn", efn);
            jsonObjectData.put("titel", titel);
            jsonObjectData.put("vorname", vorname);
            jsonObjectData.put("nachname", nachname);
            jsonObjectData.put("email", email);
            jsonObjectData.put("zugangscode", zugangscode);
            jsonObjectData.put("zeitraumVon", sdf.format(dateFrom));
            jsonObjectData.put("zeitraumBis", sdf.format(dateTo));

            // The compact single-line JSON string is what ends up on the clipboard.
            String dataToClipboard = jsonObjectData.toString();

            ClipboardManager clipboard = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
            // The "FobiApp" label only describes the clip; the pasted text is the JSON alone.
            clipboard.setPrimaryClip(ClipData.newPlainText("FobiApp", dataToClipboard));
        } catch (Exception e) {
            message = "Ihre Daten konnten nicht in die Zwischenablage kopiert werden.";
        }

        // The dialog is built after the try, so it appears on both success and failure and shows
        // whichever message was left in place.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.MyDialogTheme)
                .setTitle("Hinweis")
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling just closes the dialog; no further action follows the button.
                        dialogInterface.cancel();
                    }
                })
                .create();

        alertDialog.show();
    }

    private void sendEmailSupport() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email rather than every
        // share target.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@support.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "FobiApp Android Support");
        intent.putExtra(Intent.EXTRA_TEXT, "Beschreiben Sie hier Ihren Fehler oder Ihren Verbesserungsvorschlag.");
        try {
            // Wrapping in a chooser shows a picker every time; ActivityNotFoundException is caught
            // so a device without a matching app gets a short toast instead of a crash.
            startActivity(Intent.createChooser(intent, "E-Mail versenden..."));
        }
        catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "Fehler: Kein E-Mail-Programm installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmailEmpfehlung() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // The recipient array holds one empty string, so the composer opens with no useful address
        // and the user enters one.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
        intent.putExtra(Intent.EXTRA_SUBJECT, "App-Empfehlung FobiApp");
        // Only subject and body are prefilled here; nothing about the user's own data is attached.
        intent.putExtra(Intent.EXTRA_TEXT, "Hallo,\n\nich empfehle Dir die FobiApp.\n\nSie ist kostenlos im App Store und bei Google Play erhältlich.");
        try {
            startActivity(Intent.createChooser(intent, "E-Mail versenden..."));
        }
        catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "Fehler: Kein E-Mail-Programm installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
