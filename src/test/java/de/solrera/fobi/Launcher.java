package de.solrera.fobi;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric, with the stand-in server running, and prints what the
 * first screen shows. Run by name: mvn -q test -Dtest=Launcher
 */
public class Launcher extends AppTest {

    @Test
    public void launch() {
        start();
        System.out.println("Titel: " + activity.getTitle());
        System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menü: " + menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " (gewählt)" : ""));
        }
        ListView info = activity.findViewById(R.id.listView);
        for (int i = 0; i < info.getCount(); i++) {
            System.out.println("Info: " + info.getItemAtPosition(i));
        }
    }
}
