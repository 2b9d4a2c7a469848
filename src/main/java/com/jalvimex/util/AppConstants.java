/*
 * Central table of intent, preference and request keys, status and type codes, and folder names.
 * It also has accessors that read optional feature switches from the sp_moduli store reached
 * through ActBase. Each switch method reads the store at call time with no caching, so a changed
 * preference takes effect on the next call, and each passes the default used when the key is
 * absent. A few switches combine others: the delegation permissions depend on MODULO_DELEGA, and
 * the NV bulk options need MODULO_MOSTRA_NV. The public boolean module fields are mutable and are
 * read by AppConfiguration.base_url on every call.
 */
package com.jalvimex.util;

import android.annotation.SuppressLint;

import com.jalvimex.act.base.ActBase;

/**
 * Silences Android lint's Registered check for this class. Extending ActBase is what gives the
 * static methods below unqualified access to sp_moduli.
 */
@SuppressLint("Registered")
public class AppConstants extends ActBase {

    public static final String COMPANY_ID = "COMPANY_ID";

    public static final String FLAG_SINCRO = "sincronizzazione";

    public static final String GUID_IMAGE_ID = "guid-image-id";
    public static final String GUID_IMAGE_SHOW = "guid-image";

    public static final String GUID_IMAGE_ACTION_PLAN = "guid-image-id-action-plan";

    /**
     * Request codes 1 to 6 are all distinct, so one result callback can tell camera, video,
     * signature, gallery and document results apart.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;        //camera per item

    public static final int REQUEST_IMAGE_CAPTURE2 = 2;       //camera per campo foto

    public static final int REQUEST_VIDEO_CAPTURE = 3;         //videocamera per item

    public static final int REQUEST_FIRMA_CAPTURE = 4;

    public static final int REQUEST_IMAGE_GALLERY = 5;
    public static final int REQUEST_DOCUMENTS_PICKER = 6;

    public static final String ID_FASE = "ID-FASE";

    // COSTANTI RIFERITE ALLE CHECKLIST/FOLLOWUP
    public static final int SURVEY_STATUS_INCOMPLETED = 0;
    /**
     * Status pairs use 0 for not completed and 1 for completed at every level: survey, topic and
     * item.
     */
    public static final int SURVEY_STATUS_COMPLETED = 1;
    public static final int TOPIC_STATUS_NOT_COMPLETED = 0;
    public static final int TOPIC_STATUS_COMPLETED = 1;
    public static final int ITEM_STATUS_NOT_COMPLETED = 0;
    public static final int ITEM_STATUS_COMPLETED = 1;
    public static final int ITEM_STATUS_COMPLETED_NOW = 2; //quando completa ora il chronometro viene rilanciato
    /**
     * Cover field type codes run from 1 to 7 with no gaps, and each value names one field kind.
     */
    public static final int ITEM_COVER_TESTO = 1;
    public static final int ITEM_COVER_TESTO_MULTIRIGA = 2;
    public static final int ITEM_COVER_MENU_A_TENDINA = 3;
    public static final int ITEM_COVER_NUMERICO = 4;
    public static final int ITEM_COVER_CHECKBOX = 5;
    public static final int ITEM_COVER_FIRMA = 6;
    public static final int ITEM_COVER_FOTO = 7;

    /**
     * Response codes are strings, not ints. OK is "0", KO is "1", ND is "2" and NV is "3", which
     * match the numeric REQUEST_CODE_ADD_INFO_* values with the same suffix.
     */
    public static final String ITEM_RESPONSE_OK = "0";
    public static final String ITEM_RESPONSE_NV = "3";
    public static final String ITEM_RESPONSE_KO = "1";
    public static final String ITEM_RESPONSE_ND = "2";

    public static final int REQUEST_CODE_ADD_INFO_OK = 0;
    public static final int REQUEST_CODE_ADD_INFO_KO = 1;
    public static final int REQUEST_CODE_ADD_INFO_ND = 2;
    public static final int REQUEST_CODE_ADD_INFO_NV = 3;
    /**
     * This has the same value, 1, as REQUEST_CODE_ADD_INFO_KO. Where both can reach the same
     * handler, the request code alone does not say which one was sent.
     */
    public static final int REQUEST_CODE_OTHER_COMMENT = 1;

    // COSTANTI PER LA PRIORITA' DEI FOLLOW UP
    public static final int SR_PRIORITY_LOW = 0;//priorita' bassa.
    public static final int SR_PRIORITY_MEDIUM = 1; //priorita' media.
    public static final int SR_PRIORITY_HIGH = 2; //priorita' alta.

    public static final String tosave = "0";

    // COSTANTI PER EDITOR/VIEWER
    public static final String MODE_READ_ONLY = "MODE_READ_ONLY";
    public static final String ONLY_SHOW = "ONLY-SHOW";
    public static final String KEY_INTENT_DATA = "INTENT-DATA";
    public static final String is_from_item = "IS_FROM_ITEM";

    //COSTANTI PER GESTIONE SYSTEM
    public static final String IMAGE_FOLDER = "images";
    public static final String VIDEO_FOLDER = "videos";

    public static final String DOCUMENTS_FOLDER = "documents";
    public static final String ATTACH_FOLDER = "attachments";

    public static final String TESTI_FOLDER = "testi";
    public static final String VERBALI_FOLDER = "verbali";

    public static final String IMAGE_FOLDER_ARCHIVE = "images_archive";
    public static final String VIDEO_FOLDER_ARCHIVE = "videos_archive";

    public static final String FOLLOWUP_FOLDER = "FOLLOWUP";

    //SHARED PREFERENCES
    public static final String stored_token = "_token";
    public static final String stored_email = "USER-EMAIL";

    public static final String stored_password = "PASSWORD";
    public static final String stored_id = "USER-ID";
    public static final String stored_db_path = "_db_path";
    public static final String stored_db_followup_path = "_db_followup_path";

    public static final String stored_user = "USER-DATA";
    public static final String stored_user_json = "USER-DATA-JSON";
    public static final String stored_company = "COMPANY";
    public static final String stored_company_struct = "COMPANY_STRUCT";

    public static final String stored_db_force_reload = "FORCE-DB-RELOAD";

    /**
     * Unlike the keys around them, stored_surveys, stored_surveys_json, stored_checklist_json and
     * stored_contacts_json are not final, so other code can reassign them.
     */
    public static String stored_surveys = "SURVEYS";
    public static String stored_surveys_json = "SURVEYS-DATA-JSON";

    public static String stored_checklist_json = "CHECKLIST-DATA-JSON";


    public static String stored_contacts_json = "CONTACTS-DATA-JSON";
    public static final String stored_contacts_list = "CONTACT-LIST";
    public static final String stored_contact_selected = "CONTACT-LIST-SELECTED";
    public static final String stored_contact_selected_position = "CONTACT-LIST-SELECTED-POSITION";

    // stored_calendar_selected : lista riutilizzata per i tipi di verbali
    public static final String stored_calendar_selected = "CALENDAR-LIST-SELECTED";

    public static final String LAST_SINCRO = "last_sincro";
    public static final String LAST_TAB = "last_tab";

    public static final String item_description = "ITEM-DESCRIPTION";
    public static final String current_survey = "CURRENT-SURVEY";
    public static final String current_checklist_id = "CURRENT-CHECKLIST-ID";
    public static final String current_item_id = "CURRENT-ITEM-ID";
    public static final String current_item_index = "CURRENT-ITEM-INDEX";
    public static final String current_attach_url = "CURRENT-ATTACH-URL";
    public static final String current_attach_ext = "CURRENT-ATTACH-EXTENSION";
    public static final String current_item_type = "CURRENT-ITEM-TYPE"; //di che tipo e' l'item in questione: ITEM_COVER_TESTO, ITEM_COVER_TESTO_MULTIRIGA, ITEM_COVER_MENU_A_TENDINA,ITEM_COVER_NUMERICO, ITEM_COVER_CHECKBOX

    public static final String current_item_action_plan = "CURRENT-ITEM-ACTION-PLAN";
    public static final String current_comment_action_plan = "CURRENT-COMMENT-ACTION-PLAN";
    public static final String current_item_acionplan_id = "CURRENT-ITEM-ACTIONPLAN-ID";
    public static final String current_sheet_acionplan_id = "CURRENT-SHEET-ACTIONPLAN-ID";
    public static final String current_topic_acionplan_id = "CURRENT-TOPIC-ACTIONPLAN-ID";
    public static final String current_topic_action_plan = "CURRENT-TOPIC-ACTION-PLAN";

    public static final String current_sheet_pos = "CURRENT-SHEET-POSITION";
    public static final String current_topic_pos = "CURRENT-TOPIC-POSITION";
    public static final String current_item_pos = "CURRENT-ITEM-POSITION";

    public static final String current_storico_pos = "CURRENT-STORICO-POSITION";

    public static final String current_listview_item = "LISTVIEW-ITEM-CLICKED";
    public static final String current_listview_index = "LISTVIEW-ITEM-INDEXD";


    public static final String current_firma_cover_value = "CURRENT-FIRMA-COVER-VALUE";
    public static final String current_firma_cover_guid = "CURRENT-FIRMA-COVER-GUID";
    public static final String current_foto_cover = "CURRENT-FOTO-COVER";

    public static final String PARAMS_SINCRO_FILE_NAME = "Surveys.json";
    public static final String PARAMS_SINCRO_ZIP_NAME = "Surveys.zip";
    /**
     * The base name is the zip file name without its .zip extension, in lower case.
     */
    public static final String PARAMS_SINCRO_ZIP = "surveys";


    //COSTANTI CALL
    public static final String LOGTAG = "LOG";
    public static final String UrlPrivacyIT = "https://app.vendor.example/Privacy_it.html";
    public static final String UrlPrivacyEN = "https://app.vendor.example/Privacy.html";

    /**
     * INTENT_BARCODE (0) and INTENT_QRCODE (10) differ, so a result handler can tell the two scans
     * apart.
     */
    public static final int INTENT_BARCODE = 0;
    public static final int INTENT_QRCODE = 10;

    //MODULI FACOLTATIVI SETTATI DA SHARED PREFERENCES
    public static boolean MODULO_STORE_APP = true;

    // AMBIENTE CHECKERSTORE V4
    public static boolean MODULO_V4 = true;

    //set true to update app https
    public  static boolean MODULO_UPDATE_APP = false;

    /**
     * These keys hold downloaded localized string XML in the default preferences.
     * Localizza.getString reads them there.
     */
    public static final String testo_italiano = "testo_italiano";
    public static final String testo_inglese = "testo_inglese";
    public static final String testo_francese = "testo_francese";

    /**
     * Each switch gets its default from the second argument when the key is absent. Most boolean
     * switches default to false, so a module stays off until the store says otherwise.
     */
    public static boolean MODULO_COMPLETAMENTO_CK_NON_OBBLIGATORIO() {
        return sp_moduli.getBoolean("MODULO_COMPLETAMENTO_CK_NON_OBBLIGATORIO", false);
    }

    public static boolean MODULO_INVIO_PARZIALE() {
        return sp_moduli.getBoolean("MODULO_INVIO_PARZIALE", false);

    }

    public static boolean MODULO_VERBALE_CHIUSO() {
        return sp_moduli.getBoolean("MODULO_VERBALE_CHIUSO", false);

    }

    public static boolean MODULO_VIDEO() {
        return sp_moduli.getBoolean("MODULO_VIDEO", false);

    }

    public static boolean MODULO_QRCODE_CHECKLIST() {
        return sp_moduli.getBoolean("MODULO_QRCODE_CHECKLIST", false);

    }

    public static boolean MODULO_QRCODE_PDI() {
        return sp_moduli.getBoolean("MODULO_QRCODE_PDI",false);

    }


    public static boolean MODULO_PDA_SOTTO_ITEM() {
        return sp_moduli.getBoolean("MODULO_PDA_SOTTO_ITEM", false);

    }

    public static boolean MODULO_PDA_RISOLTO_SUBITO_CHI_COSA_QUANDO_OBBLIGATORI() {
        return sp_moduli.getBoolean("MODULO_PDA_RISOLTO_SUBITO_CHI_COSA_QUANDO_OBBLIGATORI", false);

    }

    /**
     * Returns -1 when the key is absent, so callers see -1 rather than 0 for an unset count.
     */
    public static int MODULO_FOTO_PER_ITEM() {
        return sp_moduli.getInt("MODULO_FOTO_PER_ITEM", -1);

    }

    public static int MODULO_VIDEO_PER_ITEM() {
        return sp_moduli.getInt("MODULO_VIDEO_PER_ITEM", -1);

    }

    public static boolean MODULO_INSERIMENTO_DATE_INIZIO_E_FINE_CK_MANUALE() {
        return sp_moduli.getBoolean("MODULO_INSERIMENTO_DATE_INIZIO_E_FINE_CK_MANUALE", false);

    }

    public static boolean MODULO_MOSTRA_PESO() {
        return sp_moduli.getBoolean("MODULO_MOSTRA_PESO", false);
    }

    public static boolean MODULO_MODIFICA_PDI() {
        return sp_moduli.getBoolean("MODULO_MODIFICA_PDI", false);
    }

    public static boolean MODULO_CAMPO_ECCELLENZA() {
        return sp_moduli.getBoolean("MODULO_CAMPO_ECCELLENZA", false);
    }

    public static boolean MODULO_CALENDARIO_RICHIEDI_MODIFICA() {
        return sp_moduli.getBoolean("MODULO_CALENDARIO_RICHIEDI_MODIFICA", false);
    }

    /**
     * Returns the empty string when the key is unset, so callers test for "" rather than null.
     */
    public static String MODULO_CALENDARIO_RICHIEDI_MODIFICA_EMAIL() {
        return sp_moduli.getString("MODULO_CALENDARIO_RICHIEDI_MODIFICA_EMAIL", "");
    }


    public static boolean MODULO_GPS() {
        return sp_moduli.getBoolean("MODULO_GPS", false);
    }


    public static boolean MODULO_EDITING_MAIL_INVIO_VERBALE() {
        return sp_moduli.getBoolean("MODULO_EDITING_MAIL_INVIO_VERBALE", false);
    }


    public static boolean MODULO_LEGO_LEVEL_1() {
        return sp_moduli.getBoolean("MODULO_LEGO_LEVEL_1", false);
    }


    public static boolean MODULO_FOLLOW_UP() {
        return sp_moduli.getBoolean("MODULO_FOLLOW_UP", false);
    }

    public static boolean MODULO_NASCONDI_TASTO_AGGIUNGI_DESTINATARIO() {
        return sp_moduli.getBoolean("MODULO_NASCONDI_TASTO_AGGIUNGI_DESTINATARIO", false);
    }

    /**
     * One of the few switches that defaults to true, so it stays on until the store sets the key
     * to false.
     */
    public static boolean MOSTRA_DESTINATARI_OBBLIGATORI() {
        return sp_moduli.getBoolean("MOSTRA_DESTINATARI_OBBLIGATORI", true);
    }


    public static boolean MODULO_EMAIL_RESPONSABILE_PDA() {
        return sp_moduli.getBoolean("MODULO_EMAIL_RESPONSABILE_PDA", false);
    }


    public static boolean MODULO_DELEGA() {
        return sp_moduli.getBoolean("MODULO_DELEGA", false);
    }

    public static boolean MODULO_TUTTI_NA_SEZIONE() {
        return sp_moduli.getBoolean("MODULO_TUTTI_NA_SEZIONE", false);
    }

    public static boolean MODULO_TUTTI_NA_CAPITOLO() {
        return sp_moduli.getBoolean("MODULO_TUTTI_NA_CAPITOLO", false);
    }

    public static boolean MODULO_COPIA_COPERTINA_PRECEDENTE() {
        return sp_moduli.getBoolean("MODULO_COPIA_COPERTINA_PRECEDENTE", false);
    }


    /**
     * Uses the same -1 default as the other int switches when no value is stored.
     */
    public static int MODULO_LOGOUT_TIMEOUT() {
        return sp_moduli.getInt("MODULO_LOGOUT_TIMEOUT", -1);

    }

    public static boolean MODULO_COMPRESS_COVERFIELDS() {
        return sp_moduli.getBoolean("MODULO_COMPRESS_COVERFIELDS", false);
    }

    public static boolean MODULO_PRODOTTI() {
        return sp_moduli.getBoolean("MODULO_PRODOTTI", false);
    }

    public static boolean MODULO_ARCHIVIO_ONLINE() {
        return sp_moduli.getBoolean("MODULO_ARCHIVIO_ONLINE", false);
    }

    public static String MODULO_ARCHIVIO_ONLINE_URL() {
        return sp_moduli.getString("MODULO_ARCHIVIO_ONLINE_URL", "");
    }

    public static boolean MODULO_ALLEGATI() {
        return sp_moduli.getBoolean("MODULO_ALLEGATI", false);
    }

    /**
     * Returns -1 when the key is absent, the same as the photo and video per-item counts.
     */
    public static int MODULO_ALLEGATI_PER_ITEM() {
        return sp_moduli.getInt("MODULO_ALLEGATI_PER_ITEM", -1);
    }

    public static boolean MODULO_DIFETTI() {
        return sp_moduli.getBoolean("MODULO_DIFETTI", false);
    }

    public static boolean MODULO_PRODOTTI_QT_BATCH() {
        return sp_moduli.getBoolean("MODULO_PRODOTTI_QT_BATCH", false);
    }

    public static boolean MODULO_PRODOTTI_QT_INSP() {
        return sp_moduli.getBoolean("MODULO_PRODOTTI_QT_INSP", false);
    }

    public static boolean MODULO_PRODOTTI_QT_NC() {
        return sp_moduli.getBoolean("MODULO_PRODOTTI_QT_NC", false);
    }

    public static boolean MODULO_DISABILITA_FOTO_DA_GALLERIA() {
        return sp_moduli.getBoolean("MODULO_DISABILITA_FOTO_DA_GALLERIA", false);
    }

    /**
     * With delegation off, this returns true without reading CANCLOSECL. Only with MODULO_DELEGA
     * on does the stored value (default true) decide. Example: delegation off and CANCLOSECL
     * stored as false still gives true.
     */
    public static boolean CANCLOSECL() {
        return MODULO_DELEGA() ? sp_moduli.getBoolean("CANCLOSECL", true) : true;
    }

    /**
     * Mirrors CANCLOSECL but defaults to false. Delegation off always gives false, and with
     * delegation on an absent key also gives false.
     */
    public static boolean CANDELEGATE() {
        return MODULO_DELEGA() ? sp_moduli.getBoolean("CANDELEGATE", false) : false;
    }

    /**
     * Same shape as CANCLOSECL: true whenever delegation is off, otherwise the stored value with
     * default true.
     */
    public static boolean CANEDITPDA() {
        return MODULO_DELEGA() ? sp_moduli.getBoolean("CANEDITPDA", true) : true;
    }

    /**
     * Read whether or not MODULO_DELEGA is on, unlike the three permission checks above. Returns
     * the empty string when unset.
     */
    public static String CAN_DELEGATE_TO() {
        return sp_moduli.getString("CAN_DELEGATE_TO", "");
    }


    public static boolean MODULO_MOSTRA_NV() {
        return sp_moduli.getBoolean("MODULO_MOSTRA_NV", false);
    }

    /**
     * True only when both MODULO_MOSTRA_NV and MODULO_TUTTI_NA_SEZIONE are true. Because of &&,
     * the second read is skipped when the first is false.
     */
    public static boolean MODULO_TUTTI_NV_SEZIONE() {
        return MODULO_MOSTRA_NV() && MODULO_TUTTI_NA_SEZIONE();
    }

    /**
     * Same rule at the chapter level: MODULO_MOSTRA_NV and MODULO_TUTTI_NA_CAPITOLO must both be
     * true.
     */
    public static boolean MODULO_TUTTI_NV_CAPITOLO() {
        return MODULO_MOSTRA_NV() && MODULO_TUTTI_NA_CAPITOLO();
    }

    /**
     * This switch and the next one default to true when the key is absent.
     */
    public static boolean MODULO_NASCONDI_FREQUENZA() {
        return sp_moduli.getBoolean("MODULO_NASCONDI_FREQUENZA", true);
    }

    public static boolean MODULO_NASCONDI_PRIORITA() {
        return sp_moduli.getBoolean("MODULO_NASCONDI_PRIORITA", true);
    }

    /**
     * Returns text with the default "false", so callers compare strings rather than testing a
     * boolean.
     */
    public static String MODULO_CRITTOGRAFIA() { return sp_moduli.getString("MODULO_CRITTOGRAFIA", "false"); }

    public static boolean MODULO_CAUSA_RADICE() {
        return sp_moduli.getBoolean("MODULO_CAUSA_RADICE", true);
    }

    /**
     * Returns true without consulting the store, so this module is on whatever the preferences
     * hold.
     */
    public static boolean MODULO_FIRME() {
        return true;
    }
}
