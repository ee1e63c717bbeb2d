/*
 * Supplies the rows of a navigation drawer list, picking a distinct layout for each of seven fixed
 * positions instead of binding the passed-in names to a shared row.
 */
package io.studymode.cram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.studymode.cram.R;

public class NavDrawerMenuArrayAdapter extends ArrayAdapter<String> {

    private Context context;

    public NavDrawerMenuArrayAdapter(Context context, String[] menuItemsNames) {
        // The layout passed here is only the ArrayAdapter default, and getView is overridden, so
        // the names array mainly sets how many rows the list has.
        super(context, R.layout.nav_my_flashcards, menuItemsNames);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The menu order is fixed here by position, not by the names array, and every call
        // inflates a fresh row instead of reusing convertView.
        switch (position) {
            case 0:
                view = layoutInflater.inflate(R.layout.nav_create_set, parent, false);
                break;
            case 1:
                view = layoutInflater.inflate(R.layout.nav_my_flashcards, parent, false);
                break;
            case 2:
                view = layoutInflater.inflate(R.layout.nav_recently_studied, parent, false);
                break;
            case 3:
                view = layoutInflater.inflate(R.layout.nav_my_favorite_sets, parent, false);
                break;
            case 4:
                view = layoutInflater.inflate(R.layout.nav_account_settings, parent, false);
                break;
            case 5:
                view = layoutInflater.inflate(R.layout.nav_contact_us, parent, false);
                break;
            case 6:
                view = layoutInflater.inflate(R.layout.nav_sign_out, parent, false);
                break;
        }

        return view;
    }
}
