/*
 * Lists the attachments of either the current item or the current checklist, as chosen by the
 * IS_FROM_ITEM preference, reading them from the local database through DBManager. A tap records
 * the chosen file's extension and full local path in preferences, the keys AttachDetailFragment
 * reads, then tells the hosting ActAttachments to react.
 */
package com.jalvimex.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvimex.R;
import com.jalvimex.act.ActAttachments;
import com.jalvimex.list.adapter.AdapterAttachmentsList;
import com.jalvimex.list.adapter.AdapterChecklistAttachmentsList;
import com.jalvimex.model.Checklist_Attachments;
import com.jalvimex.model.Item_Attachments;
import com.jalvimex.sqlite.DBManager;

import java.io.File;
import java.util.ArrayList;

public class AttachListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public SharedPreferences sp;
    public String is_from_item;
    public int item_id,checklist_id;
    public DBManager dbMan;
    // Views
    private ListView AttachList;
    private View mView;
    private AdapterAttachmentsList adapter;
    private AdapterChecklistAttachmentsList Checklistadapter;


    public AttachListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.attach_list_fragment, container, false);

        // Recupera la lista degli allegati
        AttachList = (ListView) mView.findViewById(R.id.list_view);
        AttachList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        dbMan = new DBManager((ActAttachments) getActivity());

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only the exact string true selects item attachments; any other value, including the
        // empty default, selects checklist attachments. Missing IDs default to 0.
        is_from_item = sp.getString("IS_FROM_ITEM", "");
        item_id = sp.getInt("CURRENT-ITEM-ID", 0);
        checklist_id = sp.getInt("CURRENT-CHECKLIST-ID", 0);

        if (is_from_item.equals("true")) {
            ArrayList<Item_Attachments> list = dbMan.Item_attachments_getById(item_id);

            // A null list leaves the ListView without adapter or click listener, so nothing is
            // shown or tappable.
            if (list != null) {
                adapter = new AdapterAttachmentsList(getActivity(), list);
                AttachList.setAdapter(adapter);
                AttachList.setOnItemClickListener(this);
            }
        } else {
            ArrayList<Checklist_Attachments> list = dbMan.Checklist_Attachments_getByChecklistId(checklist_id);

            if (list != null) {
                Checklistadapter = new AdapterChecklistAttachmentsList(getActivity(), list);

                AttachList.setAdapter(Checklistadapter);
                AttachList.setOnItemClickListener(this);
            }
        }

        return mView;
    }

    public void setActivateOnItemClick(boolean value) {
        AttachList.setChoiceMode(value ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Marks the tapped row so single choice mode keeps it highlighted.
        AttachList.setItemChecked(position, true);

        String file_EXTENSION;
        String file_URL;

        //Si tratta di un attachment di item
        if (is_from_item.equals("true")) {
            // The path is the files dir, then attachments, then GUID dot extension, so a pdf with
            // GUID g becomes .../attachments/g.pdf; the adapter read here matches the one set in
            // onCreateView for the same flag.
            file_EXTENSION = adapter.getItem(position).getFILE_EXTENSION();
            file_URL = ((ActAttachments) getActivity()).getFilesDir().getPath() + File.separator + "attachments" + File.separator + adapter.getItem(position).getATTACHMENT_GUID() + "." + adapter.getItem(position).getFILE_EXTENSION();
        } else {
            file_EXTENSION = Checklistadapter.getItem(position).getFILE_EXTENSION();
            file_URL = ((ActAttachments) getActivity()).getFilesDir().getPath() + File.separator + "attachments" + File.separator + Checklistadapter.getItem(position).getATTACHMENT_GUID() + "." + Checklistadapter.getItem(position).getFILE_EXTENSION();
        }

        // Both values are stored before performOnItemClick runs, and apply updates the in-memory
        // preferences at once, so a detail view created from that call reads the new selection.
        sp.edit().putString("CURRENT-ATTACH-EXTENSION", file_EXTENSION).apply();
        sp.edit().putString("CURRENT-ATTACH-URL", file_URL).apply();

        ((ActAttachments) getActivity()).performOnItemClick();
    }


}
