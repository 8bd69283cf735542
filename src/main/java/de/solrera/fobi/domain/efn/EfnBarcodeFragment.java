/*
 * Shows the saved barcode image above a list of the stored barcode data. The "EFN+NAME" argument
 * chooses between efn2.png and the name and e-mail rows, or myEFN.png with the EFN row only.
 * onCreateView registers with EventBus, looks up the views, fills the list and sets the image.
 * Each BarcodeUpdatedEvent from EfnDatenFragment's downloader then reloads both. The floating
 * button opens EfnDatenFragment to edit the data.
 */
package de.solrera.fobi.domain.efn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import de.greenrobot.event.EventBus;
import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.ListViewItem2Adapter;
import de.solrera.fobi.ListViewItemModel;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.SharedPreferencesManager;

import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * EfnBarcodeFragment
 * Zeigt meinen EFN-Barcode an und meine bisherigen EFN-Daten
 */
public class EfnBarcodeFragment extends BaseFragment {
    /**
     * Set by EfnDatenFragment's downloader to each decoded download; this class never reads it.
     */
    public static Bitmap bitmap;

    private ListView mListView;
    private ListViewItem2Adapter mAdapter;
    private ArrayList<ListViewItemModel> mList;

    private ImageView mImageViewBarcode;
    private FloatingActionButton mFloatingActionButton;
    private TabLayout mTabLayout;

    private String mEfn;
    //boolean EFN nur oder EFN + Name + Email
    boolean efnAndName;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, or this throws. A missing key reads as
        // false, so only the EFN is shown.
        efnAndName = getArguments().getBoolean("EFN+NAME");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration lets onEvent receive the BarcodeUpdatedEvent posted after each download. It
        // stays active until onDestroyView, so a view created again registers again.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.efn_barcode_fragment, container, false);
        initializeViews(view);
        // Must follow initializeViews, because loadBarcodeData sets its adapter on the mListView
        // found there.
        loadBarcodeData();
        // initialisiere Bildbarcode
        mImageViewBarcode.setImageBitmap(readImageFromInternalStorage(efnAndName ? "efn2.png" : "myEFN.png"));

        mListView = view.findViewById(R.id.listView);

        return view;
    }

    public void onClickImage(View view) {

    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView. Without it, later events would reach
        // onEvent and touch views that no longer exist.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * @param view the parent View
     */
    private void initializeViews(View view) {
        mImageViewBarcode = view.findViewById(R.id.imageViewEfnBarcode);
        // initialize listview
        mListView = view.findViewById(R.id.listView);

        // initialize fab
        mFloatingActionButton = view.findViewById(R.id.floatingActionButton);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be MainActivity.
                FragmentIntent fragmentIntentWithName = new FragmentIntent("fragmentEfnDaten", new EfnDatenFragment())
                        .createNewInstance(true);
                ((MainActivity) getActivity()).startFragment(fragmentIntentWithName);
            }
        });

        mTabLayout = getActivity().findViewById(R.id.tab_layout);

    }

    /**
     * läd die Barcode Daten aus den SharedPreferences
     */
    public void loadBarcodeData() {

        // Lade Barcode-Daten aus den SharedPreferences
        SharedPreferencesManager spManager = new SharedPreferencesManager(getContext());
        // Each field is checked with isEmpty below, so none may be null.
        BarcodeDataModel barcodeData = spManager.getBarcodeDataPreferences();

        mList = new ArrayList<>();

        //EFN nur
        if(!barcodeData.efn.isEmpty()) {
            // The row ids are 100, 200 and 300. The EFN row is left out when the EFN is empty.
            mList.add(new ListViewItemModel(100)
                    .data1("EFN")
                    .data2(barcodeData.efn));
        }
        if(efnAndName){

            // For example, titel "Dr.", vorname "A" and nachname "B" give "Dr. A B " with a
            // trailing space. All empty gives "", and the row is still added.
            String value = "";
            if (!barcodeData.titel.isEmpty()) {
                value += barcodeData.titel + " ";
            }
            if (!barcodeData.vorname.isEmpty()) {
                value += barcodeData.vorname + " ";
            }
            if (!barcodeData.nachname.isEmpty()) {
                value += barcodeData.nachname + " ";
            }
            mList.add(new ListViewItemModel(200)
                    .data1("Name")
                    .data2(value));
            // Added even when the e-mail is empty.
            mList.add(new ListViewItemModel(300)
                    .data1("E-Mail-Adresse")
                    .data2(barcodeData.email));
        }
        // A new adapter over a new list replaces the old one on every call.
        mAdapter = new ListViewItem2Adapter(getActivity(), mList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * A detached fragment makes getActivity() null, and the resulting exception is caught like a
     * missing file, so null comes back.
     */
    public Bitmap readImageFromInternalStorage(String fileName) {
        Bitmap lastImage = null;
        try (FileInputStream stream = new FileInputStream(getActivity().getFileStreamPath(fileName))) {
            lastImage = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            Log.e("getThumbnail()", e.getMessage());
        }
        return lastImage;
    }

    /**
     * Wird aufgerufen, wenn Barcode-Daten neu erstellt oder geändert wurde
     */
    public void onEvent(BarcodeUpdatedEvent event) {

        // Uses the same file choice as onCreateView. EfnDatenFragment posts this event from
        // onPostExecute, so it arrives on the main thread and may touch views. Each save with
        // network starts three downloads, and each posts one event, so this runs three times.
        if(efnAndName){
            mImageViewBarcode.setImageBitmap(readImageFromInternalStorage("efn2.png"));

        }else{
            mImageViewBarcode.setImageBitmap(readImageFromInternalStorage("myEFN.png"));
        }
        // The stored data may have changed with the new barcodes, so the list is rebuilt as well.
        loadBarcodeData();
    }
}
