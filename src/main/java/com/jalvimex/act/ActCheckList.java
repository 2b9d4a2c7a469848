/*
 * Lists the stored checklists, lets the user filter them by title or pick one by QR scan, and
 * opens the matching survey. Both tap and scan run the same selection. A stored draft is resumed.
 * If the follow-up module is on and a completed survey exists, the user may download a follow-up
 * database from the server. Otherwise a fresh survey starts from the checklist. SelectedSurveyIs
 * then runs on a worker thread, fills in the survey's owner data and saves it as JSON under
 * CURRENT-SURVEY. Back on the UI thread it picks the next screen, showing a shared loading dialog
 * whose percentage advances along the way.
 */
package com.jalvimex.act;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBaseList;
import com.jalvimex.http.components.AppService;
import com.jalvimex.http.util.HttpServiceConstats;
import com.jalvimex.list.adapter.AdapterCheckList;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Item;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManagerFollowUp;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.Localizza;
import com.jalvimex.util.SurveyUtil;
import com.jalvimex.util.file.UtilStoredFiles;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;

/**
 * Screen that picks a checklist to inspect. The fields sp, gson, user, dbMan and listview are used
 * here but not declared, so they come from ActBaseList.
 */
public class ActCheckList extends ActBaseList implements AdapterView.OnItemClickListener
{
	private FloatingActionButton fab_qrcode;
	private TextView btn_checklist;
	private TextView btn_copertina;
	private TextView btn_punti_di_ispezione;
	private AdapterCheckList adapter;
	/**
	 * Replaced with a new manager for each follow-up database received, then used to copy that
	 * database into dbMan.
	 */
	public DBManagerFollowUp dbManFU;
	private EditText et_query;
	/**
	 * Survey being opened. It is written by click handlers, dialog buttons and worker threads
	 * alike, and the last assignment wins.
	 */
	private CheckList _survey;
	/**
	 * Checklist row chosen by tap or by QR code; it becomes _survey when no draft or follow-up is
	 * used.
	 */
	private CheckList checklistSelected;
	private AppService serviceGetFollowupSQLiteDB;
	private ArrayList<Integer> sheet_completed;
	private List<Sheet> sheets;
	private Contact contact;
	/**
	 * Unfiltered checklist list read once in onCreate. filterChecklist always filters from this
	 * list, so earlier filters never narrow later ones.
	 */
	private List<CheckList> checkslist;
	/**
	 * Single non-cancelable progress dialog reused by every selection path; its message is stepped
	 * through 0%, 10%, 50% and 80%.
	 */
	private AlertDialog loadingAlert;

	@Override	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_act_checklist);		
		
		BindaMenu(this);
		
		// Gives the endpoint URL used by startDownloadFollowUpSurveysDB.
		this.serviceGetFollowupSQLiteDB = new AppService(HttpServiceConstats.xs_getsqlitefollowupdb);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);					
		fab_qrcode = ((FloatingActionButton) findViewById(R.id.fab_qrcode));	
		// Contact chosen on an earlier screen, stored as JSON. Gson returns null for a null
		// string, so contact stays null when nothing was chosen; later uses check for that.
		String json = sp.getString("CONTACT-LIST-SELECTED", null);
		this.contact =gson.fromJson(json, Contact.class);		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user can't dismiss it while a worker thread is still preparing
		// the survey.
		builder.setTitle(getResources().getString(R.string.loading_text)).setMessage("0%").setCancelable(false);		
		loadingAlert = builder.create();
		
		Typeface typeface = Typeface.createFromAsset(getAssets(),"font/helveticaneueltstd_hv.ttf");
		btn_punti_di_ispezione = (TextView) findViewById(R.id.btn_punti_di_ispezione);
		btn_checklist = (TextView) findViewById(R.id.btn_checklist);
		btn_copertina = (TextView) findViewById(R.id.btn_copertina);
        btn_punti_di_ispezione.setTypeface(typeface);
        btn_punti_di_ispezione.setText(Localizza.getString("punti_di_ispezione", R.string.punti_di_ispezione, this));
        btn_checklist.setTypeface(typeface);       
        btn_copertina.setTypeface(typeface);     
                
		this.checkslist = UtilStoredFiles.getCheckList(this);
		// With no stored checklists, no adapter is set and the search box gets no listeners, so
		// filtering never runs.
		if (checkslist != null)
        {
			adapter = new AdapterCheckList(this, checkslist);	        
	        listview.setAdapter(adapter);
	        findViewById(R.id.b_cerca).setOnClickListener(this);
	        et_query = (EditText)findViewById(R.id.et_query);
	        // Filters when the keyboard's done action is pressed. Returning false leaves the
	        // default handling of that action in place.
	        et_query.setOnEditorActionListener(new TextView.OnEditorActionListener()
	        {
	  	      @Override
	  	      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  if (actionId == EditorInfo.IME_ACTION_DONE) {
                     filterChecklist();
	           }
	           return false;
	        }
	      });
	        
	       // Also filters on every edit, so the list follows each keystroke.
	       et_query.addTextChangedListener(new TextWatcher() {
	    	   
	    	   @Override
	    	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    	    @Override
	    	    public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
	    	
	    	    @Override
	    	    public void afterTextChanged(Editable s) {
	    	    	
	    	    	filterChecklist();
	    	    }
	    	});
        }
		
		// The QR button is shown only when the QR checklist module is enabled. The scan result
		// comes back in onActivityResult under INTENT_QRCODE.
		if (AppConstants.MODULO_QRCODE_CHECKLIST())
		{
		   fab_qrcode.setVisibility(View.VISIBLE);
		   fab_qrcode.setOnClickListener(new View.OnClickListener() 
		   {
			   public void onClick(View v)
			   {            	   
				   Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				   intent.putExtra("SCAN_MODE", "QR_CODE_MODE"); 
				   // If no app handles the scan action, the exception is swallowed and the tap
				   // does nothing.
				   try {
					   startActivityForResult(intent, AppConstants.INTENT_QRCODE);
				   } catch (ActivityNotFoundException e) {
					   // No scanner app installed; nothing to launch.
				   }
			   }
		   });
		}
		else
		{
		   fab_qrcode.setVisibility(View.INVISIBLE);
		}	
		
		// Opens the contact list with the same fade used across the screen.
		btn_punti_di_ispezione.setOnClickListener(new View.OnClickListener() 
		   {
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent (ActCheckList.this, ActContactList.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
		   });
	}
	/**
	 * Rebuilds the adapter from checkslist on every call, so list positions always refer to the
	 * adapter currently shown.
	 */
	private void filterChecklist()
	{
		String query = et_query.getText().toString();
		// An empty query, or no list at all, falls to the branch that shows the full list.
		if (!AppUtil.isEmpty(query) && checkslist != null) 
		{
			ArrayList<CheckList> list= new ArrayList<CheckList>();
			for(int i = 0; i<checkslist.size(); i++)
			{
				CheckList ck = checkslist.get(i);
				String title = ck.getTITLE();
				// Matching ignores case and accepts any substring: query "fire" keeps a checklist
				// titled "Fire Exits B2" and drops "Kitchen".
				if(title.toLowerCase().contains(query.toLowerCase()))
				{
					list.add(ck);
				}
			}
			adapter = new AdapterCheckList(this, list);	        
	        listview.setAdapter(adapter);
		}
		else
		{
			adapter = new AdapterCheckList(this, checkslist);	        
	        listview.setAdapter(adapter);
		}
		
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Tap handler. It resolves the tapped checklist and decides between resuming a stored draft,
	 * offering a follow-up download, or starting fresh.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int pos, long arg3)
	{ 		
		loadingAlert.show();
		AppUtil.hideKeyboard(this);
		// The position is read from the current adapter, so after filtering it indexes the
		// filtered list, not checkslist.
		checklistSelected = adapter.getItem(pos);
        // Sub-items load from the database only now, when a checklist is actually opened.
        checklistSelected.loadSubItemsOnDemand(dbMan);
		
		if (contact!=null)
			checklistSelected.setS_CONTACT_ID(contact.getCONTACT_ID());
		loadingAlert.setMessage("10%");
		// Starts each selection with an empty recipient list.
		checklistSelected.setSR_DESTINATARI(new ArrayList<>());
		// One-element final array so the dialog listeners and threads below can read the completed
		// survey found for this checklist.
		final CheckList[] oldSurveyLego = new CheckList[1];
        // Looks for an in-progress draft and a completed survey stored for this checklist; either
        // may be null.
        final CheckList newSurvey = UtilStoredFiles.findSurveyStored(this, checklistSelected);
        oldSurveyLego[0] = UtilStoredFiles.findSurveyCompletedStored(this, checklistSelected);
		// A draft takes priority over everything else and is resumed as it is.
		if (newSurvey != null)
		{
			newSurvey.loadSubItemsOnDemand(dbMan);
			_survey = newSurvey;
			SelectedSurveyIs(_survey, false, "");

		}
		else if(oldSurveyLego[0] != null && AppConstants.MODULO_FOLLOW_UP())
		{
			// The progress dialog is dismissed before asking the user whether to continue from the
			// completed survey as a follow-up.
			loadingAlert.dismiss();
			new AlertDialog.Builder(this).setTitle(R.string.label_bozza_alert_title).setMessage(R.string.label_followup_alert_message).setIcon(R.drawable.ico_alert)
            .setPositiveButton(R.string.label_followup_alert_btnok,
                    new DialogInterface.OnClickListener() {  
				        
                		public void onClick(DialogInterface dialog, int which) {
                			dialog.dismiss();
                			// Connectivity is checked before downloading. When offline, the user
                			// only gets a message and no survey is opened.
                			if (AppUtil.isOnLine(getApplicationContext())) 
                			{ 
                				loadingAlert.show();
                	    		// The download is started off the UI thread; its result handlers
                	    		// reopen the survey through SelectedSurveyIs.
                	    		Thread thread=new Thread(new Runnable(){
		                    	    public void run(){
		    		                   startDownloadFollowUpSurveysDB(oldSurveyLego[0].getS_CHECKLIST_GUID());
		                    	    }
		                    	  });
		                    	thread.start();
             				}
                    		else
                    		{
                    			loadingAlert.dismiss();
                    			new AlertDialog.Builder(ActCheckList.this).setTitle(R.string.label_bozza_alert_title).setMessage(getResources().getString(R.string.Nessuna_connessione_attiva)).setIcon(R.drawable.ico_alert)
		                        .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		                        	public void onClick(DialogInterface dialog, int which) 
		                        	{}
		                        	}).show();
                    		}
						}                                             
                    }
            ).
            setNegativeButton(R.string.label_followup_alert_btnno, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which){
            		// Declining the follow-up starts a new survey from the checklist itself.
            		_survey=checklistSelected;

					loadingAlert.show();
					Thread thread=new Thread(new Runnable(){
						public void run(){

							// With LEGO level 1 enabled, the new survey takes over the negative
							// responses of the completed one. The completed survey's sub-items are
							// loaded first so there is something to copy.
							if(AppConstants.MODULO_LEGO_LEVEL_1() && oldSurveyLego[0]!=null)
							{
								oldSurveyLego[0].loadSubItemsOnDemand(dbMan);
								SurveyUtil.inheritsNegativeResponse(_survey, oldSurveyLego[0]);
							}
							SelectedSurveyIs(_survey, false, "");
						}
					});
					thread.start();
           		}                                             
            }).show();
		}
		else
		{
			// No draft, and either no completed survey or the follow-up module is off. This is the
			// same fresh start as the decline button, but on the calling thread.
			_survey=checklistSelected;
			if(AppConstants.MODULO_LEGO_LEVEL_1() && oldSurveyLego[0]!=null)
			{
				oldSurveyLego[0].loadSubItemsOnDemand(dbMan);
				SurveyUtil.inheritsNegativeResponse(_survey, oldSurveyLego[0]);
			}
			SelectedSurveyIs(_survey, false, "");
		}
    }

	/**
     * Download db followup
     */
    public void startDownloadFollowUpSurveysDB(String checklistGuid)
    {                	 
    	// Old follow-up files are cleared first, so only files from this response are processed.
    	UtilStoredFiles.deleteAllFollowUpFiles(this);
        
        AsyncHttpClient client = new AsyncHttpClient();
        // Ten-minute timeout (600000 ms), since the response is a whole database archive.
        client.setTimeout(600000);
        RequestParams params = new RequestParams();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The session token read from preferences goes with the GUID of the completed survey and
        // the dofollowup command.
        params.put("token",   sp.getString("_token",""));
        params.put("s_checklist_guid",   checklistGuid);
        params.put("command", "dofollowup");                        
        // The response body is written to a file that the handler receives in onSuccess.
        client.post(this.serviceGetFollowupSQLiteDB.getUrl(), params ,new FileAsyncHttpResponseHandler (this) {
				@Override
                public void onSuccess(int statusCode, Header[] headers, File file) 
				{
					boolean isAttachment=false;
					// A response counts as a file only if it carries a Content-Disposition header.
					// Without one, the code below treats it as a token error.
					for (Header header :headers)
					{
						if (header.getName().equals("Content-Disposition"))
						{
							isAttachment=true;
							String val = header.getValue();
							if (val.startsWith("attachment"))
							{
								// The file name is the text between the first and last double
								// quote. For example, attachment; filename="a1b2.zip" gives
								// a1b2.zip.
								int firstPos=val.indexOf("\"")+1;
			                    int lastPos=val.lastIndexOf("\"");
			                    String fileName = val.substring(firstPos,lastPos);
							    // Only zip archives are processed; other attachments are skipped.
							    if (!fileName.toLowerCase().contains(".zip"))
			                    	continue;
							    // Handles each path returned for the saved archive, but only
							    // .sqlite files are used.
							    for (String filepath:UtilStoredFiles.saveReceivedDbFollowUP(ActCheckList.this,fileName,file))
								{
									if (!filepath.toLowerCase().endsWith(".sqlite"))
									  continue;
							    	File fileDBfollowup = new File(filepath);
		                            if (fileDBfollowup!=null)
		                            {
		                            	// The database file is named after the survey GUID, so
		                            	// abc.sqlite gives the GUID abc.
		                            	String S_CHECKLIST_GUID= fileDBfollowup.getName().replace(".sqlite", "");
										String _db_followup_path = UtilStoredFiles.getDbFollowupFileName(ActCheckList.this,fileDBfollowup.getName());
										File followupDbFile = new File(_db_followup_path);
										// Moves the file to the follow-up database location unless
										// it is already there. The path is saved in preferences
										// when the file is already in place or after a successful
										// move.
										if (!fileDBfollowup.getPath().equals(followupDbFile.getPath()))			                        					                						           
					                	{			                           
					                	   if (UtilStoredFiles.move(fileDBfollowup, followupDbFile))
					                	   {
					                		   sp.edit().putString("_db_followup_path",_db_followup_path).apply();
					                	   }			                           					                	  
				                        }
										else
										{
											sp.edit().putString("_db_followup_path",_db_followup_path).apply();
				                		}																												
				                    	
										// Copies this survey's follow-up data into the main
										// database, then reloads the survey from there by GUID.
										dbManFU = new DBManagerFollowUp(ActCheckList.this);
										dbManFU.CopyFollowUpToMainDB(dbMan,S_CHECKLIST_GUID);
										final CheckList followUpSurvey = dbMan.SURVEYLISTS_getByGuid(S_CHECKLIST_GUID);
										followUpSurvey.loadSubItemsOnDemand(dbMan);
										
										//Load sost foto e video
			                        	UtilStoredFiles.DownloadFotoVideoFollowUP(ActCheckList.this, followUpSurvey);
			                        	UtilStoredFiles.DownloadAttachments(ActCheckList.this, dbMan);
			                        	UtilStoredFiles.DownloadAttachmentsChecklist(ActCheckList.this, dbMan);
										UtilStoredFiles.deleteAllFollowUpFiles(ActCheckList.this);	
										// A follow-up with no sheets cannot be opened. The user
										// sees an error, and the loop moves on to the next file.
										if (followUpSurvey.getSHEETS().size()<=0)
										{											
											runOnUiThread(new Runnable() { 
							                    public void run() 
							                    {                        
							                    	loadingAlert.dismiss();	
						                        	new AlertDialog.Builder(ActCheckList.this).setTitle(R.string.label_bozza_alert_title).setMessage(getResources().getString(R.string.label_followup_error_message)).setIcon(R.drawable.ico_alert)
											        .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
											        	public void onClick(DialogInterface dialog, int which) 
											        	{}
											        	}).show();
							                    }
							                });
											continue;
										}
										_survey=followUpSurvey;
		                            	String folowupSurvey_guid = followUpSurvey.getS_CHECKLIST_GUID();									
										// With LEGO level 1 enabled, SurveyUtil.deletelego is
										// applied to the follow-up survey before it is opened.
										if(AppConstants.MODULO_LEGO_LEVEL_1())
										{
											SurveyUtil.deletelego(_survey);
										}
		                            	// Opens the follow-up through the same path as any other
		                            	// selection, passing true and its GUID.
		                            	SelectedSurveyIs(_survey, true, folowupSurvey_guid);
		                            }
								}
							}
						}
					}
					// No Content-Disposition header means the server sent no file. The user is
					// told the session is invalid and is sent to the login screen.
					if (!isAttachment)
					{
						runOnUiThread(new Runnable() { 
		                    public void run() 
		                    {                        
		                    	loadingAlert.dismiss();	
	                        	new AlertDialog.Builder(ActCheckList.this)
	                        	.setTitle(R.string.sync_token_error)
	                        	.setMessage(getResources().getString(R.string.sync_token_message)).setIcon(R.drawable.ico_alert)
						        .setPositiveButton(getResources().getString(R.string.sync_token_button),new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) 
						        {
						        	Intent i = new Intent(ActCheckList.this, ActLogin.class);						        	
						        	// CLEAR_TOP brings the login screen forward without a second
						        	// copy on the stack. The email is passed along to it.
						        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        	i.putExtra("USER-EMAIL", sp.getString("USER-EMAIL",""));
						        	// Removes the stored session, user and sync keys so the next
						        	// login starts from nothing.
						        	sp.edit().remove("USER-ID").remove("_token").remove("USER-EMAIL").remove("COMPANY_ID").remove("USER-DATA").remove("sincronizzazione").remove("FORCE-DB-RELOAD").remove("base_url_key").remove("user_key").apply();										            	        		    
					                startActivity(i);											        	
					            }
						    }).show();
		                    }
		                });
						}						
                }
                 
                // A network or server failure only closes the progress dialog and shows a receive
                // error; no survey is opened.
                @Override
                public void onFailure(int statusCode, Header[] headers,Throwable throwable, File file) {
                    
                	runOnUiThread(new Runnable() { 
                        public void run() 
                        {                        
                        	loadingAlert.dismiss();	
                        	new AlertDialog.Builder(ActCheckList.this).setTitle(R.string.label_bozza_alert_title).setMessage(getResources().getString(R.string.sync_receive_error))
                        	.setIcon(R.drawable.ico_alert)
					        .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
					        	public void onClick(DialogInterface dialog, int which) 
					        	{}
					        	}).show();
                        }
                    });
                }
		}
		);
    }
    /**
     * Prepares a survey on a new thread and routes to the next screen. Dialog and navigation calls
     * are posted with runOnUiThread, because this method is also called from worker threads and
     * HTTP callbacks.
     */
    @SuppressWarnings("static-access")
	public void SelectedSurveyIs(final CheckList _survey,final boolean followUp, final String all_guid)
    {
    	new Thread(new Runnable()
    	{
        public void run()
        {      	
			runOnUiThread(() -> loadingAlert.setMessage("50%")); // a dialog is touched on the UI thread only
    		// Looks up the users who can manage this checklist for this contact; an empty list
    		// means nobody can.
    		ArrayList<Integer> autopa_manager_ids = dbMan.AUTOPA_USER_ID(_survey.getCHECKLIST_ID(), _survey.getS_CONTACT_ID());
    		// A survey without a GUID is new: assign one with the current user and contact
    		if(_survey.getS_CHECKLIST_GUID()==null || _survey.getS_CHECKLIST_GUID().equals(""))
    		{
    			// A null or empty GUID marks a survey that was never saved, so it gets a random
    			// UUID. It is cleared of any deletion date and stamped with the current user.
    			String _uuid = UUID.randomUUID().toString();
				_survey.setS_CHECKLIST_GUID(_uuid);
				_survey.setS_DATE_DELETED(null);
				int s_user_id = user.getUSER_ID();
				String user_name=user.getNAME() + " " + user.getSURNAME();			       			
				_survey.setS_USER_ID(s_user_id);
				_survey.setS_USER_NAME(user_name);    				
				
				// Contact data is copied in only if a stored contact loads; otherwise the contact
				// fields keep their earlier values.
				Contact c = Contact.load(ActCheckList.this);
        		if(c!= null)
        		{
        			int s_contact_id= c.getCONTACT_ID();
    		        String s_contact_company= c.getCOMPANY();
    		        String s_contact_town= c.getTOWN();
    				_survey.setS_CONTACT_ID(s_contact_id);
         		    _survey.setS_CONTACT_COMPANY(s_contact_company);
         		   _survey.setS_CONTACT_TOWN(s_contact_town);
        		}	
				
    		}
			// Self-inspection surveys use the first manager found. All other cases, including
			// self-inspection with no manager, fall back to the survey's own user.
			if(autopa_manager_ids.size()>0 && _survey.getAUTOPA())
			{
				_survey.setS_USER_ID_AP_MANAGER(autopa_manager_ids.get(0));
			}else
			{
				_survey.setS_USER_ID_AP_MANAGER(_survey.getS_USER_ID());
			}

			runOnUiThread(() -> loadingAlert.setMessage("80%")); // a dialog is touched on the UI thread only
    		// The survey is saved as JSON before any navigation, so every screen opened below
    		// starts after it is stored.
    		String json = gson.toJson(_survey);
    		sp.edit().putString("CURRENT-SURVEY", json).apply();
    		// A closed report skips the start screen; findSheetCompleted picks where it goes
    		// instead.
    		if (_survey.getS_VERBALE_CHIUSO())
    		{
    			findSheetCompleted(_survey);				
    		}
    		else
    		{ 
    			if (_survey.getAUTOPA())
    			{
	    			// A self-inspection with no manager cannot start. The dialog is hidden and an
	    			// error is shown.
	    			if(autopa_manager_ids.size()==0)
	    			{
	    				runOnUiThread(new Runnable() { 
		                    public void run() 
		                    {
		                    	loadingAlert.hide();
		                    	new AlertDialog.Builder(ActCheckList.this).setTitle(R.string.AUTOPA_FAIL_TITLE).setMessage(getString(R.string.AUTOPA_FAIL_TEXT)).setIcon(R.drawable.ico_alert)
		    			        .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		    			        	public void onClick(DialogInterface dialog, int which) 
		    			        	{}
		    			        	}).show();
		                    }
		                });
	    			}else
	    			{
	    				runOnUiThread(new Runnable() { 
		                    public void run() 
		                    {
		                    	loadingAlert.hide();	    				
			    				Intent intent = new Intent(ActCheckList.this, ActStartSurvey.class);
			    				startActivity(intent);
			    				overridePendingTransition(R.anim.fadein,R.anim.fadeout);
		                    }
	    				});	    				
	    			}
    			}
    			else
    			{
    				runOnUiThread(new Runnable() { 
	                    public void run() 
	                    {
	                    	loadingAlert.hide();	    				
		    				Intent intent = new Intent(ActCheckList.this, ActStartSurvey.class);
		    				startActivity(intent);
		    				overridePendingTransition(R.anim.fadein,R.anim.fadeout);
	                    }
    				});
    			}    			
    		}
        }}).start();
    }
    
    /**
     * Marks the sheets whose topics are all completed and checks for any non-conforming item. The
     * result routes a closed survey to the action plan or to the send screen. It runs on the
     * calling worker thread and touches the UI only through runOnUiThread.
     */
    private void findSheetCompleted(final CheckList _survey)
    {
    	// Rebuilt on every call, so indexes from a previous survey are not kept.
    	sheet_completed = new ArrayList<Integer>();		
		sheets = _survey.getSHEETS();
		boolean negative=false;
        for (int index=0;index < sheets.size();index++)
		{
		    Sheet sheet = sheets.get(index);
		    List<Topic> topics = sheet.getTOPICS(); 
		    int is_completed_topic=0;
		    
		
		    for (int i=0;i< topics.size();i++)
		    {
		    	Topic topic = topics.get(i);
		    	if (topic.getS_TOPIC_STATUS()==1)
		    	{
		        	is_completed_topic++;
		    	}
		    	// The index is added when the count of status-1 topics reaches the topic count.
		    	// For example, with 3 topics all at status 1, the count reaches 3 at the third
		    	// topic and the sheet is recorded once; a sheet with no topics is never recorded.
		    	if (is_completed_topic == topics.size())
		    	{
		    		sheet_completed.add(index);
		    	}
		    	// Once a negative item is found, the item scan is skipped for later topics, since
		    	// one is enough.
		    	if (!negative)
		    	{
			    	for (int c=0;c< topic.getITEMS().size();c++)
				    {
				    	Item item = topic.ITEMS.get(c);
				    	// An item counts as negative when it is not conforming and not marked
				    	// NOPA.
				    	if (!item.is_conforme() && !item.getNOPA())
				    	{
				    		negative =true;				    		
				    	}
				    }
		    	}
		    }	    	
		}
        // Copied into a final local so the UI runnable can read it.
        final boolean finalHasNegatives=negative;

		runOnUiThread(new Runnable() {
			public void run()
			{
				loadingAlert.dismiss();
				// An action plan is considered only when the survey itself is not NOPA and has a
				// negative item; otherwise the survey goes straight to the send screen.
				if (!_survey.getNOPA() && finalHasNegatives) {
					boolean onlyPersonal = true;
					// The current user counts as in charge only when they are the survey's
					// action-plan manager.
					if (user.getUSER_ID()!=_survey.getS_USER_ID_AP_MANAGER()) {
						onlyPersonal = false;
					}
					//Nel caso di auto ispezioni se non sei il punto di ispezione vai su pagina riepilogo. In tutti gli altri casi vai su completa autorità
					if (_survey.getAUTOPA() && !onlyPersonal) {
						Intent intent = new Intent(ActCheckList.this, ActSendSurvey.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					} else {
						Intent intent = new Intent(ActCheckList.this, ActActionPlan.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fadein,R.anim.fadeout);
					}
				} else {
					Intent intent = new Intent(ActCheckList.this, ActSendSurvey.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fadein,R.anim.fadeout);
				}


			}
		});
		
    }
	
	@Override
	public void onClick(View v)
	{
		// Only the base class handles clicks.
		super.onClick(v);
		
		v.getId();
	}

	/**
	 * Serve per capturare il qrcode e selezionare la checklist
	 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    		 // INTENT_QRCODE is the request code used when the QR scanner is started from the
    		 // floating button.
    		 if (requestCode == AppConstants.INTENT_QRCODE) {
    	            // Runs only when the scan finished with RESULT_OK; a cancelled scan does
    	            // nothing.
    	            if (resultCode == RESULT_OK)
    	            {
    	            	String result = "";
    	                try
    	                {
    	                	// The scanned text has a fixed prefix removed, is Base64-decoded, and
    	                	// is read as UTF-8.
    	                	final byte[] bytes =  Base64.decode(data.getStringExtra("SCAN_RESULT").replace("http://www.qrlink.example/#",""), Base64.DEFAULT);
    	                	result = new String(bytes, "UTF-8");
    	                }
    	                catch (UnsupportedEncodingException e) 
    	                {
    	                	// On a decoding error the result stays empty and the matching below
    	                	// runs with it.
    	                	e.printStackTrace();
    	                }
    	                catch (IllegalArgumentException e)
    	                {
    	                	e.printStackTrace();
    	                }
    	                for (int i=0;checkslist != null && i<checkslist.size();i++)
                        {
                        	CheckList ck = checkslist.get(i);                                   
                        	// Removes every CODE= from the decoded text, so CODE=ABC12 becomes
                        	// ABC12 and is compared to each checklist's code.
                        	result = result.replace("CODE=", "");
                        	// Every checklist whose code matches is selected in turn. If two share
                        	// a code, the selection runs for both and the later assignment to
                        	// _survey wins.
                        	if (ck.getCODE().equals(result))
                        	{
                        		checklistSelected = ck;
                                checklistSelected.loadSubItemsOnDemand(dbMan);
                                
                        		if (contact!=null)
                    				checklistSelected.setS_CONTACT_ID(contact.getCONTACT_ID());
                        		checklistSelected.setSR_DESTINATARI(new ArrayList<>());
                        		// From here the flow matches onItemClick: resume a draft, offer a
                        		// follow-up, or start fresh with LEGO inheritance.
                        		final CheckList[] oldSurveyLego = new CheckList[1];
            		            final CheckList newSurvey = UtilStoredFiles.findSurveyStored(this, checklistSelected);        
            		            oldSurveyLego[0] = UtilStoredFiles.findSurveyCompletedStored(this, checklistSelected);
								if (newSurvey != null)
                        		{
                        			newSurvey.loadSubItemsOnDemand(dbMan);
                        			_survey = newSurvey;
                        			SelectedSurveyIs(_survey, false, "");
                        		}
                        		else if(oldSurveyLego[0] != null && AppConstants.MODULO_FOLLOW_UP())
		            			{
		                			// This path never shows the progress dialog beforehand; it is
		                			// dismissed so the question dialog stands alone.
		                			loadingAlert.dismiss();
		                			new AlertDialog.Builder(ActCheckList.this).setTitle(R.string.label_bozza_alert_title).setMessage(R.string.label_followup_alert_message).setIcon(R.drawable.ico_alert)
	                                .setPositiveButton(R.string.label_followup_alert_btnok,
	                                        new DialogInterface.OnClickListener() {  
	        				        
	                                    		public void onClick(DialogInterface dialog, int which) {
	                                    			dialog.dismiss();
	                                    			if (AppUtil.isOnLine(getApplicationContext())) 
	                                    			{ 
	                                    				loadingAlert.show();
	                                    	    		Thread thread=new Thread(new Runnable(){
	        		                                	    public void run(){
	        		    		                           startDownloadFollowUpSurveysDB(oldSurveyLego[0].getS_CHECKLIST_GUID());
	        		                                	    }
	        		                            	  });
	        		                            	  thread.start();
	                     				}
	                    			else
	                    			{
	                    				loadingAlert.dismiss();
	                    				new AlertDialog.Builder(ActCheckList.this).setTitle(R.string.label_bozza_alert_title).setMessage(getResources().getString(R.string.Nessuna_connessione_attiva)).setIcon(R.drawable.ico_alert)
			                            .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			                            	public void onClick(DialogInterface dialog, int which) 
			                            	{}
			                            	}).show();
	                    			}
            			}
		                }).
		                setNegativeButton(R.string.label_followup_alert_btnno, new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int which) 
							{  		
								_survey=checklistSelected;
		                        loadingAlert.show();
								Thread thread=new Thread(new Runnable(){
									public void run(){
										if(AppConstants.MODULO_LEGO_LEVEL_1() && oldSurveyLego[0]!=null)
										{
											oldSurveyLego[0].loadSubItemsOnDemand(dbMan);
											SurveyUtil.inheritsNegativeResponse(_survey, oldSurveyLego[0]);
										}
										SelectedSurveyIs(_survey, false, "");
									}
								});
								thread.start();
								  
		                	}                                             
		                }).show();
        			}
        			else
        			{
        				_survey=checklistSelected;
						if(AppConstants.MODULO_LEGO_LEVEL_1() && oldSurveyLego[0]!=null)
						{
							oldSurveyLego[0].loadSubItemsOnDemand(dbMan);
							SurveyUtil.inheritsNegativeResponse(_survey, oldSurveyLego[0]);
						}
                    	SelectedSurveyIs(_survey, false, "");
        			}
                }
            }
    	}
    }
    }
    @Override
	public void onBackPressed()
	{				
		// Uses the same fade on the way back as on the way in.
		super.onBackPressed();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);		
	}
}
