/*
 * Supplies the rows of a navigation drawer list, choosing a fixed layout for each row by its
 * position rather than by its string value. The constructor passes the values to ArrayAdapter,
 * which uses them only to set the row count. getView ignores convertView and inflates a fresh
 * layout for positions 0 through 6.
 */
package com.sm.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.studymode.cram.R;

public class NavDrawerMenuArrayAdapter extends ArrayAdapter<String> {
    private Context context;

    public NavDrawerMenuArrayAdapter(Context context, String[] values) {
        // getView below never uses this layout, so the values array matters here only because its
        // length sets getCount.
        super(context, R.layout.nav_my_flashcards, values);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = null;

        // Each position maps to exactly one layout; for example, position 3 inflates
        // nav_my_favorite_sets. No view is recycled, so every call inflates anew.
        switch (position) {
            case 0:
                rowView = inflater.inflate(R.layout.nav_create_set,
                        parent, false);
                break;

            case 1:
                rowView = inflater.inflate(R.layout.nav_my_flashcards,
                        parent, false);
                break;

            case 2:
                rowView = inflater.inflate(R.layout.nav_recently_studied,
                        parent, false);
                break;

            case 3:
                rowView = inflater.inflate(R.layout.nav_my_favorite_sets,
                        parent, false);
                break;

            case 4:
                rowView = inflater.inflate(R.layout.nav_account_settings,
                        parent, false);
                break;

            case 5:
                rowView = inflater.inflate(R.layout.nav_contact_us,
                        parent, false);
                break;

            case 6:
                rowView = inflater.inflate(R.layout.nav_sign_out,
                        parent, false);
                break;

            // Positions past 6 have no layout and return null, so the values array is expected to
            // hold at most seven entries.
            default:
                break;
        }

        return rowView;
    }
}
