/*
 * Captures a signature as the user draws it: every touch event extends one Path, and onDraw paints
 * that path with a black, round-ended stroke. saveBitmap later renders the view onto a white
 * bitmap and writes it as a PNG into the app's private files, named after the EFN.
 */
package de.solrera.fobi.domain.unterschrift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

/**
 * Unterschriftenfeld: zeichnet den Weg des Fingers und speichert die Zeichnung als PNG in den
 * App-Dateien.
 */
public class DrawingView extends View {

    /**
     * The one path gathers every stroke and is never reset in this class, so each new touch adds
     * to the signature already drawn.
     */
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6f);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // moveTo opens a new subpath, so the pen lifts between strokes instead of joining
                // them with a line.
                mPath.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The finger-up point is added as well, so each stroke ends exactly where the
                // finger left the screen.
                mPath.lineTo(event.getX(), event.getY());
                break;
            default:
                // Other actions, such as ACTION_CANCEL, return false and leave the path unchanged.
                return false;
        }
        // invalidate schedules onDraw, which repaints the grown path.
        invalidate();
        return true;
    }

    /**
     * Speichert die Zeichnung als "<efn>.png", wo die Teilnehmerliste und das DokumentFragment
     * sie suchen; ohne EFN als "signature.png".
     */
    public void saveBitmap(String efn) {
        // For example, efn "802761234567897" gives "802761234567897.png", while a null or empty
        // EFN gives "signature.png".
        String fileName = (efn == null || efn.isEmpty() ? "signature" : efn) + ".png";
        // Math.max keeps both sides at least 1, because createBitmap throws for a zero size, as
        // with a view that has not been laid out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is transparent, so filling it with white keeps the undrawn area
        // white in the PNG.
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        try {
            // MODE_PRIVATE replaces any earlier file of the same name, so the newest signature
            // wins.
            FileOutputStream fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            // A failed write is only logged; the caller is not told.
            Log.e("DrawingView", "Unterschrift NICHT gespeichert: " + e.getMessage());
        }
    }
}
