package solutions.safecom.securemessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.SignUpActivity;
import solutions.safecom.securemessenger.search.CountryModal;

/**
 * Class for country page
 * This class is used list to populate with an specific layout.
 */
public class SearchListViewAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    private List<CountryModal> countryList = null;
    /**
     * Unfiltered copy taken at construction; filter() rebuilds countryList, the caller's list,
     * from it in place.
     */
    private ArrayList<CountryModal> arraylist;

    /**
     * Construcor of class
     *
     * @param context     interface to global information about an application environment.
     * @param countryList an ordered collection (also known as a sequence).
     */
    public SearchListViewAdapter(Context context,
                                 List<CountryModal> countryList) {
        mContext = context;
        this.countryList = countryList;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<CountryModal>();
        this.arraylist.addAll(countryList);
    }

    /**
     * Displays how many elements are there in the list.
     */
    public int getCount() {
        return countryList.size();
    }

    /**
     * Gets a particular position in the list.
     */
    public CountryModal getItem(int position) {
        return countryList.get(position);
    }

    /**
     * Returns the position of the item in the list.
     */
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        TextView countryName;
        TextView countryAbbr;
        TextView countryCode;
    }

    /**
     * For each item in the list it populating with a specific layout.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();

            // Inflated with a null parent, so the item layout's root layout parameters are not
            // applied.
            view = inflater.inflate(R.layout.country_listview_item, null);


            holder.countryCode = (TextView) view.findViewById(R.id.code);
            holder.countryName = (TextView) view.findViewById(R.id.country);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Text is set on every bind because the view may be recycled from another position.
        holder.countryCode.setText(countryList.get(position).getCountryCode());
        holder.countryName.setText(countryList.get(position).getCountryName());


        // Listen for ListView Item Click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String Selectedcountry = countryList.get(position)
                        .getCountryName() + countryList.get(position).getCountryCode();

                // The result carries "Code", "Country" and "Abbr" extras; mContext must be a
                // CashewnutActivity or the casts below throw.
                Intent intent = new Intent(mContext, SignUpActivity.class);
                intent.putExtra("Code", countryList.get(position).getCountryCode());
                intent.putExtra("Country", countryList.get(position).getCountryName());
                intent.putExtra("Abbr", countryList.get(position).getCountryAbbr());
                ((CashewnutActivity) mContext).setResult(Activity.RESULT_OK, intent);
                ((CashewnutActivity) mContext).finish();

            }
        });
        return view;
    }

    /**
     * This method is used to filter the list.
     */

    public void filter(String charText) {
        // Matches a substring of the country name only, not the code, e.g. "ind" matches a country
        // named "India".
        charText = charText.toLowerCase(Locale.getDefault());
        countryList.clear();
        // The query is not trimmed, so a single space still filters instead of showing all
        // countries.
        if (charText.length() == 0) {
            countryList.addAll(arraylist);
        } else {
            for (CountryModal cm : arraylist) {
                if (cm.getCountryName().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    countryList.add(cm);
                }
            }
        }
        notifyDataSetChanged();
    }

}
