package com.jalvimex.model;

import static org.junit.Assert.assertEquals;

import com.jalvimex.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Item.is_conforme on items of a survey as the app reads them from its database. */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    /** Each case {type, ANSWERS, SOGLIA_MIN, SOGLIA_MAX, S_VALORE, conforming} is one item of topic "t". */
    private static void check(Object[][] cases, String... answers) {
        // Extra rows such as answers go first, then one item row per case.
        String[] rows = Arrays.copyOf(answers, answers.length + cases.length);
        for (int i = 0; i < cases.length; i++) {
            // Locale.ROOT keeps the format independent of the default locale; item "i<n>" has
            // SORTNUMBER n; thresholds are quoted strings, type and S_VALORE are not.
            rows[answers.length + i] = String.format(Locale.ROOT, "INSERT INTO dt_s_items (S_ITEM_GUID, S_TOPIC_GUID, "
                    + "SORTNUMBER, ITEM_TYPE, ANSWERS, SOGLIA_MIN, SOGLIA_MAX, S_VALORE) VALUES ('i%d', 't', %d, %s, '%s', '%s', '%s', %s)",
                    i, i, cases[i][0], cases[i][1], cases[i][2], cases[i][3], cases[i][4]);
        }
        List<Item> items = AppFlow.database(rows).ITEMS_getAllForTopicGuid("t");
        for (int i = 0; i < cases.length; i++) {
            // The case itself is the failure message, so a failing row names its inputs.
            assertEquals(Arrays.toString(cases[i]), cases[i][5], items.get(i).is_conforme());
        }
    }

    @Test
    public void thresholdsAndAnswerDecideConformity() {
        check(new Object[][] {
                {2, "1", "2", "10", 10, true},      // both bounds inclusive
                {2, "1", "2", "10", 10.5, false},
                {3, "1", "2", "10", 2, true},
                {11, "1", "2", "10", 1.5, false},
                {2, "1", "0.05", "", 1, true},      // only a trailing ".0" goes: 0.05 stays 0.05
                {2, "1", "", "2.05", 2.5, false},
                {2, "1", "", "5.0", 5, true},       // "5.0" is 5
                {2, "1", "", "5,0", 5.5, false},    // decimal comma
                {2, "1", "2", "", 100, true},       // a single bound limits one side only
                {8, "1", "", "10", 12, false},
                {2, "1", "", "", 100, true},        // no threshold
                {2, "1", "0", "0.0", 100, true},    // 0 and 0: no threshold
                {2, "1", "1", "10", 0, true},       // types 2, 3, 11: 0 is no value
                {4, "1", "1", "10", 0, false},      // types 4, 8: 0 is compared too
                {2, "2", "2", "10", 100, true},     // N/A: nothing to compare
                {1, "1", "", "", 0, false},         // yes/no: answer "1" (no) fails
                {1, "0", "", "", 0, true},
                {5, "1", "", "", 0, true},          // any other type conforms
        });
    }

    @Test
    public void multiselectFollowsTheFirstSelectedAnswer() {
        // Each answer row is item, SORTNUMBER, S_SELECTED, ISRED; i0's first selected answer (2)
        // is not red, i1's (1) is.
        String answer = "INSERT INTO dt_s_itemanswers (S_ITEM_GUID, SORTNUMBER, S_SELECTED, ISRED) VALUES ";
        check(new Object[][] {
                {12, "1", "", "", 0, true},
                {12, "1", "", "", 0, false},
                {12, "1", "", "", 0, true},         // nothing selected
                {12, "0", "", "", 0, true},         // not answered
        }, answer + "('i0', 1, 0, 1), ('i0', 2, 1, 0), ('i0', 3, 1, 1)",
                answer + "('i1', 1, 1, 1), ('i1', 2, 1, 0)",
                answer + "('i2', 1, 0, 1)",
                answer + "('i3', 1, 1, 1)");
    }
}
