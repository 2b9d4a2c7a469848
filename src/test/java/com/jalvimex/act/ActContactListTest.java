/*
 * Checks the contact list: ordering by distance from a set GPS fix, the search filter, the
 * distance labels, and saving the picked contact. The location is set on the shadow
 * LocationManager before the list opens. codes() joins the adapter's contact codes with spaces, so
 * order and filter results can be compared as one string.
 */
package com.jalvimex.act;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvimex.AppFlow;
import com.jalvimex.R;
import com.jalvimex.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActContactListTest {

    private static String codes(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Reads through the adapter, so only the rows left by the filter are counted.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(((Contact) list.getAdapter().getItem(i)).getCODE()).append(' ');
        // trim() drops the trailing space; an empty list gives "".
        return sb.toString().trim();
    }

    @Test
    public void listSortedByDistanceSearchAndPick() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        Location turin = new Location(LocationManager.GPS_PROVIDER);
        turin.setLatitude(45.07);
        turin.setLongitude(7.68);
        turin.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, turin);

        home.findViewById(R.id.button_inizia).performClick();
        ActContactList contacts = AppFlow.next(home, ActContactList.class);
        ListView list = (ListView) contacts.findViewById(R.id.listview);
        // Polls because the ordering appears only after the location has been used; PDV11 is
        // nearest to the fix.
        AppFlow.until(() -> codes(list).equals("PDV11 PDV10 PDV12"));

        EditText query = (EditText) contacts.findViewById(R.id.et_query);
        query.setText("BERG");
        // "BERG" matches only PDV12.
        assertEquals("PDV12", codes(list));
        query.setText("nessuno");
        assertEquals("", codes(list));
        query.setText("pdv1");
        // Lowercase "pdv1" still matches all three contacts.
        assertEquals(3, list.getAdapter().getCount());
        // the rows found, and all of them again once the search is cleared, keep their distances
        for (String q : new String[]{"negozio", ""}) {
            query.setText(q);
            // The nearest row shows "845 m" both when filtered by "negozio" and after the query is
            // cleared, so filtering keeps the distances.
            assertEquals("845 m", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_distance)).getText().toString());
        }

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppFlow.next(contacts, ActCheckList.class);
        // The picked contact is stored as JSON under CONTACT-LIST-SELECTED; the first row is
        // "Negozio Stazione".
        String picked = PreferenceManager.getDefaultSharedPreferences(home).getString("CONTACT-LIST-SELECTED", "");
        assertEquals("Negozio Stazione", new com.google.gson.Gson().fromJson(picked, Contact.class).getCOMPANY());
    }
}
