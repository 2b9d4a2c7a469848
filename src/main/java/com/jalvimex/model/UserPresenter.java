/*
 * Loads every user from the database once, in the constructor, then serves autocomplete
 * suggestions from that list. Each query rebuilds the shown list in place, the adapter draws it as
 * two-line rows (full name over username), and a tapped row passes its user to dispatchClick.
 */
package com.jalvimex.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvimex.sqlite.DBManager;
import com.otaliastudios.autocomplete.RecyclerViewPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for the delegate field: every user of dt_users whose full name or username contains
 * the typed text (case ignored); a click hands the user to the autocomplete callback.
 */
public class UserPresenter extends RecyclerViewPresenter<User> {

    private final List<User> all;
    /**
     * Holds the rows the adapter reads; onQuery clears and refills this same list.
     */
    private final List<User> shown = new ArrayList<User>();
    private Adapter adapter;

    public UserPresenter(Context context, DBManager dbMan, SharedPreferences sp) {
        super(context);
        all = dbMan.USERS_getAll();
    }

    @Override
    protected RecyclerView.Adapter instantiateAdapter() {
        adapter = new Adapter();
        return adapter;
    }

    @Override
    protected void onQuery(CharSequence query) {
        // A null query becomes "", which matches every user. Both sides are lowercased with the
        // same default locale, so "ROS" and "ros" find the same rows.
        String q = query == null ? "" : query.toString().toLowerCase(Locale.getDefault());
        shown.clear();
        for (User u : all) {
            if (q.isEmpty() || contains(u.getFullname(), q) || contains(u.getUsername(), q)) {
                shown.add(u);
            }
        }
        // onQuery can run before instantiateAdapter, when adapter is still null. The shown list is
        // filled anyway and is read once the adapter exists.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * A null full name or username never matches, so a user missing both shows only for an empty
     * query.
     */
    private static boolean contains(String value, String q) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(q);
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            row.setBackgroundColor(Color.WHITE);
            return new Holder(row);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            User user = shown.get(position);
            holder.name.setText(user.getFullname());
            holder.username.setText(user.getUsername());
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }

    private class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name, username;

        Holder(View row) {
            super(row);
            name = (TextView) row.findViewById(android.R.id.text1);
            username = (TextView) row.findViewById(android.R.id.text2);
            name.setTextColor(Color.BLACK);
            username.setTextColor(Color.DKGRAY);
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION while the row is being rebound after
            // notifyDataSetChanged. The check keeps the click from reading a stale index into
            // shown.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) dispatchClick(shown.get(position));
        }
    }
}
