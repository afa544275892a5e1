/*
 * Reads this process's logcat dump off the main thread and forwards it through a chooser, with the
 * recipients, subject and body taken from the starting intent. onCreate shows a non-cancelable
 * progress dialog and starts CollectLogTask. Its onPostExecute builds the send intent, dismisses
 * the dialog and finishes the activity.
 */
package com.zaltevel.activenotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Started with action SEND_LOG and the e-mail extras: reads this process's log and hands it to
 * the e-mail app, appended to the EXTRA_TEXT body, with the intent action given in
 * EXTRA_SEND_INTENT_ACTION.
 */
public class SendLogActivity extends Activity {
	private static final String TAG = "SendLogActivity";

	public static final String EXTRA_SEND_INTENT_ACTION = "com.zaltevel.activenotifications.intent.extra.SEND_INTENT_ACTION";

	// keeps the send intent below the binder transaction limit
	private static final int MAX_LOG_LENGTH = 100000;

	/**
	 * Shown in onCreate and dismissed only in onPostExecute, so it covers the whole collection.
	 */
	private MaterialDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mProgressDialog = new MaterialDialog.Builder(this)
				.content(R.string.settings_part_send_log_collecting)
				.progress(true, 0)
				.cancelable(false)
				.show();

		new CollectLogTask().execute();
	}// end: onCreate

	/**
	 * Runs logcat with -d so it dumps the buffer and exits, letting readLine reach end of stream;
	 * on API 24 and up --pid limits the dump to this process.
	 */
	private static String collectLog() {
		StringBuilder log = new StringBuilder();
		ArrayList<String> command = new ArrayList<String>();
		command.add("logcat");
		command.add("-d");
		command.add("-v");
		command.add("time");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			command.add("--pid=" + Process.myPid());
		}
		try {
			java.lang.Process process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
			// send what was read so far
			Log.e(TAG, "Can't read log: " + e.getMessage());
		}
		// Keeps the newest part: a 150000-character log loses its first 50000 characters.
		if (log.length() > MAX_LOG_LENGTH) {
			log.delete(0, log.length() - MAX_LOG_LENGTH);
		}
		return log.toString();
	}// end: collectLog

	private class CollectLogTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return collectLog();
		}

		@Override
		protected void onPostExecute(String log) {
			Intent data = getIntent();
			Intent sendIntent = new Intent(data.getStringExtra(EXTRA_SEND_INTENT_ACTION));
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, data.getStringArrayExtra(Intent.EXTRA_EMAIL));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, data.getStringExtra(Intent.EXTRA_SUBJECT));
			// A missing EXTRA_TEXT is concatenated as the text "null" ahead of the log.
			sendIntent.putExtra(Intent.EXTRA_TEXT, data.getStringExtra(Intent.EXTRA_TEXT) + "\n\n" + log);

			startActivity(Intent.createChooser(sendIntent,
					getString(R.string.send_logs_email_intent_title)));

			mProgressDialog.dismiss();
			finish();
		}
	}// end: private class
}
