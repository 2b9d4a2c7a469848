/*
 * Home tab fragment that lists calendar inspection entries from the local database and schedules
 * reminder notifications for them through the hosting ActHome. onCreateView inflates the layout,
 * routes row taps to the activity and calls BindaCalendario. That method fills the list or shows
 * the empty message, starts a one-second delayed scroll to a row chosen by its date, and launches
 * NotificationsTask. The task runs addNotificationsForCalendars, which schedules reminders three
 * days before, one day before and on the day of an inspection, then
 * checkForExpiredAuditInCalendars, which schedules seven daily reminders for inspections already
 * past. Every callback casts getActivity to ActHome, so the host must be that activity.
 */
package com.jalvimex.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.ActHome;
import com.jalvimex.list.adapter.AdapterCalendario;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.Localizza;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ActHomeTabCalendario extends Fragment {


	private ListView lv_calendario;
	private TextView tv_nocal;
	/**
	 * After BindaCalendario's loop, this holds the inspection date string of the last entry in the
	 * list.
	 */
	String data_isp = "";
	private AdapterCalendario adapter;
	/**
	 * Holds all calendar entries loaded by BindaCalendario; the same list is handed to
	 * NotificationsTask.
	 */
	List<Calendario> ls;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.home_tab_calendario, parent, false);
        // The cast requires the host to be ActHome; any other activity makes this throw
        // ClassCastException.
        final ActHome activity = (ActHome) getActivity();
        final DBManager dbman = activity.getdbMan();



        //CALENDARIO

        lv_calendario = (ListView) v.findViewById(R.id.lv_calendario);
        tv_nocal = (TextView) v.findViewById(R.id.tv_nocal);

        // Row taps are not handled here: the position and the current adapter go to
        // ActHome.BindaCalendarioClick.
        lv_calendario.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {


                activity. BindaCalendarioClick(position, adapter);
            }
        });

       	// The list is filled before the view is returned, so it has its adapter when it is first
       	// laid out.
       	BindaCalendario(dbman);


        return v;
    }

    private void BindaCalendario(DBManager dbman) {
    	//riempimento della lista del calendario
        try {
            // Any exception from loading or binding lands in the catch below, which shows the
            // no-calendar message instead of the list.
            ls = dbman.CALENDARIO_getAll();






            // A list with more than one entry and a list with exactly one both bind an adapter and
            // hide the empty message; only the first case also walks the list. A null list matches
            // no branch and leaves tv_nocal as the layout defines it.
            if (ls != null && ls.size() > 1) {
                for (Calendario ca : ls) {
                    String dataISP = ca.getDATA_ISPEZIONE().toString();
                    // The field is assigned whenever the value changes, so after the loop data_isp
                    // equals the last entry's date string.
                    if (data_isp != null && !data_isp.equals(dataISP)) {
                        data_isp = dataISP;

                    }
                }
                tv_nocal.setVisibility(View.GONE);
                adapter = new AdapterCalendario(getActivity(),
                        ls, dbman);
                lv_calendario.setAdapter(adapter);
            } else if (ls != null && ls.size() == 1) {

                tv_nocal.setVisibility(View.GONE);
                adapter = new AdapterCalendario(getActivity(),
                        ls, dbman);
                lv_calendario.setAdapter(adapter);

            } else if (ls != null && ls.size() == 0) {

                tv_nocal.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            tv_nocal.setVisibility(View.VISIBLE);
        }

        //--------------------------------------------------------------------------------------------------------
        final Thread timerThread = new Thread(new Runnable(){
            @Override
            public void run(){
                SystemClock.sleep(1000);
                final Activity act = getActivity();
                if (act == null) {
                    return;
                }
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActHomeTabCalendario.this.resetListViewPosition();
                    }
                });
            }
        });
        timerThread.start();
        //--------------------------------------------------------------------------------------------------------

        if(ls != null){
            int mycount = ls.size();
            new NotificationsTask(ls, dbman).execute();
        }

    }

    /**
     * Runs both scheduling passes off the UI thread and returns null, because no result is
     * consumed.
     */
    public class NotificationsTask extends AsyncTask<Void, Void, String> {

        DBManager dbman;
        List<Calendario> ls;

        public NotificationsTask(List<Calendario> inLista, DBManager theDbman){
            super();
            this.ls = inLista;
            this.dbman = theDbman;
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Upcoming reminders are scheduled before expired ones.
            ActHomeTabCalendario.this.addNotificationsForCalendars(ls, dbman);
            ActHomeTabCalendario.this.checkForExpiredAuditInCalendars(ls, dbman);

            return null;
        }
    }

    //--------------------------------------------------------------------------------------------------------
    public void addNotificationsForCalendars(List<Calendario> inList, DBManager dbman){
        // Every entry with a real date gets up to three reminders at 09:00:00 that are not already
        // past. Linked entries are looked up by guid, and only those whose checklist status is 0
        // get reminders.
        for (Calendario c : inList) {

            int checkListID = c.getCHECKLIST_ID();
            String dataAuditStr = c.getDATA_ISPEZIONE_STRING();
            // The string /Date()/ marks an entry with no inspection date, so no reminder is
            // computed for it.
            if(dataAuditStr.equals("/Date()/")){
                // data non presente
                continue;
            }

            // Entries with no linked checklist get codes 4, 5 and 6; linked ones get 1, 2 and 3.
            if(checkListID <= 0 || c.getS_CHECKLIST_GUID().equals("")){
                // no linked checklist: reminders are scheduled directly

                try {
                    // The inspection time is parsed from a string of milliseconds. A parse failure
                    // or any later exception is caught below and ends this entry's reminders
                    // without affecting the other entries.
                    long dataCalInMillis = Long.parseLong(c.getDATA_ISPEZIONE());
                    Calendar theCalendar = Calendar.getInstance(Locale.ITALIAN);
                    theCalendar.setTimeInMillis(dataCalInMillis);
                    // The day is captured before the calendar is moved back, so the message shows
                    // the inspection day, not the reminder day.
                    int theDay = theCalendar.get(Calendar.DAY_OF_MONTH);
                    String guest_name = c.getCONTACT_COMPANY();

                    // 3 day reminder
                    theCalendar.add(Calendar.DAY_OF_MONTH, -3);
                    // The same Calendar is shifted step by step: minus 3 days, then plus 2, then
                    // plus 1, with the time reset to 09:00:00 after each shift. For an inspection
                    // at 14:30 on day 10, the reminders fall at 09:00 on days 7, 9 and 10.
                    // Changing one offset shifts every later reminder.
                    theCalendar.set(Calendar.HOUR_OF_DAY, 9);
                    theCalendar.set(Calendar.MINUTE, 0);
                    theCalendar.set(Calendar.SECOND, 0);
                    // Reminders whose time has already passed are skipped, but the later ones are
                    // still checked. For example, an inspection two days away still gets the
                    // one-day and same-day reminders.
                    if(theCalendar.getTimeInMillis() >= System.currentTimeMillis()){

                        // The date is built as unpadded day, two-digit month and four-digit year
                        // joined by slashes, so day 5 of month 3 becomes 5/03/ followed by the
                        // year. It replaces %d@ in the localized text, and the company name
                        // replaces %p@.
                        String theMsg = theDay + "/" + DateFormat.format("MM", dataCalInMillis).toString() + "/" + DateFormat.format("yyyy", dataCalInMillis).toString();
                        theMsg = Localizza.getString("CalendarNotification_msg_date", R.string.CalendarNotification_msg_date, (ActHome)getActivity()).replace("%d@", theMsg).replace("%p@", guest_name);
                        ((ActHome)getActivity()).scheduleNotifications(theCalendar, 4, c.getCHECKLIST_TITLE(), theMsg);
                    }

                    // 1 day reminder
                    theCalendar.add(Calendar.DAY_OF_MONTH, 2);
                    theCalendar.set(Calendar.HOUR_OF_DAY, 9);
                    theCalendar.set(Calendar.MINUTE, 0);
                    theCalendar.set(Calendar.SECOND, 0);
                    if(theCalendar.getTimeInMillis() >= System.currentTimeMillis()){

                        String theMsg = Localizza.getString("CalendarNotification_msg_tomorrow", R.string.CalendarNotification_msg_tomorrow, (ActHome)getActivity()).replace("%p@", guest_name);
                        ((ActHome)getActivity()).scheduleNotifications(theCalendar, 5, c.getCHECKLIST_TITLE(), theMsg);

                    }

                    // today notification
                    theCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    theCalendar.set(Calendar.HOUR_OF_DAY, 9);
                    theCalendar.set(Calendar.MINUTE, 0);
                    theCalendar.set(Calendar.SECOND, 0);
                    if(theCalendar.getTimeInMillis() >= System.currentTimeMillis()){

                        String theMsg = Localizza.getString("CalendarNotification_msg_today", R.string.CalendarNotification_msg_today, (ActHome)getActivity()).replace("%p@", guest_name);
                        ((ActHome)getActivity()).scheduleNotifications(theCalendar, 6, c.getCHECKLIST_TITLE(), theMsg);
                    }

                } catch (Exception e) {
                    e.getMessage();
                }

                // Unlinked entries never reach the checklist lookup below.
                continue;
            }

            // Linked entries are skipped when no checklist matches the guid or when its status is
            // not 0.
            CheckList theCheckList = dbman.SURVEYLISTS_getByGuid(c.getS_CHECKLIST_GUID());
            if(theCheckList == null){
                continue;
            }

            // reminders only for checklists with status 0
            int auditStatus = theCheckList.getS_CHECKLIST_STATUS();
            if(auditStatus != 0){
            	continue;
            }

            try {
                // This is the same three-step schedule as the unlinked branch; only the
                // notification codes differ, 1, 2 and 3.
                long dataCalInMillis = Long.parseLong(c.getDATA_ISPEZIONE());
                Calendar theCalendar = Calendar.getInstance(Locale.ITALIAN);
                theCalendar.setTimeInMillis(dataCalInMillis);
                int theDay = theCalendar.get(Calendar.DAY_OF_MONTH);
                String guest_name = c.getCONTACT_COMPANY();

                // 3 day reminder
                theCalendar.add(Calendar.DAY_OF_MONTH, -3);
                theCalendar.set(Calendar.HOUR_OF_DAY, 9);
                theCalendar.set(Calendar.MINUTE, 0);
                theCalendar.set(Calendar.SECOND, 0);
                if(theCalendar.getTimeInMillis() >= System.currentTimeMillis()){

                    String theMsg = theDay + "/" + DateFormat.format("MM", dataCalInMillis).toString() + "/" + DateFormat.format("yyyy", dataCalInMillis).toString();
                    theMsg = Localizza.getString("CalendarNotification_msg_date", R.string.CalendarNotification_msg_date, (ActHome)getActivity()).replace("%d@", theMsg).replace("%p@", guest_name);
                    ((ActHome)getActivity()).scheduleNotifications(theCalendar, 1, c.getCHECKLIST_TITLE(), theMsg);
                }

                // 1 day reminder
                theCalendar.add(Calendar.DAY_OF_MONTH, 2);
                theCalendar.set(Calendar.HOUR_OF_DAY, 9);
                theCalendar.set(Calendar.MINUTE, 0);
                theCalendar.set(Calendar.SECOND, 0);
                if(theCalendar.getTimeInMillis() >= System.currentTimeMillis()){

                    String theMsg = Localizza.getString("CalendarNotification_msg_tomorrow", R.string.CalendarNotification_msg_tomorrow, (ActHome)getActivity()).replace("%p@", guest_name);
                    ((ActHome)getActivity()).scheduleNotifications(theCalendar, 2, c.getCHECKLIST_TITLE(), theMsg);

                }

                // today notification
                theCalendar.add(Calendar.DAY_OF_MONTH, 1);
                theCalendar.set(Calendar.HOUR_OF_DAY, 9);
                theCalendar.set(Calendar.MINUTE, 0);
                theCalendar.set(Calendar.SECOND, 0);
                if(theCalendar.getTimeInMillis() >= System.currentTimeMillis()){

                    String theMsg = Localizza.getString("CalendarNotification_msg_today", R.string.CalendarNotification_msg_today, (ActHome)getActivity()).replace("%p@", guest_name);
                    ((ActHome)getActivity()).scheduleNotifications(theCalendar, 3, c.getCHECKLIST_TITLE(), theMsg);
                }

            } catch (Exception e) {
            }
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    public void checkForExpiredAuditInCalendars(List<Calendario> inList, DBManager dbman){
        for (Calendario c : inList) {

            String dataAuditStr = c.getDATA_ISPEZIONE_STRING();
            if(dataAuditStr.equals("/Date()/")){
                // data non presente -> no notifiche
                continue;
            }

            int checkListID = c.getCHECKLIST_ID();

            // This parse is not inside a try, so a non-numeric date throws out of the loop and
            // later entries get no expired reminders.
            long dataCalInMillis = Long.parseLong(c.getDATA_ISPEZIONE());
            Calendar theCalendar = Calendar.getInstance(Locale.ITALIAN);
            theCalendar.setTimeInMillis(dataCalInMillis);
            // Only inspections whose time has already passed go on; an inspection later today
            // still counts as upcoming.
            if(theCalendar.getTimeInMillis() >= System.currentTimeMillis()){
                // se l'audit e' ancora futuro ignoro quelli scaduti
            	continue;
            }


            // Unlinked entries are scheduled directly; linked ones first need a matching checklist
            // with status 0, as in addNotificationsForCalendars.
            if(checkListID <= 0 || c.getS_CHECKLIST_GUID().equals("")){

                try {
                    String guest_name = c.getCONTACT_COMPANY();
                    // one reminder a day for the next 7 days
                    Calendar now = Calendar.getInstance(Locale.ITALIAN);
                    now.getTime();
                    int cnt = 0;
                    // Each entry draws a base in 100..1000 and uses base+0 through base+6, for
                    // example 250 to 256. These codes therefore never collide with the fixed codes
                    // 1 to 6 used for upcoming reminders.
                    int unique_code_base = getRandomNumber(100, 1000); // random base for the notification codes
                    for (cnt = 0; cnt < 7; cnt++){
                        // now starts at the current moment and is moved one day ahead before each
                        // reminder. The seven reminders therefore fall at 09:00:00 on each of the
                        // next seven days and never today, even before 09:00.
                        now.add(Calendar.DAY_OF_MONTH, 1);
                        now.set(Calendar.HOUR_OF_DAY, 9);
                        now.set(Calendar.MINUTE, 0);
                        now.set(Calendar.SECOND, 0);


                        // The message always shows the expired inspection date taken from
                        // theCalendar, not the reminder day.
                        String theMsg = DateFormat.format("d", theCalendar).toString() + "/" + DateFormat.format("MM", theCalendar).toString() + "/" + DateFormat.format("yyyy", theCalendar).toString();
                        theMsg = Localizza.getString("CalendarNotification_msg_expired", R.string.CalendarNotification_msg_expired, (ActHome)getActivity()).replace("%d@", theMsg).replace("%p@", guest_name);
                        ((ActHome)getActivity()).scheduleNotifications(now, unique_code_base + cnt, c.getCHECKLIST_TITLE(), theMsg);


                    }

                } catch (Exception e) {
                }
                continue;
            }

            CheckList theCheckList = dbman.SURVEYLISTS_getByGuid(c.getS_CHECKLIST_GUID());
            if(theCheckList == null){
                continue;
            }

            // reminders only for checklists with status 0
            int auditStatus = theCheckList.getS_CHECKLIST_STATUS();
            if(auditStatus != 0){
                continue;
            }

            try {
                String guest_name = c.getCONTACT_COMPANY();
                // one reminder a day for the next 7 days
                Calendar now = Calendar.getInstance(Locale.ITALIAN);
                now.getTime();
                int cnt = 0;
                // These are the same seven daily reminders as in the unlinked branch, with their
                // own random code base.
                int unique_code_base = getRandomNumber(100, 1000); // random base for the notification codes
                for (cnt = 0; cnt < 7; cnt++){
                    now.add(Calendar.DAY_OF_MONTH, 1);
                    now.set(Calendar.HOUR_OF_DAY, 9);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);

                    String theMsg = DateFormat.format("d", theCalendar).toString() + "/" + DateFormat.format("MM", theCalendar).toString() + "/" + DateFormat.format("yyyy", theCalendar).toString();
                    theMsg = Localizza.getString("CalendarNotification_msg_expired", R.string.CalendarNotification_msg_expired, (ActHome)getActivity()).replace("%d@", theMsg).replace("%p@", guest_name);
                    ((ActHome)getActivity()).scheduleNotifications(now, unique_code_base + cnt, c.getCHECKLIST_TITLE(), theMsg);

                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Scans only the rows currently attached to the list and parses each row's day, month and year
     * texts into a date. It keeps the row whose AppUtil.getDifferenceDays against today is lower
     * than that of the best date so far, starting from a fixed baseline date, and scrolls to that
     * row.
     */
    public void resetListViewPosition(){
        Calendar minimumEvent = Calendar.getInstance();
        minimumEvent.set(Calendar.YEAR, 2000);
        minimumEvent.set(Calendar.MONTH, Calendar.JANUARY);
        minimumEvent.set(Calendar.DAY_OF_MONTH, 1);
        Date dateOfMinimumEvent = minimumEvent.getTime();
        Date todayDate = new Date();

        // The child index i is passed to setSelection as an adapter position; the two match while
        // the first visible row is position 0.
        int elementsCount = lv_calendario.getChildCount();
        int indexOfMINIMUM = 0;
        for (int i = 0; i < elementsCount; i++) {
            View elemView = lv_calendario.getChildAt(i);
            if(elemView == null){
                continue;
            }

            TextView tvGiorno = (TextView) elemView.findViewById(R.id.tvGiorno);
            TextView tvMese = (TextView) elemView.findViewById(R.id.tvMese);
            TextView tvAnno = (TextView) elemView.findViewById(R.id.tvAnno);
            String asGiorno = (String) tvGiorno.getText();
            String asMese = (String) tvMese.getText();
            String asAnno = (String) tvAnno.getText();
            // Rows with any blank date part are skipped.
            if(AppUtil.isEmpty(asGiorno)){
                continue;
            }

            if(AppUtil.isEmpty(asMese)){
                continue;
            }

            if(AppUtil.isEmpty(asAnno)){
                continue;
            }

            //2001 Nov 1

            String oggiStr = asAnno + " " + asMese + " " + asGiorno;
            // MMM uses the default locale's month abbreviations, so the row's month text must
            // match them. If parsing fails, theDate keeps the current time.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy MMM d");
            Date theDate = new Date();
            try {
                theDate = formatter.parse(oggiStr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // lastDiff is recomputed from the best date so far on each row, so every row is
            // compared against the current minimum rather than against a fixed value.
            long lastDiff = AppUtil.getDifferenceDays(dateOfMinimumEvent, todayDate);
            long thisDiff = AppUtil.getDifferenceDays(theDate, todayDate);
            if(thisDiff < lastDiff){
                // cerca l'elemento con data TEORICAMENTE PIU VICINA
                indexOfMINIMUM = i;
                dateOfMinimumEvent = theDate;
            }
        }

        // An index of 0 leaves the list where it is.
        if(indexOfMINIMUM > 0){
            // trovato indice da scrollare
            lv_calendario.setSelection(indexOfMINIMUM);
        }

    }

    /**
     * Returns a value in min..max inclusive: with 100 and 1000, nextInt(901) gives 0..900, which
     * is shifted to 100..1000.
     */
    private int getRandomNumber(int min,int max) {
        return (new Random()).nextInt((max - min) + 1) + min;
    }

    @Override
    public void onResume(){
        super.onResume();
    }



    /*----------------------------------------------------------------------------------------------------*/

}
