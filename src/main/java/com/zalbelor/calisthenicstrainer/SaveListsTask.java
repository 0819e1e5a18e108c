/*
 * Saves the app's lists through Globals on a background thread while a non-cancelable progress
 * dialog showing the given message is on screen. Once saving is done, the task dismisses the
 * dialog and calls back the context, which must implement SaveListsTaskListener.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class SaveListsTask extends AsyncTask<Integer, Integer, Integer> {

	Context mContext;
	ProgressDialog pDialog;
	String mMessage;

	public interface SaveListsTaskListener {
		public void onFinishSaveListsTask();
	}

	public SaveListsTask(Context context, String message) {
		mContext = context;
		mMessage = message;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(mMessage);
		pDialog.setIndeterminate(false);
		// Neither the back key nor a touch outside closes the dialog, so the user waits until
		// saving ends.
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	@Override
	protected Integer doInBackground(Integer... arg0) {
		Globals.getInstance().saveLists(mContext);
		return 1;
	}

	@Override
	protected void onPostExecute(Integer i) {
		super.onPostExecute(i);
		// The dialog is dismissed before the callback; the cast that follows throws
		// ClassCastException when the context does not implement SaveListsTaskListener.
		pDialog.dismiss();
		((SaveListsTaskListener) mContext).onFinishSaveListsTask();
	}
}
