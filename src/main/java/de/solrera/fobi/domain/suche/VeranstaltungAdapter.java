/*
 * Binds VeranstaltungModelSuche items to list rows showing the begin date, the title, the place
 * and a star icon. Row views are recycled through a ViewHolder kept in each view's tag, so
 * findViewById runs only when a row is first inflated.
 */
package de.solrera.fobi.domain.suche;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solrera.fobi.R;

import java.util.ArrayList;

public class VeranstaltungAdapter extends ArrayAdapter<VeranstaltungModelSuche> {

    // View lookup cache
    static class ViewHolder {
        TextView mTextViewDatum;
        TextView mTextViewTitel;
        TextView mTextViewOrt;
        ImageView mImageViewStar;

        /**
         * Looks up the four row views once. The holder is then stored as the row's tag for later
         * reuse.
         */
        public ViewHolder(View view){
            mTextViewDatum = view.findViewById(R.id.textViewDatum);
            mTextViewTitel = view.findViewById(R.id.textViewTitel);
            mTextViewOrt = view.findViewById(R.id.textViewOrt);
            mImageViewStar = view.findViewById(R.id.imageViewStar);
        }

    }

    public VeranstaltungAdapter(Context context, ArrayList<VeranstaltungModelSuche> veranstaltungen) {
        super(context, R.layout.fobi_suche_result_list_item, veranstaltungen);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView;

        ViewHolder viewHolder; // view lookup cache stored in tag
        if (convertView == null) {
            // If there's no view to be reused, inflate a brand new view for row
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fobi_suche_result_list_item, parent, false);


            viewHolder = new ViewHolder(rowView);

            rowView.setTag(viewHolder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            rowView = convertView;
            // Assumes every recycled view was inflated by this adapter and carries a ViewHolder
            // tag.
            viewHolder = (ViewHolder) rowView.getTag();
        }
        VeranstaltungModelSuche veranstaltung = getItem(position);
        // The date column shows only beginn. The end date is not displayed.
        viewHolder.mTextViewDatum.setText(veranstaltung.getBeginn());

        //Blau wenn JSON vorhanden ist, grau wenn nicht
        if(veranstaltung.isJson()){
            // Both branches set an icon, so a recycled row never keeps the star of the item it
            // showed before.
            viewHolder.mImageViewStar.setImageResource(R.drawable.ic_star_circle_blue_700);
        }else{
            viewHolder.mImageViewStar.setImageResource(R.drawable.ic_star_outline_grey);
        }

        viewHolder.mTextViewTitel.setText(veranstaltung.getTitel());
        viewHolder.mTextViewOrt.setText(veranstaltung.getOrt());
        return rowView;
    }
}
