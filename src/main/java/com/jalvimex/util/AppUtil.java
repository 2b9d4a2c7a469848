package com.jalvimex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.jalvimex.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static helpers shared by the screens, models and DB managers.
 *
 * Dates: in memory a date is kept in the service form "/Date(ms)/" ("/Date()/" = no date); in
 * the database as text "dd/MM/yyyy HH:mm:ss ZZZZZ", which DBManager.getDateTime reads back to
 * the service form.
 */
public class AppUtil {

	/**
	 * The last dialog opened by showCustomDialog; the callers dismiss it through this field.
	 */
	public static Dialog dialog;

	private static final String DB_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss ZZZZZ";
	private static final Pattern MILLIS = Pattern.compile("^-?\\d+");

	// ---------------------------------------------------------------- testi

	public static boolean isEmptyString(CharSequence s) {
		return s == null || s.toString().trim().length() == 0;
	}

	public static boolean isEmptyString(String s) {
		return isEmptyString((CharSequence) s);
	}

	/**
	 * A number counts as empty when it is 0 (never set) or not a number.
	 */
	public static boolean isEmptyString(double d) {
		return d == 0 || Double.isNaN(d);
	}

	public static boolean isEmpty(String s) {
		return isEmptyString(s);
	}

	public static boolean isValidEmail(CharSequence email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when the value is a web link (http/https), which is opened as an attachment.
	 */
	public static boolean ValidateLink(String value) {
		return value != null && URLUtil.isNetworkUrl(value.trim());
	}

	// ---------------------------------------------------------------- date

	/**
	 * The "no date" value; formatStringDateForService turns it into "/Date()/".
	 */
	public static String nullDateVal() {
		return "";
	}

	/**
	 * Wraps a millisecond text as "/Date(ms)/"; a value already wrapped is kept, null gives the
	 * "no date" form "/Date()/".
	 */
	public static String formatStringDateForService(String date) {
		if (date == null) date = nullDateVal();
		if (date.contains("Date(")) return date;
		return "/Date(" + date.trim() + ")/";
	}

	/**
	 * True for null, blank, nullDateVal() and the wrapped "/Date()/"; accepts both the inner text
	 * and the whole field.
	 */
	public static boolean dateIsNull(String date) {
		return isEmptyString(date) || date.equals(nullDateVal()) || date.equals(formatStringDateForService(nullDateVal()));
	}

	/**
	 * Milliseconds of a "/Date(ms)/" or bare "ms" text (a trailing zone offset is ignored); null
	 * when there is no date.
	 */
	private static Long millis(String date) {
		if (date == null) return null;
		String inner = date;
		int start = date.indexOf("Date(");
		if (start >= 0) {
			int end = date.indexOf(')', start);
			inner = end < 0 ? date.substring(start + 5) : date.substring(start + 5, end);
		}
		Matcher m = MILLIS.matcher(inner.trim());
		return m.find() ? Long.valueOf(m.group()) : null;
	}

	public static long getMillisFromStringDate(String date) {
		Long ms = millis(date);
		return ms == null ? 0 : ms;
	}

	/**
	 * Service/millisecond text to the database text; null when there is no date (so that
	 * "DATE_DELETED IS NULL" holds).
	 */
	public static String dbDateTime(String date) {
		Long ms = millis(date);
		if (ms == null) return null;
		return new SimpleDateFormat(DB_DATE_FORMAT).format(new Date(ms));
	}

	public static boolean isThisDateValid(String date, String pattern) {
		if (date == null) return false;
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);
		try {
			sdf.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * True when the day (month 1-12) is before today.
	 */
	public static boolean dateIsPast(String year, String month, String day) {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()) - 1, Integer.parseInt(day.trim()));
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return date.before(today);
	}

	/**
	 * Whole days between the two dates, whichever comes first.
	 */
	public static long getDifferenceDays(Date d1, Date d2) {
		return TimeUnit.MILLISECONDS.toDays(Math.abs(d2.getTime() - d1.getTime()));
	}

	// ---------------------------------------------------------------- compressione (GZIP, UTF-8)

	public static byte[] compress(String text) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(text.getBytes("UTF-8"));
		gz.close();
		return bos.toByteArray();
	}

	public static String decompress(byte[] data) throws IOException {
		GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = gz.read(buf)) > 0) bos.write(buf, 0, n);
		gz.close();
		return new String(bos.toByteArray(), "UTF-8");
	}

	// ---------------------------------------------------------------- password

	/**
	 * The form in which the login password is kept in the preferences: a random salt and the
	 * PBKDF2 hash of the password with it, both Base64, as "salt:hash".
	 */
	public static String hashPassword(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(pbkdf2(password, salt), Base64.NO_WRAP);
	}

	/**
	 * True when password is the one that hashPassword turned into stored.
	 */
	public static boolean matchesPassword(String password, String stored) {
		String[] parts = stored.split(":");
		return parts.length == 2 && MessageDigest.isEqual(pbkdf2(password, Base64.decode(parts[0], Base64.NO_WRAP)), Base64.decode(parts[1], Base64.NO_WRAP));
	}

	private static byte[] pbkdf2(String password, byte[] salt) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- rete, dispositivo, versioni

	public static boolean isOnLine(Context ctx) {
		if (ctx == null) return false;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Great-circle distance; unit 'K' kilometres, 'N' nautical miles, otherwise statute miles.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double theta = Math.toRadians(lon1 - lon2);
		double r1 = Math.toRadians(lat1);
		double r2 = Math.toRadians(lat2);
		double cos = Math.sin(r1) * Math.sin(r2) + Math.cos(r1) * Math.cos(r2) * Math.cos(theta);
		double miles = Math.toDegrees(Math.acos(Math.min(1, Math.max(-1, cos)))) * 60 * 1.1515;
		if (unit == 'K') return miles * 1.609344;
		if (unit == 'N') return miles * 0.8684;
		return miles;
	}

	public static int dpToPx(int dp, Context ctx) {
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	/**
	 * versionCode of the package, 0 when it cannot be read.
	 */
	public static int getAppVersion(PackageManager pm, String packageName) {
		try {
			return pm.getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Version label for the screens, e.g. "v1.2 (34)": versionName and/or versionCode.
	 */
	public static String getNameVersion(PackageManager pm, String packageName, boolean withName, boolean withCode) {
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			String ret = withName ? "v" + pi.versionName : "";
			if (withCode) ret += withName ? " (" + pi.versionCode + ")" : String.valueOf(pi.versionCode);
			return ret;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- foto e video sul server

	/**
	 * Templates for String.format(url, guid[0], guid[1], guid[2:]), as the files are downloaded by
	 * UtilStoredFiles.
	 */
	public static String getPhotoUrl(Context ctx) {
		return AppConfiguration.base_url(ctx) + "OtherContents/Photos/%s/%s/%s.jpg";
	}

	public static String getPhotoUrlPNG(Context ctx) {
		return AppConfiguration.base_url(ctx) + "OtherContents/Photos/%s/%s/%s.png";
	}

	/**
	 * The thumbnail is uploaded next to its video as <guid>.jpg.
	 */
	public static String getVideoThumbUrl(Context ctx) {
		return AppConfiguration.base_url(ctx) + "OtherContents/Videos/%s/%s/%s.jpg";
	}

	// ---------------------------------------------------------------- dialoghi

	/**
	 * Shows a dialog with the given content and title and keeps it in AppUtil.dialog.
	 */
	public static Dialog showCustomDialog(Context ctx, int layoutRes, int titleRes) {
		Dialog d = new Dialog(ctx);
		d.setContentView(layoutRes);
		d.setTitle(titleRes);
		d.show();
		dialog = d;
		return d;
	}

	/**
	 * OK/Annulla dialog; without a cancel listener Annulla only closes it. It cannot be dismissed
	 * otherwise.
	 */
	public static void showNormalDialog(Context ctx, String message, String title, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.label_ok, ok)
				.setNegativeButton(R.string.label_annulla, cancel)
				.show();
	}

	public static void showFatalErrorDialog(Activity act, String message) {
		new AlertDialog.Builder(act)
				.setTitle(R.string.Attenzione)
				.setMessage(message)
				.setPositiveButton(R.string.label_ok, null)
				.show();
	}

	/**
	 * Error alert; with finish the activity is closed on OK.
	 */
	public static void showErrorAlert(final Activity act, String message, final boolean finish) {
		new AlertDialog.Builder(act)
				.setTitle(R.string.Attenzione)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (finish) act.finish();
					}
				})
				.show();
	}

	/**
	 * "New version" alert; the caller decides in the listener whether to go on (force = false).
	 */
	public static void showUpgradeDialog(Activity act, boolean force, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(act)
				.setTitle(R.string.Attenzione)
				.setMessage(R.string.label_new_version)
				.setCancelable(false)
				.setPositiveButton(R.string.label_ok, listener)
				.show();
	}

	// ---------------------------------------------------------------- tastiera

	public static void hideKeyboard(Activity act) {
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		CloseKeyboard(act);
	}

	public static void CloseKeyboard(Activity act) {
		View v = act.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (v != null && imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showKeyboard(Activity act) {
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	// ---------------------------------------------------------------- liste dentro uno ScrollView

	/**
	 * Sets the list height to the sum of its rows, so that it shows all of them.
	 */
	public static void getListViewSize(ListView listView) {
		setListViewHeightBasedOnItems(listView, 0);
	}

	/**
	 * Sets the list height to its rows plus extra pixels (room for the rows added later).
	 */
	public static void setListViewHeightBasedOnItems(final ListView listView, final int extra) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) return;
		if (listView.getWidth() == 0) {
			// Not laid out yet (onCreate): the rows are measured once the list has its width.
			listView.post(new Runnable() {
				@Override
				public void run() {
					if (listView.getWidth() > 0) setListViewHeightBasedOnItems(listView, extra);
				}
			});
			return;
		}
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			row.measure(width, View.MeasureSpec.UNSPECIFIED);
			height += row.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1) + extra;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Height of an expandable list inside a ScrollView, measured as it will be once the clicked
	 * group has toggled.
	 */
	public static void setListViewHeight(ExpandableListView listView, int group) {
		ExpandableListAdapter adapter = listView.getExpandableListAdapter();
		if (adapter == null) return;
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
		int height = 0;
		int rows = 0;
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			View groupView = adapter.getGroupView(i, false, null, listView);
			groupView.measure(width, View.MeasureSpec.UNSPECIFIED);
			height += groupView.getMeasuredHeight();
			rows++;
			if (listView.isGroupExpanded(i) != (i == group)) {
				for (int j = 0; j < adapter.getChildrenCount(i); j++) {
					View child = adapter.getChildView(i, j, false, null, listView);
					child.measure(width, View.MeasureSpec.UNSPECIFIED);
					height += child.getMeasuredHeight();
					rows++;
				}
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(0, rows - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	// ---------------------------------------------------------------- firma

	/**
	 * Downloads a signature image and shows it on the pad (read-only signature of ActFirma).
	 */
	public static class DownloadSignatureTask extends AsyncTask<String, Void, Bitmap> {

		private final SignaturePad pad;

		public DownloadSignatureTask(SignaturePad pad, Activity act) {
			this.pad = pad;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				InputStream in = new URL(urls[0]).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				AppLog.e("AppUtil", "Firma non scaricata: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) pad.setSignatureBitmap(bitmap);
		}
	}
}
