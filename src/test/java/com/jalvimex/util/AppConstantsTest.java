/*
 * Checks the AppConstants module flags twice: first their defaults while nothing is stored, then
 * the values of dt_modules rows once UtilStoredFiles.SaveModules has stored them.
 */
package com.jalvimex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvimex.AppFlow;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.file.UtilStoredFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Module flags: the dt_modules rows of the synced database, as UtilStoredFiles.SaveModules keeps them. */
@RunWith(RobolectricTestRunner.class)
public class AppConstantsTest {

    @Test
    public void modulesOfTheDatabaseBecomeTheFlags() {
        // The values vary on purpose: 'True' and '1' test how booleans parse, '3' and '30' are
        // integers, and '2;3' and 'aes' are kept as text.
        DBManager db = AppFlow.database("INSERT INTO dt_modules (CONFIGURATION_ID, CHIAVE, VALORE) VALUES "
                + "(1, 'MODULO_VIDEO', 'True'), (2, 'MODULO_GPS', '1'), (3, 'MODULO_NASCONDI_FREQUENZA', 'false'), "
                + "(4, 'MODULO_FOTO_PER_ITEM', '3'), (5, 'MODULO_LOGOUT_TIMEOUT', '30'), (6, 'CAN_DELEGATE_TO', '2;3'), "
                + "(7, 'MODULO_CRITTOGRAFIA', 'aes'), (8, 'MODULO_MOSTRA_NV', 'true'), (9, 'MODULO_TUTTI_NA_SEZIONE', 'true')");

        // nothing stored yet: the defaults
        assertFalse(AppConstants.MODULO_VIDEO());
        // Defaults differ per flag: some booleans default to true, counts to -1, and
        // MODULO_CRITTOGRAFIA to the text "false".
        assertTrue(AppConstants.MODULO_NASCONDI_FREQUENZA());
        assertTrue(AppConstants.MOSTRA_DESTINATARI_OBBLIGATORI());
        assertTrue(AppConstants.MODULO_CAUSA_RADICE());
        assertEquals(-1, AppConstants.MODULO_FOTO_PER_ITEM());
        assertEquals("false", AppConstants.MODULO_CRITTOGRAFIA());
        assertEquals("", AppConstants.CAN_DELEGATE_TO());

        // Nothing changes until SaveModules copies the rows of this database into the stored
        // flags.
        UtilStoredFiles.SaveModules(db);
        assertTrue(AppConstants.MODULO_VIDEO());               // "true" in any case
        // A boolean flag is true only for the text "true", so GPS reads false even though its row
        // is present.
        assertFalse(AppConstants.MODULO_GPS());                // "1" is not true
        assertFalse(AppConstants.MODULO_NASCONDI_FREQUENZA());
        // Numeric rows become ints, e.g. '3' gives 3 and '30' gives 30.
        assertEquals(3, AppConstants.MODULO_FOTO_PER_ITEM());
        assertEquals(30, AppConstants.MODULO_LOGOUT_TIMEOUT());
        assertEquals("2;3", AppConstants.CAN_DELEGATE_TO());
        assertEquals("aes", AppConstants.MODULO_CRITTOGRAFIA());
        assertTrue(AppConstants.MOSTRA_DESTINATARI_OBBLIGATORI()); // absent keys keep their defaults
        // MODULO_ALLEGATI_PER_ITEM has no row, so it keeps -1 just as MODULO_FOTO_PER_ITEM did
        // before the save.
        assertEquals(-1, AppConstants.MODULO_ALLEGATI_PER_ITEM());
        // N/V for a whole sheet / topic follows "show N/V" and "all N/A" for it
        assertTrue(AppConstants.MODULO_TUTTI_NV_SEZIONE());
        assertFalse(AppConstants.MODULO_TUTTI_NV_CAPITOLO());
    }
}
