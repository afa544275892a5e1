/*
 * Backs up the app's default shared preferences XML to a fixed file on external storage and
 * restores it from there, each on an AsyncTask whose result string is shown as a toast. Export
 * copies the raw preferences file byte for byte. Import parses the backup with DOM and writes each
 * typed entry through a SharedPreferences editor. The constructor must run before either task,
 * because it fills the static paths that copyFile and the tasks read, and it creates the backup
 * folder. A successful import keeps the premium flags from before the import, then schedules
 * SettingsActivity and kills the process so the app restarts with the new values.
 */
package com.zaltevel.activenotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Imports or exports the settings to/from the SD card.
 */
public class ImportExportSettings {
	private static final String TAG = "ImportExportActivity";

	private Context mContext;
	/**
	 * Static, so every new instance overwrites these values and all instances share the paths of
	 * the most recent context.
	 */
	private static String PACKAGE_NAME, PREFS_NAME;
	private static File prefsFile, backupPrefsFile;

	/**
	 * Constructor.
	 * @param context Application context.
	 */
	public ImportExportSettings(Context context) {
		mContext = context;
		PACKAGE_NAME = mContext.getPackageName();
		PREFS_NAME = PACKAGE_NAME+"_preferences";
		
		// Default shared preferences file, the one PreferenceManager.getDefaultSharedPreferences
		// writes. For package p the path is <app data dir>/shared_prefs/p_preferences.xml.
		prefsFile = new File(mContext.getApplicationInfo().dataDir, "shared_prefs/" + PREFS_NAME + ".xml");
		// Export and import both use this one fixed backup path in a folder at the root of
		// external storage.
		backupPrefsFile = new File(Environment.getExternalStorageDirectory()+"/DynamicNotifications", "DN_settings_backup.xml");
		
		File root = Environment.getExternalStorageDirectory();
        File file = new File(root.getAbsolutePath()+"/DynamicNotifications");
		// Creates the folder so that the FileOutputStream in copyFile can create the backup file
		// inside it.
		file.mkdirs();
	}

	/**
	 * Starts the export process.
	 */
	public void doExport() {
		new ExportTask().execute(backupPrefsFile);
	}

	/**
	 * Starts the import process.
	 */
	public void doImport() {
		// Checked before starting the task, so a missing backup gets its own message instead of
		// the generic import failure text.
		if ( ! backupPrefsFile.exists()) {
			Toast.makeText(mContext, mContext.getString(R.string.import_export_err_file_not_found), Toast.LENGTH_LONG).show();
		}
		else {
			new ImportTask().execute(backupPrefsFile);
		}
	}

	/**
	 * Copies XML preferences file to the SD card.
	 * @param src Source (preferences) file.
	 * @param dst Destination (backup) file.
	 * @throws IOException If export failed.
	 */
	private static void copyFile(File src, File dst) throws IOException {
		boolean success = false;
		InputStream in = null;
		OutputStream out = null;
		
		try {
			try {
				in = new FileInputStream(src);
			} catch (IOException ex) {
				throw ex;
			}
			
			try {
				out = new FileOutputStream(dst);
			} catch (IOException ex) {
				throw ex;
			}

			byte[] buf = new byte[10240];
			int len;
			// Copies in 10 KB chunks until read returns -1 at end of file.
			while ((len = in.read(buf))>0) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			// Nulling the stream after a successful close keeps the finally block from closing it
			// a second time.
			out = null;
			success = true;
		} finally {
			if (in != null) { 
				try {
					in.close();
				} catch (Exception e) {}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {}
			}
			// If any step threw, success stays false and the partial or empty backup is deleted,
			// so a failed export leaves no truncated file. The exception still reaches ExportTask.
			if ( ! success) {
				dst.delete();
			}
		}
	}
	
	/**
	 * Copies settings from the XML backup file back into the shared preferences,
	 * keeping the current premium state, and restarts the app on success.
	 */
	private class ImportTask extends AsyncTask<File, String, String> {
		private boolean importSuccessful;
		
		@Override
		protected String doInBackground(File... file) {
			importSuccessful = false;
			
			// The premium flags are read before the import and written back after the commit, so
			// values in the backup cannot replace them.
			boolean isPremiumStandalone = Preferences.getInstance(mContext).getIsPremiumStandalone();
			boolean isPremiumIAP = Preferences.getInstance(mContext).getIsPremiumIAP();
			boolean isPremiumAmazon = Preferences.getInstance(mContext).getIsPremiumAmazon();
			
			File backupPrefsFile = file[0];
            
            try (InputStream fis = new FileInputStream(backupPrefsFile)) {
            	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // Reject DOCTYPE declarations where the parser supports it
                try {
                	docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                	// Feature not supported by this parser
                }
                DocumentBuilder docBuilder = null;
                docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(fis);
                Element root = doc.getDocumentElement();
                
                // Walks only the direct children of the root element, and whitespace text nodes
                // fail the element check. A string entry takes its text content, while the other
                // three types take the value attribute. Any other tag is skipped. The editor is
                // never cleared, so keys missing from the backup keep their current values.
                for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                	if (node.getNodeType() == Node.ELEMENT_NODE) {
			            Element el = (Element) node;
			            String etag = el.getNodeName();
			            String name = el.getAttribute("name");
			            if (etag.equals("string")) {
			            	String value = el.getTextContent();
			            	editor.putString(name, value);
			            } else if (etag.equals("boolean")) {
			            	// Any attribute value other than exactly "true" becomes false.
			            	boolean value = el.getAttribute("value").equals("true"); 
			            	editor.putBoolean(name, value);
			            } else if (etag.equals("float")) {
			            	float value = Float.valueOf(el.getAttribute("value"));
			            	editor.putFloat(name, value);
			            } else if (etag.equals("int")) {
			            	int value = Integer.valueOf(el.getAttribute("value"));
			            	editor.putInt(name, value);
			            }
			        }
                }
                
                editor.commit();
                
                // Set only after the commit, so onPostExecute restarts the app only when parsing
                // and writing all succeeded.
                importSuccessful = true;
            } catch (FileNotFoundException e) {
            	Log.e(TAG, e.getMessage());
            	return mContext.getString(R.string.import_export_err_import_failed, e.getMessage());
			} catch (ParserConfigurationException e) {
				Log.e(TAG, e.getMessage());
            	return mContext.getString(R.string.import_export_err_import_failed, e.getMessage());
			} catch (SAXException e) {
				Log.e(TAG, e.getMessage());
				return mContext.getString(R.string.import_export_err_import_failed, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
            	return mContext.getString(R.string.import_export_err_import_failed, e.getMessage());
			}

    		Preferences.getInstance(mContext).setIsPremiumStandalone(isPremiumStandalone);
    		Preferences.getInstance(mContext).setIsPremium(isPremiumIAP);
    		Preferences.getInstance(mContext).setIsPremiumAmazon(isPremiumAmazon);
    		// Disable lockscreen security (without confirmation)
    		Preferences.getInstance(mContext).setLockscreenSecurity("none");
    		
			return mContext.getString(R.string.import_export_err_import_success);
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
			
			if(importSuccessful) {
				// Schedule app to start in 2.5 seconds
				AlarmManager alm = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
				// The alarm fires at 2500 ms, after the process is killed at 2000 ms, so
				// SettingsActivity opens in a fresh process that reads the imported preferences.
				alm.set(AlarmManager.RTC, System.currentTimeMillis() + 2500, PendingIntent.getActivity(mContext, 0, new Intent(mContext, SettingsActivity.class), 0));
				
				// Kill the process after 2 seconds
				Handler mCloseAppHandler = new Handler();
				mCloseAppHandler.postDelayed(new Runnable() {
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}, 2000);
			}
		}
	}

	private class ExportTask extends AsyncTask<File, String, String> {
		@Override
		protected String doInBackground(File... file) {
			File backupPrefsFile = file[0];
			
			try {
				// Copies the raw XML file, so the backup is in the same format that ImportTask
				// parses back.
				copyFile(prefsFile, backupPrefsFile);
            	return mContext.getString(R.string.import_export_err_export_success);
			} catch (IOException e) {
            	return mContext.getString(R.string.import_export_err_export_failed, e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
		}		
	}
}
