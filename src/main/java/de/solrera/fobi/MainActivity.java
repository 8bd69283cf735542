package de.solrera.fobi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import de.greenrobot.event.EventBus;
import de.solrera.fobi.domain.efn.EfnDatenFragment;
import de.solrera.fobi.domain.efn.EfnFragment;
import de.solrera.fobi.domain.info.ImpressumFragment;
import de.solrera.fobi.domain.info.InfoFragment;
import de.solrera.fobi.domain.punktekonto.PunktekontoFragment;
import de.solrera.fobi.domain.punktekonto.PunktekontoFreischaltenFragment;
import de.solrera.fobi.domain.suche.FobiSucheFragment;
import de.solrera.fobi.domain.suche.FobiSucheResultFragment;
import de.solrera.fobi.domain.teilnehmer.TeilnehmerlisteFragment;
import de.solrera.fobi.domain.verantaltungen.SnackbarEvent;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungAnlegenFragment;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungDetailsFragment;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungSendenFragment;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungenFragment;
import de.solrera.fobi.util.NetworkConnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Main activity of the app.
 *
 * This class will manage the drawer navigation and the replacement of fragments in the fragment container view.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Layout of this activity.
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Layout element which provides the functionality moving the drawer to open and close it.
     */
    private NavigationView mNavigationView;

    /**
     * Layout element on which snackbars will be shown.
     */
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * The tab layout for the fragment which are able to show the tabs. Hidden by default.
     */
    private TabLayout mTabLayout;

    /**
     * Current title of the activity. Default -> FobiApp
     */
    String title;

    /**
     * Current active fragment, managed in startFragment.
     */
    public Fragment mActiveFragment;

    SharedPreferencesManager mSharedPreferencesManager;

    /**
     * Create activity, start default fragment "Info", setup drawer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is shown before the layout is set. Its only button opens the address in a
        // browser through ACTION_VIEW and then cancels the dialog.
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle("Fobiapp Web")
                .setMessage("Wechseln Sie jetzt zur neuen FobiApp Web! Alle Infos unter www.newapp.example.")
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.newapp.example"));
                        startActivity(intent);
                        dialogInterface.cancel();
                    }
                })
                .create()
                .show();

        setContentView(R.layout.main_activity);

        // Registration is needed for onEvent(SnackbarEvent) to receive events. It is paired with
        // the unregister call in onDestroy.
        EventBus.getDefault().register(this);

        // This must exist before the navigation listener and the EFN migration below use it.
        mSharedPreferencesManager = new SharedPreferencesManager(this);


        mDrawerLayout = findViewById(R.id.drawer_layout);

        mCoordinatorLayout = findViewById(R.id.coordinator_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        // Set the hamburger icon to indicate it as the opener.
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        //Navigation view (the drawer content)
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                Bundle args = new Bundle();

                switch (menuItem.getItemId()) {
                    case R.id.navigation_item_1: {
                        // The first time this item is chosen, the EFN data form is shown and the
                        // flag is cleared. Every later time, the tabbed EFN view opens instead.
                        if (mSharedPreferencesManager.getFirstRun()) {
                            FragmentIntent fragmentIntent = new FragmentIntent("fragmentEfnDaten", new EfnDatenFragment());
                            startFragment(fragmentIntent);
                            mSharedPreferencesManager.setFirstRunFalse();
                        } else {
                            FragmentIntent fragmentIntent = new FragmentIntent("fragmentEfn", new EfnFragment());
                            // The cast holds because the tag "fragmentEfn" is only ever used with
                            // an EfnFragment here. showTabLayout must run after startFragment,
                            // because startFragment hides the tab layout.
                            EfnFragment fragment = (EfnFragment) startFragment(fragmentIntent);
                            fragment.showTabLayout();
                        }
                        break;
                    }
                    case R.id.navigation_item_2: {
                        FragmentIntent fragmentIntent = new FragmentIntent("fragmentFobiSuche", new FobiSucheFragment());
                        startFragment(fragmentIntent);
                        break;
                    }
                    case R.id.navigation_item_3: {
                        FragmentIntent fragmentIntent = new FragmentIntent("fragmentVeranstaltungen", new VeranstaltungenFragment());
                        startFragment(fragmentIntent);
                        break;
                    }
                    case R.id.navigation_item_4: {
                        // Read token persistent
                        SharedPreferences preferences = getSharedPreferences(SharedPreferencesManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                        // "noToken" marks a missing token and leads to the unlock screen. This
                        // reads the same preference file and key as SharedPreferencesManager.
                        String token = preferences.getString("Token", "noToken");
                        // Only whether a token is stored is logged, never the token itself.
                        Log.i(getClass().getSimpleName(), "MenuActivitySharedPreferencesResult(): " + (token.equals("noToken") ? token : "Token gespeichert"));

                        if (token.equals("noToken")) {
                            FragmentIntent fragmentIntent = new FragmentIntent("fragmentPunktekontoFreischaltung", new PunktekontoFreischaltenFragment());
                            startFragment(fragmentIntent);
                        } else {
                            if (!NetworkConnection.isAvailable(MainActivity.this)) {
                                Toast.makeText(MainActivity.this, "Kein Internet verfügbar.", Toast.LENGTH_SHORT).show();
                                // Returning early skips closeDrawers, so the drawer stays open
                                // after the toast.
                                return true;
                            }
                            // A fresh instance replaces any existing "fragmentPunktekonto", so the
                            // account is built anew on every selection.
                            FragmentIntent fragmentIntent = new FragmentIntent("fragmentPunktekonto", new PunktekontoFragment()).createNewInstance(true);
                            startFragment(fragmentIntent);
                        }

                        break;
                    }
                    case R.id.navigation_item_5: {
                        FragmentIntent fragmentIntent = new FragmentIntent("fragmentInfo", new InfoFragment());
                        startFragment(fragmentIntent);
                        break;
                    }
                    case R.id.navigation_item_6:
                    case 1: {
                        FragmentIntent fragmentIntent = new FragmentIntent("fragmentImpressum", new ImpressumFragment());
                        startFragment(fragmentIntent);
                        break;
                    }
                    case R.id.navigation_item_7: {
                        startFragment(new FragmentIntent("fragmentDokument", new DokumentFragment()));
                        break;
                    }
                    default:
                        Toast.makeText(MainActivity.this, "Error: Unknown index", Toast.LENGTH_LONG).show();
                }

                // The drawer closes after every selection, including unknown ids.
                mDrawerLayout.closeDrawers();

                return true;
            }
        });

        // Find the tab layout which provides swiping Tabs
        mTabLayout = findViewById(R.id.tab_layout);

        // Migrate EFN from text file to shared preferences if neccessary
        migrateExistingEfnFromFileToSharedPreferences();

        // Start the initial layout
        InfoFragment infoFragment = new InfoFragment();
        // The start screen is Info, and navigation item 5 is checked to match it.
        startFragment(new FragmentIntent("fragmentInfo", infoFragment).addToBackStack(false));
        navigationView.setCheckedItem(R.id.navigation_item_5);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The drawer starts open. While it is open, a back press finishes the activity (see
        // popBackStack).
        mDrawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Migrate existing EFN from the text file to shared preferences
     */
    private void migrateExistingEfnFromFileToSharedPreferences() {
        // Migration only runs while no EFN is stored. The file lies in the app's private files
        // directory, which needs no storage permission, so it is read at once.
        if (mSharedPreferencesManager.getEfn().isEmpty()) {
            String efn = readEfnTextFromFile();
            if (!efn.isEmpty()) {
                mSharedPreferencesManager.setEfn(efn);
            }
        }
    }

    /**
     * Read EFN from text file
     */
    public String readEfnTextFromFile() {
        // openFileInput reads from the app's private files directory, not external storage.
        try (FileInputStream stream = this.openFileInput("EFN_MK.txt");
             InputStreamReader reader = new InputStreamReader(stream)) {
            char[] efnv1 = new char[15];
            reader.read(efnv1);

            return new String(efnv1);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Unregister eventbus.
     */
    @Override
    protected void onDestroy() {
        // Unregistering before super stops events from reaching an activity that is being
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Show a new fragment in this activity. The fragment can be added or replaced while the active fragment can be kept in the background or removed.
     *
     * @param fragmentIntent Contains information regarding the fragment which should be set to active.
     */
    public Fragment startFragment(FragmentIntent fragmentIntent) {
        // Title and tab layout are reset first. Fragments that need tabs must re-show them after
        // this returns.
        setActionBarTitle(fragmentIntent.tag);
        mTabLayout.setVisibility(View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The active screen asked for again stays as it is, so going back to a parent that is
        // shown already adds nothing to the back stack.
        if (mActiveFragment != null && !fragmentIntent.createNewInstance
                && mActiveFragment == fragmentManager.findFragmentByTag(fragmentIntent.tag)) {
            return mActiveFragment;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The previous fragment is hidden, not removed, so its state survives. onPause is called
        // on it directly as well.
        if (mActiveFragment != null) {
            transaction.hide(mActiveFragment);
            mActiveFragment.onPause();
        }

        Fragment fragment;
        Fragment existingFragment = fragmentManager.findFragmentByTag(fragmentIntent.tag);

        // A fragment already registered under the tag is reused unless createNewInstance is set.
        // In that case the passed newFragment and arguments are ignored.
        if (existingFragment != null && !fragmentIntent.createNewInstance) {
            fragment = existingFragment;

            transaction.show(fragment);
        } else {
            if (existingFragment != null) {
                // The old instance is removed in its own transaction, committed before the main
                // one, so the removal is queued first.
                getSupportFragmentManager().beginTransaction().remove(existingFragment).commit();
            }
            fragment = fragmentIntent.newFragment;
            fragment.setArguments(fragmentIntent.arguments);

            transaction.add(R.id.fragment_container, fragment, fragmentIntent.tag);
        }

        // This is set before commit. commit is asynchronous, so the returned fragment may not be
        // attached yet.
        mActiveFragment = fragment;

        if (fragmentIntent.addToBackStack) {
            transaction.addToBackStack(fragmentIntent.tag);
        }
        transaction.commit();

        return fragment;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Listener for the drawer menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button shows the hamburger icon and opens the drawer instead of navigating
            // up.
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Override back action.
     */
    @Override
    public void onBackPressed() {
        // super runs first and pops the last transaction, which shows the screen before it again;
        // that screen becomes the active one. With an empty back stack super would finish the
        // activity, so it is skipped. popBackStack then decides the target from the tag of the
        // screen that was left.
        String tag = mActiveFragment.getTag();
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                mActiveFragment = fragment;
                setActionBarTitle(fragment.getTag());
            }
        }
        if (mActiveFragment instanceof EfnFragment) {
            ((EfnFragment) mActiveFragment).showTabLayout();
        }
        popBackStack(tag);
    }

    /**
     * Close or go back from the current activity/fragment depending on their structure.
     */
    private void popBackStack(String tag) {
        // A back press with the drawer open leaves the app.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            finish();
            return;
        }

        // Tags not listed here do nothing beyond the super call. Top-level screens reopen the
        // drawer, and sub screens return to their parent tag. The fragment object passed is only
        // used when no fragment with that tag exists yet.
        switch (tag) {
            case "fragmentEfnDaten": {
                // Backing out of the EFN data form leads to the tabbed EFN view, not the drawer.
                final EfnFragment fragment = (EfnFragment) startFragment(new FragmentIntent("fragmentEfn", new EfnFragment()));
                fragment.showTabLayout();
                break;
            }
            case "fragmentEfn":
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;

            case "fragmentVeranstaltungen":
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;

            case "fragmentPunktekonto":
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;

            case "fragmentInfo":
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;

            case "fragmentImpressum":
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;

            case "fragmentVeranstaltungDetails":
                startFragment(new FragmentIntent("fragmentVeranstaltungen", new VeranstaltungDetailsFragment()));
                break;

            case "fragmentTeilnehmerliste":
                startFragment(new FragmentIntent("fragmentVeranstaltungDetails", new VeranstaltungDetailsFragment()));
                break;

            case "fragmentTeilnehmerAnlegen":
                startFragment(new FragmentIntent("fragmentTeilnehmerliste", new TeilnehmerlisteFragment()));
                break;

            case "fragmentFobiSucheDetails":
                startFragment(new FragmentIntent("fragmentFobiSucheResult", new FobiSucheResultFragment()));
                break;

            case "fragmentFobiSucheResult":
                startFragment(new FragmentIntent("fragmentFobiSuche", new FobiSucheFragment()));
                break;

            case "fragmentVeranstaltungAnlegen":
                startFragment(new FragmentIntent("fragmentVeranstaltungen", new VeranstaltungAnlegenFragment()));
                break;

            case "fragmentVeranstaltungSenden":
                startFragment(new FragmentIntent("fragmentVeranstaltungDetails", new VeranstaltungSendenFragment()));
                break;

            case "fragmentPunktekontoFreischaltung":
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;

            case "fragmentBenutzerhilfe":
                startFragment(new FragmentIntent("fragmentInfo", new InfoFragment()));
                break;

            case "fragmentKonzeption":
                startFragment(new FragmentIntent("fragmentInfo", new InfoFragment()));
                break;

            case "fragmentFobiSuche":
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
        }
    }

    /**
     * Change the title of the action bar for specific fragments.
     *
     * @param tag The tag of the active fragment. 'Null' is not allowed.
     */
    public void setActionBarTitle(String tag) {
        // Tags not listed keep "FobiApp" as the title.
        title = "FobiApp";

        mTabLayout.setVisibility(View.GONE);

        // A switch on a String throws NullPointerException for null.
        switch (tag) {
            case "fragmentVeranstaltungen": {
                title = "Veranstaltungen";
                break;
            }

            case "fragmentFobiSuche":
                title = "Fortbildungssuche";
                break;

            case "fragmentFobiSucheResult":
                title = "Fortbildungssuche";
                break;

            case "fragmentEfn":
                title = "Meine EFN";
                break;

            case "fragmentPunktekonto":
                title = "Punktekonto";
                break;

            case "fragmentVeranstaltungAnlegen":
                title = "Veranstaltung anlegen";
                break;

            case "fragmentTeilnehmerliste":
                title = "Teilnehmerliste";
                break;

            case "fragmentFobiSucheDetails":
                title = "Fortbildungssuche";
                break;

            case "fragmentImpressum":
                title = "Impressum";
                break;

            case "fragmentVeranstaltungDetails": {
                title = "Veranstaltungsdetails";
                break;
            }

            case "fragmentPunktekontoFreischaltung":
                title = "Punktekonto";
                break;

            case "fragmentVeranstaltungSenden":
                title = "Veranstaltungen";
                break;

            case "fragmentTeilnehmerAnlegen":
                title = "Teilnehmer anlegen";
                break;
            case "fragmentEfnDaten":
                title = "Meine EFN Daten";
                break;

        }
        // The runnable reads the title field when it runs. When called on the UI thread,
        // runOnUiThread runs it at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(title);
            }
        });
    }

    /**
     * Event to show a snackbar on the layout. This can also be used by the fragment.
     */
    public void onEvent(SnackbarEvent event) {
        // EventBus finds this handler by the method name onEvent and the parameter type, so
        // neither may change.
        Snackbar.make(mCoordinatorLayout, event.message, Snackbar.LENGTH_SHORT).show();
    }
}
