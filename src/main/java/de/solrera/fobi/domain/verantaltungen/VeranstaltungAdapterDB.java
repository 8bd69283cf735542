/*
 * Binds a list of VeranstaltungModelDB items to rows of fobi_suche_result_list_item, showing the
 * reformatted begin value, the topic and the VNR. Rows are recycled through a ViewHolder stored in
 * the view's tag. formatDate is a static helper that can be called without an adapter.
 */
package de.solrera.fobi.domain.verantaltungen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.solrera.fobi.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VeranstaltungAdapterDB extends ArrayAdapter<VeranstaltungModelDB>{

    public VeranstaltungAdapterDB(Context context, List<VeranstaltungModelDB> veranstaltungen) {
        super(context, R.layout.fobi_suche_result_list_item, veranstaltungen);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // holder attached as the tag; otherwise the tag set here earlier is read back.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fobi_suche_result_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();
        VeranstaltungModelDB currentItem = getItem(position);

        String beginn = currentItem.getBeginn();
        beginn = formatDate(beginn);

        viewHolder.mTextViewDatum.setText(beginn);
        viewHolder.mTextViewTitel.setText(currentItem.getThema());
        viewHolder.mTextViewOrt.setText(currentItem.getVnr());
        return convertView;
    }

    // Returns the input unchanged if it cannot be parsed
    public static String formatDate(String string) {
        String formattedDate = string;
        try {
            // The Z pattern needs a numeric offset such as +0100, so a trailing letter Z or an
            // offset written with a colon does not parse and the raw string is shown.
            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            DateFormat targetFormat = new SimpleDateFormat("dd.MM.yyyy");
            Date date = originalFormat.parse(string);
            // The result is printed in the device's default time zone, and the time part is
            // dropped.
            formattedDate = targetFormat.format(date);
        } catch (ParseException e) {}

        return formattedDate;
    }

    static class ViewHolder {
        TextView mTextViewDatum;
        TextView mTextViewTitel;
        TextView mTextViewOrt;

        public ViewHolder(View view) {
            mTextViewDatum = view.findViewById(R.id.textViewDatum);
            mTextViewTitel = view.findViewById(R.id.textViewTitel);
            mTextViewOrt = view.findViewById(R.id.textViewOrt);
        }


    }

}
