/*
 * Shows one event, picked by its VNR, as eight label and value rows built from the event row and
 * its participant list in DatabaseHelper. The VNR is set through setVNR before the fragment is
 * shown and is kept across recreation through the instance state. The send button, the options
 * menu and a tap on the participant row each open another fragment with a new Bundle carrying the
 * VNR. Editing also passes the event model, marked as not new.
 */
package de.solrera.fobi.domain.verantaltungen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.ListViewItem2Adapter;
import de.solrera.fobi.ListViewItemModel;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.db.DatabaseHelper;
import de.solrera.fobi.domain.teilnehmer.TeilnehmerModel;
import de.solrera.fobi.domain.teilnehmer.TeilnehmerlisteFragment;

import java.util.ArrayList;
import java.util.List;

public class VeranstaltungDetailsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private FloatingActionButton mButtonVeranstaltungSenden;

    // ListView
    private ListView mListView;
    private ArrayList<ListViewItemModel> mList;
    private ListViewItem2Adapter mAdapter;

    // Variables
    private String mVNR;

    public VeranstaltungDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so a VNR restored here is available when loadVeranstaltung
        // reads it.
        handleSavedInstanceState(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private void handleSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        String savedInstanceStateVNR = savedInstanceState.getString("VNR");
        // A VNR already given through setVNR wins over the saved one; the saved value is used only
        // when the field is still null.
        if (mVNR == null && savedInstanceStateVNR != null) {
            mVNR = savedInstanceStateVNR;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.veranstaltung_details_fragment, container, false);
        initializeViews(view);
        // Must follow initializeViews, because it sets the adapter on mListView.
        loadVeranstaltung();
        return view;
    }

    private void initializeViews(View view) {
        mListView = view.findViewById(R.id.listViewVeranstaltungsDetails);
        mListView.setOnItemClickListener(this);

        mButtonVeranstaltungSenden = view.findViewById(R.id.buttonVeranstaltungSenden);
        mButtonVeranstaltungSenden.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets handleSavedInstanceState recover the VNR when the fragment is recreated.
        outState.putString("VNR", mVNR);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.veranstaltung_details_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainActivity mainActivity = (MainActivity) getActivity();
        // The Bundle is built before the switch, so items passed on to the superclass leave it
        // unused.
        Bundle args = new Bundle();
        args.putString("VNR", mVNR);

        switch (item.getItemId()) {
            case R.id.menuItemTeilnehmerlisteAnzeigen:
                mainActivity.startFragment(
                        new FragmentIntent("fragmentTeilnehmerliste", new TeilnehmerlisteFragment())
                                .setArgs(args)
                                .createNewInstance(true));
                return true;

            case R.id.menuItemVeranstaltungsdatenSenden:
                mainActivity.startFragment(
                        new FragmentIntent("fragmentVeranstaltungSenden", new VeranstaltungSendenFragment())
                                .setArgs(args)
                                .createNewInstance(true));
                return true;

            case R.id.menuItemBearbeiten:
                // Loaded again from the database, so the form receives the stored values rather
                // than the text shown in the rows here.
                VeranstaltungModelDB veranstaltungModelDB = new DatabaseHelper(getContext()).loadVeranstaltungByVnr(mVNR);
                // Makes the edit form update the existing row; its duplicate VNR check then applies only
                // to a changed VNR.
                veranstaltungModelDB.insert = false;
                args.putSerializable("veranstaltung", veranstaltungModelDB);
                mainActivity.startFragment(
                        new FragmentIntent("fragmentVeranstaltungAnlegen", new VeranstaltungAnlegenFragment())
                                .setArgs(args)
                                .createNewInstance(true));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Must be called before the view is created, since loadVeranstaltung reads mVNR in
     * onCreateView.
     */
    public void setVNR(String vnr) {
        mVNR = vnr;
    }

    @Override
    public void onClick(View view) {
        MainActivity mainActivity = (MainActivity) getActivity();
        Bundle args = new Bundle();
        args.putString("VNR", mVNR);

        // Only the send button is handled; it opens the same fragment as the send menu item.
        switch (view.getId()) {
            case R.id.buttonVeranstaltungSenden:
                mainActivity.startFragment(
                        new FragmentIntent("fragmentVeranstaltungSenden", new VeranstaltungSendenFragment())
                                .setArgs(args)
                                .createNewInstance(true));
                break;
        }
    }

    /**
     * Rows are added in a fixed order, positions 0 to 7 with ids 100 to 800. onItemClick relies on
     * the participant row being at position 2, so inserting a row above it needs a matching change
     * there. A new adapter replaces the old one each time the view is created, so returning here
     * shows current data.
     */
    private void loadVeranstaltung() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        VeranstaltungModelDB veranstaltungModelDB = dbHelper.loadVeranstaltungByVnr(mVNR);
        List<TeilnehmerModel> teilnehmerlist = dbHelper.loadTeilnehmerByVnr(mVNR);

        mList = new ArrayList<>();

        mList.add(new ListViewItemModel(100L).data1("VNR / Passwort")
                .data2(veranstaltungModelDB.getVnr() + " / " +
                        veranstaltungModelDB.getPasswort()));
        mList.add(new ListViewItemModel(200L).data1("Thema")
                .data2(veranstaltungModelDB.getThema()));
        // The count is the size of the participant list for this VNR; three loaded participants
        // show "3".
        mList.add(new ListViewItemModel(300L).data1("Teilnehmer")
                .data2(String.valueOf(teilnehmerlist.size())));
        mList.add(new ListViewItemModel(400L).data1("Ärztlicher Leiter")
                .data2(veranstaltungModelDB.getLeiter()));
        mList.add(new ListViewItemModel(500L).data1("Basispunkte")
                .data2(veranstaltungModelDB.getBasispunkte()));
        // Two fields share one row by string concatenation, so a null field would appear as the
        // text "null".
        mList.add(new ListViewItemModel(600L).data1("PLZ Ort")
                .data2(veranstaltungModelDB.getPlz() + " " +
                        veranstaltungModelDB.getOrt()));
        mList.add(new ListViewItemModel(700L).data1("E-Mail-Adresse")
                .data2(veranstaltungModelDB.getEmail()));
        mList.add(new ListViewItemModel(800L).data1("Beginn - Ende")
                .data2(veranstaltungModelDB.getBeginn() + " - " +
                        veranstaltungModelDB.getEnde()));

        mAdapter = new ListViewItem2Adapter(getContext(), mList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 2 is the "Teilnehmer" entry
        if (position == 2) {
            // Opens the same participant list as the menu item, passing the VNR the same way.
            MainActivity mainActivity = (MainActivity) getActivity();
            Bundle args = new Bundle();
            args.putString("VNR", mVNR);
            mainActivity.startFragment(
                    new FragmentIntent("fragmentTeilnehmerliste", new TeilnehmerlisteFragment())
                            .setArgs(args)
                            .createNewInstance(true));
        }
    }
}
