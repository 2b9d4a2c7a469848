/*
 * Marks items of one checklist as lego, based on another checklist, and can clear that mark again.
 * inheritsNegativeResponse walks every sheet, topic and item of the source checklist. For each
 * item whose is_conforme() is false, it passes the sheet/topic/item key to one of two private
 * lookups, which set S_IS_LEGO on the matching items of the target survey. The code or ID key is
 * chosen per item. deletelego resets only the item flags, not the checklist-level fields that
 * inheritsNegativeResponse sets at its end.
 */
package com.jalvimex.util;

import com.jalvimex.model.CheckList;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;

import java.util.List;

public class SurveyUtil
{
    /**
     * markiert die items in survey als lego, die in surveyLego eine negative Antwort haben
     * (Abgleich über CODE, sonst über ID)
     */
    public static void inheritsNegativeResponse(CheckList survey, CheckList surveyLego)
    {
        for (int i = 0; i < surveyLego.getSHEETS().size(); i++)
        {
            Sheet sheet = surveyLego.getSHEETS().get(i);
            for (int j = 0; j < sheet.getTOPICS().size(); j++)
            {
                Topic topic = sheet.getTOPICS().get(j);
                for (int k = 0; k < topic.getITEMS().size(); k++)
                {
                    Item item = topic.getITEMS().get(k);
                    // Only non-conforming items are propagated. A conforming source item leaves
                    // the matching survey item's flag as it was, so a flag that is already true
                    // stays true.
                    if (!item.is_conforme())
                    {
                        String sheetCODE = sheet.getCODE();
                        String topicCODE = topic.getCODE();
                        String itemCODE = item.getCODE();
                        // If any one of the three codes is empty, the whole key falls back to IDs.
                        // For example, sheet "A", topic "" and item "X" is matched by
                        // SHEET_ID/TOPIC_ID/ITEM_ID rather than by codes.
                        if (AppUtil.isEmptyString(sheetCODE) || AppUtil.isEmptyString(topicCODE) || AppUtil.isEmptyString(itemCODE))
                        {
                            replaceItemInSurvey_byID(survey, item, sheet.getSHEET_ID(), topic.getTOPIC_ID(), item.getITEM_ID());
                        } else
                        {
                            replaceItemInSurvey_byCODE(survey, item, sheetCODE, topicCODE, itemCODE);
                        }
                    }
                }
            }
        }

        // Set after the loop and unconditionally, so the survey is linked to surveyLego and
        // flagged even when no item was non-conforming.
        survey.setS_LEGO_CHECKLIST_GUID(surveyLego.getS_CHECKLIST_GUID());
        survey.setS_IS_LEGO(true);
    }

    private static void replaceItemInSurvey_byID(CheckList survey, Item item, int SHEET_ID, int TOPIC_ID, int ITEM_ID)
    {
        for (int i = 0; i < survey.getSHEETS().size(); i++)
        {
            Sheet sheet = survey.getSHEETS().get(i);
            // Using continue instead of break means every sheet, topic and item sharing the same
            // ID is flagged, not just the first match.
            if (sheet.getSHEET_ID() != SHEET_ID)
            {
                continue;
            }
            for (int j = 0; j < sheet.getTOPICS().size(); j++)
            {
                Topic topic = sheet.getTOPICS().get(j);
                if (topic.getTOPIC_ID() != TOPIC_ID)
                {
                    continue;
                }
                for (int k = 0; k < topic.getITEMS().size(); k++)
                {
                    Item tmpItem = topic.getITEMS().get(k);
                    if (tmpItem.getITEM_ID() != ITEM_ID)
                    {
                        continue;
                    }
                    tmpItem.setS_IS_LEGO(true);
                }
            }
        }
    }

    private static void replaceItemInSurvey_byCODE(CheckList survey, Item item, String sHEET_CODE, String tOPIC_CODE, String iTEM_CODE)
    {

        for (int i = 0; i < survey.getSHEETS().size(); i++)
        {
            Sheet sheet = survey.getSHEETS().get(i);
            // Codes compare case-insensitively, so "ab" in the source matches "AB" here. The
            // survey-side codes are dereferenced directly, so this path expects every survey
            // sheet, topic and item to have a non-null CODE.
            if (!sheet.getCODE().equalsIgnoreCase(sHEET_CODE))
            {
                continue;
            }
            for (int j = 0; j < sheet.getTOPICS().size(); j++)
            {
                Topic topic = sheet.getTOPICS().get(j);
                if (!topic.getCODE().equalsIgnoreCase(tOPIC_CODE))
                {
                    continue;
                }
                for (int k = 0; k < topic.getITEMS().size(); k++)
                {
                    Item tmpItem = topic.getITEMS().get(k);
                    if (!tmpItem.getCODE().equalsIgnoreCase(iTEM_CODE))
                    {
                        continue;
                    }
                    tmpItem.setS_IS_LEGO(true);
                }
            }
        }
    }

    /**
     * Clears the item-level lego flag on every item. The checklist's own S_IS_LEGO and
     * S_LEGO_CHECKLIST_GUID are left unchanged.
     */
    public static void deletelego(CheckList ChecklistLego)
    {
        for (int i = 0; i < ChecklistLego.getSHEETS().size(); i++)
        {
            Sheet sheetlego = ChecklistLego.getSHEETS().get(i);
            for (int j = 0; j < sheetlego.getTOPICS().size(); j++)
            {
                Topic topiclego = sheetlego.getTOPICS().get(j);
                for (int k = 0; k < topiclego.getITEMS().size(); k++)
                {
                    Item itemlego = topiclego.getITEMS().get(k);
                    itemlego.setS_IS_LEGO(false);
                }
            }
        }
    }
}
