/*
 * Lets the user draw on a DrawingView and hands the drawing to its saveBitmap method, together
 * with the EFN string from the starting Intent. The button only calls finish(). Saving happens in
 * onStop, so it also runs when the activity stops for any other reason.
 */
package de.solrera.fobi.domain.unterschrift;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.solrera.fobi.R;

public class UnterschriftActivity extends Activity {

    DrawingView mDrawingView;
    Button mButtonSpeichern;
    String mEfn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unterschrift_activity);

        // Receive values from the starting Intent
        mEfn = getIntent().getStringExtra("EFN");

        // Find DrawingView instance
        mDrawingView = findViewById(R.id.drawingView);

        // Find button instance
        mButtonSpeichern = findViewById(R.id.button);

        // Press button for quit Activity
        mButtonSpeichern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // Veranlasst onStop() Aufruf
            }
        });

    }

    @Override
    protected void onStop() {

        super.onStop();
        // mEfn is null when the Intent carried no "EFN" extra.
        mDrawingView.saveBitmap(mEfn);


    }


}
