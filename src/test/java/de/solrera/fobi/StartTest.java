package de.solrera.fobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import de.solrera.fobi.domain.info.InfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    @Test
    public void appStartsWithDialogInfoAndOpenDrawer() {
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Fobiapp Web", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertTrue(active() instanceof InfoFragment);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.START));
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        assertTrue(navigationView.getMenu().findItem(R.id.navigation_item_5).isChecked());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals("Anleitung", list.getAdapter().getItem(0));
    }
}
