/*
 * Lists every stored event and opens the details screen for a tapped row, passing its event
 * number. A long press opens a context menu whose delete entry removes the event by number and
 * reloads the list. The floating button opens the create screen with a new, empty event under the
 * argument key "veranstaltung". The list and its adapter are always replaced together, so row
 * positions match list indexes.
 */
package de.solrera.fobi.domain.verantaltungen;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.db.DatabaseHelper;

import java.util.List;

public class VeranstaltungenFragment extends BaseFragment implements View.OnClickListener {

	private List<VeranstaltungModelDB> mListVeranstaltungen;
	private ListView mListView;
	private VeranstaltungAdapterDB mAdapter;
	private View mFragmentView;
	/**
	 * Static, so it is shared by every instance; each onCreateView replaces it.
	 */
	public static DatabaseHelper dbManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mFragmentView = inflater.inflate(R.layout.veranstaltungen_fragment, container, false);

		FloatingActionButton btnVeranstaltungAnlegen = mFragmentView.findViewById(R.id.buttonVeranstaltungAnlegen);
		btnVeranstaltungAnlegen.setOnClickListener(this);

		dbManager = new DatabaseHelper(getContext());
		mListVeranstaltungen = dbManager.loadAllVeranstaltungen();

		mAdapter = new VeranstaltungAdapterDB(getContext(), mListVeranstaltungen);

		mListView = mFragmentView.findViewById(R.id.listView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// The position indexes mListVeranstaltungen, which is the list the adapter was
				// built from.
				String vnr = mListVeranstaltungen.get(position).getVnr();

				MainActivity mainActivity = (MainActivity) getActivity();
				// After startFragment, mActiveFragment is cast to VeranstaltungDetailsFragment; if
				// another fragment is active, this throws a ClassCastException.
				mainActivity.startFragment(
						new FragmentIntent("fragmentVeranstaltungDetails", new VeranstaltungDetailsFragment())
								.createNewInstance(true)
				);
				((VeranstaltungDetailsFragment) mainActivity.mActiveFragment).setVNR(vnr);

			}
		});
		mListView.setAdapter(mAdapter);

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		return mFragmentView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.veranstaltungsliste_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.menu_deleteVnr:
				// The menu info's id is passed on and used as an index into mListVeranstaltungen.
				deleteVeranstaltung(info.id);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonVeranstaltungAnlegen: {

				MainActivity mainActivity = (MainActivity) getActivity();
				// All string fields start as "", and insert is true.
				VeranstaltungModelDB veranstaltung = new VeranstaltungModelDB();
				Bundle args = new Bundle();
				args.putSerializable("veranstaltung", veranstaltung);

				mainActivity.startFragment(
						new FragmentIntent("fragmentVeranstaltungAnlegen", new VeranstaltungAnlegenFragment())
								.setArgs(args)
								.createNewInstance(true)
				);
			}
				break;
			default:
				break;
		}
	}


	public void deleteVeranstaltung(long id) {
		// The event is looked up before deletion, because the delete goes by event number.
		VeranstaltungModelDB veranstaltungDb = mListVeranstaltungen.get((int) id);
		dbManager.deleteVeranstaltung(getContext(), veranstaltungDb.getVnr());
		refresh();
		Toast toast = Toast.makeText(getContext(), "Veranstaltung gelöscht. ", Toast.LENGTH_SHORT);
		toast.show();
	}

	public void refresh() {
		// Reloads from the database and builds a new adapter, so a deleted row disappears and
		// positions stay aligned.
		mListVeranstaltungen = dbManager.loadAllVeranstaltungen();

		mAdapter = new VeranstaltungAdapterDB(getContext(), mListVeranstaltungen);
		mListView.setAdapter(mAdapter);
	}

}
