/*
 * Manages the signed-in user's on-device files and local survey database, building most paths as
 * <filesDir>/<COMPANY_ID>/<USER_ID>/..., with COMPANY_ID read from the default SharedPreferences
 * and the user taken from the activity passed in. Survey data moves between SQLite (through the
 * activity's dbMan), JSON files and zip archives used to send and receive databases. Photos and
 * videos are written to working folders and to *_archive copies, which download tasks refill and
 * cleanup tasks prune. Network fetches run in AsyncTask subclasses, so their execute calls belong
 * on the UI thread, and download failures are caught and not reported.
 */
package com.jalvimex.util.file;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.jalvimex.act.ActCheckList;
import com.jalvimex.act.ActHome;
import com.jalvimex.act.ActStartSurvey;
import com.jalvimex.act.ActStorico;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.http.response.SimplyResponseLogin;
import com.jalvimex.model.CheckList;
import com.jalvimex.model.Checklist_Attachments;
import com.jalvimex.model.Contact;
import com.jalvimex.model.Item;
import com.jalvimex.model.Item_Attachments;
import com.jalvimex.model.Modules;
import com.jalvimex.model.Sheet;
import com.jalvimex.model.SurveyList;
import com.jalvimex.model.Topic;
import com.jalvimex.sqlite.DBManager;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.AppUtil;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * The suppression covers deprecated Android APIs used throughout, such as AsyncTask and
 * android.preference.PreferenceManager. Every method declared directly in this class is static, so
 * callers never need an instance of this ActBase subclass. An unqualified name such as sp_moduli,
 * used inside a static method, must therefore be a static member visible here.
 */
@SuppressWarnings("deprecation")
public class UtilStoredFiles extends ActBase {

	/**
	 * Moves by copying the bytes and then deleting the source, not by renaming. Any existing
	 * destination is removed, and the destination's parent folders are created, before the copy.
	 * Only an IOException from copy yields false. The result of deleting the source is ignored, so
	 * true can come back while the source still exists. saveReceivedDb, saveReceivedDbFollowUP and
	 * moveafterupgade use the boolean to decide whether to go on.
	 */
	public static boolean move(final File src, final File dst) {
		// Try to move file
		try {
			if (dst.exists()) {
				dst.delete();
			}
			// getParentFile is null for a bare name with no folder part, so dst must carry a
			// parent path.
			dst.getParentFile().mkdirs();
			copy(src, dst);
			src.delete();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Relocates data from the older per-user layout <filesDir>/<USER_ID>/ into the company-scoped
	 * layout <filesDir>/<COMPANY_ID>/<USER_ID>/. It needs a positive numeric COMPANY_ID and a
	 * stored USER-DATA login JSON. The database file moves first, and only when that succeeds are
	 * _db_path recorded and the photos and videos moved. Returns true only after a successful
	 * database move; every other branch returns false without touching files.
	 */
	public static boolean moveafterupgade(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		// An empty COMPANY_ID short-circuits before parsing. A non-numeric value makes
		// Integer.valueOf throw NumberFormatException, which is not caught here. Example: "12"
		// passes, while "0" or "-3" returns false.
		if (!company_id.equals("") && Integer.valueOf(company_id)>0) {
			Gson g = new Gson();
			if (sp.contains("USER-DATA")) {
				String user_data_str = sp.getString("USER-DATA", null);
				if (user_data_str != null) {
					SimplyResponseLogin user_data = g.fromJson(user_data_str, SimplyResponseLogin.class);
					// The source database path uses the USER_ID from the stored USER-DATA JSON,
					// while old_getAllVideos and old_getAllPhotos use cntx.user's USER_ID; both
					// are expected to name the same user.
					File from_db = new File(cntx.getFilesDir().getPath() + File.separator + user_data.getUSER_ID() + File.separator + "tab4db.sqlite");
					File  to_db  = new File(getDbFileName(cntx));
					// Both media lists are gathered before the database move, and each is null
					// when its old folder does not exist.
					Collection<File> videos       = old_getAllVideos(cntx);
					Collection<File> photos       = old_getAllPhotos(cntx);
					if (from_db.exists()) {
						if (move(from_db, to_db)) {
							// _db_path is the preference sendLocalDb reads first, so recording it
							// here lets later sends find the moved database.
							sp.edit().putString("_db_path", to_db.getAbsolutePath()).apply();
							if (photos != null) {
								if (photos.size() > 0) {
									for (File source : photos) {
										// The new path inserts COMPANY_ID right after <filesDir>/.
										// Example: <filesDir>/42/images/a.jpg becomes
										// <filesDir>/7/42/images/a.jpg when COMPANY_ID is 7. A
										// failed media move is ignored, and the method still
										// returns true.
										move(source, new File(source.getAbsolutePath().replace(cntx.getFilesDir().getPath() + File.separator, cntx.getFilesDir().getPath() + File.separator + company_id + File.separator)));
									}
								}
							}
							if (videos != null) {
								if (videos.size() > 0) {
									for (File source : videos) {
										move(source, new File(source.getAbsolutePath().replace(cntx.getFilesDir().getPath() + File.separator, cntx.getFilesDir().getPath() + File.separator + company_id + File.separator)));
									}
								}
							}
							return true;
						}
						else {
							return false;
						}
					}
					else {
						return false;
					}
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}


		}
		else {
			return false;
		}
	}

	/**
	 * Lists every file under <filesDir>/<USER_ID>/videos and descends into subfolders, because
	 * TrueFileFilter is passed for both files and directories. Returns null, not an empty
	 * collection, when the folder is missing.
	 */
	private static Collection<File> old_getAllVideos(ActBase cntx) {
		String video_path = cntx.getFilesDir().getPath() + File.separator + cntx.user.getUSER_ID() + File.separator + "videos";
		File f_videos = new File(video_path);
		if (f_videos.exists()) {
			Collection<File> allvideos = FileUtils.listFiles(f_videos, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			return allvideos;
		}
		else return null;
	}
	/**
	 * Same listing as old_getAllVideos for the older images folder. Being private, it is reached
	 * only from moveafterupgade.
	 */
	private static Collection<File> old_getAllPhotos(ActBase cntx) {
		String img_path = cntx.getFilesDir().getPath() + File.separator + cntx.user.getUSER_ID() + File.separator + "images";
		File f_images = new File(img_path);
		if (f_images.exists()) {
			Collection<File> allimages = FileUtils.listFiles(f_images, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			return allimages;
		}
		else return null;
	}

	/**
	 * Copies src into dst through a 1024-byte buffer and truncates dst if it already exists. The
	 * loop ends when read reports no more bytes. Streams are closed only after the loop completes
	 * normally. An IOException from opening, reading or writing propagates to the caller, which is
	 * what move relies on to return false.
	 */
	public static void copy(final File src, final File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Builds <filesDir>/<COMPANY_ID>/<USER_ID>, the per-company, per-user root that most paths in
	 * this class extend. An unset COMPANY_ID yields an empty segment, e.g. <filesDir>//42. Nothing
	 * is created on disk here.
	 */
	public static String getDbFileDir(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		return cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID();
	}

	/**
	 * Example: with COMPANY_ID 7 and USER_ID 42 the result is <filesDir>/7/42/tab4db.sqlite, which
	 * is the target moveafterupgade moves the old database to.
	 */
	public static String getDbFileName(ActBase cntx) {
		return getDbFileDir(cntx) + File.separator + "tab4db.sqlite";
	}

	/**
	 * The follow-up file name is singleObjectId itself, placed in the FOLLOWUP folder that
	 * saveReceivedDbFollowUP unpacks into and deleteAllFollowUpFiles empties.
	 */
	public static String getDbFollowupFileName(ActBase cntx, String singleObjectId) {
		return getDbFileDir(cntx) + File.separator + "FOLLOWUP" + File.separator + singleObjectId;
	}

	/**
	 * Packs the local SQLite database into a freshly named zip in the user folder and returns that
	 * zip, or null when the database file is absent. The database path comes from the _db_path
	 * preference if set, otherwise from getDbFileName. Before zipping, every file whose path ends
	 * in zip anywhere under the user folder is deleted. On IOException it returns a File for
	 * Surveys.zip in the same folder without checking that the file exists.
	 */
	public static File sendLocalDb(ActBase cntx) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String db_file_saved = sp.getString("_db_path","");
			if (AppUtil.isEmpty(db_file_saved)) {
				db_file_saved = getDbFileName(cntx);
			}

			File db = new File(db_file_saved);
			if (!db.exists()) {
				return null;
			}
			String dirs = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID();
			final File dir = new File(dirs);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// deleteZips recurses into subfolders such as FOLLOWUP, so archives there are removed
			// as well.
			deleteZips(dir);

			File file = null;
			// randomZip(8) gives eight random characters plus .zip. The exists check handles the
			// rare case where a name repeats.
			file = new File(dirs, randomZip(8));
			if (file.exists()) {
				file.delete();
			}
			// createNewFile makes the empty target before ZipManager writes into it.
			file.createNewFile();
			String zipFile = file.getAbsolutePath();
			// The String[] constructor takes the files to pack and then the archive path; here the
			// only entry is the database.
			ZipManager zipManager = new ZipManager(new String[]{db.getAbsolutePath()}, zipFile);
			zipManager.zip();
			return file;
		}
		catch (IOException e) {
			e.printStackTrace();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String file_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID();
			// The fallback points at the Surveys.zip name that createZipFile writes, but nothing
			// is written here, so the returned path may name a file that does not exist.
			File file = new File(file_path, "Surveys.zip");
			return file;
		}
	}

	/**
	 * Walks folder depth first and deletes every non-directory whose absolute path ends with the
	 * letters zip. The match is on the text, so a file named archivezip without a dot is removed
	 * too. Folders themselves are never deleted.
	 */
	public static void deleteZips(File folder) throws IOException {
		if(folder.isDirectory()) {
			for(File f : folder.listFiles()) {
				deleteZips(f);
			}
		} else {
			if(folder.getAbsolutePath().endsWith("zip")) {
				if(!folder.delete()) {
					// a failed delete is not reported to the caller
					new FileNotFoundException("Failed to delete file: " + folder);
				}
			}
		}
	}

	/**
	 * Draws len characters, each picked independently from a 36-symbol alphabet of upper-case
	 * letters and digits, then appends .zip. Example: len 8 gives a 12-character name, eight
	 * symbols followed by .zip. With len 0 the result is just .zip. A new Random instance is
	 * created for each call.
	 */
	public static String randomZip(int len) {
		final char[] CHARS = "ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < len; i++) {
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		}
		String output = sb.toString();
		output += ".zip";
		return output;
	}

	/**
	 * Installs a database zip received from elsewhere. The zip is moved into the user folder under
	 * zip_name, unpacked there by ZipManager, and then deleted. Returns the list from unzip, or
	 * null when unzip returns null or the move fails. On a failed move, both the destination and
	 * the incoming file are deleted, so the received archive is kept in neither place.
	 */
	public static List<String> saveReceivedDb(ActBase cntx, String zip_name, File zip_file) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String dbpath = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID();
		File f_db = new File(dbpath);
		if (!f_db.exists()) {
			f_db.mkdirs();
		}
		File to_zip = new File(f_db, zip_name);
		to_zip.delete();
		if (move(zip_file, to_zip)) {
			// The two-String constructor takes the target folder first and the archive second,
			// which is a different shape from the String[] form used for zipping.
			ZipManager zip_manager = new ZipManager(f_db.getAbsolutePath(), to_zip.getAbsolutePath());
			List<String> list = zip_manager.unzip();
			to_zip.delete();
      		if (list != null)
				return list;
		}
		else {
			to_zip.delete();
			zip_file.delete();
		}
		return null;
	}

	/**
	 * Same flow as saveReceivedDb, but it unpacks into the FOLLOWUP subfolder. That keeps
	 * follow-up databases apart from the main one, in the folder deleteAllFollowUpFiles clears.
	 */
	public static List<String> saveReceivedDbFollowUP(ActBase cntx, String zip_name, File zip_file) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String dbpath = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "FOLLOWUP";
		File f_db = new File(dbpath);
		if (!f_db.exists()) {
			f_db.mkdirs();
		}
		File to_zip = new File(f_db, zip_name);
		to_zip.delete();
		if (move(zip_file, to_zip)) {
			ZipManager zip_manager = new ZipManager(f_db.getAbsolutePath(), to_zip.getAbsolutePath());
			List<String> list = zip_manager.unzip();
			to_zip.delete();
			if (list != null)
				return list;
		}
		else {
			to_zip.delete();
			zip_file.delete();
		}
		return null;
	}

	/**
	 * Deletes the direct children of FOLLOWUP one at a time and keeps the FOLLOWUP folder itself.
	 * File.delete fails on non-empty folders, so any populated subfolder stays. Nothing happens
	 * when FOLLOWUP is missing.
	 */
	public static void deleteAllFollowUpFiles(ActBase cntx) {

		String filespath = getDbFileDir(cntx) + File.separator + "FOLLOWUP";
		File folder = new File(filespath);
		if (folder.exists()) {
			String[] children = folder.list();
			for (int i = 0; i < children.length; i++)
			{
				new File(folder, children[i]).delete();
			}
		}
	}

	/**
	 * Serialises survey_list to Surveys.json with the activity's Gson and packs that single file
	 * into Surveys.zip in the user folder, replacing any earlier zip. Only the last path segment
	 * is created, with mkdir. If <filesDir>/<COMPANY_ID> is missing, the folder stays absent,
	 * createNewFile throws, and null is returned. The JSON file is left beside the zip.
	 */
	public static File createZipFile(ActBase cntx, SurveyList survey_list) {
		try {
			String dbpath = getDbFileDir(cntx);
			File f_db = new File(dbpath);
			if (!f_db.exists()) {
				f_db.mkdir();
			}
			File json = new File(f_db, "Surveys.json");
			json.createNewFile();
			// FileUtils.write without a charset overwrites the file using the platform default
			// encoding.
			FileUtils.write(json, cntx.gson.toJson(survey_list));
			File ff_db = new File(dbpath, "Surveys.zip");
			if (ff_db.exists()) {ff_db.delete();}
			ff_db.createNewFile();
			new ZipManager(new String[]{json.getAbsolutePath()}, ff_db.getAbsolutePath()).zip();
			return ff_db;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stores the login response as JSON in USER-DATA-JSON. The folder is taken from the user in
	 * user_data rather than cntx.user, so it follows the passed login whatever cntx.user holds.
	 * IOExceptions are only printed.
	 */
	public static void saveUserData(ActBase cntx, SimplyResponseLogin user_data) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String dirs = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + user_data.getUSER_ID();
			final File dir = new File(dirs);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File userdatajson = new File(dir, "USER-DATA-JSON");
			userdatajson.createNewFile();
			FileUtils.write(userdatajson, cntx.gson.toJson(user_data));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the file named by AppConstants.stored_surveys_json with the JSON of surveyList, and
	 * mkdirs creates the whole folder chain when needed. The old file is deleted first, so a
	 * failure after that point leaves the file missing or partly written. replaceContactList and
	 * replaceCheckList follow the same steps with their own file names.
	 */
	public static void replaceSurveyList(ActBase cntx, SurveyList surveyList) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String dbpath = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID();
			File f_db = new File(dbpath);
			if (!f_db.exists()) {
				f_db.mkdirs();
			}
			File survey_json_stream = new File(f_db, AppConstants.stored_surveys_json);
			if (survey_json_stream.exists()) {
				survey_json_stream.delete();
			}
			survey_json_stream.createNewFile();
			FileUtils.write(survey_json_stream, cntx.gson.toJson(surveyList));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as replaceSurveyList, writing the contact list to
	 * AppConstants.stored_contacts_json.
	 */
	public static void replaceContactList(ActBase cntx, ArrayList<Contact> contactList) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String dbpath = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID();
			File f_db = new File(dbpath);
			if (!f_db.exists()) {
				f_db.mkdirs();
			}
			File survey_json_stream = new File(f_db, AppConstants.stored_contacts_json);
			if (survey_json_stream.exists()) {
				survey_json_stream.delete();
			}
			survey_json_stream.createNewFile();
			FileUtils.write(survey_json_stream, cntx.gson.toJson(contactList));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps for AppConstants.stored_checklist_json. Gson writes this list as a bare JSON
	 * array, whereas replaceSurveyList writes a SurveyList object.
	 */
	public static void replaceCheckList(ActBase cntx, List<CheckList> checklist) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String dbpath = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID();
			File f_db = new File(dbpath);
			if (!f_db.exists()) {
				f_db.mkdirs();
			}
			File survey_json_stream = new File(f_db, AppConstants.stored_checklist_json);
			if (survey_json_stream.exists()) {
				survey_json_stream.delete();
			}
			survey_json_stream.createNewFile();
			FileUtils.write(survey_json_stream, cntx.gson.toJson(checklist));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads contacts from the database, not from the JSON file written by replaceContactList;
	 * nothing here keeps the two in step.
	 */
	public static ArrayList<Contact> getContactList(ActBase cntx) {
		ArrayList<Contact> contacts = cntx.dbMan.CONTACTS_getAll();
		return contacts;
	}

	/**
	 * Likewise returns checklists straight from dbMan, not from the stored checklist JSON.
	 */
	public static List<CheckList> getCheckList(ActBase cntx) {
		List<CheckList> checklists = cntx.dbMan.CHECKLISTS_getAll();
		return checklists;
	}

	/**
	 * Any exception from the count query is reported as false, so callers cannot tell a failure
	 * from zero active surveys.
	 */
	public static boolean thereAreSurveysActive(ActBase cntx) {
		try {
			int activesurveys_count = cntx.dbMan.SURVEYLISTS_getActiveCount();
			if (activesurveys_count > 0) {
				return true;
			}
			return false;
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Wraps the database rows in a new SurveyList. A null from dbMan gives null, while an empty
	 * list gives a SurveyList with no checklists, so callers need both checks, as
	 * DownloadFotoVideo does.
	 */
	public static SurveyList getSurveyList(ActBase cntx) {
		SurveyList survey_list = new SurveyList();
		ArrayList<CheckList> checklist_list = cntx.dbMan.SURVEYLISTS_getAll();
		if (checklist_list != null) {
			survey_list.setCHECKLISTS(checklist_list);
			return survey_list;
		}
		return null;
	}

	/**
	 * Java picks among the getSurveyListActive overloads by the declared type of the argument at
	 * compile time. This one takes any ActBase, and it is the one DownloadFotoVideo and
	 * DownloadVerbali bind to.
	 */
	public static SurveyList getSurveyListActive(ActBase cntx) {
		SurveyList survey_list = new SurveyList();
		ArrayList<CheckList> checkLists = cntx.dbMan.SURVEYLISTS_getAllActiveSurveys();
		if (checkLists != null) {
			survey_list.setCHECKLISTS(checkLists);
			return survey_list;
		}
		return null;
	}

	/**
	 * Same query and null rule as the ActBase overload. A call whose argument is declared as
	 * ActHome binds here.
	 */
	public static SurveyList getSurveyListActive(ActHome cntx) {
		SurveyList survey_list = new SurveyList();
		ArrayList<CheckList> checkLists = cntx.dbMan.SURVEYLISTS_getAllActiveSurveys();
		if (checkLists != null) {
			survey_list.setCHECKLISTS(checkLists);
			return survey_list;
		}
		return null;
	}

	/**
	 * Same wrapping for incomplete surveys; dbMan decides which rows count as incomplete.
	 */
	public static SurveyList getSurveyListIncomplete(ActBase cntx) {
		SurveyList survey_list = new SurveyList();
		ArrayList<CheckList> checkLists = cntx.dbMan.SURVEYLISTS_getAllIncompleteSurveys();
		if (checkLists != null) {
			survey_list.setCHECKLISTS(checkLists);
			return survey_list;
		}
		return null;
	}

	/**
	 * Filters active surveys by the contact's CONTACT_ID. contact2find must be non-null, because
	 * its id is read before the query runs.
	 */
	public static SurveyList getSurveyListActive(ActStorico cntx, Contact contact2find) {
		SurveyList survey_list = new SurveyList();
		ArrayList<CheckList> checkLists = cntx.dbMan.SURVEYLISTS_getAllActiveSurveysForContact(contact2find.getCONTACT_ID());
		if (checkLists != null) {
			survey_list.setCHECKLISTS(checkLists);
			return survey_list;
		}
		return null;
	}

	/**
	 * The ActHome counterpart of the contact filter, with the same query and null rule.
	 */
	public static SurveyList getSurveyListActive(ActHome cntx, Contact contact2find) {
		SurveyList survey_list = new SurveyList();
		ArrayList<CheckList> checkLists = cntx.dbMan.SURVEYLISTS_getAllActiveSurveysForContact(contact2find.getCONTACT_ID());
		if (checkLists != null) {
			survey_list.setCHECKLISTS(checkLists);
			return survey_list;
		}
		return null;
	}

	/**
	 * Runs the same per-contact active-survey query as the getSurveyListActive overloads above,
	 * for an ActStartSurvey caller.
	 */
	public static SurveyList getSurveyListActiveCopertina(ActStartSurvey cntx, Contact contact2find) {
		SurveyList survey_list = new SurveyList();
		ArrayList<CheckList> checkLists = cntx.dbMan.SURVEYLISTS_getAllActiveSurveysForContact(contact2find.getCONTACT_ID());
		if (checkLists != null) {
			survey_list.setCHECKLISTS(checkLists);
			return survey_list;
		}
		return null;
	}

	/**
	 * ActCheckList counterpart of getSurveyList(ActBase), returning all surveys.
	 */
	public static SurveyList getSurveyList(ActCheckList cntx) {
		SurveyList survey_list = new SurveyList();
		ArrayList<CheckList> checkLists = cntx.dbMan.SURVEYLISTS_getAll();
		if (checkLists != null) {
			survey_list.setCHECKLISTS(checkLists);
			return survey_list;
		}
		return null;
	}

	/**
	 * Linear search that returns the index of the first entry whose S_CHECKLIST_GUID equals cl's,
	 * ignoring case, or -1. Entries with a null GUID are skipped. A null GUID on cl matches
	 * nothing, since equalsIgnoreCase(null) is false. Example: GUIDs [null, "AB", "ab"] searched
	 * for "aB" give 1. An empty list gives -1.
	 */
	public static int findSurveyInList(List<CheckList> checkList, CheckList cl) {
		for (int i=0; i<checkList.size(); i++) {
			CheckList item = checkList.get(i);
			if (item.getS_CHECKLIST_GUID() != null) {
				if (item.getS_CHECKLIST_GUID().equalsIgnoreCase(cl.getS_CHECKLIST_GUID())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * findSurveyStored and findSurveyCompletedStored share one database call and differ only in
	 * the flag passed: false here, true below.
	 */
	public static CheckList findSurveyStored(final ActBase cntx, CheckList cl) {
		return cntx.dbMan.SURVEYLISTS_findSurveyStored(cl,false);
	}
	public static CheckList findSurveyCompletedStored(final ActBase cntx, CheckList cl) {
		return cntx.dbMan.SURVEYLISTS_findSurveyStored(cl,true);
	}
	/**
	 * Removal is left entirely to dbMan; no photo, video or attachment files are deleted here.
	 */
	public static void deleteSurvey(final ActBase cntx, CheckList cl) {
		cntx.dbMan.SURVEYLISTS_deleteSurvey(cl);
	}

	/**
	 * Writes nothing for a checklist whose status is 1. Otherwise it hands off to the activity's
	 * saveCurrentStateSurvey, whereas saveSurveyNow below writes to dbMan directly. set_modified
	 * is passed through unchanged.
	 */
	public static void saveSurvey(final ActBase cntx, final CheckList cl, final boolean set_modified) {
		if (cl.getS_CHECKLIST_STATUS() != 1) {
			cntx.saveCurrentStateSurvey(cl,set_modified);
		}
	}

	public static void saveSurveyNow(final ActBase cntx, final CheckList cl, final boolean set_modified) {
		if (cl.getS_CHECKLIST_STATUS() != 1) {
			cntx.dbMan.SURVEYLISTS_updateOrInsertSurvey(cl,set_modified);
		}
	}

	/**
	 * Saves the sheet, then the topic, then the item. It then stamps the parent survey's modified
	 * date using the item's checklist GUID and modified date, so the item must already carry both
	 * values.
	 */
	public static void updateSurveySons(final ActBase cntx, final Sheet s, final Topic t, final Item i) {
		cntx.dbMan.SHEETS_saveSheet(s);
		cntx.dbMan.TOPICS_saveTopic(t);
		cntx.dbMan.ITEMS_saveItem(i);
		cntx.dbMan.SURVEYLISTS_updateDateModified(i.getS_CHECKLIST_GUID(),i.getS_DATE_MODIFIED());
	}

	/**
	 * Lists every file under the current images folder, including subfolders. Returns null rather
	 * than an empty collection when the folder does not exist, so callers must check.
	 */
	public static Collection<File> getAllPhotos(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images";
		File f_images = new File(img_path);
		if (f_images.exists()) {
			Collection<File> allimages = FileUtils.listFiles(f_images, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			return allimages;
		}
		else return null;
	}

	/**
	 * Archive counterpart, used by the redundancy cleanup to find candidate files.
	 */
	public static Collection<File> getAllPhotosArchive(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive";
		File f_images = new File(img_path);
		if (f_images.exists()) {
			Collection<File> allimages = FileUtils.listFiles(f_images, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			return allimages;
		}
		else return null;
	}

	/**
	 * Saves one bitmap twice, as <guid>.jpg in images and in images_archive. Both folders are
	 * created as needed, and any older file with the same name is removed first. Both copies come
	 * from writeImage, so each is a JPEG at quality 70 rather than the original bytes. Afterwards
	 * it deletes TMP-PHOTO-CHECKER.jpg from the public Pictures folder and ignores any exception
	 * from that step.
	 */
	public static void savePhoto(ActBase cntx, Bitmap photo, String guid) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images";
			String img_path_ar = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive";
			File f_images = new File(img_path);
			File f_images_ar = new File(img_path_ar);

			if (!f_images.exists()) {
				f_images.mkdirs();
			}
			if (!f_images_ar.exists()) {
				f_images_ar.mkdirs();
			}

			File newfile = new File(f_images, guid + ".jpg");
			File newfile_ar = new File(f_images_ar, guid + ".jpg");
			if(newfile.exists()) {
				newfile.delete();
			}
			newfile.createNewFile();
			if(newfile_ar.exists()) {
				newfile_ar.delete();
			}
			newfile_ar.createNewFile();

			// DownloadFotoVideo checks for the archive copy, so once it is written this guid is
			// not fetched again.
			writeImage(photo, newfile);
			writeImage(photo, newfile_ar);
			try {
				File untracked_file =
						new File(Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES),"TMP-PHOTO-CHECKER.jpg");
				if (untracked_file != null) {
					untracked_file.delete();
				}
			} catch (Exception e) {}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encodes bitmap as a JPEG with quality 70 into file, replacing its contents. Every exception,
	 * including one from a null bitmap, is printed and swallowed, so callers get no signal of
	 * failure. The stream is closed in finally whether or not compress succeeded.
	 */
	public static void writeImage(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Decodes <guid>.jpg as an ARGB_8888 bitmap, preferring the images_archive copy and falling
	 * back to the images copy; returns null when neither exists. Both folders are created as a
	 * side effect of the lookup. BitmapFactory.decodeFile also returns null for a file it cannot
	 * decode, so null does not always mean the file is absent.
	 */
	public static Bitmap getPhotoFromGUID(ActBase cntx, String guid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images";
		String img_path_ar = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive";
		File f_images = new File(img_path);
		if (!f_images.exists()) {
			f_images.mkdirs();
		}
		File newfile = new File(f_images, guid + ".jpg");
		File f_images_ar = new File(img_path_ar);
		if (!f_images_ar.exists()) {
			f_images_ar.mkdirs();
		}
		File newfile_ar = new File(f_images_ar, guid + ".jpg");
		if (newfile_ar.exists()) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			final Bitmap bitmap = BitmapFactory.decodeFile(newfile_ar.getAbsolutePath(), options);
			return bitmap;
		}
		else if (newfile.exists()) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			final Bitmap bitmap = BitmapFactory.decodeFile(newfile.getAbsolutePath(), options);
			return bitmap;
		}
		else return null;
	}

	/**
	 * Empties only the images folder. The images_archive copies remain, so getPhotoFromGUID can
	 * still find them.
	 */
	public static void deleteAllPhotos(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images";
		File f_images = new File(img_path);
		if (f_images.exists()) {
			String[] children = f_images.list();
			for (int i = 0; i < children.length; i++)
			{
				new File(f_images, children[i]).delete();
			}
		}
	}

	/**
	 * Deletes the photo's GUID.jpg from images and images_archive.
	 */
	public static void deletePhoto(ActBase cntx, String guid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images";
		String img_path_ar = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive";
		File f_images = new File(img_path);
		File f_images_ar = new File(img_path_ar);

		// The two folders are checked independently. A guid missing from either is harmless,
		// because File.delete just returns false.
		if (f_images.exists()) {
			new File(f_images, guid + ".jpg").delete();
		}
		if (f_images_ar.exists()) {
			new File(f_images_ar, guid + ".jpg").delete();
		}
	}

	/**
	 * Removes only the archive copy. The redundancy cleanup uses it, so the working images copy
	 * stays in place.
	 */
	public static void deletePhotoArchive(ActBase cntx, String guid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String img_path_ar = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive";
		File f_images_ar = new File(img_path_ar);

		if (f_images_ar.exists()) {
			new File(f_images_ar, guid + ".jpg").delete();
		}
	}

	/**
	 * Lists every file under videos recursively, which includes the .jpg thumbnails that
	 * saveVideoThumb writes there. Returns null when the folder is missing.
	 */
	public static Collection<File> getAllVideos(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String video_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos";
		File f_videos = new File(video_path);
		if (f_videos.exists()) {
			Collection<File> allvideos = FileUtils.listFiles(f_videos, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			return allvideos;
		}
		else return null;
	}

	/**
	 * Archive counterpart, scanned by the video cleanup.
	 */
	public static Collection<File> getAllVideosArchive(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String video_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive";
		File f_videos = new File(video_path);
		if (f_videos.exists()) {
			Collection<File> allvideos = FileUtils.listFiles(f_videos, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			return allvideos;
		}
		else return null;
	}

	/**
	 * Copies the video byte for byte to <guid>.mp4 in both videos and videos_archive. Folders are
	 * created and earlier copies removed first, and the source file is left in place. Copy errors
	 * inside writeVideo are printed there and never reach this method.
	 */
	public static void saveVideo(ActBase cntx, String guid, File video) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String video_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos";
			String video_path_ar = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive";
			File f_videos = new File(video_path);
			File f_videos_ar = new File(video_path_ar);

			if (!f_videos.exists()) {
				f_videos.mkdirs();
			}
			if (!f_videos_ar.exists()) {
				f_videos_ar.mkdirs();
			}

			File newfile = new File(f_videos, guid + ".mp4");
			File newfile_ar = new File(f_videos_ar, guid + ".mp4");
			if(newfile.exists()) {
				newfile.delete();
			}
			newfile.createNewFile();
			if(newfile_ar.exists()) {
				newfile_ar.delete();
			}
			newfile_ar.createNewFile();

			// The archive target is built from the File object, whose string form is its path, so
			// it has the same shape as the videos target above.
			writeVideo(Uri.fromFile(video), video_path + File.separator + guid + ".mp4");
			writeVideo(Uri.fromFile(video), f_videos_ar + File.separator + guid + ".mp4");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the thumbnail as <guid>.jpg inside the videos folder, next to <guid>.mp4, with no
	 * archive copy. writeImage re-encodes it as a JPEG at quality 70.
	 */
	public static void saveVideoThumb(ActBase cntx, Bitmap thumb, String guid) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String video_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos";
			File f_videos = new File(video_path);

			if (!f_videos.exists()) {
				f_videos.mkdirs();
			}

			File newfile = new File(f_videos, guid + ".jpg");
			if(newfile.exists()) {
				newfile.delete();
			}
			newfile.createNewFile();

			writeImage(thumb, newfile);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the file at fileUri's path to outputpath through buffered streams in 1024-byte
	 * chunks, overwriting rather than appending. Only file URIs work here, because the path is
	 * opened directly with FileInputStream. Errors are printed and not passed on.
	 */
	public static void writeVideo (Uri fileUri, String outputpath) {
		String sourceFile_path = fileUri.getPath();

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(sourceFile_path));
			bos = new BufferedOutputStream(new FileOutputStream(
					outputpath, false));
			byte[] buf = new byte[1024];
			int len;
			while ((len = bis.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the archive copy of <guid>.mp4 when present, otherwise the videos copy, otherwise
	 * null. Like getPhotoFromGUID, it creates both folders while looking.
	 */
	public static File getVideoFromGUID(ActBase cntx, String guid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String video_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos";
		String video_path_ar = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive";
		File f_videos = new File(video_path);
		if (!f_videos.exists()) {
			f_videos.mkdirs();
		}
		File newfile = new File(f_videos, guid + ".mp4");
		File f_videos_ar = new File(video_path_ar);
		if (!f_videos_ar.exists()) {
			f_videos_ar.mkdirs();
		}
		File newfile_ar = new File(f_videos_ar, guid + ".mp4");
		if (newfile_ar.exists()) {
			return newfile_ar;
		}
		else if (newfile.exists()) {
			return newfile;
		}
		else return null;
	}

	/**
	 * Deletes the direct children of videos, thumbnails included; archive copies are untouched.
	 */
	public static void deleteAllVideos(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String video_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos";
		File f_videos = new File(video_path);
		if (f_videos.exists()) {
			String[] children = f_videos.list();
			for (int i = 0; i < children.length; i++)
			{
				new File(f_videos, children[i]).delete();
			}
		}
	}

	/**
	 * Unlike deleteVideoArchive, no extension is appended here, so guid must be the full file
	 * name: e.g. abc.mp4 removes the video and abc.jpg removes its thumbnail.
	 */
	public static void deleteVideo(ActBase cntx, String guid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String video_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos";
		String video_path_ar = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive";
		File f_videos = new File(video_path);
		File f_videos_ar = new File(video_path_ar);

		if (f_videos.exists()) {
			new File(f_videos, guid).delete();
		}
		if (f_videos_ar.exists()) {
			new File(f_videos_ar, guid).delete();
		}
	}

	/**
	 * Appends .mp4 itself, so the cleanup code passes the file name with that extension stripped.
	 */
	public static void deleteVideoArchive(ActBase cntx, String guid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String video_path_ar = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive";
		File f_videos_ar = new File(video_path_ar);

		if (f_videos_ar.exists()) {
			new File(f_videos_ar, guid + ".mp4").delete();
		}
	}

	/**
	 * Fetches missing photos and videos for every active survey whose status is 0, then schedules
	 * the archive cleanup. Sub-items are loaded from dbManager before the sheets, topics and items
	 * are walked. Each item's S_FOTO and S_VIDEO hold semicolon-separated GUIDs, and only values
	 * at least 32 characters long are split. Every non-empty GUID is recorded, but a download
	 * starts only when the file is absent from the archive folder. Any exception ends the walk
	 * silently.
	 */
	public static void DownloadFotoVideo(ActBase cntx, DBManager dbManager) {

		try {
			ArrayList<String> Photos_guids = new ArrayList<String>();
			ArrayList<String> Videos_guids = new ArrayList<String>();

			SurveyList survey_list = getSurveyListActive(cntx);
			if (survey_list != null) {
				if (survey_list.getCHECKLISTS() != null) {
					if (survey_list.getCHECKLISTS().size() > 0) {
						for (CheckList cl : survey_list.getCHECKLISTS()) {
							if (cl.getS_CHECKLIST_STATUS() == 0) {
								cl.loadSubItemsOnDemand(dbManager);
								for (Sheet s : cl.getSHEETS()) {
									for (Topic t : s.getTOPICS()) {
										for (Item i : t.getITEMS()) {
											// Splitting example: "g1;g2;" yields g1 and g2,
											// because split drops the trailing empty piece. For
											// "g1;;g2", the empty middle piece is skipped by the
											// isEmpty check.
											if (i.getS_FOTO() != "" && i.getS_FOTO() != null && i.getS_FOTO().length() >= 32) {
												String[] guids_f = i.getS_FOTO().split(";");
												for (String guid : guids_f) {
													if (!AppUtil.isEmpty(guid)) {
														Photos_guids.add(guid);
														SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
														String company_id = sp.getString("COMPANY_ID", "");
														String company = sp.getString("COMPANY", "");
														String file_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive" + File.separator + guid + ".jpg";
														File file_ = new File(file_path);

														if (!file_.exists()) {
															// The folder-style URL spreads files by the GUID's
															// first two characters: GUID abcdef maps to
															// OtherContents/Photos/a/b/cdef.jpg.
															String first = "" + guid.charAt(0);
															String second = "" + guid.charAt(1);
															String rest = guid.substring(2);
															// MODULO_V4 picks the URL form. The V4 form puts the
															// whole GUID under the COMPANY preference and passes
															// the MODULO_CRITTOGRAFIA value as the enc
															// parameter. The other form uses the two-level
															// folder path with no company segment.
															if (AppConstants.MODULO_V4) {
																new DownloadFotoFromURL(guid, cntx, "jpg").execute(new String[]{AppConfiguration.base_url(cntx) + company + "/Photos/" + guid + ".aspx?thumb=false&ext=jpg&enc=" + AppConstants.MODULO_CRITTOGRAFIA()});
															} else {
																new DownloadFotoFromURL(guid, cntx, "jpg").execute(new String[]{AppConfiguration.base_url(cntx) + "OtherContents/Photos/" + first + "/" + second + "/" + rest + ".jpg"});
															}
														}
													}
												}
											}
											if (i.getS_VIDEO() != "" && i.getS_VIDEO() != null && i.getS_VIDEO().length() >= 32) {
												String[] guids_v = i.getS_VIDEO().split(";");
												for (String guid : guids_v) {
													if (!AppUtil.isEmpty(guid)) {
														Videos_guids.add(guid);
														SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
														String company_id = sp.getString("COMPANY_ID", "");
														String company = sp.getString("COMPANY", "");
														String file_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive" + File.separator + guid + ".mp4";
														File file_ = new File(file_path);

														if (!file_.exists()) {
															String first = "" + guid.charAt(0);
															String second = "" + guid.charAt(1);
															String rest = guid.substring(2);
															if (AppConstants.MODULO_V4) {
																new DownloadVideoFromURL(guid, cntx, "mp4").execute(new String[]{AppConfiguration.base_url(cntx) + company + "/Videos/" + guid + ".aspx?&enc=" + AppConstants.MODULO_CRITTOGRAFIA()});
															} else {
																new DownloadVideoFromURL(guid, cntx, "mp4").execute(new String[]{AppConfiguration.base_url(cntx) + "OtherContents/Videos/" + first + "/" + second + "/" + rest + ".mp4"});
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// The cleanup tasks receive only the GUIDs seen in this walk, and an archive file not
			// among them that is older than the cutoff is deleted. When no GUID was collected,
			// both tasks do nothing, so an empty walk cannot clear the archive.
			new DeleteRedundantPhotos(Photos_guids, cntx).execute();
			new DeleteRedundantVideos(Videos_guids, cntx).execute();

		}
		catch (Exception e) {}
	}

	/**
	 * Same photo and video fetch, URL rules and cleanup, applied to the single checklist cl. It
	 * does not call loadSubItemsOnDemand, so cl's sheets, topics and items must already be
	 * populated. The cleanup gets only this checklist's GUIDs, so archive files of other surveys
	 * older than the cutoff count as unreferenced. A status other than 0 skips the walk, and both
	 * cleanup tasks then do nothing.
	 */
	public static void DownloadFotoVideoFollowUP(ActBase cntx, CheckList cl) {

		try {
			ArrayList<String> Photos_guids = new ArrayList<String>();
			ArrayList<String> Videos_guids = new ArrayList<String>();

			if (cl.getS_CHECKLIST_STATUS() == 0) {
				for (Sheet s : cl.getSHEETS()) {
					for (Topic t : s.getTOPICS()) {
						for (Item i : t.getITEMS()) {
							if (i.getS_FOTO() != "" && i.getS_FOTO() != null && i.getS_FOTO().length() >= 32) {
								String[] guids_f = i.getS_FOTO().split(";");
								for (String guid : guids_f) {
									if (!AppUtil.isEmpty(guid)) {
										Photos_guids.add(guid);
										SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
										String company_id = sp.getString("COMPANY_ID", "");
										String company = sp.getString("COMPANY", "");
										String file_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive" + File.separator + guid + ".jpg";
										File file_ = new File(file_path);

										if (!file_.exists()) {
											String first = "" + guid.charAt(0);
											String second = "" + guid.charAt(1);
											String rest = guid.substring(2);
											if (AppConstants.MODULO_V4) {
												new DownloadFotoFromURL(guid, cntx, "jpg").execute(new String[]{AppConfiguration.base_url(cntx) + company + "/Photos/" + guid + ".aspx?thumb=false&ext=jpg&enc=" + AppConstants.MODULO_CRITTOGRAFIA()});
											} else {
												new DownloadFotoFromURL(guid, cntx, "jpg").execute(new String[]{AppConfiguration.base_url(cntx) + "OtherContents/Photos/" + first + "/" + second + "/" + rest + ".jpg"});
											}
										}
									}
								}
							}
							if (i.getS_VIDEO() != "" && i.getS_VIDEO() != null && i.getS_VIDEO().length() >= 32) {
								String[] guids_v = i.getS_VIDEO().split(";");
								for (String guid : guids_v) {
									if (!AppUtil.isEmpty(guid)) {
										Videos_guids.add(guid);
										SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
										String company_id = sp.getString("COMPANY_ID", "");
										String company = sp.getString("COMPANY", "");
										String file_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive" + File.separator + guid + ".mp4";
										File file_ = new File(file_path);

										if (!file_.exists()) {
											String first = "" + guid.charAt(0);
											String second = "" + guid.charAt(1);
											String rest = guid.substring(2);
											if (AppConstants.MODULO_V4) {
												new DownloadVideoFromURL(guid, cntx, "mp4").execute(new String[]{AppConfiguration.base_url(cntx) + company + "/Videos/" + guid + ".aspx?&enc=" + AppConstants.MODULO_CRITTOGRAFIA()});
											} else {
												new DownloadVideoFromURL(guid, cntx, "mp4").execute(new String[]{AppConfiguration.base_url(cntx) + "OtherContents/Videos/" + first + "/" + second + "/" + rest + ".mp4"});
											}
										}
									}
								}
							}
						}
					}
				}
			}
			new DeleteRedundantPhotos(Photos_guids, cntx).execute();
			new DeleteRedundantVideos(Videos_guids, cntx).execute();

		}
		catch (Exception e) {}
	}

	/**
	 * Copies module settings from the database into the sp_moduli preferences, storing each known
	 * CHIAVE under the same key name. The type depends on the key: MODULO_FOTO_PER_ITEM,
	 * MODULO_VIDEO_PER_ITEM, MODULO_LOGOUT_TIMEOUT and MODULO_ALLEGATI_PER_ITEM are stored as
	 * ints, four keys as strings, and the rest as booleans. Keys not listed in the switch are
	 * ignored.
	 */
	public static void SaveModules (DBManager dbManager) {

		List<Modules> modulo = dbManager.MODULES_getAll();
		if (modulo.size() > 0) {
			if(modulo != null){
				for(Modules m: modulo) {
					// Boolean.valueOf yields true only for "true" in any letter case, so "1" or
					// "yes" store false. Integer parsing throws NumberFormatException on text such
					// as "" or "5 ". That exception leaves this method and skips the later
					// modules, while values already applied stay written. When a key appears
					// twice, the last value wins. A null CHIAVE makes the switch throw
					// NullPointerException.
					switch (m.getCHIAVE()) {
						case "MODULO_COMPLETAMENTO_CK_NON_OBBLIGATORIO": sp_moduli.edit().putBoolean("MODULO_COMPLETAMENTO_CK_NON_OBBLIGATORIO", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_INVIO_PARZIALE": sp_moduli.edit().putBoolean("MODULO_INVIO_PARZIALE", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_VERBALE_CHIUSO": sp_moduli.edit().putBoolean("MODULO_VERBALE_CHIUSO", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_VIDEO": sp_moduli.edit().putBoolean("MODULO_VIDEO", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_QRCODE_CHECKLIST": sp_moduli.edit().putBoolean("MODULO_QRCODE_CHECKLIST", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_QRCODE_PDI": sp_moduli.edit().putBoolean("MODULO_QRCODE_PDI", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_PDA_SOTTO_ITEM": sp_moduli.edit().putBoolean("MODULO_PDA_SOTTO_ITEM", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_PDA_RISOLTO_SUBITO_CHI_COSA_QUANDO_OBBLIGATORI": sp_moduli.edit().putBoolean("MODULO_PDA_RISOLTO_SUBITO_CHI_COSA_QUANDO_OBBLIGATORI", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_FOTO_PER_ITEM": sp_moduli.edit().putInt("MODULO_FOTO_PER_ITEM", Integer.parseInt(m.getVALORE())).apply(); break;
						case "MODULO_VIDEO_PER_ITEM": sp_moduli.edit().putInt("MODULO_VIDEO_PER_ITEM", Integer.parseInt(m.getVALORE())).apply(); break;
						case "MODULO_INSERIMENTO_DATE_INIZIO_E_FINE_CK_MANUALE": sp_moduli.edit().putBoolean("MODULO_INSERIMENTO_DATE_INIZIO_E_FINE_CK_MANUALE", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_MOSTRA_PESO": sp_moduli.edit().putBoolean("MODULO_MOSTRA_PESO", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_MODIFICA_PDI": sp_moduli.edit().putBoolean("MODULO_MODIFICA_PDI", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_CAMPO_ECCELLENZA": sp_moduli.edit().putBoolean("MODULO_CAMPO_ECCELLENZA", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_CALENDARIO_RICHIEDI_MODIFICA": sp_moduli.edit().putBoolean("MODULO_CALENDARIO_RICHIEDI_MODIFICA", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_CALENDARIO_RICHIEDI_MODIFICA_EMAIL": sp_moduli.edit().putString("MODULO_CALENDARIO_RICHIEDI_MODIFICA_EMAIL", m.getVALORE()).apply(); break;
						case "MODULO_GPS": sp_moduli.edit().putBoolean("MODULO_GPS", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_EDITING_MAIL_INVIO_VERBALE": sp_moduli.edit().putBoolean("MODULO_EDITING_MAIL_INVIO_VERBALE", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_LEGO_LEVEL_1": sp_moduli.edit().putBoolean("MODULO_LEGO_LEVEL_1", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_FOLLOW_UP": sp_moduli.edit().putBoolean("MODULO_FOLLOW_UP", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_NASCONDI_TASTO_AGGIUNGI_DESTINATARIO": sp_moduli.edit().putBoolean("MODULO_NASCONDI_TASTO_AGGIUNGI_DESTINATARIO", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MOSTRA_DESTINATARI_OBBLIGATORI": sp_moduli.edit().putBoolean("MOSTRA_DESTINATARI_OBBLIGATORI", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_EMAIL_RESPONSABILE_PDA": sp_moduli.edit().putBoolean("MODULO_EMAIL_RESPONSABILE_PDA", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_DELEGA": sp_moduli.edit().putBoolean("MODULO_DELEGA", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_TUTTI_NA_SEZIONE": sp_moduli.edit().putBoolean("MODULO_TUTTI_NA_SEZIONE", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_TUTTI_NA_CAPITOLO": sp_moduli.edit().putBoolean("MODULO_TUTTI_NA_CAPITOLO", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_COPIA_COPERTINA_PRECEDENTE": sp_moduli.edit().putBoolean("MODULO_COPIA_COPERTINA_PRECEDENTE", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_LOGOUT_TIMEOUT": sp_moduli.edit().putInt("MODULO_LOGOUT_TIMEOUT", Integer.valueOf(m.getVALORE())).apply(); break;
						case "CANCLOSECL": sp_moduli.edit().putBoolean("CANCLOSECL", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "CANDELEGATE": sp_moduli.edit().putBoolean("CANDELEGATE", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "CANEDITPDA": sp_moduli.edit().putBoolean("CANEDITPDA", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "CAN_DELEGATE_TO": sp_moduli.edit().putString("CAN_DELEGATE_TO", m.getVALORE()).apply(); break;
						case "MODULO_MOSTRA_NV": sp_moduli.edit().putBoolean("MODULO_MOSTRA_NV", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_TUTTI_NV_SEZIONE": sp_moduli.edit().putBoolean("MODULO_TUTTI_NV_SEZIONE", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_NASCONDI_FREQUENZA": sp_moduli.edit().putBoolean("MODULO_NASCONDI_FREQUENZA", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_NASCONDI_PRIORITA": sp_moduli.edit().putBoolean("MODULO_NASCONDI_PRIORITA", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_COMPRESS_COVERFIELDS": sp_moduli.edit().putBoolean("MODULO_COMPRESS_COVERFIELDS", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_PRODOTTI": sp_moduli.edit().putBoolean("MODULO_PRODOTTI", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_ARCHIVIO_ONLINE": sp_moduli.edit().putBoolean("MODULO_ARCHIVIO_ONLINE", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_ARCHIVIO_ONLINE_URL": sp_moduli.edit().putString("MODULO_ARCHIVIO_ONLINE_URL", m.getVALORE()).apply(); break;
						case "MODULO_ALLEGATI": sp_moduli.edit().putBoolean("MODULO_ALLEGATI", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_ALLEGATI_PER_ITEM": sp_moduli.edit().putInt("MODULO_ALLEGATI_PER_ITEM", Integer.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_CRITTOGRAFIA": sp_moduli.edit().putString("MODULO_CRITTOGRAFIA", m.getVALORE()).apply(); break;
						case "MODULO_DIFETTI": sp_moduli.edit().putBoolean("MODULO_DIFETTI", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_PRODOTTI_QT_BATCH": sp_moduli.edit().putBoolean("MODULO_PRODOTTI_QT_BATCH", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_PRODOTTI_QT_INSP": sp_moduli.edit().putBoolean("MODULO_PRODOTTI_QT_INSP", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_PRODOTTI_QT_NC": sp_moduli.edit().putBoolean("MODULO_PRODOTTI_QT_NC", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_DISABILITA_FOTO_DA_GALLERIA": sp_moduli.edit().putBoolean("MODULO_DISABILITA_FOTO_DA_GALLERIA", Boolean.valueOf(m.getVALORE())).apply(); break;
						case "MODULO_CAUSA_RADICE": sp_moduli.edit().putBoolean("MODULO_CAUSA_RADICE", Boolean.valueOf(m.getVALORE())).apply(); break;
					}
				}
			}
		}
	}

	/**
	 * Clears the three stored text preferences, starts three background downloads of the
	 * per-company XML files into the user's testi folder, and then loads whichever of those files
	 * already exist into the preferences. The downloads are asynchronous, so the reads below
	 * normally see files saved by an earlier run, not the ones just requested. A missing file
	 * leaves its preference removed, and a read error stores an empty string.
	 */
	public static void DownloadTesti(ActBase cntx) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		// Removing the values first means a text whose file is absent below stays unset rather
		// than keeping an old value.
		sp.edit().remove("testo_italiano").apply();
		sp.edit().remove("testo_inglese").apply();
		sp.edit().remove("testo_francese").apply();

		try {
			// The guid argument doubles as the file's base name, so each task writes the same name
			// that is read back below.
			new UtilStoredFiles.DownloadTestiFromURL("TestiSmartphoneAndroidItaliano", cntx, "xml", company_id).execute(new String[]{AppConfiguration.base_url(cntx) + "OtherContents/" + company_id + "/Testi/TestiSmartphoneAndroidItaliano.xml"});
			new UtilStoredFiles.DownloadTestiFromURL("TestiSmartphoneAndroidInglese", cntx, "xml", company_id).execute(new String[]{AppConfiguration.base_url(cntx) + "OtherContents/" + company_id + "/Testi/TestiSmartphoneAndroidInglese.xml"});
			new UtilStoredFiles.DownloadTestiFromURL("TestiSmartphoneAndroidFrancese", cntx, "xml", company_id).execute(new String[]{AppConfiguration.base_url(cntx) + "OtherContents/" + company_id +"/Testi/TestiSmartphoneAndroidFrancese.xml"});
		} catch (Exception e) {}

		String fileit = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "testi" + File.separator + "TestiSmartphoneAndroidItaliano.xml";
		String filein = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "testi" + File.separator + "TestiSmartphoneAndroidInglese.xml";
		String filefr = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "testi" + File.separator + "TestiSmartphoneAndroidFrancese.xml";

		File it = new File(fileit);
		File in = new File(filein);
		File fr = new File(filefr);

		// The buffer is sized from available(), which for a local file reports its length, and is
		// then filled by a single read call. new String decodes the bytes with the platform
		// default charset.
		if (it.exists()) {
			try {
				FileInputStream is = new FileInputStream(it);
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String text = new String(buffer);
				sp.edit().putString("testo_italiano", text).apply();
			} catch (IOException e) {
				sp.edit().putString("testo_italiano", "").apply();
			}
		}

		if (in.exists()) {
			try {
				FileInputStream is = new FileInputStream(in);
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String text = new String(buffer);
				sp.edit().putString("testo_inglese", text).apply();
			} catch (IOException e) {
				sp.edit().putString("testo_inglese", "").apply();
			}
		}

		if (fr.exists()) {
			try {
				FileInputStream is = new FileInputStream(fr);
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String text = new String(buffer);
				sp.edit().putString("testo_francese", text).apply();
			} catch (IOException e) {
				sp.edit().putString("testo_francese", "").apply();
			}
		}
	}

	/**
	 * Downloads one text file for DownloadTesti into <filesDir>/<company_id>/<USER_ID>/testi. The
	 * company id comes from the constructor, not from preferences, while the user still comes from
	 * cntx. On any exception it deletes <guid>.<ext>, so a failed download also removes the
	 * previous copy.
	 */
	public static class DownloadTestiFromURL extends AsyncTask<String, String, String> {

		ActBase cntx;
		/**
		 * guid is the base file name, e.g. TestiSmartphoneAndroidItaliano, and ext is its
		 * extension without the dot.
		 */
		String guid;
		String ext;
		String company_id;

		public DownloadTestiFromURL(String guid, ActBase cntx, String ext, String company_id) {
			this.cntx = cntx;
			this.guid = guid;
			this.ext = ext;
			this.company_id = company_id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			try {
				// The URL is expected as the first element of aurl. An empty array throws, and
				// control falls into the catch.
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// getContentLength returns -1 when the server sends no length, and the progress
				// figure then comes out negative; onProgressUpdate ignores it either way. A
				// reported length of 0 with data in the body divides by zero and ends in the
				// catch.
				int lenghtOfFile = conexion.getContentLength();
				// url.openStream opens a second connection; the first served only to read the
				// length.
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				String piano_azione_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "testi";
				File f_accertamenti = new File(piano_azione_path);
				if (!f_accertamenti.exists()) {
					f_accertamenti.mkdirs();
				}
				File newfile_piano = new File(f_accertamenti, guid);
				if (newfile_piano.exists()) {
					newfile_piano.delete();
				}
				// An empty file named guid, with no extension, is created here. The data goes to
				// the sibling path guid.ext, e.g. TestiSmartphoneAndroidItaliano.xml, which is the
				// name DownloadTesti reads.
				newfile_piano.createNewFile();

				OutputStream output = new FileOutputStream(newfile_piano +"." +ext);

				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress(""+(int)((total*100)/lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				String piano_azione_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "testi";
				File f_accertamenti = new File(piano_azione_path);
				if (!f_accertamenti.exists()) {
					f_accertamenti.mkdirs();
				}
				// The catch path rebuilds the same folder and targets the extended name, the file
				// that holds the data.
				File newfile_piano = new File(f_accertamenti, guid + "." + ext);
				if (newfile_piano.exists()) {
					newfile_piano.delete();
				}
			}
			return null;
		}

		protected void onProgressUpdate(String... progress) {

		}

		@Override
		protected void onPostExecute(String unused) {
		}
	}


	/**
	 * Lists all files under the user's documents folder, the folder saveAttach writes to,
	 * recursing into subfolders. Returns null when the folder is missing.
	 */
	public static Collection<File> getAllAllegati(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "documents";
		File f_documents = new File(img_path);
		if (f_documents.exists()) {
			Collection<File> allattachments = FileUtils.listFiles(f_documents, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			return allattachments;
		}
		else return null;
	}

	/**
	 * Copies attach to documents/<guid>.<extension> under the user folder, replacing any older
	 * copy. The extension is joined with a dot, so pass it without one, e.g. pdf.
	 */
	public static void saveAttach(ActBase cntx, String guid, File attach, String extension) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
			String company_id = sp.getString("COMPANY_ID","");
			String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "documents";
			File f_documents = new File(img_path);

			if (!f_documents.exists()) {
				f_documents.mkdirs();
			}

			File newfile = new File(f_documents, guid + "." + extension);
			if(newfile.exists()) {
				newfile.delete();
			}
			newfile.createNewFile();

			writeFile(Uri.fromFile(attach), img_path + File.separator + guid + "." + extension);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same byte copy as writeVideo, used for attachments: the source must be a file URI, and the
	 * target is overwritten.
	 */
	public static void writeFile (Uri fileUri, String outputpath) {
		String sourceFile_path = fileUri.getPath();

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(sourceFile_path));
			bos = new BufferedOutputStream(new FileOutputStream(
					outputpath, false));
			byte[] buf = new byte[1024];
			int len;
			while ((len = bis.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up documents/<guid>.<extension>. The documents folder is created as a side effect, and
	 * null means no such file exists.
	 */
	public static File getAttachFromGUID(ActBase cntx, String guid, String extension) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "documents";
		File files = new File(img_path);
		if (!files.exists()) {
			files.mkdirs();
		}
		File attach_file = new File(files, guid + "." + extension);
		if (attach_file.exists()) {
			return attach_file;
		}
		else return null;
	}

	/**
	 * Empties the user's documents folder one direct child at a time. Files downloaded into
	 * <filesDir>/attachments are not touched.
	 */
	public static void deleteAllAttachments(ActBase cntx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String attachments_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "documents";
		File f_attachments = new File(attachments_path);
		if (f_attachments.exists()) {
			String[] children = f_attachments.list();
			for (int i = 0; i < children.length; i++)
			{
				new File(f_attachments, children[i]).delete();
			}
		}
	}

	/**
	 * guid_ext is the complete file name, the GUID plus a dot and the extension, as saveAttach
	 * produced it.
	 */
	public static void deleteAttach(ActBase cntx, String guid_ext) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
		String company_id = sp.getString("COMPANY_ID","");
		String attach_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "documents";
		File f_attachments = new File(attach_path);

		if (f_attachments.exists()) {
			new File(f_attachments, guid_ext).delete();
		}
	}

	/**
	 * Makes sure each item attachment listed in the database is present in <filesDir>/attachments.
	 * A missing file is downloaded, and an existing one is downloaded again only when its
	 * UPLOAD_DATE is later than the file's modification time. The server path is COMPANY followed
	 * by REL_PATH, with the %enc marker replaced by the MODULO_CRITTOGRAFIA value. Any exception
	 * ends the loop silently.
	 */
	public static void DownloadAttachments(ActBase cntx, DBManager dbManager) {

		try {
			ArrayList<Item_Attachments> Attachments = dbManager.Item_attachments_getAll();
			if (Attachments != null) {
				if (Attachments.size() > 0) {
					for (Item_Attachments at : Attachments) {
						String company = PreferenceManager.getDefaultSharedPreferences(cntx).getString("COMPANY", "");
						String path = company + at.getREL_PATH().replace("%enc",AppConstants.MODULO_CRITTOGRAFIA());
						// Example: with COMPANY empty and REL_PATH /Docs/%enc/x.pdf, path becomes
						// Docs/<value>/x.pdf, which then joins base_url without a doubled slash.
						if (path.startsWith("/")) {
							path = path.substring(1);
						}
						String guid = at.getATTACHMENT_GUID();
						String ext = at.getFILE_EXTENSION();

						File local_file = new File(cntx.getFilesDir().getPath() + File.separator + "attachments" + File.separator + guid + "." + ext);
						if (local_file.exists()) {
							Date filedate = new Date(local_file.lastModified());
							String uploaddate_str = at.getUPLOAD_DATE();
							// An UPLOAD_DATE that fails to parse leaves uploaddate null, so an
							// existing file is kept and not refreshed.
							SimpleDateFormat formatter = new SimpleDateFormat ( "dd/MM/yyyy HH:mm:ss ZZZZZ" );
							Date uploaddate = null;
							try { uploaddate = formatter.parse(uploaddate_str);	} catch (ParseException e) {e.printStackTrace();}
							if (uploaddate != null && uploaddate.after(filedate)) {
								new DownloadFileFromURL(guid, cntx, ext).execute(new String[]{AppConfiguration.base_url(cntx) + path});
							}
						}
						else {
							new DownloadFileFromURL(guid, cntx, ext).execute(new String[]{AppConfiguration.base_url(cntx) + path});
						}
					}
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Same refresh rules as DownloadAttachments, applied to checklist-level attachments. Both
	 * write into the same attachments folder, keyed by ATTACHMENT_GUID and extension.
	 */
	public static void DownloadAttachmentsChecklist(ActBase cntx, DBManager dbManager) {
		try {
			ArrayList<Checklist_Attachments> Attachments = dbManager.Checklist_Attachments_getAll();
			if (Attachments != null) {
				if (Attachments.size() > 0) {
					for (Checklist_Attachments at : Attachments) {
						String company = PreferenceManager.getDefaultSharedPreferences(cntx).getString("COMPANY", "");
						String path = company + at.getREL_PATH().replace("%enc",AppConstants.MODULO_CRITTOGRAFIA());
						if (path.startsWith("/")) {
							path = path.substring(1);
						}
						String guid = at.getATTACHMENT_GUID();
						String ext = at.getFILE_EXTENSION();

						File local_file = new File(cntx.getFilesDir().getPath() + File.separator + "attachments" + File.separator + guid + "." + ext);
						if (local_file.exists()) {
							Date filedate = new Date(local_file.lastModified());
							String uploaddate_str = at.getUPLOAD_DATE();
							SimpleDateFormat formatter = new SimpleDateFormat ( "dd/MM/yyyy HH:mm:ss ZZZZZ" );
							Date uploaddate = null;
							try { uploaddate = formatter.parse(uploaddate_str);	} catch (ParseException e) {e.printStackTrace();}
							if (uploaddate != null && uploaddate.after(filedate)) {
								new DownloadFileFromURL(guid, cntx, ext).execute(new String[]{AppConfiguration.base_url(cntx) + path});
							}
						}
						else {
							new DownloadFileFromURL(guid, cntx, ext).execute(new String[]{AppConfiguration.base_url(cntx) + path});
						}
					}
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Streams one attachment into <filesDir>/attachments/<guid>.<ext>. That folder sits outside
	 * the company and user folders, so all companies and users share it. As in
	 * DownloadTestiFromURL, an empty extensionless file named guid is also created. Exceptions are
	 * swallowed, with no cleanup.
	 */
	public static class DownloadFileFromURL extends AsyncTask<String, String, String> {

		ActBase cntx;
		String guid;
		String ext;

		public DownloadFileFromURL(String guid, ActBase cntx, String ext) {
			this.cntx = cntx;
			this.guid = guid;
			this.ext = ext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				int lenghtOfFile = conexion.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				String piano_azione_path = cntx.getFilesDir().getPath() + File.separator + "attachments";
				File f_accertamenti = new File(piano_azione_path);
				if (!f_accertamenti.exists()) {
					// mkdir creates only the last segment, which is enough here because
					// getFilesDir returns an existing folder.
					f_accertamenti.mkdir();
				}
				File newfile_piano = new File(f_accertamenti, guid);
				if (newfile_piano.exists()) {
					newfile_piano.delete();
				}
				newfile_piano.createNewFile();

				OutputStream output = new FileOutputStream(newfile_piano +"." +ext);

				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress(""+(int)((total*100)/lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) { }
			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String unused) {
		}
	}

	/**
	 * For every active survey whose status is 1, downloads the PDF into
	 * <filesDir>/verbali/<GUID>.pdf when no local copy exists; existing files are never refreshed.
	 * Unlike the photo URLs, the full GUID follows the two single-character folders: GUID abcd
	 * maps to .../PianiDAzione/a/b/abcd.pdf. Any exception stops the loop silently.
	 */
	public static void DownloadVerbali(ActBase cntx, DBManager dbManager) {

		try {
			SurveyList sl = UtilStoredFiles.getSurveyListActive (cntx);
			if (sl != null) {
				if (sl.getCHECKLISTS() != null) {
					if (sl.getCHECKLISTS().size() > 0) {
						for(CheckList cl: sl.getCHECKLISTS()) {
							if (cl.getS_CHECKLIST_STATUS() ==  1) {
								String piano_azione_path = cntx.getFilesDir().getPath() + File.separator + "verbali";
								String file_path = piano_azione_path + File.separator + cl.getS_CHECKLIST_GUID() + ".pdf";
								File local_file = new File(file_path);
								if (!local_file.exists()) {
									if (AppConstants.MODULO_V4) {
										// The V4 path inserts the COMPANY_ID preference before
										// PianiDAzione, not the COMPANY preference that the photo
										// URLs use.
										String company = PreferenceManager.getDefaultSharedPreferences(cntx).getString("COMPANY_ID", "");
										new DownloadVerbaleFromURL(cl.getS_CHECKLIST_GUID(), cntx, "pdf").execute(new String[]{AppConfiguration.base_url(cntx) + "OtherContents/" + company + "/PianiDAzione/" + cl.getS_CHECKLIST_GUID().charAt(0) + "/" + cl.getS_CHECKLIST_GUID().charAt(1) + "/" + cl.getS_CHECKLIST_GUID() + ".pdf"});
									} else {
										new DownloadVerbaleFromURL(cl.getS_CHECKLIST_GUID(), cntx, "pdf").execute(new String[]{AppConfiguration.base_url(cntx) + "OtherContents/PianiDAzione/" + cl.getS_CHECKLIST_GUID().charAt(0) + "/" + cl.getS_CHECKLIST_GUID().charAt(1) + "/" + cl.getS_CHECKLIST_GUID() + ".pdf"});
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {}

	}

	/**
	 * Streams one PDF into <filesDir>/verbali/<guid>.<ext>, the location DownloadVerbali checks.
	 * Like the other streaming tasks, it leaves an empty extensionless file named guid next to it
	 * and swallows every exception.
	 */
	public static class DownloadVerbaleFromURL extends AsyncTask<String, String, String> {

		ActBase cntx;
		String guid;
		String ext;

		public DownloadVerbaleFromURL(String guid, ActBase cntx, String ext) {
			this.cntx = cntx;
			this.guid = guid;
			this.ext = ext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				int lenghtOfFile = conexion.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				String piano_azione_path = cntx.getFilesDir().getPath() + File.separator + "verbali";
				File f_accertamenti = new File(piano_azione_path);
				if (!f_accertamenti.exists()) {
					f_accertamenti.mkdir();
				}
				File newfile_piano = new File(f_accertamenti, guid);
				if (newfile_piano.exists()) {
					newfile_piano.delete();
				}
				newfile_piano.createNewFile();

				OutputStream output = new FileOutputStream(newfile_piano +"." +ext);

				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress(""+(int)((total*100)/lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) { }
			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String unused) {
		}
	}


	/**
	 * Runs the same photo and video walk as the static DownloadFotoVideo method, but entirely
	 * inside its own doInBackground. Downloads and archive cleanup run one after another on this
	 * task's background thread rather than as separate tasks. The cleanup therefore starts only
	 * after every download in the walk has ended.
	 */
	public static class DownloadFotoVideo extends AsyncTask<String, String, String> {

        /**
         * dbManager loads each checklist's sub-items, and cntx supplies the files folder, the user
         * and the preferences.
         */
        DBManager dbManager;
        ActBase cntx;

        public DownloadFotoVideo(ActBase cntx, DBManager dbManager) {
            this.dbManager = dbManager;
            this.cntx = cntx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                ArrayList<String> Photos_guids = new ArrayList<String>();
                ArrayList<String> Videos_guids = new ArrayList<String>();

                // getSurveyListActive(ActBase) runs its dbMan query on the background thread here.
                SurveyList survey_list = getSurveyListActive(cntx);
                if (survey_list != null) {
                    if (survey_list.getCHECKLISTS() != null) {
                        if (survey_list.getCHECKLISTS().size() > 0) {
                            for (CheckList cl : survey_list.getCHECKLISTS()) {
                                if (cl.getS_CHECKLIST_STATUS() == 0) {
                                    cl.loadSubItemsOnDemand(dbManager);
                                    for (Sheet s : cl.getSHEETS()) {
                                        for (Topic t : s.getTOPICS()) {
                                            for (Item i : t.getITEMS()) {
                                                if (i.getS_FOTO() != "" && i.getS_FOTO() != null && i.getS_FOTO().length() >= 32) {
                                                    String[] guids_f = i.getS_FOTO().split(";");
                                                    for (String guid : guids_f) {
                                                        if (!AppUtil.isEmpty(guid)) {
                                                            Photos_guids.add(guid);
                                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
                                                            String company_id = sp.getString("COMPANY_ID", "");
                                                            String company = sp.getString("COMPANY", "");
                                                            String file_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive" + File.separator + guid + ".jpg";
                                                            File file_ = new File(file_path);

                                                            if (!file_.exists()) {
                                                                String first = "" + guid.charAt(0);
                                                                String second = "" + guid.charAt(1);
                                                                String rest = guid.substring(2);
                                                                String url = AppConstants.MODULO_V4 ? AppConfiguration.base_url(cntx) + company + "/Photos/" + guid + ".aspx?thumb=false&ext=jpg&enc=" + AppConstants.MODULO_CRITTOGRAFIA() :
                                                                        AppConfiguration.base_url(cntx) + "OtherContents/Photos/" + first + "/" + second + "/" + rest + ".jpg";
                                                                // The call is synchronous, so the next GUID waits
                                                                // until this download finishes or fails.
                                                                DownloadFoto(guid, cntx, "jpg", url);
                                                            }
                                                        }
                                                    }
                                                }
                                                if (i.getS_VIDEO() != "" && i.getS_VIDEO() != null && i.getS_VIDEO().length() >= 32) {
                                                    String[] guids_v = i.getS_VIDEO().split(";");
                                                    for (String guid : guids_v) {
                                                        if (!AppUtil.isEmpty(guid)) {
                                                            Videos_guids.add(guid);
                                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
                                                            String company_id = sp.getString("COMPANY_ID", "");
                                                            String company = sp.getString("COMPANY", "");
                                                            String file_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive" + File.separator + guid + ".mp4";
                                                            File file_ = new File(file_path);

                                                            if (!file_.exists()) {
                                                                String first = "" + guid.charAt(0);
                                                                String second = "" + guid.charAt(1);
                                                                String rest = guid.substring(2);
                                                                String url = AppConstants.MODULO_V4 ?   AppConfiguration.base_url(cntx) + company + "/Videos/" + guid + ".aspx?&enc=" + AppConstants.MODULO_CRITTOGRAFIA() :
                                                                        AppConfiguration.base_url(cntx) + "OtherContents/Videos/" + first + "/" + second + "/" + rest + ".mp4";
                                                                DownloadVideo(guid, cntx, "mp4", url);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Cleanup runs after the walk, using the full set of GUIDs collected across all
                // active surveys.
                DeleteRedundantPhotos(Photos_guids, cntx);
                DeleteRedundantVideos(Videos_guids, cntx);

            } catch (Exception e) {}
            return null;
        }

        /**
         * Decodes the response straight into a Bitmap and re-encodes it through writeImage as a
         * JPEG at quality 70, saved as images_archive/<guid>.<ext>; no working copy is written to
         * images. The first connection only reads the length, which is then discarded.
         */
        private void DownloadFoto(String guid, ActBase cntx, String ext, String query) {
            try {
                URL url = new URL(query);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                conexion.getContentLength();

                Bitmap photo = BitmapFactory.decodeStream(new BufferedInputStream(url.openStream(), 8192));

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
                String company_id = sp.getString("COMPANY_ID", "");
                String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive";
                File f_images = new File(img_path);

                if (!f_images.exists()) {
                    f_images.mkdirs();
                }

                File newfile = new File(f_images, guid + "." + ext);
                if (newfile.exists()) {
                    newfile.delete();
                }
                newfile.createNewFile();

                UtilStoredFiles.writeImage(photo, newfile);

            } catch (Exception e) { }
        }

        /**
         * Streams the raw bytes into videos_archive/<guid>.<ext> without re-encoding.
         * publishProgress can be called here because this method runs inside the task's
         * doInBackground, though onProgressUpdate ignores the values.
         */
        private void DownloadVideo(String guid, ActBase cntx, String ext, String query) {
            try {
                URL url = new URL(query);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(),8192);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
                String company_id = sp.getString("COMPANY_ID","");
                String file_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive";
                File f_videos = new File(file_path);
                if (!f_videos.exists()) {
                    f_videos.mkdir();
                }
                File newfile = new File(f_videos, guid + "." + ext);
                if (newfile.exists()) {
                    newfile.delete();
                }
                newfile.createNewFile();

                OutputStream output = new FileOutputStream(newfile);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress(""+(int)((total*100)/lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) { }
        }

        /**
         * For each archive file, strips .jpg from the name and compares the result with every
         * collected GUID. A file that matches none is deleted only when it is older than the
         * cutoff. The cost is files times GUIDs: 200 files and 50 GUIDs make up to 10,000
         * comparisons.
         */
        private void DeleteRedundantPhotos(ArrayList<String> guids_found, ActBase cntx) {
            boolean found = false;
            if (guids_found.size() > 0) {
                for (File f : UtilStoredFiles.getAllPhotosArchive(cntx)) {
                    found = false;
                    for (String guid : guids_found) {
                        if (!AppUtil.isEmpty(guid)) {
                            if (f.getName().replace(".jpg", "").equals(guid)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        // unreferenced files are removed once older than 30 days
                        boolean old = f.lastModified() < new Date().getTime() - 30L * 24 * 60 * 60 * 1000;
                        // The cutoff is the current time minus 2,592,000,000 ms. The 30L keeps the
                        // product in long arithmetic, because that figure exceeds the int maximum
                        // of 2,147,483,647 and would wrap to a negative number as an int.
                        if (old) {
                            UtilStoredFiles.deletePhotoArchive(cntx, f.getName().replace(".jpg", ""));
                        }
                    }
                }
            }
        }

        /**
         * Same matching and age rule for videos_archive, stripping .mp4 before comparing;
         * deleteVideoArchive adds the extension back when deleting.
         */
        private void DeleteRedundantVideos(ArrayList<String> guids_found, ActBase cntx) {
            boolean found = false;
            if (guids_found.size() > 0) {
                for (File f : UtilStoredFiles.getAllVideosArchive(cntx)) {
                    found = false;
                    for (String guid : guids_found) {
                        if (!AppUtil.isEmpty(guid)) {
                            if (f.getName().replace(".mp4", "").equals(guid)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        // unreferenced files are removed once older than 30 days
                        boolean old = f.lastModified() < new Date().getTime() - 30L * 24 * 60 * 60 * 1000;
                        if (old) {
                            UtilStoredFiles.deleteVideoArchive(cntx, f.getName().replace(".mp4", ""));
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String unused) {
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }

	/**
	 * Downloads one photo, decodes it, and stores it re-encoded by writeImage as
	 * images_archive/<guid>.<ext>. When the body does not decode to a bitmap, it returns before
	 * touching the disk, so no empty file is left behind. Exceptions are swallowed.
	 */
	public static class DownloadFotoFromURL extends AsyncTask<String, String, String> {

		ActBase cntx;
		String  guid;
		String  ext;

		public DownloadFotoFromURL(String guid, ActBase cntx, String ext) {
			this.cntx = cntx;
			this.guid = guid;
			this.ext = ext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				conexion.getContentLength();
				bitmap = BitmapFactory.decodeStream(new BufferedInputStream(url.openStream(),8192));
				if (bitmap == null) {
					return null;
				}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
				String company_id = sp.getString("COMPANY_ID","");
				String img_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "images_archive";
				File f_images = new File(img_path);
				if (!f_images.exists()) {
					f_images.mkdirs();
				}
				File newfile = new File(f_images, guid + "." + ext);
				if(newfile.exists()) {
					newfile.delete();
				}
				newfile.createNewFile();

				UtilStoredFiles.writeImage(bitmap, newfile);

			} catch (Exception e) { }
			return null;
		}

		/**
		 * The bitmap field holds the decoded image and is written only inside doInBackground. Java
		 * allows a field declared after the method that uses it.
		 */
		Bitmap bitmap;

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String unused) {
		}
	}

	/**
	 * Streams one video unchanged into videos_archive/<guid>.<ext>. The folder is made with mkdir,
	 * so it is created only when the company and user folders above it already exist; otherwise
	 * createNewFile throws and the exception is swallowed.
	 */
	public static class DownloadVideoFromURL extends AsyncTask<String, String, String> {

		ActBase cntx;
		String guid;
		String ext;

		public DownloadVideoFromURL(String guid, ActBase cntx, String ext) {
			this.cntx = cntx;
			this.guid = guid;
			this.ext = ext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				int lenghtOfFile = conexion.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(),8192);

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntx);
				String company_id = sp.getString("COMPANY_ID","");

				String file_path = cntx.getFilesDir().getPath() + File.separator + company_id + File.separator + cntx.user.getUSER_ID() + File.separator + "videos_archive";
				File f_videos = new File(file_path);
				if (!f_videos.exists()) {
					f_videos.mkdir();
				}
				File newfile = new File(f_videos, guid +"." +ext);
				if (newfile.exists()) {
					newfile.delete();
				}
				newfile.createNewFile();

				OutputStream output = new FileOutputStream(newfile);

				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress(""+(int)((total*100)/lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {}
			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String unused) {
		}
	}

	/**
	 * Background photo cleanup started by the static download methods. It does nothing when no
	 * GUID was collected or when the archive folder is missing.
	 */
	public static class DeleteRedundantPhotos extends AsyncTask<String, String, String> {

		ArrayList<String> photos_guids;
		ActBase cntx;

		public DeleteRedundantPhotos(ArrayList<String> photos_guids, ActBase cntx) {
			this.photos_guids = photos_guids;
			this.cntx = cntx;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {

			boolean found = false;
			// Without this check, an empty list would mark every archive file older than the
			// cutoff as unreferenced.
			if (photos_guids.size() > 0) {
				Collection<File> archive = UtilStoredFiles.getAllPhotosArchive(cntx);
				if (archive != null) {
					for (File f : archive) {
						found = false;
						for (String guid : photos_guids) {
							if (!AppUtil.isEmpty(guid)) {
								if (f.getName().replace(".jpg", "").equals(guid)) {
									found = true;
									break;
								}
							}
						}
						if (!found) {
							// unreferenced files are removed once older than 30 days
							boolean old = f.lastModified() < new Date().getTime() - 30L * 24 * 60 * 60 * 1000;
							if (old) {
								UtilStoredFiles.deletePhotoArchive(cntx, f.getName().replace(".jpg", ""));
							}
						}
					}
				}
			}
			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String unused) {
		}
	}

	/**
	 * Video counterpart, with the same guards and age rule applied to videos_archive.
	 */
	public static class DeleteRedundantVideos extends AsyncTask<String, String, String> {

		ArrayList<String> videos_guids;
		ActBase cntx;

		public DeleteRedundantVideos(ArrayList<String> videos_guids, ActBase cntx) {
			this.videos_guids = videos_guids;
			this.cntx = cntx;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			boolean found = false;
			if (videos_guids.size() > 0) {
				Collection<File> archive = UtilStoredFiles.getAllVideosArchive(cntx);
				if (archive != null) {
					for (File f : archive) {
						found = false;
						// Each archive file takes at most one pass over videos_guids, and the
						// break stops at the first match.
						for (String guid : videos_guids) {
							if (!AppUtil.isEmpty(guid)) {
								if (f.getName().replace(".mp4", "").equals(guid)) {
									found = true;
									break;
								}
							}
						}
						if (!found) {
							// unreferenced files are removed once older than 30 days
							boolean old = f.lastModified() < new Date().getTime() - 30L * 24 * 60 * 60 * 1000;
							if (old) {
								UtilStoredFiles.deleteVideoArchive(cntx, f.getName().replace(".mp4", ""));
							}
						}
					}
				}
			}
			return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String unused) {
		}
	}

}
