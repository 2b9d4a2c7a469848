/*
 * Holds one checklist row read from SQLite, writes it back as ContentValues, and lets callers walk
 * its sheet, topic and item tree. Either constructor copies each column by name, using the
 * DBManager or DBManagerFollowUp helper. valueForQueries maps the fields back to the same column
 * names for inserts and updates. The sheets, recipients and signatures lists stay null until
 * loadSubItemsOnDemand or a setter fills them, so the lookups and setS_CHECKLIST_GUID need SHEETS
 * loaded first. Several setters go through updateDATE_MODIFIED, which stamps the modified time and
 * clears the sync flag.
 */
package com.jalvimex.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.jalvimex.sqlite.DBManager;
import com.jalvimex.sqlite.DBManagerFollowUp;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class CheckList {

	/**
	 * Local numeric key. loadSubItemsOnDemand uses it to find sheets only when S_CHECKLIST_GUID is
	 * empty.
	 */
	private int CHECKLIST_ID;
	private int CHECKLIST_TYPE;
	private int CHECKLIST_ICON_TYPE;
	private String TITLE;
	private String DESCRIPTION;
    private boolean HIDDEN;
	private int SORTNUMBER;
	private String CODE;
	/**
	 * Read from and written to the DATE_MODIFIED column. The S_ prefix is not part of the column
	 * name.
	 */
	private String S_DATE_MODIFIED;
    private String S_DATE_DELETED;

	/**
	 * Chooses how children are loaded. An empty value loads sheets by CHECKLIST_ID; any other
	 * value loads sheets, recipients and signatures by this GUID.
	 */
	private String S_CHECKLIST_GUID;
	private String S_LEGO_CHECKLIST_GUID;
	private String S_DATAINIZIO;
	private String S_DATAFINE;
	private int S_CHECKLIST_STATUS;
	/**
	 * Cleared by updateDATE_MODIFIED whenever a tracked setter runs. It is set back to true only
	 * through setS_CHECKLIST_STATUS_SINCRO.
	 */
	private boolean S_CHECKLIST_STATUS_SINCRO;
	
    private boolean S_INVIA_PARZIALE;
    /**
     * Public as well as exposed through getS_INVIATO_PARZIALE and setS_INVIATO_PARZIALE, so
     * callers can write it directly.
     */
    public boolean S_INVIATO_PARZIALE;
    public boolean S_VERBALE_CHIUSO;
	private int S_CONTACT_ID;
	private int S_USER_ID;
	private String S_USER_NAME;
	private String S_CONTACT_TOWN;
	private String S_CONTACT_COMPANY;
	private boolean S_IS_LEGO;
	
	private String SR_ALTRICOMMENTI;
	
    private boolean NOPA;
    private boolean AUTOPA;

    /**
     * May hold plain text starting with "[" or Base64 text of compressed data. getCOVERFIELDS
     * tells the two apart.
     */
    private String COVERFIELDS;
    private String SIGNATUREFIELDS;
    private String NC_RECIPIENTS;
    private String S_TESTOMAILVERBALE;

    private double S_START_LAT;
    private double S_START_LON;
    private double S_STOP_LAT;
    private double S_STOP_LON;
    private String S_START_INDIRIZZO;
    private String S_STOP_INDIRIZZO;
    private String SIGNATUREV3;

    private int CREATOR_USER_ID;
    private String CREATOR_USER_NAME;
    private int MAXLEVEL;
    
    private boolean WHO_REQUIRED;
    private boolean WHAT_REQUIRED;
    private boolean WHEN_REQUIRED;
    
    
    /**
     * Holds -1 when reading its column throws during construction.
     */
    private int QUANDO_DEF;
    
    private boolean PRODUCTS_ENABLED;
    private boolean CHI_DEF_PDI;
    private String  CUSTOM_CHI_DEF;

    private boolean DEFECTS_ENABLED; //Abilita la gestione dei difetti
    
    private int S_USER_ID_AP_MANAGER;
    private boolean ROOT_CAUSE_ENABLED;
	
	/**
	 * Null until loaded on demand or set. Only a non-empty S_CHECKLIST_GUID makes
	 * loadSubItemsOnDemand fill this and SIGNATURES.
	 */
	public List<Destinatario> SR_DESTINATARI;	
	/**
	 * Null until loaded or set. getSheet, getItem, getSheetForItem, getTopicForItem and
	 * setS_CHECKLIST_GUID iterate it without a null check.
	 */
	public List<Sheet> SHEETS;
	public ArrayList<Signatures> SIGNATURES;
	
	/**
	 * Builds the object from the cursor's current row. Each column is read by name through the db
	 * helper, and date columns go through getDateTime. The cursor must already point at a row;
	 * this constructor does not move it.
	 */
	public CheckList(Cursor cursor, DBManager db) {
		CHECKLIST_ID = db.getInt(cursor, "CHECKLIST_ID");
		CHECKLIST_TYPE = db.getInt(cursor, "CHECKLIST_TYPE");
		CHECKLIST_ICON_TYPE = db.getInt(cursor, "CHECKLIST_ICON_TYPE");
		TITLE = db.getString(cursor, "TITLE");
		DESCRIPTION = db.getString(cursor, "DESCRIPTION");
        HIDDEN = db.getBool(cursor, "HIDDEN");
		SORTNUMBER = db.getInt(cursor, "SORTNUMBER");
		CODE = db.getString(cursor, "CODE");
		S_DATE_MODIFIED = db.getDateTime(cursor, "DATE_MODIFIED");
        S_DATE_DELETED = db.getDateTime(cursor, "DATE_DELETED");

		S_CHECKLIST_GUID = db.getString(cursor, "S_CHECKLIST_GUID");
		S_LEGO_CHECKLIST_GUID = db.getString(cursor, "S_LEGO_CHECKLIST_GUID");
		S_DATAINIZIO = db.getDateTime(cursor, "S_DATAINIZIO");
		S_DATAFINE = db.getDateTime(cursor, "S_DATAFINE");
		S_CHECKLIST_STATUS = db.getInt(cursor, "S_CHECKLIST_STATUS");
		S_CHECKLIST_STATUS_SINCRO = db.getBool(cursor, "S_CHECKLIST_STATUS_SINCRO");
        S_INVIA_PARZIALE = db.getBool(cursor, "S_INVIA_PARZIALE");
        S_INVIATO_PARZIALE = db.getBool(cursor, "S_INVIATO_PARZIALE");
        S_VERBALE_CHIUSO = db.getBool(cursor, "S_VERBALE_CHIUSO");
		S_CONTACT_ID = db.getInt(cursor, "S_CONTACT_ID");
		S_USER_ID = db.getInt(cursor, "S_USER_ID");
		S_USER_NAME = db.getString(cursor, "S_USER_NAME");
		S_CONTACT_TOWN = db.getString(cursor, "S_CONTACT_TOWN");
		S_CONTACT_COMPANY = db.getString(cursor, "S_CONTACT_COMPANY");
        S_IS_LEGO = db.getBool(cursor, "S_IS_LEGO");
		S_LEGO_CHECKLIST_GUID = db.getString(cursor, "S_LEGO_CHECKLIST_GUID");
		
		SR_ALTRICOMMENTI = db.getString(cursor, "SR_ALTRICOMMENTI");

        NOPA = db.getBool(cursor, "NOPA");
        AUTOPA = db.getBool(cursor, "AUTOPA");

        COVERFIELDS = db.getString(cursor, "COVERFIELDS");
        SIGNATUREFIELDS = db.getString(cursor, "SIGNATUREFIELDS");
        NC_RECIPIENTS = db.getString(cursor, "NC_RECIPIENTS");
        S_TESTOMAILVERBALE = db.getString(cursor, "S_TESTOMAILVERBALE");

        S_START_LAT = db.getDouble(cursor, "S_START_LAT");
        S_START_LON = db.getDouble(cursor, "S_START_LON");
        S_STOP_LAT = db.getDouble(cursor, "S_STOP_LAT");
        S_STOP_LON = db.getDouble(cursor, "S_STOP_LON");
        S_START_INDIRIZZO = db.getString(cursor, "S_START_INDIRIZZO");
        S_STOP_INDIRIZZO = db.getString(cursor, "S_STOP_INDIRIZZO");
        SIGNATUREV3 = db.getString(cursor, "SIGNATUREV3");

        CREATOR_USER_ID = db.getInt(cursor, "CREATOR_USER_ID");
        CREATOR_USER_NAME = db.getString(cursor, "CREATOR_USER_NAME");
        MAXLEVEL = db.getInt(cursor, "MAXLEVEL");
        
        WHO_REQUIRED = db.getBool(cursor, "WHO_REQUIRED");
        WHAT_REQUIRED = db.getBool(cursor, "WHAT_REQUIRED");
        WHEN_REQUIRED = db.getBool(cursor, "WHEN_REQUIRED");
        
        
        // QUANDO_DEF is the only read wrapped this way. If the helper throws for this column, the
        // field falls back to -1 instead of failing the whole constructor.
        try
        {
        	QUANDO_DEF = db.getInt(cursor, "QUANDO_DEF");
        }
        catch(Exception ex)
        {
        	QUANDO_DEF = -1;
        }
        
        PRODUCTS_ENABLED = db.getBool(cursor, "PRODUCTS_ENABLED");
        CHI_DEF_PDI = db.getBool(cursor, "CHI_DEF_PDI");
        CUSTOM_CHI_DEF = db.getString(cursor, "CUSTOM_CHI_DEF");

        DEFECTS_ENABLED = db.getBool(cursor, "DEFECTS_ENABLED");

        S_USER_ID_AP_MANAGER = db.getInt(cursor, "S_USER_ID_AP_MANAGER");
        ROOT_CAUSE_ENABLED = db.getBool(cursor, "ROOT_CAUSE_ENABLED");
	}

    /**
     * Does the same column-to-field mapping as the DBManager constructor, but reads through
     * DBManagerFollowUp. A column added to one constructor has to be added to the other, and to
     * valueForQueries, to keep the three in step.
     */
    public CheckList(Cursor cursor, DBManagerFollowUp db) {
        CHECKLIST_ID = db.getInt(cursor, "CHECKLIST_ID");
        CHECKLIST_TYPE = db.getInt(cursor, "CHECKLIST_TYPE");
        CHECKLIST_ICON_TYPE = db.getInt(cursor, "CHECKLIST_ICON_TYPE");
        TITLE = db.getString(cursor, "TITLE");
        DESCRIPTION = db.getString(cursor, "DESCRIPTION");
        HIDDEN = db.getBool(cursor, "HIDDEN");
        SORTNUMBER = db.getInt(cursor, "SORTNUMBER");
        CODE = db.getString(cursor, "CODE");
        S_DATE_MODIFIED = db.getDateTime(cursor, "DATE_MODIFIED");
        S_DATE_DELETED = db.getDateTime(cursor, "DATE_DELETED");

        S_CHECKLIST_GUID = db.getString(cursor, "S_CHECKLIST_GUID");
        S_LEGO_CHECKLIST_GUID = db.getString(cursor, "S_LEGO_CHECKLIST_GUID");
        S_DATAINIZIO = db.getDateTime(cursor, "S_DATAINIZIO");
        S_DATAFINE = db.getDateTime(cursor, "S_DATAFINE");
        S_CHECKLIST_STATUS = db.getInt(cursor, "S_CHECKLIST_STATUS");
        S_CHECKLIST_STATUS_SINCRO = db.getBool(cursor, "S_CHECKLIST_STATUS_SINCRO");
        S_INVIA_PARZIALE = db.getBool(cursor, "S_INVIA_PARZIALE");
        S_INVIATO_PARZIALE = db.getBool(cursor, "S_INVIATO_PARZIALE");
        S_VERBALE_CHIUSO = db.getBool(cursor, "S_VERBALE_CHIUSO");
        S_CONTACT_ID = db.getInt(cursor, "S_CONTACT_ID");
        S_USER_ID = db.getInt(cursor, "S_USER_ID");
        S_USER_NAME = db.getString(cursor, "S_USER_NAME");
        S_CONTACT_TOWN = db.getString(cursor, "S_CONTACT_TOWN");
        S_CONTACT_COMPANY = db.getString(cursor, "S_CONTACT_COMPANY");
        S_IS_LEGO = db.getBool(cursor, "S_IS_LEGO");
        S_LEGO_CHECKLIST_GUID = db.getString(cursor, "S_LEGO_CHECKLIST_GUID");

        SR_ALTRICOMMENTI = db.getString(cursor, "SR_ALTRICOMMENTI");

        NOPA = db.getBool(cursor, "NOPA");
        AUTOPA = db.getBool(cursor, "AUTOPA");

        COVERFIELDS = db.getString(cursor, "COVERFIELDS");
        SIGNATUREFIELDS = db.getString(cursor, "SIGNATUREFIELDS");
        NC_RECIPIENTS = db.getString(cursor, "NC_RECIPIENTS");
        S_TESTOMAILVERBALE = db.getString(cursor, "S_TESTOMAILVERBALE");

        S_START_LAT = db.getDouble(cursor, "S_START_LAT");
        S_START_LON = db.getDouble(cursor, "S_START_LON");
        S_STOP_LAT = db.getDouble(cursor, "S_STOP_LAT");
        S_STOP_LON = db.getDouble(cursor, "S_STOP_LON");
        S_START_INDIRIZZO = db.getString(cursor, "S_START_INDIRIZZO");
        S_STOP_INDIRIZZO = db.getString(cursor, "S_STOP_INDIRIZZO");
        SIGNATUREV3 = db.getString(cursor, "SIGNATUREV3");

        CREATOR_USER_ID = db.getInt(cursor, "CREATOR_USER_ID");
        CREATOR_USER_NAME = db.getString(cursor, "CREATOR_USER_NAME");

        MAXLEVEL = db.getInt(cursor, "MAXLEVEL");

        WHO_REQUIRED = db.getBool(cursor, "WHO_REQUIRED");
        WHAT_REQUIRED = db.getBool(cursor, "WHAT_REQUIRED");
        WHEN_REQUIRED = db.getBool(cursor, "WHEN_REQUIRED");


        // As in the other constructor, a failed QUANDO_DEF read leaves -1.
        try {
            QUANDO_DEF = db.getInt(cursor, "QUANDO_DEF");
        }
        catch(Exception ex) {
            QUANDO_DEF = -1;
        }

        PRODUCTS_ENABLED = db.getBool(cursor, "PRODUCTS_ENABLED");
        CHI_DEF_PDI = db.getBool(cursor, "CHI_DEF_PDI");
        CUSTOM_CHI_DEF = db.getString(cursor, "CUSTOM_CHI_DEF");

        DEFECTS_ENABLED = db.getBool(cursor,"DEFECTS_ENABLED");

        S_USER_ID_AP_MANAGER = db.getInt(cursor, "S_USER_ID_AP_MANAGER");
        ROOT_CAUSE_ENABLED = db.getBool(cursor,"ROOT_CAUSE_ENABLED");
    }
	
	/**
	 * Lazily fills the child lists from the database. Each list is fetched only while it is null,
	 * so repeat calls keep the lists already in memory, including any edits. S_CHECKLIST_GUID must
	 * be non-null, because isEmpty is called on it directly.
	 */
	public void loadSubItemsOnDemand(DBManager db){
		
		// Empty GUID: only sheets are fetched, by numeric id. SR_DESTINATARI and SIGNATURES are
		// left as they are.
		if(this.S_CHECKLIST_GUID.isEmpty()){
			if(this.SHEETS == null)
				this.SHEETS = db.SHEETS_getAllForCheckListId(this.CHECKLIST_ID);
		}else{
			
			// Non-empty GUID: sheets, recipients and signatures are all fetched by the GUID.
			if(this.SHEETS == null)
				this.SHEETS =  db.SHEETS_getAllForCheckListGuid(this.S_CHECKLIST_GUID);
		
			
			if(this.SR_DESTINATARI == null)
				this.SR_DESTINATARI = db.DESTS_getAllForCheckListGuid(this.S_CHECKLIST_GUID);
					
			if(this.SIGNATURES == null)
				this.SIGNATURES = db.SIGNATURES_getAllForCheckListGuid(this.S_CHECKLIST_GUID); 
					
		}	
	}
	
	/**
	 * Builds the column map used to persist this row. Date fields are converted through
	 * AppUtil.dbDateTime before storing. The child lists (SHEETS, SR_DESTINATARI, SIGNATURES) are
	 * not part of these values.
	 */
	public ContentValues valueForQueries()
	{
		ContentValues ret = new ContentValues();
		ret.put("CHECKLIST_ID", CHECKLIST_ID);
		ret.put("CHECKLIST_TYPE", CHECKLIST_TYPE);
		ret.put("CHECKLIST_ICON_TYPE", CHECKLIST_ICON_TYPE);
		ret.put("TITLE", TITLE);
		ret.put("DESCRIPTION", DESCRIPTION);
		ret.put("SORTNUMBER", SORTNUMBER);
		ret.put("CODE", CODE);
		ret.put("S_DATAINIZIO", AppUtil.dbDateTime(S_DATAINIZIO) );
		ret.put("S_DATAFINE", AppUtil.dbDateTime(S_DATAFINE) );
		// The field S_DATE_MODIFIED is written to the DATE_MODIFIED column, mirroring how the
		// constructors read it.
		ret.put("DATE_MODIFIED", AppUtil.dbDateTime(S_DATE_MODIFIED));
		ret.put("DATE_DELETED", AppUtil.dbDateTime(S_DATE_DELETED));
		ret.put("SR_ALTRICOMMENTI", SR_ALTRICOMMENTI);
		ret.put("S_CHECKLIST_STATUS", S_CHECKLIST_STATUS);
		ret.put("S_CHECKLIST_STATUS_SINCRO", S_CHECKLIST_STATUS_SINCRO);
        ret.put("S_INVIA_PARZIALE", S_INVIA_PARZIALE);
        ret.put("S_INVIATO_PARZIALE", S_INVIATO_PARZIALE);
        ret.put("S_VERBALE_CHIUSO", S_VERBALE_CHIUSO);
		ret.put("S_CONTACT_ID", S_CONTACT_ID);
		ret.put("S_USER_ID", S_USER_ID);
		ret.put("S_USER_NAME", S_USER_NAME);
		ret.put("S_CONTACT_TOWN", S_CONTACT_TOWN);
		ret.put("S_CONTACT_COMPANY", S_CONTACT_COMPANY);
		ret.put("S_IS_LEGO", S_IS_LEGO);
		ret.put("S_LEGO_CHECKLIST_GUID", S_LEGO_CHECKLIST_GUID);
		ret.put("S_CHECKLIST_GUID", S_CHECKLIST_GUID);

        ret.put("NOPA", NOPA);
        ret.put("AUTOPA", AUTOPA);

        ret.put("COVERFIELDS", COVERFIELDS);
        ret.put("SIGNATUREFIELDS", SIGNATUREFIELDS);
        ret.put("NC_RECIPIENTS", NC_RECIPIENTS);
        ret.put("S_TESTOMAILVERBALE", S_TESTOMAILVERBALE);

        ret.put("S_START_LAT", S_START_LAT);
        ret.put("S_START_LON", S_START_LON);
        ret.put("S_STOP_LAT", S_STOP_LAT);
        ret.put("S_STOP_LON", S_STOP_LON);
        ret.put("S_START_INDIRIZZO", S_START_INDIRIZZO);
        ret.put("S_STOP_INDIRIZZO", S_STOP_INDIRIZZO);
        ret.put("SIGNATUREV3", SIGNATUREV3);
		
        ret.put("CREATOR_USER_ID", CREATOR_USER_ID);
        ret.put("CREATOR_USER_NAME", CREATOR_USER_NAME);
        
        ret.put("MAXLEVEL", MAXLEVEL);
        
        ret.put("WHO_REQUIRED", WHO_REQUIRED);
        ret.put("WHAT_REQUIRED", WHAT_REQUIRED);
        ret.put("WHEN_REQUIRED", WHEN_REQUIRED);

        ret.put("WHEN_REQUIRED", WHEN_REQUIRED);
        
        // QUANDO_DEF goes into the map only when one of these module flags is on. Otherwise the
        // key is absent, so an update leaves the stored column unchanged.
        if( AppConstants.MODULO_V4 || AppConstants.MODULO_STORE_APP)
        	ret.put("QUANDO_DEF", QUANDO_DEF);
        
        ret.put("PRODUCTS_ENABLED", PRODUCTS_ENABLED);
        ret.put("CHI_DEF_PDI", CHI_DEF_PDI);
        ret.put("CUSTOM_CHI_DEF", CUSTOM_CHI_DEF);

        ret.put("DEFECTS_ENABLED", DEFECTS_ENABLED);

        ret.put("S_USER_ID_AP_MANAGER", S_USER_ID_AP_MANAGER);
        ret.put("ROOT_CAUSE_ENABLED", ROOT_CAUSE_ENABLED);
        
		return ret;
	}
	
	//setters and getters
	
	public void setCHI_DEF_PDI(boolean val){ CHI_DEF_PDI = val; }
	
	public boolean getCHI_DEF_PDI() { return CHI_DEF_PDI; }
	
	public String getCUSTOM_CHI_DEF() { return CUSTOM_CHI_DEF; }
	
	public void setCUSTOM_CHI_DEF(String val){ CUSTOM_CHI_DEF = val; }
	
	public void setPRODUCTS_ENABLED(boolean val){ PRODUCTS_ENABLED = val; }
	
	public boolean getPRODUCTS_ENABLED() { return PRODUCTS_ENABLED; }
	
    public void setHIDDEN(boolean val) {
        HIDDEN = val;
    }
	
    public boolean getHIDDEN() {
        return HIDDEN;
    }
    
    /**
     * Stores the value after AppUtil.formatStringDateForService has converted it.
     * updateDATE_MODIFIED passes a millisecond count as text through here.
     */
    public void setS_DATE_MODIFIED(String val){
		this.S_DATE_MODIFIED =  AppUtil.formatStringDateForService(val);
	}
	
    /**
     * A null value is stored as null directly and is never passed to the formatter. Any other
     * value is formatted the same way as the modified date.
     */
    public void setS_DATE_DELETED(String val) {
        if(val == null){
            this.S_DATE_DELETED = null;
        }else{
            this.S_DATE_DELETED =  AppUtil.formatStringDateForService(val);
        }
    }
    
    public String getSR_ALTRICOMMENTI() {
        return SR_ALTRICOMMENTI;
    }

    /**
     * Stamps the modified time and clears the sync flag before storing the new comment.
     */
    public void setSR_ALTRICOMMENTI(String val) {
    	this.updateDATE_MODIFIED();
        this.SR_ALTRICOMMENTI = val;
    }

    public List<Destinatario> getSR_DESTINATARI() {
        return SR_DESTINATARI;
    }

    /**
     * Replacing the list counts as a change and marks the checklist unsynced. Editing the list in
     * place does not.
     */
    public void setSR_DESTINATARI(List<Destinatario> val) {
    	this.updateDATE_MODIFIED();
    	this.SR_DESTINATARI = val;
    }
    
    public ArrayList<Signatures> getSIGNATURES() {
        return SIGNATURES;
    }

    /**
     * Like the other list setters, this stamps the modified date. A later loadSubItemsOnDemand
     * will not overwrite a non-null list set here.
     */
    public void setSIGNATURES(ArrayList<Signatures> val) {
    	this.updateDATE_MODIFIED();    
    	this.SIGNATURES = val;        
    }
    
    public List<Sheet> getSHEETS() {
        return SHEETS;
    }

    /**
     * Setting SHEETS to null lets loadSubItemsOnDemand fetch the sheets again, but it still stamps
     * the modified date and clears the sync flag.
     */
    public void setSHEETS(List<Sheet> val) {
    	this.updateDATE_MODIFIED();
        this.SHEETS = val;
    }

    public int getCHECKLIST_ID() {
        return CHECKLIST_ID;
    }

    public void setCHECKLIST_ID(int id) {
        this.CHECKLIST_ID = id;
    }
    
    public int getCHECKLIST_TYPE() {
        return CHECKLIST_TYPE;
    }

    public void setCHECKLIST_TYPE(int val) {
        this.CHECKLIST_TYPE = val;
    }
	
    public int getCHECKLIST_ICON_TYPE() {
        return CHECKLIST_ICON_TYPE;
    }

    public void setCHECKLIST_ICON_TYPE(int val) {
        this.CHECKLIST_ICON_TYPE = val;
    }
	
    public String getTITLE() {
        return TITLE;
    }

    public void setTITLE(String val) {
        this.TITLE = val;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public void setDESCRIPTION(String val) {
        this.DESCRIPTION = val;
    }

    public int getSORTNUMBER() {
        return SORTNUMBER;
    }

    public void setSORTNUMBER(int val) {
        this.SORTNUMBER = val;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String val) {
        this.CODE = val;
    }

    /**
     * Unwraps a value shaped like "/Date(n)/". The offsets 6 and length-2 strip the six leading
     * characters and the two trailing ones, so "/Date(1500)/" (length 12) gives substring(6,10) =
     * "1500". An unwrapped result that AppUtil.dateIsNull reports as null returns null. Values
     * without "Date(", including null, come back unchanged.
     */
    public String getS_DATAINIZIO() {
        if (S_DATAINIZIO != null && S_DATAINIZIO.contains("Date(")) {
            String ret = S_DATAINIZIO.substring(6, S_DATAINIZIO.length() - 2);
			if(AppUtil.dateIsNull(ret)){ //null date
				return null;
			}else{
				return ret;
			}
        } else {
            return S_DATAINIZIO;
        }
    }

    /**
     * Changing the start date stamps the modified time. The stored value is first formatted for
     * the service.
     */
    public void setS_DATAINIZIO(String val) {
    	this.updateDATE_MODIFIED();
        this.S_DATAINIZIO = AppUtil.formatStringDateForService(val);
    }

    /**
     * Follows the same unwrapping rule as getS_DATAINIZIO, with the null check split into an outer
     * branch. Null and unwrapped values are returned as stored.
     */
    public String getS_DATAFINE() {
        if (S_DATAFINE != null) {
            if (S_DATAFINE.contains("Date(")) {
                String ret = S_DATAFINE.substring(6, S_DATAFINE.length() - 2);
				if(AppUtil.dateIsNull(ret)){//null date
					return null;
				}else{
					return ret;
				}
            } else {
                return S_DATAFINE;
            }
        } else {
            return S_DATAFINE;
        }
    }
    
    /**
     * Stamps the modified time, then stores the end date formatted for the service.
     */
    public void setS_DATAFINE(String val) {
    	this.updateDATE_MODIFIED();
        this.S_DATAFINE = AppUtil.formatStringDateForService(val);
    }
    
    public String getS_DATE_MODIFIED() {
        return S_DATE_MODIFIED;
    }

    /**
     * Maps a value that AppUtil.dateIsNull reports as null to null. Otherwise the raw value comes
     * back, still wrapped in "Date(...)" if it was stored that way.
     */
    public String getS_DATE_DELETED() {
		if(AppUtil.dateIsNull(S_DATE_DELETED)){ // null date
			return null;
		}
        return S_DATE_DELETED;
    }

    /**
     * Does the same null mapping as getS_DATE_DELETED, then strips a "/Date(n)/" wrapper using the
     * offsets 6 and length-2, so "/Date(42)/" gives "42".
     */
    public String getS_DATE_DELETED_FORMATTED()
    {
        if (AppUtil.dateIsNull(S_DATE_DELETED))
            return null;

        if (S_DATE_DELETED.contains("Date("))
            return S_DATE_DELETED.substring(6, S_DATE_DELETED.length() - 2);

        return S_DATE_DELETED;
    }

    public String getS_CHECKLIST_GUID() {
        return S_CHECKLIST_GUID;
    }

    /**
     * SHEETS must be loaded, because it is iterated without a null check. Each sheet takes the new
     * checklist GUID and a freshly generated random sheet GUID. Calling this twice gives every
     * sheet a different GUID each time. Only sheet-level fields are changed here.
     */
    public void setS_CHECKLIST_GUID(String p) {
        this.S_CHECKLIST_GUID = p;
        for(int i = 0; i< SHEETS.size(); i++){
        	Sheet s = SHEETS.get(i);
        	s.setS_CHECKLIST_GUID(p);
        	s.setS_SHEET_GUID(UUID.randomUUID().toString());
        }
    }
    
    public String getS_LEGO_CHECKLIST_GUID() {
        // This returns S_LEGO_CHECKLIST_GUID, the value stored through
        // setS_LEGO_CHECKLIST_GUID or loaded from the cursor.
        return S_LEGO_CHECKLIST_GUID;
    }

    public void setS_LEGO_CHECKLIST_GUID(String p) {
        this.S_LEGO_CHECKLIST_GUID = p;
    }

    public int getS_CHECKLIST_STATUS() {
        return S_CHECKLIST_STATUS;
    }

    /**
     * Changing the status counts as a modification, so the sync flag is cleared along with the
     * time stamp.
     */
    public void setS_CHECKLIST_STATUS(int val) {
    	this.updateDATE_MODIFIED();
        S_CHECKLIST_STATUS = val;
    }

    public int getS_CONTACT_ID() {
        return S_CONTACT_ID;
    }

    public void setS_CONTACT_ID(int val) {
        this.S_CONTACT_ID = val;
    }
    
    /**
     * Marks the checklist as changed. The sync flag is cleared first, then the current time in
     * milliseconds is turned into text (for example 1000 becomes "1000") and passed through
     * setS_DATE_MODIFIED for formatting.
     */
    private void updateDATE_MODIFIED(){
    	S_CHECKLIST_STATUS_SINCRO = false;
    	setS_DATE_MODIFIED(  Calendar.getInstance().getTimeInMillis() + "" );
    }
    
    public boolean isS_CHECKLIST_STATUS_SINCRO() {
        return S_CHECKLIST_STATUS_SINCRO;
    }

    /**
     * Sets the sync flag directly, with no time stamp. This is the only path in this class that
     * sets it back to true.
     */
    public void setS_CHECKLIST_STATUS_SINCRO(boolean val) {
    	S_CHECKLIST_STATUS_SINCRO = val;
    }
   
    public boolean getS_INVIA_PARZIALE() { return S_INVIA_PARZIALE; }
    public void setS_INVIA_PARZIALE(boolean bval) { S_INVIA_PARZIALE = bval;}

    public int getS_USER_ID() {
        return S_USER_ID;
    }
    
    public boolean getS_INVIATO_PARZIALE() { return S_INVIATO_PARZIALE; }
    public void setS_INVIATO_PARZIALE(boolean bval) { S_INVIATO_PARZIALE = bval; }

    public boolean getS_VERBALE_CHIUSO() { return S_VERBALE_CHIUSO; }
    public void setS_VERBALE_CHIUSO(boolean bval) { S_VERBALE_CHIUSO = bval; }
    
    public void setS_USER_ID(int val) {
        this.S_USER_ID = val;
    }

    public String getS_USER_NAME() {
        return S_USER_NAME;
    }

    public void setS_USER_NAME(String val) {
        this.S_USER_NAME = val;
    }

    public String getS_CONTACT_TOWN() {
        return S_CONTACT_TOWN;
    }

    public void setS_CONTACT_TOWN(String val) {
        this.S_CONTACT_TOWN = val;
    }

    public String getS_CONTACT_COMPANY() {
        return S_CONTACT_COMPANY;
    }

    public void setS_CONTACT_COMPANY(String val) {
        this.S_CONTACT_COMPANY = val;
    }

    public boolean isS_IS_LEGO() {
        return S_IS_LEGO;
    }

    public void setS_IS_LEGO(boolean val) {
        this.S_IS_LEGO = val;
    }

    public boolean getNOPA() { return NOPA; }
    public void setNOPA(boolean bval) { NOPA = bval; }

    public boolean getAUTOPA() { return AUTOPA; }
    public void setAUTOPA(boolean bval) { AUTOPA = bval; }

    /**
     * Returns the cover fields as readable text. A value starting with "[" is returned as stored.
     * Otherwise, when AppConstants.MODULO_COMPRESS_COVERFIELDS() is on and the value is non-empty,
     * the value is Base64-decoded and then decompressed with AppUtil.decompress. COVERFIELDS must
     * be non-null, because startsWith is called on it.
     */
    public String getCOVERFIELDS() {
		String ret = COVERFIELDS;
		
		// Non-"[" text is returned unchanged when the compression flag is off or the value is
		// empty.
		if (! ret.startsWith("["))
		{
			// DECODIFICO
			if (AppConstants.MODULO_COMPRESS_COVERFIELDS() && !ret.equals(""))
			{
				try
				{
					byte[] data = Base64.decode(ret, Base64.DEFAULT);
					ret = AppUtil.decompress(data);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					ret = "";
				}
			}
			return ret;
		}
		else
			return COVERFIELDS;
	}
    
    /**
     * Stores the value exactly as given, whether plain or encoded. The decoding happens only in
     * getCOVERFIELDS.
     */
    public void setCOVERFIELDS(String val) { COVERFIELDS = val; }

    public String getSIGNATUREFIELDS() { return SIGNATUREFIELDS; }
    public void setSIGNATUREFIELDS(String val) { SIGNATUREFIELDS = val; }

    public String getNC_RECIPIENTS() { return NC_RECIPIENTS; }
    public void setNC_RECIPIENTS(String val) { NC_RECIPIENTS = val; }

    public String getS_TESTOMAILVERBALE() { return S_TESTOMAILVERBALE; }
    public void setS_TESTOMAILVERBALE(String val) { S_TESTOMAILVERBALE = val; }
    
    public double getS_START_LAT() { return S_START_LAT; }
    public void setS_START_LAT(double val) { S_START_LAT = val; }

    public double getS_START_LON() { return S_START_LON; }
    public void setS_START_LON(double val) { S_START_LON = val; }

    public double getS_STOP_LAT() { return S_STOP_LAT; }
    public void setS_STOP_LAT(double val) { S_STOP_LAT = val; }

    public double getS_STOP_LON() { return S_STOP_LON; }
    public void setS_STOP_LON(double val) { S_STOP_LON = val; }

    public String getS_START_INDIRIZZO() { return S_START_INDIRIZZO; }
    public void setS_START_INDIRIZZO(String val) { S_START_INDIRIZZO = val; }

    public String getS_STOP_INDIRIZZO() { return S_STOP_INDIRIZZO; }
    public void setS_STOP_INDIRIZZO(String val) { S_STOP_INDIRIZZO = val; }

    public String getSIGNATUREV3() { return SIGNATUREV3; }
    public void setSIGNATUREV3(String val) {SIGNATUREV3 = val; }

    public int getCREATOR_USER_ID(){ return CREATOR_USER_ID;}
    public void setCREATOR_USER_ID(int val){ CREATOR_USER_ID = val;}
    
    public String getCREATOR_USER_NAME(){ return CREATOR_USER_NAME;}
    public void setCREATOR_USER_NAME(String val){ CREATOR_USER_NAME = val;}
    
    public boolean getWHO_REQUIRED() { return WHO_REQUIRED; }
    public void setWHO_REQUIRED(boolean bval) { WHO_REQUIRED = bval; }

    public boolean getWHAT_REQUIRED() { return WHAT_REQUIRED; }
    public void setWHAT_REQUIRED(boolean bval) { WHAT_REQUIRED = bval; }

    public boolean getWHEN_REQUIRED() { return WHEN_REQUIRED; }
    public void setWHEN_REQUIRED(boolean bval) { WHEN_REQUIRED = bval; }
    
    /**
     * Returns -1 when the column could not be read at construction, unless a value was set
     * afterwards.
     */
    public int getQUANDO_DEF() { return QUANDO_DEF; }
    public void setQUANDO_DEF(int val) { QUANDO_DEF =val; }

    
    public void setDEFECTS_ENABLED(boolean val){ DEFECTS_ENABLED = val; }
	public boolean geDEFECTS_ENABLED() { return DEFECTS_ENABLED; }
    
    public int getS_USER_ID_AP_MANAGER() { return S_USER_ID_AP_MANAGER; }
    public void setS_USER_ID_AP_MANAGER(int val) { S_USER_ID_AP_MANAGER = val; }
    
    public void setROOT_CAUSE_ENABLED(boolean val){ ROOT_CAUSE_ENABLED = val; }
	public boolean getROOT_CAUSE_ENABLED() { return ROOT_CAUSE_ENABLED; }
    
	

	/**
	 * Compares sheet GUIDs after trimming and lower-casing both sides, so " ABC " matches "abc".
	 * The first matching sheet is returned, or null if none matches. Both SHEETS and guid must be
	 * non-null.
	 */
	public Sheet getSheet(String guid)
	{
		for(Sheet s : getSHEETS())
		{
			if (s.getS_SHEET_GUID().trim().toLowerCase().equals(guid.trim().toLowerCase()))
				return s;
		}
		
		return null;
	}

	
	/**
	 * Returns null when no sheet matches sheetGuid; otherwise the topic lookup is done by the
	 * sheet itself.
	 */
	public Topic getTopic(String sheetGuid, String topicGuid)
	{
		Sheet sheet = getSheet(sheetGuid);
		if (sheet == null)
			return null;
		
		return sheet.getTopic(topicGuid);
	}
	
	
	/**
	 * Walks every sheet, topic and item and matches on itemGuid alone, with the same trimmed,
	 * case-insensitive comparison. The first match is returned, or null after a full scan.
	 * sheetGuid and topicGuid are not used in this search.
	 */
	public Item getItem(String sheetGuid, String topicGuid, String itemGuid)
	{
		for(Sheet s : getSHEETS())
		{
			for(Topic t : s.getTOPICS())
			{
				for(Item i : t.getITEMS())
				{
					if (i.getS_ITEM_GUID().trim().toLowerCase().equals(itemGuid.trim().toLowerCase()))
						return i;					
				}				
			}
		}
		
		return null;
	}

	/**
	 * Uses the same full scan as getItem, but returns the sheet that contains the first item whose
	 * GUID matches, or null if there is none.
	 */
	public Sheet getSheetForItem(String itemGuid)
	{		
		for(Sheet s : getSHEETS())
		{
			for(Topic t : s.getTOPICS())
			{
				for(Item i : t.getITEMS())
				{
					if (i.getS_ITEM_GUID().trim().toLowerCase().equals(itemGuid.trim().toLowerCase()))
						return s;
				}
			}
		}
		
		return null;
	}

	
	/**
	 * Uses the same scan as getSheetForItem, but returns the enclosing topic. SHEETS, and each
	 * sheet's topics and each topic's items, must be non-null for the loops to run.
	 */
	public Topic getTopicForItem(String itemGuid)
	{
		for(Sheet s : getSHEETS())
		{
			for(Topic t : s.getTOPICS())
			{
				for(Item i : t.getITEMS())
				{
					if (i.getS_ITEM_GUID().trim().toLowerCase().equals(itemGuid.trim().toLowerCase()))
						return t;
				}
			}
		}
		
		return null;
	}

}
