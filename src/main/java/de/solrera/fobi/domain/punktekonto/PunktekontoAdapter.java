/*
 * Binds PunktekontoModel entries to rows of a ListView. Each row's child views are looked up once
 * and cached in a ViewHolder stored as the row's tag. Recycled rows reuse that holder and only
 * have their contents rewritten.
 */
package de.solrera.fobi.domain.punktekonto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.solrera.fobi.R;

import java.util.ArrayList;

public class PunktekontoAdapter extends ArrayAdapter<PunktekontoModel> {

    public PunktekontoAdapter(Context context, ArrayList<PunktekontoModel> values) {
        super(context, R.layout.punktekonto_list_item, values);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder attached. Otherwise the holder attached earlier is fetched back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.punktekonto_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // This cast relies on every row passed back having come from the branch above, which
            // always sets the tag.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // data
        PunktekontoModel model = getItem(position);

        // datum
        viewHolder.mTextViewDatum.setText(model.datum);

        // titel, ort
        viewHolder.mTextViewTitel.setText(model.titel);
        viewHolder.mTextViewOrt.setText(model.ort);

        // star for new entries, punkte
        if (model.isNew) {
            viewHolder.mImageViewStar.setImageResource(R.drawable.ic_punktekonto_neuer_eintrag);
        }
        else {
            // Clearing the image is required because rows are recycled. Without it, a row that
            // once showed a new entry would keep its star for an old one.
            viewHolder.mImageViewStar.setImageDrawable(null);
        }
        // String concatenation appends the unit, so punkte 8 shows as "8 Punkte".
        viewHolder.mTextViewPunkte.setText(model.punkte + " Punkte");

        // return the completed view to render on screen
        return convertView;
    }

    // view lookup cache
    static class ViewHolder {

        /**
         * The fields are filled once per inflated row, so getView does no findViewById calls while
         * scrolling.
         */
        TextView mTextViewDatum;
        TextView mTextViewTitel;
        TextView mTextViewOrt;
        TextView mTextViewPunkte;
        ImageView mImageViewStar;

        public ViewHolder(View v) {
            mTextViewDatum = v.findViewById(R.id.textViewDatum);
            mTextViewTitel = v.findViewById(R.id.textViewTitel);
            mTextViewOrt = v.findViewById(R.id.textViewOrt);
            mTextViewPunkte = v.findViewById(R.id.textViewPunkte);
            mImageViewStar = v.findViewById(R.id.imageViewStar);
        }
    }
}
