/*
 * Steps of the PIN screen once an entry has been mapped to a bucket id. getRunnableForBucketId
 * either moves on for the current bucket (ad holder activity or a forwarded next intent) or
 * switches bucket. In both cases it returns a runnable that finishes the screen or restarts from
 * the launcher. persistBreakInReport then records the attempt through BreakInManager together with
 * that runnable, or runs the runnable directly when there is no manager. errorVibrate vibrates for
 * VIBRATE_LENGTH_MILLIS.
 */
package com.allero.privatebrowser.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.BreakInManager;
import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.activity.AdHolderActivity;
import com.allero.privatebrowser.activity.GalleryListActivity;
import com.allero.privatebrowser.activity.LauncherActivity;
import com.allero.privatebrowser.model.BreakInReport;

import timber.log.Timber;

public class LockScreenUtils
{
	public static final String TAG = LockScreenUtils.class.getName();


	public static final int VIBRATE_LENGTH_MILLIS = 250;

	public static void addBreakInCameraFragment(Activity activity)
	{
	}

	public static BreakInManager onAttachFragment(final Activity activity, final Fragment fragment)
	{
		return null;
	}

	public static void errorVibrate(Context context)
	{

		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_LENGTH_MILLIS);
	}

	/**
	 * Side effects happen immediately: the ad manager is notified, and either the next activity is
	 * started or the bucket is changed. Only finishing or restarting is deferred to the returned
	 * runnable.
	 */
	public static Runnable getRunnableForBucketId(final BreakInManager breakInManager, String pin, String bucketId, final Activity activity)
	{
		Runnable runnableToRun;
		// Runs on both the matching and the switching path.
		Application.getAdManager().appLoaded();
		// bucket id matches the current one, continue to the next screen
		if (bucketId.equals(Application.getBucketId()))
		{
			// Set here, but cleared again below when the interstitial path is taken.
			Application.getInstance().setAppRatingNeedsToBeShown(true);

			if (Application.getAdManager().shouldShowInterstitialOnLoad())
			{
				// show ad activity, then bring up regular activity
				Intent nextIntent = new Intent(activity, AdHolderActivity.class);
				// Copies this intent's extras, if it has any, so AdHolderActivity can receive any next_intent.
				nextIntent.putExtras(activity.getIntent());
				activity.startActivity(nextIntent);
				// Marks the on-load interstitial as used after AdHolderActivity has been started.
				Application.getAdManager().onloadInterstitialAdLoaded();
				Application.getInstance().setAppRatingNeedsToBeShown(false);
			}
			else
			{
				// show regular activity
				if (activity.getIntent().getExtras() != null && activity.getIntent().getExtras().get(Constants.NEXT_INTENT) != null)
				{
					Intent nextIntent = (Intent) activity.getIntent().getExtras().get(Constants.NEXT_INTENT);
					// The forwarded intent is started only if it resolves to an activity in this
					// package, so NEXT_INTENT cannot launch another app's activity.
					ComponentName target = nextIntent.resolveActivity(activity.getPackageManager());
					if (target != null && activity.getPackageName().equals(target.getPackageName()))
					{
						// Clears just the four URI grant bits and keeps every other flag, so
						// starting the intent passes along no URI permission grants.
						nextIntent.setFlags(nextIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
								| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
								| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
						activity.startActivity(nextIntent);
					}
					else
					{
						Timber.e("next intent does not resolve to an activity of this app");
					}
				}
			}

			// Deferred until called: shuts down the break-in manager if present, then returns
			// RESULT_OK and finishes.
			runnableToRun = new Runnable()
			{
				@Override
				public void run()
				{
					Timber.d("finishing PinPromptActivityOld");
					if (breakInManager != null)
					{
						breakInManager.shutdown();
					}
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			};
		}
		// otherwise set the bucket id to the selected bucket and return to launcher
		else
		{
			// Stored at once, not inside the runnable, so the bucket changes even if the runnable
			// is never run.
			Application.getInstance().setBucketId(bucketId);
			runnableToRun = new Runnable()
			{
				@Override
				public void run()
				{
					if (breakInManager != null)
					{
						breakInManager.shutdown();
					}
					Timber.d("clearing top, starting new activity");
					Intent nextIntent = new Intent(activity, LauncherActivity.class);
					// CLEAR_TOP removes activities above an existing LauncherActivity in the task;
					// GalleryListActivity travels as the NEXT_INTENT extra.
					nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					nextIntent.putExtra(Constants.NEXT_INTENT, new Intent(activity, GalleryListActivity.class));
					activity.startActivity(nextIntent);
				}
			};
		}
		return runnableToRun;
	}

	/**
	 * Main albums bucket maps to SUCCESS and the decoy bucket to DECOY. Anything else, including
	 * null, maps to FAIL, since equals is called on the constant.
	 */
	public static void persistBreakInReport(String bucketId, final Runnable runnableToRun, BreakInManager breakInManager)
	{
		if (null != breakInManager)
		{
			BreakInReport.Type type = BreakInReport.Type.FAIL;
			if (Application.ALBUMS_BUCKET.equals(bucketId))
			{
				type = BreakInReport.Type.SUCCESS;
			}
			else if (Application.ALBUMS_DECOY_BUCKET.equals(bucketId))
			{
				type = BreakInReport.Type.DECOY;
			}
			breakInManager.persist(type, runnableToRun);
		}
		else
		{
			Timber.e("break in manager was null");
			// Without a manager, the runnable runs directly on the caller's thread so navigation
			// still happens.
			if (runnableToRun != null)
			{
				runnableToRun.run();
			}
		}
	}
}
