/*
 * Shows country names with their dialling codes and filters by rewriting the list it was given,
 * while a private copy made at construction keeps the full set. Because the caller's own list is
 * what gets filtered, the caller sees the filtered contents too, and getItem and getCode read the
 * country that is currently shown.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvodor.renvodor.model.Country;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists countries with their dialling codes. The search filters the caller's own list in place,
 * so a position in the list view is also a position in that list.
 */
public class CountryCodeAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Country> countries;
    /**
     * This is a snapshot taken at construction: each filter starts again from it, and countries
     * added to the caller's list later are never seen by filter.
     */
    private ArrayList<Country> allCountries;

    public CountryCodeAdapter(Context context, ArrayList<Country> countries) {
        this.inflater = LayoutInflater.from(context);
        this.countries = countries;
        this.allCountries = new ArrayList<>(countries);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Country getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so a country's id changes whenever the filter changes.
        return position;
    }

    public String getCode(int position) {
        return countries.get(position).getDialCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row view is inflated only when no recycled view is passed in.
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Country country = countries.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(country.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(country.getDialCode());
        return convertView;
    }

    /**
     * Keeps the countries whose name or dialling code contains the text; empty text keeps all.
     */
    public void filter(String text) {
        // Names are lower-cased in the default locale, but dialling codes are compared as stored:
        // "ind" matches "India", and "44" matches any code containing 44.
        String query = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        // This clears the caller's own list, so afterwards it holds only the matches.
        countries.clear();
        for (Country country : allCountries) {
            if (query.isEmpty() || country.getName().toLowerCase(Locale.getDefault()).contains(query)
                    || country.getDialCode().contains(query)) {
                countries.add(country);
            }
        }
        notifyDataSetChanged();
    }
}
