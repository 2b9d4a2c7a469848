/*
 * Checks how dates move between the text columns of the database and the "/Date(ms)/" millisecond
 * strings of the models, in both directions. Readings compare calendar rows against fixed epoch
 * values; writing back through CALENDARIO_update or SURVEYLISTS_updateOrInsertSurvey and reading
 * again shows that a value survives the round trip and that a missing date is stored as NULL. The
 * second test relies on a NULL delete date: only surveys without one are listed by
 * SURVEYLISTS_getAll.
 */
package com.jalvimex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvimex.AppFlow;
import com.jalvimex.model.Calendario;
import com.jalvimex.model.CheckList;
import com.jalvimex.sqlite.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

/** Dates as the models keep them ("/Date(ms)/") and the database holds them (text, NULL = no date). */
@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    private static final String MARCH = "1709610300000"; // 05/03/2024 09:30:00 +0545

    @Test
    public void datesGoToTheDatabaseAndBack() {
        // "01/04/2024 08:00:00" carries no offset, so the expected value is computed in the JVM's
        // default zone, which keeps the test true whatever zone it runs in.
        String april = "" + LocalDateTime.of(2024, 4, 1, 8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Row 2 gives its offset explicitly, so its value is fixed; row 1 also holds a
        // DATE_MODIFIED written in ISO form, not in the app's date format.
        DBManager db = AppFlow.database(
                "INSERT INTO dt_calendario (ISPEZIONE_ID, DATA_ISPEZIONE, DATE_MODIFIED) VALUES (1, '01/04/2024 08:00:00', '2024-03-05T09:30:00')",
                "INSERT INTO dt_calendario (ISPEZIONE_ID, DATA_ISPEZIONE) VALUES (2, '05/03/2024 09:30:00 +0545')");

        // read as dates (without an offset: local time), so March comes before April
        List<Calendario> cal = db.CALENDARIO_getAll();
        // The rows come back ordered by date, so index 0 is ISPEZIONE_ID 2 even though it was
        // inserted second.
        assertEquals(MARCH, cal.get(0).getDATA_ISPEZIONE());
        assertEquals(april, cal.get(1).getDATA_ISPEZIONE());
        // NULL and an unreadable text are both "no date"
        assertNull(cal.get(0).getDATE_MODIFIED());
        assertNull(cal.get(1).getDATE_MODIFIED());

        // The update sets DATE_MODIFIED on the model itself, which is why it can be parsed right
        // after the call.
        db.CALENDARIO_update(cal.get(0));
        long modified = Long.parseLong(cal.get(0).getDATE_MODIFIED());
        Calendario back = db.CALENDARIO_getAll().get(0);
        assertEquals(MARCH, back.getDATA_ISPEZIONE());
        // The database text keeps whole seconds only, so milliseconds are dropped on the way back:
        // 1709610300123 would return as 1709610300000.
        assertEquals("" + modified / 1000 * 1000, back.getDATE_MODIFIED());
    }

    @Test
    public void noDateIsStoredAsNullSoADeletedSurveyLeavesTheArchive() {
        DBManager db = AppFlow.database(
                "INSERT INTO dt_checklists (CHECKLIST_ID, TITLE, SORTNUMBER, COVERFIELDS) VALUES (1, 'Audit igiene', 1, '')");
        CheckList survey = db.CHECKLISTS_getById(1);
        // Loads the survey's sub-items from the database before the survey is saved.
        survey.loadSubItemsOnDemand(db);
        survey.setS_CHECKLIST_GUID("g1");
        survey.setS_DATAINIZIO(MARCH);
        db.SURVEYLISTS_updateOrInsertSurvey(survey, false);

        CheckList back = db.SURVEYLISTS_getAll().get(0);
        assertEquals(MARCH, back.getS_DATAINIZIO());
        // Dates never set come back as null, not as an empty string or 0.
        assertNull(back.getS_DATAFINE());
        assertNull(back.getS_DATE_DELETED());

        // deleted from the archive as ActHomeTabStorico does it
        back.setS_DATE_DELETED("" + System.currentTimeMillis());
        db.SURVEYLISTS_updateOrInsertSurvey(back, false);
        // Once S_DATE_DELETED holds a value, SURVEYLISTS_getAll leaves the survey out, so the list
        // is empty.
        assertTrue(db.SURVEYLISTS_getAll().isEmpty());
    }
}
