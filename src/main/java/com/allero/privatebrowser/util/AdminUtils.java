/*
 * Developer diagnostics helpers. fillDisk starts an AsyncTask that writes zero-filled temp files
 * into the app's files directory until a write fails, showing the running byte count in a progress
 * dialog. sendDiagnosticInfo builds a text report of device, disk, locale, display and
 * file-listing details. It also copies the SimpleNoSQL database file to a path from
 * getDbOutputFile and sends both through an ACTION_SEND activity for result.
 * handleFinishDiagnosticRequest deletes that same copy, so it belongs in the result handling for
 * SEND_DIAGNOSTIC_REQUEST_CODE.
 */
package com.allero.privatebrowser.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.colintmiller.simplenosql.db.SimpleNoSQLDBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class AdminUtils
{

	public static final String TAG = AdminUtils.class.getName();

	/**
	 * Request code given to startActivityForResult in sendDiagnosticInfo, so onActivityResult can
	 * tell when to call handleFinishDiagnosticRequest.
	 */
	public static final int SEND_DIAGNOSTIC_REQUEST_CODE = 6001;

	/**
	 * Sizes are logged in whole MB for the non-external root path. The task must be started from
	 * the UI thread, because onPreExecute shows a dialog.
	 */
	public static void fillDisk(Context context)
	{
		Timber.v("total space: " + DiskUtils.totalSpace(false));
		Timber.v("start free disk space: " + DiskUtils.freeSpace(false));
		new FillDiskTask(context).execute(null, null, null);
	}

	public static class FillDiskTask extends AsyncTask<Void, Long, Boolean>
	{

		/**
		 * Each temp file gets exactly one write of this many zero bytes, about 9.5 MiB (10,000,000
		 * / 1,048,576).
		 */
		public static final int BUFFER_SIZE = 10000000;
		Context context;
		private ProgressDialog progressDialog;


		public FillDiskTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			// Indeterminate, cancelable dialog created on the UI thread; onProgressUpdate and
			// onPostExecute both rely on it being set here.
			progressDialog = ProgressDialog.show(context, "filling disk space...", null, true, true);
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{

			File directory = context.getFilesDir();
			File tmpFile;
			long completedBytes = 0;
			try
			{

				// keeps writing temp files until the disk is full
				while (true)
				{
					// Each pass creates a new uniquely named file, so earlier files remain on
					// disk. The loop ends only when creating, writing or closing a file throws an
					// IOException.
					tmpFile = File.createTempFile("fill-", ".tmp", directory);

					FileOutputStream fos = new FileOutputStream(tmpFile);
					try
					{
						fos.write(new byte[BUFFER_SIZE]);
						fos.flush();
					}
					finally
					{
						// Closing in finally releases the stream even when the write throws and
						// the exception leaves the loop.
						fos.close();
					}
					// Counted only after a full write succeeds, so after three files the dialog
					// shows 30000000. A file whose write failed is not counted.
					completedBytes += BUFFER_SIZE;
					publishProgress(completedBytes);
				}
			}
			catch (IOException e)
			{
				Timber.e(e);
			}

			// Always true, since a write failure is the expected way out. The written files are
			// left in place.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean)
		{
			progressDialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(Long... values)
		{
			progressDialog.setMessage("bytes written: " + values[0]);
		}
	}

	public static void sendDiagnosticInfo(Activity activity)
	{
		StringBuilder builder = new StringBuilder();

		builder.append("SDK INT: ").append(Build.VERSION.SDK_INT).append('\n');
		builder.append("MAKE: ").append(Build.MANUFACTURER).append('\n');
		builder.append("MODEL: ").append(Build.MODEL).append('\n');
		// DiskUtils reports whole megabytes for the non-external root path, hence the MBs suffix.
		builder.append("DISK SIZE: ").append(DiskUtils.totalSpace(false)).append("MBs").append('\n');
		builder.append("DISK AVAILABLE: ").append(DiskUtils.freeSpace(false)).append("MBs").append('\n');
		builder.append("REGION: ").append(System.getProperty("user.country")).append('\n');
		builder.append("LANGUAGE: ").append(System.getProperty("user.language")).append('\n');
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		builder.append("DISPLAY: ").append(dm.widthPixels).append("x").append(dm.heightPixels).append('\n');
		builder.append("SCREEN SIZE: ").append(UiUtils.getSizeName(activity)).append('\n');
		builder.append("SCREEN DENSITY: ").append(UiUtils.getDensityName(activity)).append('\n');

		builder.append("FILES IN: ").append(activity.getFilesDir().getAbsolutePath()).append('\n');
		// Recursive listing of every file under the files directory; the null extension filter
		// matches all files.
		Iterator<File> files = FileUtils.iterateFiles(activity.getFilesDir(), null, true);
		while (files != null && files.hasNext())
		{
			File next = files.next();
			builder.append(next.getAbsolutePath()).append('\n');
		}

		Timber.i(builder.toString());

		// copy db
		File dbFile = activity.getDatabasePath(SimpleNoSQLDBHelper.DATABASE_NAME);
		// Same path that handleFinishDiagnosticRequest later deletes.
		File outputFile = getDbOutputFile(activity);
		FileOutputStream outputStream = null;
		FileInputStream inputStream = null;
		// A copy failure is only logged, so the email is still offered, possibly with a missing,
		// empty or partial attachment.
		try
		{
			outputStream = new FileOutputStream(outputFile);
			inputStream = new FileInputStream(dbFile);
			IOUtils.copy(inputStream, outputStream);
		}
		catch (IOException e)
		{
			Timber.e(e);
		}
		finally
		{
			// closeQuietly accepts null, which covers an open that failed before its stream was
			// assigned.
			IOUtils.closeQuietly(outputStream);
			IOUtils.closeQuietly(inputStream);
		}


		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/octet-stream");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"diagnostics@example.com", "support@example.com"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Private Photo Vault diagnostic email");
		intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
		try
		{
			// If no app handles ACTION_SEND, the error is only logged and the copied file stays
			// until handleFinishDiagnosticRequest runs.
			activity.startActivityForResult(intent, SEND_DIAGNOSTIC_REQUEST_CODE);
		}
		catch (ActivityNotFoundException e)
		{
			Timber.e(e);
		}
	}

	public static void handleFinishDiagnosticRequest(Context context)
	{
		File dbFile = getDbOutputFile(context);

		try
		{
			Timber.i("deleting: " + dbFile.getAbsolutePath());
			// The boolean result is ignored, so a missing file passes silently.
			dbFile.delete();
		}
		catch (Exception e)
		{
			Timber.e(e);
		}
	}

	@NonNull
	private static File getDbOutputFile(Context context)
	{
		return new File(context.getExternalCacheDir(), SimpleNoSQLDBHelper.DATABASE_NAME);
	}

}
