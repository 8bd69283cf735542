/*
 * Shows the barcode image kept as efn39.png in the app's private files, which the ean39 download
 * in EfnDatenFragment writes. onCreate inflates the layout and puts the decoded bitmap into the
 * image view.
 */
package de.solrera.fobi.domain.efn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.solrera.fobi.R;

import java.io.FileInputStream;

public class BarcodeEAN39Activity extends AppCompatActivity {
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_ean39_activity);

        TextView textViewEfn = findViewById(R.id.textViewMyEfnCode39);
        mImageView = findViewById(R.id.imageViewMeineEfnBarcode39);

        Bitmap bitmap = readImageFromInternalStorage();
        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Returns null when the file is missing, unreadable or can't be decoded, because the exception
     * is only logged. onCreate then passes null on, which leaves the image view empty.
     */
    public Bitmap readImageFromInternalStorage() {
        Bitmap lastImage = null;
        try (FileInputStream stream = new FileInputStream(getFileStreamPath("efn39.png"))) {
            lastImage = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            Log.e("getThumbnail() on internal storage", e.getMessage());
        }
        return lastImage;
    }
}
