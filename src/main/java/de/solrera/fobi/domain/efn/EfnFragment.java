package de.solrera.fobi.domain.efn;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.R;

/**
 * EfnFragment
 * Zeigt die EFN-Barcodes in zwei Tabs der TabLayout von MainActivity: "EFN" (nur die EFN,
 * myEFN.png) und "EFN + Name" (EFN, Name und E-Mail, efn2.png). Über das Menü wird der
 * Code-39-Barcode geöffnet.
 */
public class EfnFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

    private TabLayout mTabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.efn_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabLayout = getActivity().findViewById(R.id.tab_layout);
        mTabLayout.clearOnTabSelectedListeners();
        mTabLayout.removeAllTabs();
        // The first tab added is selected at once, which shows its barcode fragment.
        mTabLayout.addOnTabSelectedListener(this);
        mTabLayout.addTab(mTabLayout.newTab().setText("EFN"));
        mTabLayout.addTab(mTabLayout.newTab().setText("EFN + Name"));
        showTabLayout();
    }

    /**
     * Zeigt die Tabs. MainActivity calls this right after startFragment, which may not have
     * attached a new instance yet; onViewCreated shows them then.
     */
    public void showTabLayout() {
        if (mTabLayout != null) {
            mTabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Bundle args = new Bundle();
        args.putBoolean("EFN+NAME", tab.getPosition() == 1);
        EfnBarcodeFragment fragment = new EfnBarcodeFragment();
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.efnTabContent, fragment).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.efn_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItemCode39) {
            startActivity(new Intent(getContext(), BarcodeEAN39Activity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
