/*
 * Holds one checklist item row in memory: either constructor fills every field from the current
 * row of a database Cursor and then loads the item's answer options with a second lookup, keyed by
 * GUID when one is present and by numeric id otherwise. Callers edit the object through setters,
 * and the setters for response data (answer, comment, media, follow-up fields, answer list) first
 * stamp the modification time. valueForQueries turns the fields back into a column map for
 * writing. is_conforme reads the answer flag, the stored value, the min/max thresholds and the
 * selected answer options to decide whether the item counts as compliant.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;
import com.jalvimex.util.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Field names mirror the column names read in both constructors and written in valueForQueries, so
 * a new column needs a field, a read in each constructor and a put in valueForQueries. The
 * exceptions are S_DATE_MODIFIED and SR_QUANDO, which map to DATE_MODIFIED and SR_QUANDO_TZ.
 */
public class Item {
    /**
     * Numeric key, used to load ITEMANSWERS when S_ITEM_GUID is empty; setS_ITEM_GUID also copies
     * it into every answer.
     */
    private int ITEM_ID;
    private int TOPIC_ID;
    private int SHEET_ID;
    private int CHECKLIST_ID;
    /**
     * Chooses the branch in is_conforme: 0 or 1, then 2, 3 and 11, then 4 and 8, then 12; any
     * other value is treated as compliant.
     */
    private int ITEM_TYPE;
    /**
     * is_conforme compares this with "1", ignoring case; null or any other text makes every type
     * report compliant.
     */
    private String ANSWERS;
    private String TITLE;
    private String DESCRIPTION;
    private boolean HIDDEN;
    private int SORTNUMBER;
    private String CODE;
    /**
     * Stored in whatever form getDateTime or formatStringDateForService returns;
     * AppUtil.dbDateTime converts it on write, and getMillisFromStringDate converts it for
     * getS_DATE_MODIFIED_long.
     */
    private String S_DATE_MODIFIED;
    private String S_ANSWER;
    private String S_COMMENT;
    private String S_BARCODE;
    private String S_FOTO;
    private String S_VIDEO;
    private int SR_STATUS;
    private String SR_FOTO;
    /**
     * Raw value that is written to the database. getSR_COSA may return COSA_DEF instead, so the
     * getter and the stored column can differ.
     */
    private String SR_COSA;
    private String COSA_DEF;
    private String SR_CHI;
    /**
     * Read from the SR_QUANDO_TZ column and written back to the same column unchanged; only
     * getSR_QUANDO strips the "Date(" wrapper.
     */
    private String SR_QUANDO;
    private String SR_FREQUENZA;
    private int SR_PRIORITA;
    private String WEIGHTS;
    public boolean S_IS_LEGO;
    public boolean S_IS_DISPLAYED;
    public boolean SR_IS_DISPLAYED;
    public boolean BARCODE_NEEDED;

    /**
     * Both constructors call isEmpty on this value, so the S_ITEM_GUID column must yield a
     * non-null string. Its emptiness decides whether the answers are looked up by GUID or by
     * ITEM_ID.
     */
    private String S_ITEM_GUID;
    private String S_TOPIC_GUID;
    private String S_SHEET_GUID;
    private String S_CHECKLIST_GUID;
    /**
     * Threshold text, which may use a comma as the decimal separator. The getters turn the comma
     * into a dot, and is_conforme parses the result with Double.parseDouble, so text that is not
     * numeric after that change throws NumberFormatException there.
     */
    private String SOGLIA_MIN;
    private String SOGLIA_MAX;
    /**
     * The numeric answer that is_conforme compares with SOGLIA_MIN and SOGLIA_MAX for item types
     * 2, 3, 4, 8 and 11.
     */
    private double S_VALORE;
    private String S_VALORESTRING;
    public boolean NODETTAGLI; /*indica se gli stati per dettaglio sono necessari*/
    private String EMPTYMESSAGE;//messaggio da visualizzare se ha il flag Nodettagli
    private boolean NOFOTO;/*indica che per il dettaglio non e' necessaria la foto*/
    private boolean NOVIDEO;/*indica che per il dettaglio non à necessario video*/
    private boolean NOCOMMENTI;/*indica che per il dettaglio non è necessario il commento*/
    private String V_DETTAGLI_STATI; /*stati dei dettagli: 0 = SI, 1 = NO, 2 = NA*/
    private int MODELLOGRAFICO;/*tipo di visualizzazione*/
    private double S_PUNTI;/*punteggio attuale*/
    private double VALOREMAX;/*punteggio max item*/
    public boolean NOSTATNA;/*serve a disattivare lo stato na nei dettagli*/
    public boolean NOSTAT;  /*serve a disattivare il popup degli stati*/
    public boolean HIDENA; /*serve a disattivare il tasto NA*/
    public boolean S_RED;  /*indica se è segnalato come debole*/
    public boolean NOPA;
    private int ITEM_LEVEL;
    /**
     * Filled by both constructors and read by setS_ITEM_GUID and is_conforme. setS_ITEM_GUID calls
     * size() on it, so it must not be null by then. For type 12, is_conforme casts it to
     * ArrayList, so a list of another class would throw ClassCastException.
     */
    public List<Itemanswers> ITEMANSWERS;

    public boolean S_FOTO_REQUIRED; //indica se è prevista foto in risposta
    public boolean S_VIDEO_REQUIRED; //indica se è previsto video in risposta

    public boolean NOATTACHMENT;/*serve a disattivare l opzione di caricare allegati*/
    public boolean S_ATTACHMENT_REQUIRED;//indica se richiede un allegato

    public int getROOT_CAUSE_ID() {
        return ROOT_CAUSE_ID;
    }

    public void setROOT_CAUSE_ID(int ROOT_CAUSE_ID) {
        this.ROOT_CAUSE_ID = ROOT_CAUSE_ID;
    }

    public int ROOT_CAUSE_ID;

    public void setCHI_DEF_PDI(boolean CHI_DEF_PDI) {
        this.CHI_DEF_PDI = CHI_DEF_PDI;
    }

    public boolean getCHI_DEF_PDI() {
        return this.CHI_DEF_PDI;
    }

    public String getCUSTOM_CHI_DEF() {
        return this.CUSTOM_CHI_DEF;
    }

    public void setCUSTOM_CHI_DEF(String CUSTOM_CHI_DEF) {
        this.CUSTOM_CHI_DEF = CUSTOM_CHI_DEF;
    }

    private boolean CHI_DEF_PDI;

    private String CUSTOM_CHI_DEF;

    /**
     * Reads every field from the row the cursor currently points at, so the caller must position
     * the cursor first. Each item then triggers one more query through dbMan for its answer
     * options, which makes loading many items cost one extra query per item.
     */
    public Item(Cursor c, DBManager dbMan) {
        this.ITEM_ID = dbMan.getInt(c, "ITEM_ID");
        this.TOPIC_ID = dbMan.getInt(c, "TOPIC_ID");
        this.SHEET_ID = dbMan.getInt(c, "SHEET_ID");
        this.CHECKLIST_ID = dbMan.getInt(c, "CHECKLIST_ID");
        this.ITEM_TYPE = dbMan.getInt(c, "ITEM_TYPE");
        this.ANSWERS = dbMan.getString(c, "ANSWERS");
        this.TITLE = dbMan.getString(c, "TITLE");
        this.DESCRIPTION = dbMan.getString(c, "DESCRIPTION");
        this.HIDDEN = dbMan.getBool(c, "HIDDEN");
        this.SORTNUMBER = dbMan.getInt(c, "SORTNUMBER");
        this.CODE = dbMan.getString(c, "CODE");
        // The column is DATE_MODIFIED, and it is read as a date-time string rather than with
        // getString.
        this.S_DATE_MODIFIED = dbMan.getDateTime(c, "DATE_MODIFIED");
        this.S_ANSWER = dbMan.getString(c, "S_ANSWER");
        this.S_COMMENT = dbMan.getString(c, "S_COMMENT");
        this.S_BARCODE = dbMan.getString(c, "S_BARCODE");
        this.S_FOTO = dbMan.getString(c, "S_FOTO");
        this.S_VIDEO = dbMan.getString(c, "S_VIDEO");
        this.SR_STATUS = dbMan.getInt(c, "SR_STATUS");
        this.SR_FOTO = dbMan.getString(c, "SR_FOTO");
        this.SR_COSA = dbMan.getString(c, "SR_COSA");
        this.COSA_DEF = dbMan.getString(c, "COSA_DEF");
        this.SR_CHI = dbMan.getString(c, "SR_CHI");

        this.SR_QUANDO = dbMan.getDateTime(c, "SR_QUANDO_TZ");

        this.SR_FREQUENZA = dbMan.getString(c, "SR_FREQUENZA");
        this.SR_PRIORITA = dbMan.getInt(c, "SR_PRIORITA");
        this.WEIGHTS = dbMan.getString(c, "WEIGHTS");
        this.S_IS_LEGO = dbMan.getBool(c, "S_IS_LEGO");
        this.S_IS_DISPLAYED = dbMan.getBool(c, "S_IS_DISPLAYED");
        this.SR_IS_DISPLAYED = dbMan.getBool(c, "SR_IS_DISPLAYED");
        this.BARCODE_NEEDED = dbMan.getBool(c, "BARCODE_NEEDED");

        this.S_ITEM_GUID = dbMan.getString(c, "S_ITEM_GUID");
        this.S_TOPIC_GUID = dbMan.getString(c, "S_TOPIC_GUID");
        this.S_SHEET_GUID = dbMan.getString(c, "S_SHEET_GUID");
        this.S_CHECKLIST_GUID = dbMan.getString(c, "S_CHECKLIST_GUID");

        this.SOGLIA_MIN = dbMan.getString(c, "SOGLIA_MIN");
        this.SOGLIA_MAX = dbMan.getString(c, "SOGLIA_MAX");
        this.S_VALORE = dbMan.getDouble(c, "S_VALORE");
        this.S_VALORESTRING = dbMan.getString(c, "S_VALORESTRING");
        this.NODETTAGLI = dbMan.getBool(c, "NODETTAGLI");
        this.EMPTYMESSAGE = dbMan.getString(c, "EMPTYMESSAGE");
        this.NOFOTO = dbMan.getBool(c, "NOFOTO");
        this.NOVIDEO = dbMan.getBool(c, "NOVIDEO");
        this.NOCOMMENTI = dbMan.getBool(c, "NOCOMMENTI");
        this.V_DETTAGLI_STATI = dbMan.getString(c, "V_DETTAGLI_STATI");
        this.MODELLOGRAFICO = dbMan.getInt(c, "MODELLOGRAFICO");
        this.S_PUNTI = dbMan.getDouble(c, "S_PUNTI");
        this.VALOREMAX = dbMan.getDouble(c, "VALOREMAX");
        this.NOSTATNA = dbMan.getBool(c, "NOSTATNA");
        this.NOSTAT = dbMan.getBool(c, "NOSTAT");
        this.HIDENA = dbMan.getBool(c, "HIDENA");
        this.S_RED = dbMan.getBool(c, "S_RED");
        this.NOPA = dbMan.getBool(c, "NOPA");
        this.ITEM_LEVEL = dbMan.getInt(c, "ITEM_LEVEL");
        // The lookup has to come after ITEM_ID and S_ITEM_GUID are read above. A non-empty GUID
        // takes priority over the numeric id.
        if (this.S_ITEM_GUID.isEmpty()) {
            this.ITEMANSWERS = dbMan.ITEMANSWERS_getAllForItemId(this.ITEM_ID);
        } else {
            this.ITEMANSWERS = dbMan.ITEMANSWERS_getAllForItemGuid(this.S_ITEM_GUID);
        }

        this.S_FOTO_REQUIRED = dbMan.getBool(c, "S_FOTO_REQUIRED");
        this.S_VIDEO_REQUIRED = dbMan.getBool(c, "S_VIDEO_REQUIRED");

        this.NOATTACHMENT = dbMan.getBool(c, "NOATTACHMENT");
        this.S_ATTACHMENT_REQUIRED = dbMan.getBool(c, "S_ATTACHMENT_REQUIRED");

        this.CHI_DEF_PDI = dbMan.getBool(c, "CHI_DEF_PDI");
        this.CUSTOM_CHI_DEF = dbMan.getString(c, "CUSTOM_CHI_DEF");

        this.ROOT_CAUSE_ID = dbMan.getInt(c, "ROOT_CAUSE_ID");


    }

    /**
     * Same mapping as the DBManager constructor, but it reads through the follow-up manager and
     * loads the answers last. Keep the column list identical to the other constructor, or items
     * read from the two sources will differ.
     */
    public Item(Cursor c, DBManagerFollowUp dbMan) {
        this.ITEM_ID = dbMan.getInt(c, "ITEM_ID");
        this.TOPIC_ID = dbMan.getInt(c, "TOPIC_ID");
        this.SHEET_ID = dbMan.getInt(c, "SHEET_ID");
        this.CHECKLIST_ID = dbMan.getInt(c, "CHECKLIST_ID");
        this.ITEM_TYPE = dbMan.getInt(c, "ITEM_TYPE");
        this.ANSWERS = dbMan.getString(c, "ANSWERS");
        this.TITLE = dbMan.getString(c, "TITLE");
        this.DESCRIPTION = dbMan.getString(c, "DESCRIPTION");
        this.HIDDEN = dbMan.getBool(c, "HIDDEN");
        this.SORTNUMBER = dbMan.getInt(c, "SORTNUMBER");
        this.CODE = dbMan.getString(c, "CODE");
        this.S_DATE_MODIFIED = dbMan.getDateTime(c, "DATE_MODIFIED");
        this.S_ANSWER = dbMan.getString(c, "S_ANSWER");
        this.S_COMMENT = dbMan.getString(c, "S_COMMENT");
        this.S_BARCODE = dbMan.getString(c, "S_BARCODE");
        this.S_FOTO = dbMan.getString(c, "S_FOTO");
        this.S_VIDEO = dbMan.getString(c, "S_VIDEO");
        this.SR_STATUS = dbMan.getInt(c, "SR_STATUS");
        this.SR_FOTO = dbMan.getString(c, "SR_FOTO");
        this.SR_COSA = dbMan.getString(c, "SR_COSA");
        this.COSA_DEF = dbMan.getString(c, "COSA_DEF");
        this.SR_CHI = dbMan.getString(c, "SR_CHI");

        this.SR_QUANDO = dbMan.getDateTime(c, "SR_QUANDO_TZ");

        this.SR_FREQUENZA = dbMan.getString(c, "SR_FREQUENZA");
        this.SR_PRIORITA = dbMan.getInt(c, "SR_PRIORITA");
        this.WEIGHTS = dbMan.getString(c, "WEIGHTS");
        this.S_IS_LEGO = dbMan.getBool(c, "S_IS_LEGO");
        this.S_IS_DISPLAYED = dbMan.getBool(c, "S_IS_DISPLAYED");
        this.SR_IS_DISPLAYED = dbMan.getBool(c, "SR_IS_DISPLAYED");
        this.BARCODE_NEEDED = dbMan.getBool(c, "BARCODE_NEEDED");

        this.S_ITEM_GUID = dbMan.getString(c, "S_ITEM_GUID");
        this.S_TOPIC_GUID = dbMan.getString(c, "S_TOPIC_GUID");
        this.S_SHEET_GUID = dbMan.getString(c, "S_SHEET_GUID");
        this.S_CHECKLIST_GUID = dbMan.getString(c, "S_CHECKLIST_GUID");

        this.SOGLIA_MIN = dbMan.getString(c, "SOGLIA_MIN");
        this.SOGLIA_MAX = dbMan.getString(c, "SOGLIA_MAX");
        this.S_VALORE = dbMan.getDouble(c, "S_VALORE");
        this.S_VALORESTRING = dbMan.getString(c, "S_VALORESTRING");
        this.NODETTAGLI = dbMan.getBool(c, "NODETTAGLI");
        this.EMPTYMESSAGE = dbMan.getString(c, "EMPTYMESSAGE");
        this.NOFOTO = dbMan.getBool(c, "NOFOTO");
        this.NOVIDEO = dbMan.getBool(c, "NOVIDEO");
        this.NOCOMMENTI = dbMan.getBool(c, "NOCOMMENTI");
        this.V_DETTAGLI_STATI = dbMan.getString(c, "V_DETTAGLI_STATI");
        this.MODELLOGRAFICO = dbMan.getInt(c, "MODELLOGRAFICO");
        this.S_PUNTI = dbMan.getDouble(c, "S_PUNTI");
        this.VALOREMAX = dbMan.getDouble(c, "VALOREMAX");
        this.NOSTATNA = dbMan.getBool(c, "NOSTATNA");
        this.NOSTAT = dbMan.getBool(c, "NOSTAT");
        this.HIDENA = dbMan.getBool(c, "HIDENA");
        this.S_RED = dbMan.getBool(c, "S_RED");
        this.NOPA = dbMan.getBool(c, "NOPA");
        this.ITEM_LEVEL = dbMan.getInt(c, "ITEM_LEVEL");


        this.S_FOTO_REQUIRED = dbMan.getBool(c, "S_FOTO_REQUIRED");
        this.S_VIDEO_REQUIRED = dbMan.getBool(c, "S_VIDEO_REQUIRED");

        this.NOATTACHMENT = dbMan.getBool(c, "NOATTACHMENT");
        this.S_ATTACHMENT_REQUIRED = dbMan.getBool(c, "S_ATTACHMENT_REQUIRED");

        this.CHI_DEF_PDI = dbMan.getBool(c, "CHI_DEF_PDI");
        this.CUSTOM_CHI_DEF = dbMan.getString(c, "CUSTOM_CHI_DEF");

        this.ROOT_CAUSE_ID = dbMan.getInt(c, "ROOT_CAUSE_ID");

        // Same choice as the other constructor: the numeric id is used only when the GUID string
        // is empty.
        if (this.S_ITEM_GUID.isEmpty()) {
            this.ITEMANSWERS = dbMan.ITEMANSWERS_getAllForItemId(this.ITEM_ID);
        } else {
            this.ITEMANSWERS = dbMan.ITEMANSWERS_getAllForItemGuid(this.S_ITEM_GUID);
        }
    }

    /**
     * Builds the column-to-value map for an insert or update of this row, with the key ITEM_ID
     * included. ITEMANSWERS and SR_DESTINATARI are not part of the map. SR_COSA and the thresholds
     * are written raw, without the COSA_DEF fallback or the comma-to-dot change that the getters
     * apply.
     */
    public ContentValues valueForQueries() {
        ContentValues values = new ContentValues();
        values.put("ITEM_ID", this.ITEM_ID);
        values.put("TOPIC_ID", this.TOPIC_ID);
        values.put("SHEET_ID", this.SHEET_ID);
        values.put("CHECKLIST_ID", this.CHECKLIST_ID);
        values.put("ANSWERS", this.ANSWERS);
        values.put("TITLE", this.TITLE);
        values.put("DESCRIPTION", this.DESCRIPTION);
        values.put("HIDDEN", this.HIDDEN);
        values.put("SORTNUMBER", this.SORTNUMBER);
        values.put("CODE", this.CODE);
        // The string date is converted with AppUtil.dbDateTime before storage, mirroring the
        // getDateTime read in the constructors.
        values.put("DATE_MODIFIED", AppUtil.dbDateTime(this.S_DATE_MODIFIED));
        values.put("S_ANSWER", this.S_ANSWER);
        values.put("S_COMMENT", this.S_COMMENT);
        values.put("S_BARCODE", this.S_BARCODE);
        values.put("S_FOTO", this.S_FOTO);
        values.put("S_VIDEO", this.S_VIDEO);
        values.put("SR_STATUS", this.SR_STATUS);
        values.put("SR_FOTO", this.SR_FOTO);
        values.put("SR_COSA", this.SR_COSA);
        values.put("COSA_DEF", this.COSA_DEF);
        values.put("SR_CHI", this.SR_CHI);

        // Writes the raw field, not the stripped text that getSR_QUANDO returns.
        values.put("SR_QUANDO_TZ", AppUtil.dbDateTime(this.SR_QUANDO));

        values.put("SR_FREQUENZA", this.SR_FREQUENZA);
        values.put("SR_PRIORITA", this.SR_PRIORITA);
        values.put("WEIGHTS", this.WEIGHTS);
        values.put("S_IS_LEGO", this.S_IS_LEGO);
        values.put("S_IS_DISPLAYED", this.S_IS_DISPLAYED);
        values.put("SR_IS_DISPLAYED", this.SR_IS_DISPLAYED);
        values.put("BARCODE_NEEDED", this.BARCODE_NEEDED);

        values.put("S_ITEM_GUID", this.S_ITEM_GUID);
        values.put("S_TOPIC_GUID", this.S_TOPIC_GUID);
        values.put("S_SHEET_GUID", this.S_SHEET_GUID);
        values.put("S_CHECKLIST_GUID", this.S_CHECKLIST_GUID);

        values.put("ITEM_TYPE", this.ITEM_TYPE);
        values.put("SOGLIA_MIN", this.SOGLIA_MIN);
        values.put("SOGLIA_MAX", this.SOGLIA_MAX);
        values.put("S_VALORE", this.S_VALORE);
        values.put("S_VALORESTRING", this.S_VALORESTRING);
        values.put("NODETTAGLI", this.NODETTAGLI);
        values.put("EMPTYMESSAGE", this.EMPTYMESSAGE);
        values.put("NOFOTO", this.NOFOTO);
        values.put("NOVIDEO", this.NOVIDEO);
        values.put("NOCOMMENTI", this.NOCOMMENTI);
        values.put("V_DETTAGLI_STATI", this.V_DETTAGLI_STATI);
        values.put("V_DETTAGLI_STATI", this.V_DETTAGLI_STATI);
        values.put("MODELLOGRAFICO", this.MODELLOGRAFICO);
        values.put("S_PUNTI", this.S_PUNTI);
        values.put("VALOREMAX", this.VALOREMAX);
        values.put("NOSTATNA", this.NOSTATNA);
        values.put("NOSTAT", this.NOSTAT);
        values.put("HIDENA", this.HIDENA);
        values.put("S_RED", this.S_RED);
        values.put("NOPA", this.NOPA);
        values.put("ITEM_LEVEL", this.ITEM_LEVEL);

        values.put("S_FOTO_REQUIRED", this.S_FOTO_REQUIRED);
        values.put("S_VIDEO_REQUIRED", this.S_VIDEO_REQUIRED);

        values.put("NOATTACHMENT", this.NOATTACHMENT);
        values.put("S_ATTACHMENT_REQUIRED", this.S_ATTACHMENT_REQUIRED);

        values.put("CHI_DEF_PDI", this.CHI_DEF_PDI);
        values.put("CUSTOM_CHI_DEF", this.CUSTOM_CHI_DEF);

        values.put("ROOT_CAUSE_ID", this.ROOT_CAUSE_ID);

        return values;
    }

    public int getITEM_ID() {
        return ITEM_ID;
    }

    public void setITEM_ID(int ITEM_ID) {
        this.ITEM_ID = ITEM_ID;
    }

    public int getTOPIC_ID() {
        return TOPIC_ID;
    }

    public void setTOPIC_ID(int tOPIC_ID) {
        this.TOPIC_ID = tOPIC_ID;
    }

    public int getSHEET_ID() {
        return SHEET_ID;
    }

    public void setSHEET_ID(int sHEET_ID) {
        this.SHEET_ID = sHEET_ID;
    }

    public int getCHECKLIST_ID() {
        return CHECKLIST_ID;
    }

    public void setCHECKLIST_ID(int cHECKLIST_ID) {
        this.CHECKLIST_ID = cHECKLIST_ID;
    }

    public int getITEM_TYPE() {
        return ITEM_TYPE;
    }

    public void setITEM_TYPE(int iTEM_TYPE) {
        this.ITEM_TYPE = iTEM_TYPE;
    }

    public String getANSWERS() {
        return ANSWERS;
    }

    public void setANSWERS(String aNSWERS) {
        this.ANSWERS = aNSWERS;
    }

    public String getTITLE() {
        return TITLE;
    }

    public void setTITLE(String tITLE) {
        this.TITLE = tITLE;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public void setDESCRIPTION(String dESCRIPTION) {
        this.DESCRIPTION = dESCRIPTION;
    }

    public boolean isHIDDEN() {
        return HIDDEN;
    }

    public void setHIDDEN(boolean hIDDEN) {
        this.HIDDEN = hIDDEN;
    }

    public int getSORTNUMBER() {
        return SORTNUMBER;
    }

    public void setSORTNUMBER(int sORTNUMBER) {
        this.SORTNUMBER = sORTNUMBER;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String cODE) {
        this.CODE = cODE;
    }

    public String getS_DATE_MODIFIED() {
        return S_DATE_MODIFIED;
    }

    /**
     * Gives the modification time as milliseconds, which is handy for comparing two items.
     */
    public long getS_DATE_MODIFIED_long() {
        return AppUtil.getMillisFromStringDate(this.S_DATE_MODIFIED);
    }

    /**
     * Every value is normalised through formatStringDateForService, including the millisecond
     * string that updateDATE_MODIFIED passes in.
     */
    public void setS_DATE_MODIFIED(String s_DATE_MODIFIED) {
        this.S_DATE_MODIFIED = AppUtil.formatStringDateForService(s_DATE_MODIFIED);
    }

    public String getS_ANSWER() {
        return S_ANSWER;
    }

    /**
     * Answer setters stamp the modification time before storing. Setters for template fields such
     * as the title, weights or thresholds do not stamp it.
     */
    public void setS_ANSWER(String s_ANSWER) {
        updateDATE_MODIFIED();
        this.S_ANSWER = s_ANSWER;
    }

    public String getS_TOPIC_GUID() {
        return S_TOPIC_GUID;
    }

    public void setS_TOPIC_GUID(String s_TOPIC_GUID) {
        this.S_TOPIC_GUID = s_TOPIC_GUID;
    }

    public String getS_SHEET_GUID() {
        return S_SHEET_GUID;
    }

    public void setS_SHEET_GUID(String s_SHEET_GUID) {
        this.S_SHEET_GUID = s_SHEET_GUID;
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    public void setS_CHECKLIST_GUID(String s_CHECKLIST_GUID) {
        this.S_CHECKLIST_GUID = s_CHECKLIST_GUID;
    }

    public String getS_COMMENT() {
        return S_COMMENT;
    }

    public void setS_COMMENT(String s_COMMENT) {
        updateDATE_MODIFIED();
        this.S_COMMENT = s_COMMENT;
    }

    public String getS_BARCODE() {
        return S_BARCODE;
    }

    public void setS_BARCODE(String s_BARCODE) {
        updateDATE_MODIFIED();
        this.S_BARCODE = s_BARCODE;
    }

    public String getS_FOTO() {
        return S_FOTO;
    }

    public void setS_FOTO(String s_FOTO) {
        updateDATE_MODIFIED();
        this.S_FOTO = s_FOTO;
    }

    public String getS_VIDEO() {
        return S_VIDEO;
    }

    public void setS_VIDEO(String s_VIDEO) {
        updateDATE_MODIFIED();
        this.S_VIDEO = s_VIDEO;
    }

    public int getSR_STATUS() {
        return SR_STATUS;
    }

    public void setSR_STATUS(int sR_STATUS) {
        updateDATE_MODIFIED();
        this.SR_STATUS = sR_STATUS;
    }

    public String getSR_FOTO() {
        return SR_FOTO;
    }

    public void setSR_FOTO(String sR_FOTO) {
        updateDATE_MODIFIED();
        this.SR_FOTO = sR_FOTO;
    }

    public String getSR_COSA() {
        // Falls back to COSA_DEF only when SR_COSA is empty and COSA_DEF is not. For example,
        // SR_COSA "" with COSA_DEF "Pulire" returns "Pulire"; if both are empty, SR_COSA is
        // returned.
        String COSA = (AppUtil.isEmpty(SR_COSA) && !AppUtil.isEmpty(COSA_DEF)) ? COSA_DEF : SR_COSA;
        return COSA;
    }

    public void setSR_COSA(String sR_COSA) {
        updateDATE_MODIFIED();
        this.SR_COSA = sR_COSA;
    }

    public String getSR_CHI() {
        return SR_CHI;
    }

    public void setSR_CHI(String sR_CHI) {
        updateDATE_MODIFIED();
        this.SR_CHI = sR_CHI;
    }

    /**
     * Returns null when AppUtil.dateIsNull accepts the stored value; otherwise it returns the
     * value, unwrapping it first if it contains "Date(".
     */
    public String getSR_QUANDO() {
        if (AppUtil.dateIsNull(SR_QUANDO)) {
            return null;
        }
        if (SR_QUANDO.contains("Date(")) {
            // Drops the first six and the last two characters, which assumes the form
            // "/Date(...)/". For example, "/Date(123)/" becomes "123".
            return SR_QUANDO.substring(6, SR_QUANDO.length() - 2);
        } else {
            return SR_QUANDO;
        }
    }

    /**
     * Stamps the modification time, then stores the date in the same normalised form used for
     * S_DATE_MODIFIED.
     */
    public void setSR_QUANDO(String sR_QUANDO) {
        updateDATE_MODIFIED();
        this.SR_QUANDO = AppUtil.formatStringDateForService(sR_QUANDO);
    }

    public String getSR_FREQUENZA() {
        return SR_FREQUENZA;
    }

    public void setSR_FREQUENZA(String sR_FREQUENZA) {
        updateDATE_MODIFIED();
        this.SR_FREQUENZA = sR_FREQUENZA;
    }

    public int getSR_PRIORITA() {
        return SR_PRIORITA;
    }

    public void setSR_PRIORITA(int sR_PRIORITA) {
        updateDATE_MODIFIED();
        this.SR_PRIORITA = sR_PRIORITA;
    }

    /**
     * Passes the current epoch milliseconds as a decimal string through setS_DATE_MODIFIED, so the
     * stamp is formatted like any other date that is set.
     */
    private void updateDATE_MODIFIED() {
        this.setS_DATE_MODIFIED("" + Calendar.getInstance().getTimeInMillis());
    }

    public String getWEIGHTS() {
        return WEIGHTS;
    }

    public void setWEIGHTS(String wEIGHTS) {
        this.WEIGHTS = wEIGHTS;
    }

    public boolean isBARCODE_NEEDED() {
        return BARCODE_NEEDED;
    }

    public void setBARCODE_NEEDED(boolean bARCODE_NEEDED) {
        this.BARCODE_NEEDED = bARCODE_NEEDED;
    }

    public boolean NOFOTO() {
        return NOFOTO;
    }

    public void setNOFOTO(boolean noFoto) {
        this.NOFOTO = noFoto;
    }

    public boolean NOVIDEO() {
        return NOVIDEO;
    }

    public void setNOVIDEO(boolean noVideo) {
        this.NOVIDEO = noVideo;
    }

    public boolean NOCOMMENTI() {
        return NOCOMMENTI;
    }

    public void setNOCOMMENTI(boolean noCommenti) {
        this.NOCOMMENTI = noCommenti;
    }

    public boolean isS_IS_LEGO() {
        return S_IS_LEGO;
    }

    public void setS_IS_LEGO(boolean s_IS_LEGO) {
        this.S_IS_LEGO = s_IS_LEGO;
    }

    public boolean isS_IS_DISPLAYED() {
        return S_IS_DISPLAYED;
    }

    public void setS_IS_DISPLAYED(boolean s_IS_DISPLAYED) {
        this.S_IS_DISPLAYED = s_IS_DISPLAYED;
    }

    public boolean isSR_IS_DISPLAYED() {
        return SR_IS_DISPLAYED;
    }

    public void setSR_IS_DISPLAYED(boolean sR_IS_DISPLAYED) {
        this.SR_IS_DISPLAYED = sR_IS_DISPLAYED;
    }

    /**
     * Neither constructor fills this list, so it stays null until setSR_DESTINATARI is called or
     * the public field is assigned.
     */
    public List<Destinatario> getSR_DESTINATARI() {
        return SR_DESTINATARI;
    }

    public void setSR_DESTINATARI(List<Destinatario> sR_DESTINATARI) {
        updateDATE_MODIFIED();
        this.SR_DESTINATARI = sR_DESTINATARI;
    }

    public List<Destinatario> SR_DESTINATARI;


    public String getSOGLIA_MIN() {
        // Turns a comma decimal separator into a dot, so "2,5" becomes "2.5"; is_conforme relies
        // on this before parsing.
        String min = SOGLIA_MIN.replace(",", ".");
        return min;
    }

    public void setSOGLIA_MIN(String sogliaMin) {
        this.SOGLIA_MIN = sogliaMin;
    }

    public String getSOGLIA_MAX() {
        String max = SOGLIA_MAX.replace(",", ".");
        return max;
    }

    public void setSOGLIA_MAX(String sogliaMax) {
        this.SOGLIA_MAX = sogliaMax;
    }

    public double getS_VALORE() {
        return this.S_VALORE;
    }

    /**
     * Unlike the answer setters, this leaves S_DATE_MODIFIED unchanged, even though is_conforme
     * reads the value.
     */
    public void setS_VALORE(double s_valore) {
        this.S_VALORE = s_valore;
    }

    public String getS_VALORESTRING() {
        return this.S_VALORESTRING;
    }

    public void setS_VALORESTRING(String s_valore_string) {
        this.S_VALORESTRING = s_valore_string;
    }

    public boolean getNODETTAGLI() {
        return this.NODETTAGLI;
    }

    public void setNODETTAGLI(boolean NODETTAGLI) {
        this.NODETTAGLI = NODETTAGLI;
    }

    public String getEMPTYMESSAGE() {
        return this.EMPTYMESSAGE;
    }

    public void setEMPTYMESSAGE(String EMPTYMESSAGE) {
        this.EMPTYMESSAGE = EMPTYMESSAGE;
    }

    public String getV_DETTAGLI_STATI() {
        // Replaces every 0, 1 and 2 digit in turn. For example, "0,1,2" becomes "SI,NO,NA" and
        // "10" becomes "NOSI". The order is harmless because the replacement words contain no
        // digits.
        return V_DETTAGLI_STATI.replace("0", "SI").replace("1", "NO").replace("2", "NA");
    }

    public void setV_DETTAGLI_STATI(String modellog) {
        this.V_DETTAGLI_STATI = modellog;
    }

    public int getMODELLOGRAFICO() {
        return this.MODELLOGRAFICO;
    }

    public void setMODELLOGRAFICO(int modellog) {
        this.MODELLOGRAFICO = modellog;
    }

    public double getS_PUNTI() {
        return S_PUNTI;
    }//punteggio attuale  visualizzato

    public void setS_PUNTI(double puntio) {
        this.S_PUNTI = puntio;
    }

    public double getVALOREMAX() {
        return VALOREMAX;
    } //punteggio massimo

    public void setVALOREMAX(double valoreMax) {
        this.VALOREMAX = valoreMax;
    }

    public boolean getNOSTATNA() {
        return NOSTATNA;
    }

    public void setNOSTATNA(boolean noStatNa) {
        this.NOSTATNA = noStatNa;
    }

    public boolean getNOSTAT() {
        return NOSTAT;
    }

    public void setNOSTAT(boolean noStat) {
        this.NOSTAT = noStat;
    }

    public boolean getHIDENA() {
        return HIDENA;
    }

    public void setHIDENA(boolean hideNa) {
        this.HIDENA = hideNa;
    }

    public boolean getS_RED() {
        return S_RED;
    }

    public void setS_RED(boolean red) {
        this.S_RED = red;
    }

    public boolean getNOPA() {
        return NOPA;
    }

    public void setNOPA(boolean noPa) {
        this.NOPA = noPa;
    }

    public List<Itemanswers> getITEMANSWERS() {
        return ITEMANSWERS;
    }

    /**
     * Replacing the answer list counts as a response change, so the modification time is stamped.
     */
    public void setITEMANSWERS(List<Itemanswers> itemanswers) {
        updateDATE_MODIFIED();
        this.ITEMANSWERS = itemanswers;
    }

    public String getS_ITEM_GUID() {
        return S_ITEM_GUID;
    }

    /**
     * Besides storing the GUID, this rebinds every answer option to this item's ITEM_ID and this
     * GUID and gives each one a fresh random answer GUID. Calling it twice therefore regenerates
     * all answer GUIDs. It does not stamp the modification time.
     */
    public void setS_ITEM_GUID(String s_ITEM_GUID) {
        this.S_ITEM_GUID = s_ITEM_GUID;
        for (int i = 0; i < ITEMANSWERS.size(); i++) {
            Itemanswers cp = ITEMANSWERS.get(i);
            cp.setITEM_ID(this.ITEM_ID);
            cp.setS_ITEM_GUID(s_ITEM_GUID);
            // UUID.randomUUID gives each answer its own identifier, so answers copied from another
            // item stop sharing GUIDs with it.
            cp.setS_ITEMANSWER_GUID(UUID.randomUUID().toString());
        }
    }

    public boolean getS_FOTO_REQUIRED() {
        return S_FOTO_REQUIRED;
    }

    public void setS_FOTO_REQUIRED(boolean s_FOTO_REQUIRED) {
        this.S_FOTO_REQUIRED = s_FOTO_REQUIRED;
    }

    public boolean getS_VIDEO_REQUIRED() {
        return S_VIDEO_REQUIRED;
    }

    public void setS_VIDEO_REQUIRED(boolean s_VIDEO_REQUIRED) {
        this.S_VIDEO_REQUIRED = s_VIDEO_REQUIRED;
    }

    public boolean getNOATTACHMENT() {
        return NOATTACHMENT;
    }

    public void setNOATTACHMENT(boolean NOATTACHMENT) {
        this.NOATTACHMENT = NOATTACHMENT;
    }

    public boolean getS_ATTACHMENT_REQUIRED() {
        return S_ATTACHMENT_REQUIRED;
    }

    public void setS_ATTACHMENT_REQUIRED(boolean S_ATTACHMENT_REQUIRED) {
        this.S_ATTACHMENT_REQUIRED = S_ATTACHMENT_REQUIRED;
    }

    /**
     * Returns true unless the type-specific check finds a breach. The thresholds are taken through
     * the getters, so they are already dot-separated, and a trailing ".0" is then removed; for
     * example, "5,0" becomes "5.0" and then "5".
     */
    public boolean is_conforme() {
        boolean isMainConforme;
        int type = getITEM_TYPE();
        String sa = getANSWERS();
        double v = getS_VALORE();
        String min = getSOGLIA_MIN().replaceAll("\\.0$", "");
        String max = getSOGLIA_MAX().replaceAll("\\.0$", "");

        // A threshold counts unless both sides are empty or both parse to zero. One empty side
        // with the other at zero still counts: min "" with max "0" sets hasThreshold, so for types
        // 4 and 8 any value above 0 fails.
        boolean hasThreshold = false;

        // una soglia vale solo se non è vuota e non è 0 su entrambi i limiti
        if (!(max.equals("") && min.equals("")) && !(!max.equals("") && Double.parseDouble(max) == 0 && !min.equals("") && Double.parseDouble(min) == 0)) {
            hasThreshold = true;
        }

        // For types 0 and 1 the result is false exactly when ANSWERS equals "1", ignoring case;
        // S_VALORE and the thresholds are ignored.
        if (type <= 1) {
            if (sa == null || !sa.equalsIgnoreCase("1")) {
                isMainConforme = true;
            } else {
                isMainConforme = false;
            }
        } else if (type == 2 || type == 3 || type == 11) {
            // Types 2, 3 and 11 exempt any value of 0 or less. For example, with min "10", max
            // "20": v 25 gives false, v 15 gives true, and v 0 gives true because the range is
            // never checked.
            if (sa == null || !sa.equalsIgnoreCase("1") || v <= 0 || ((max.equals("") && min.equals("")) || !hasThreshold)) {
                isMainConforme = true;
            } else {
                // Each side is checked only when present, and the bounds themselves are allowed.
                // With max "20" only, v 20 is compliant and v 20.5 is not.
                if (((!max.equals("")) && (v > Double.parseDouble(max))) || ((!min.equals("")) && (v < Double.parseDouble(min)))) {
                    isMainConforme = false;
                } else {
                    isMainConforme = true;
                }
            }
        } else if (type == 4 || type == 8) {
            // Types 4 and 8 apply the same range test without the exemption for values of 0 or
            // less. With min "10", v 0 gives false here, where types 2, 3 and 11 would give true.
            if (sa == null || !sa.equalsIgnoreCase("1") || ((max.equals("") && min.equals("")) || !hasThreshold)) {
                isMainConforme = true;
            } else {
                if (((!max.equals("")) && (v > Double.parseDouble(max))) || ((!min.equals("")) && (v < Double.parseDouble(min)))) {
                    isMainConforme = false;
                } else {
                    isMainConforme = true;
                }
            }
        } else if (getITEM_TYPE() == 12) {
            // MULTISELECT: decide la prima risposta selezionata
            if (sa == null || !sa.equalsIgnoreCase("1")) {
                // Unless the answer flag is "1", the selected options are not inspected.
                isMainConforme = true;
            } else {
                // The cast relies on the constructors' lookups returning an ArrayList.
                ArrayList<Itemanswers> items = (ArrayList<Itemanswers>) getITEMANSWERS();
                for (int k = 0; k < items.size(); k++) {
                    if (items.get(k).getS_SELECTED()) {
                        if (items.get(k).getISRED()) {
                            isMainConforme = false;
                        } else {
                            isMainConforme = true;
                        }
                        // Returns at the first selected option: true or false depends only on its
                        // ISRED flag, and later selections are not looked at.
                        return isMainConforme;
                    }
                }
                // With no option selected, the item counts as compliant.
                isMainConforme = true;
            }
        } else {
            // Tutte le altre
            isMainConforme = true;
        }
        // Every branch above assigns isMainConforme before this point, so the type-12 early return
        // is the only other exit.
        return isMainConforme;
    }
}
