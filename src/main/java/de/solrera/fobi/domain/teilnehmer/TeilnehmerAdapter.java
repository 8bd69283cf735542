/*
 * Renders each participant as a row of EFN, name and email text, plus an email icon that appears
 * only for a non-empty address. The views of each row are looked up once and reused when the list
 * hands a row back for recycling.
 */
package de.solrera.fobi.domain.teilnehmer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solrera.fobi.R;

import java.util.List;

/**
 * Adapter für die ListView, in der die Teilnehmer angezeigt werden
 * Nutzt einen ViewHolder
 */
public class TeilnehmerAdapter extends ArrayAdapter<TeilnehmerModel> {

    // View lookup cache
    static class ViewHolder {
        TextView mTextViewEfn;
        TextView mTextViewName;
        TextView mTextViewEmail;
        ImageView mImageViewEmail;

        /**
         * Caches the four row views so that recycled rows skip findViewById.
         */
        public ViewHolder(View view){
            mTextViewEfn = view.findViewById(R.id.textViewEfn);
            mTextViewName = view.findViewById(R.id.textViewName);
            mTextViewEmail = view.findViewById(R.id.textViewEmail);
            mImageViewEmail = view.findViewById(R.id.imageViewEmail);
        }

    }

    /**
     * The list is passed straight to ArrayAdapter, which shows it in order. Changes to the list
     * appear after notifyDataSetChanged.
     */
    public TeilnehmerAdapter(Context context, List<TeilnehmerModel> teilnehmerList) {
        super(context, R.layout.teilnehmer_list_item, teilnehmerList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View listItemView;

        // view lookup cache stored in tag
        ViewHolder viewHolder;
        if (convertView == null) {
            // If there's no view to be reused, inflate a brand new view for row
            listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.teilnehmer_list_item, parent, false);
            viewHolder = new ViewHolder(listItemView);
            listItemView.setTag(viewHolder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            listItemView = convertView;
            // Relies on every recycled view having been inflated here with a ViewHolder tag.
            viewHolder = (ViewHolder) listItemView.getTag();
        }
        TeilnehmerModel teilnehmerObjekt = getItem(position);
        viewHolder.mTextViewEfn.setText(teilnehmerObjekt.getEfn());
        viewHolder.mTextViewName.setText(teilnehmerObjekt.getName());
        viewHolder.mTextViewEmail.setText(teilnehmerObjekt.getEmail());

        // getEmail must not be null here; the no-argument TeilnehmerModel constructor starts it as
        // an empty string. Both branches set the visibility, so a recycled row that hid the icon
        // shows it again for an item with an address.
        if(teilnehmerObjekt.getEmail().isEmpty()){
            viewHolder.mImageViewEmail.setVisibility(View.GONE);
            viewHolder.mImageViewEmail.setImageResource(R.drawable.ic_email_outline_grey_700);
        }else {
            viewHolder.mImageViewEmail.setVisibility(View.VISIBLE);
            viewHolder.mImageViewEmail.setImageResource(R.drawable.ic_email_outline_blue_700);
        }

        return listItemView;
    }
}
