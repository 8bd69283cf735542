/*
 * Screen with an EFN field and two buttons. One button loads a stored PNG, named after the entered
 * EFN, into an image view. The other posts a Base64 signature image to a report endpoint on a
 * background task, saves the returned bytes as the private file liste.pdf and opens it in an
 * external viewer. The upload is started only when a network connection is available.
 * onPostExecute opens the file only if the request did not fail and the fragment is still
 * attached.
 */
package de.solrera.fobi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.solrera.fobi.util.NetworkConnection;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DokumentFragment extends Fragment {
    EditText mEditTextEfn;
    Button mButtonLoadEfnBarcode;
    Button mButtonGeneratePdfDocument;
    ImageView mImageViewEfnBarcode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dokument_fragment, container, false);

        initializeViews(view);

        return view;
    }

    private void initializeViews(View view) {
        mEditTextEfn = view.findViewById(R.id.editTextEfn);
        mButtonLoadEfnBarcode = view.findViewById(R.id.buttonLoadEfnBarcode);
        mButtonGeneratePdfDocument = view.findViewById(R.id.buttonGeneratePdf);
        mImageViewEfnBarcode = view.findViewById(R.id.imageViewEfnBarcode);

        mButtonLoadEfnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String efnValue = mEditTextEfn.getText().toString();
                Bitmap bitmap = null;
                // An empty field falls back to signature.png, the same file the upload reads.
                // Entering 123, for example, loads 123.png from the app's file directory.
                String fileName = "signature";
                if(efnValue != null && !"".equals(efnValue)){
                    fileName = efnValue;
                }

                // Any failure, including a missing file, leaves bitmap null, and
                // setImageBitmap(null) clears the view, so an earlier image does not stay visible.
                try (FileInputStream fi = new FileInputStream(getActivity().getFileStreamPath(fileName+".png"))) {
                    bitmap = BitmapFactory.decodeStream(fi);
                } catch (Exception ex) {
                    Log.e("getThumbnail()", ex.getMessage());
                }
                mImageViewEfnBarcode.setImageBitmap(bitmap);
            }
        });

        mButtonGeneratePdfDocument.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A new task is created on every click, because an AsyncTask instance can only be
                // executed once.
                if(NetworkConnection.isAvailable(getContext())) {
                    new UploadTask().execute();
                } else {
                    Toast.makeText(getContext(), "Keine Internet verfügbar.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The network request and file writing run on a worker thread; only onPostExecute, which runs
     * on the main thread, touches the UI.
     */
    private class UploadTask extends AsyncTask<String, Void, Void> {
        /** Set when the report could not be fetched, so that no viewer is opened. */
        private boolean failed;
        /** Taken on creation; getActivity() is null once the user has left the screen. */
        private final Activity activity = getActivity();

        @Override
        protected Void doInBackground(String... params) {
            Bitmap bitmap = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("https://reports.example/app-server/TeilnehmerlisteReport");

            try (FileInputStream fi = new FileInputStream(activity.getFileStreamPath("signature.png"))) {
                bitmap = BitmapFactory.decodeStream(fi);
            } catch (Exception ex) {
                Log.e("getThumbnail()", ex.getMessage());
            }
            // Without signature.png the report is requested without an image, as the participant
            // upload does for a missing signature.
            String signatureImageString = null;
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless and ignores the quality value 100. Base64.DEFAULT wraps lines
                // every 76 characters, and the form encoding then escapes those line breaks.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                signatureImageString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            }

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("efn", "12345"));
                nameValuePairs.add(new BasicNameValuePair("image", signatureImageString));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    try (InputStream inputStream = entity.getContent();
                         FileOutputStream output = activity.openFileOutput("liste.pdf", Context.MODE_PRIVATE)) {
                        int byteStream = 0;
                        byte[] buffer = new byte[1024];
                        // A blocking read into a non-empty buffer returns at least one byte or -1
                        // at end of stream, so the '> 0' test ends the loop exactly at end of
                        // stream.
                        while ((byteStream = inputStream.read(buffer)) > 0) {
                            output.write(buffer, 0, byteStream);
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // startActivity needs an attached fragment, so nothing is shown once the screen was
            // left. A failed request opens no missing or older liste.pdf.
            if (!isAdded()) {
                return;
            }
            if (failed) {
                Toast.makeText(getContext(), "Die PDF-Datei konnte nicht geladen werden.", Toast.LENGTH_SHORT).show();
                return;
            }
            // ACTION_VIEW with the PDF MIME type lets the system choose an installed viewer;
            // startActivity throws ActivityNotFoundException if no app handles it.
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(Uri.fromFile(getActivity().getFileStreamPath("liste.pdf")), "application/pdf");
            startActivity(pdfIntent);
        }
    }
}
