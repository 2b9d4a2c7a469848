/*
 * Tests of the survey model against a database that AppFlow.database fills from TEMPLATE's rows.
 * start turns checklist 1 into a new survey with a random GUID. The first test saves a survey
 * twice and reads it back with its sub-items, then adds a second one. The second test stores a
 * completed survey, finds it as the stored one for a new survey, and checks
 * SurveyUtil.inheritsNegativeResponse and deletelego through the three item flags that lego reads.
 */
package com.jalvimex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvimex.AppFlow;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.SurveyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A survey made from a checklist, saved in the app's database and inherited by a follow-up. */
@RunWith(RobolectricTestRunner.class)
public class CheckListTest {

    /** Checklist 1: one sheet, topic T1 with items A and B (A has two answers), topic T2 with an item without code. */
    private static final String[] TEMPLATE = {
            "INSERT INTO dt_checklists (CHECKLIST_ID, TITLE, SORTNUMBER, COVERFIELDS) VALUES (1, 'Audit igiene', 1, '')",
            "INSERT INTO dt_sheets (SHEET_ID, CHECKLIST_ID, CODE, SORTNUMBER) VALUES (10, 1, 'S', 1)",
            "INSERT INTO dt_topics (TOPIC_ID, SHEET_ID, CHECKLIST_ID, CODE, SORTNUMBER) VALUES (100, 10, 1, 'T1', 1), (101, 10, 1, 'T2', 2)",
            "INSERT INTO dt_items (ITEM_ID, TOPIC_ID, SHEET_ID, CHECKLIST_ID, ITEM_TYPE, CODE, SORTNUMBER) VALUES "
                    + "(1000, 100, 10, 1, 1, 'A', 1), (1001, 100, 10, 1, 1, 'B', 2), (1002, 101, 10, 1, 1, '', 1)",
            "INSERT INTO dt_itemanswers (ITEMANSWER_ID, ITEM_ID, SORTNUMBER, TESTO) VALUES (1, 1000, 1, 'Sì'), (2, 1000, 2, 'No')",
    };

    /** A new survey of checklist 1 at contact 10, as ActHome.SelectedSurveyIs makes it. */
    private static CheckList start(DBManager db) {
        // The checklist is loaded by id, and loadSubItemsOnDemand fills its sheets, topics and
        // items so the survey can be answered and saved whole.
        CheckList survey = db.CHECKLISTS_getById(1);
        survey.setS_CONTACT_ID(10);
        survey.loadSubItemsOnDemand(db);
        // A fresh GUID on each call makes every start a survey of its own.
        survey.setS_CHECKLIST_GUID(UUID.randomUUID().toString());
        survey.setS_DATE_DELETED(null);
        return survey;
    }

    /**
     * Returns the three flags in template order: items A and B of T1, then T2's item without code.
     */
    private static List<Boolean> lego(CheckList survey) {
        List<Topic> t = survey.SHEETS.get(0).TOPICS;
        return Arrays.asList(t.get(0).ITEMS.get(0).isS_IS_LEGO(), t.get(0).ITEMS.get(1).isS_IS_LEGO(), t.get(1).ITEMS.get(0).isS_IS_LEGO());
    }

    @Test
    public void surveyIsInsertedOnceThenUpdatedInPlace() {
        DBManager db = AppFlow.database(TEMPLATE);
        CheckList survey = start(db);
        // The first save inserts the survey; the second save, with the same GUID, updates that
        // row, so only one survey exists.
        db.SURVEYLISTS_updateOrInsertSurvey(survey, false);
        Topic topic = survey.SHEETS.get(0).TOPICS.get(0);
        // Answers item A with "1" and marks both its topic and the survey completed.
        topic.ITEMS.get(0).setANSWERS("1");
        topic.setS_TOPIC_STATUS(AppConstants.TOPIC_STATUS_COMPLETED);
        survey.setS_CHECKLIST_STATUS(AppConstants.SURVEY_STATUS_COMPLETED);
        db.SURVEYLISTS_updateOrInsertSurvey(survey, false);

        assertEquals(1, db.SURVEYLISTS_getAll().size());
        CheckList back = db.SURVEYLISTS_getByGuid(survey.getS_CHECKLIST_GUID());
        back.loadSubItemsOnDemand(db);
        assertEquals(AppConstants.SURVEY_STATUS_COMPLETED, back.getS_CHECKLIST_STATUS());
        List<Topic> topics = back.SHEETS.get(0).TOPICS;
        assertEquals(2, topics.size());
        assertEquals(AppConstants.TOPIC_STATUS_COMPLETED, topics.get(0).getS_TOPIC_STATUS());
        assertEquals(AppConstants.TOPIC_STATUS_NOT_COMPLETED, topics.get(1).getS_TOPIC_STATUS());
        assertEquals(2, topics.get(0).ITEMS.size());
        assertEquals("1", topics.get(0).ITEMS.get(0).getANSWERS());
        // Item A's two answer options come back along with the items.
        assertEquals(2, topics.get(0).ITEMS.get(0).ITEMANSWERS.size());

        // another survey of the same checklist is a survey of its own
        db.SURVEYLISTS_updateOrInsertSurvey(start(db), false);
        assertEquals(2, db.SURVEYLISTS_getAll().size());
    }

    @Test
    public void followUpMarksWhatFailedInTheLastCompletedSurvey() {
        DBManager db = AppFlow.database(TEMPLATE);
        CheckList old = start(db);
        List<Topic> topics = old.SHEETS.get(0).TOPICS;
        topics.get(0).ITEMS.get(0).setANSWERS("1");
        // B gets "0" while A and the codeless item get "1"; the flags asserted below follow the
        // items answered "1".
        topics.get(0).ITEMS.get(1).setANSWERS("0");
        topics.get(1).ITEMS.get(0).setANSWERS("1");
        old.setS_CHECKLIST_STATUS(AppConstants.SURVEY_STATUS_COMPLETED);
        db.SURVEYLISTS_updateOrInsertSurvey(old, false);

        CheckList survey = start(db);
        // Passing true returns the stored completed survey, whose sub-items must be loaded before
        // the new survey inherits from it.
        CheckList last = db.SURVEYLISTS_findSurveyStored(survey, true);
        last.loadSubItemsOnDemand(db);
        SurveyUtil.inheritsNegativeResponse(survey, last);
        // The survey-level flag is set as well as the item flags.
        assertTrue(survey.isS_IS_LEGO());
        // A matched by sheet/topic/item code, the item without code by ids; B conformed
        assertEquals(Arrays.asList(true, false, true), lego(survey));

        // deletelego clears every item flag again.
        SurveyUtil.deletelego(survey);
        assertEquals(Arrays.asList(false, false, false), lego(survey));
    }
}
