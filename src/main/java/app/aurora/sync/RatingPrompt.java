/*
 * Counts app launches in the "apprater" store and decides when to ask for an in-app review through
 * the Play review API; it also shows two notification dialogs at most once each.
 * maybeShowRatingPrompt bumps the launch count, records the first-launch time, and once both
 * thresholds are met requests the review and sets dontshowagain, so the request happens once. The
 * review request is asynchronous: launchReviewFlow runs when the request task completes. Each
 * dialog sets its own flag after being shown, so a later call returns without showing it.
 */
package app.aurora.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.evlalor.myauroraforecastpro.R;

public class RatingPrompt {

	private static boolean reviewRequested = false;

	public static void maybeShowRatingPrompt(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		boolean dontShow = prefs.getBoolean("dontshowagain", false);
		boolean proDialog = prefs.getBoolean("pro_dialog", false);
		prefs.getBoolean("pro_found_dialog", false);
		prefs.getBoolean("new_report_dialog", false);
		SharedPreferences.Editor editor = prefs.edit();
		// Counts this launch before checking the threshold; for example a stored 4 becomes 5,
		// which meets the launch condition on this same call.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no launch has been recorded, so this first call starts the four-day
		// window at the current time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		if (proDialog) {
			try {
				prefs.getBoolean("has_shown_new_pro_dialog", false);
			} catch (Exception ext) {
				ext.printStackTrace();
			}
		}
		// Ask for a review after 5 launches and at least 4 days since the first launch
		if (launch_count >= 5 && !dontShow && System.currentTimeMillis() >= date_firstLaunch + (4 * 24 * 60 * 60 * 1000)) {
			requestInAppReview(activity, editor);
			// Set whether or not the review flow succeeds, so the request is never repeated.
			editor.putBoolean("dontshowagain", true);
		}
		// commit writes synchronously, so the new count and flags are on disk before the method
		// returns.
		editor.commit();
	}

	public static long getFirstLaunchSeconds(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Converts the stored milliseconds to seconds; returns 0 if no launch has been recorded.
		return prefs.getLong("date_firstlaunch", 0) / 1000;
	}

	private static void launchReviewFlow(ReviewManager manager, Activity activity, Task<ReviewInfo> task) {
		try {
			// The flow is launched only when requestReviewFlow succeeded; a failed request is
			// ignored.
			if (task.isSuccessful()) {
				ReviewInfo reviewInfo = task.getResult();
				manager.launchReviewFlow(activity, reviewInfo);
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	public static void markReviewRequested() {
		reviewRequested = true;
	}

	public static boolean isRatingPromptBlocked(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		long launch_count = prefs.getLong("launch_count", 0);
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		boolean hasForecast = ForecastRepository.getDailyKp() != null && ForecastRepository.getDailyKp().size() > 0;
		// Uses the same 5-launch and 4-day thresholds but ignores dontshowagain, and also blocks
		// while ForecastRepository holds no daily Kp values.
		return launch_count < 5 || System.currentTimeMillis() < date_firstLaunch + (4 * 24 * 60 * 60 * 1000) || !hasForecast;
	}

	public static void showLocationNotificationDialog(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// True means the dialog was already shown once.
		boolean show = prefs.getBoolean("notification_location_dialog", false);
		if (show) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.notifications_title);
		builder.setMessage(R.string.notifications_location).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
		if (editor != null) {
			editor.putBoolean("notification_location_dialog", true);
			editor.commit();
		}
	}

	public static void showSpecificNotificationDialog(final Context context, String specificName) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		boolean show = prefs.getBoolean("notification_specific_dialog", false);
		if (show) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.notifications_title);
		// specificName fills the format placeholder in the notifications_manual string.
		builder.setMessage(String.format(context.getString(R.string.notifications_manual), specificName)).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
		if (editor != null) {
			editor.putBoolean("notification_specific_dialog", true);
			editor.commit();
		}
	}

	public static void requestInAppReview(Activity activity, SharedPreferences.Editor editor) {
		try {
			final ReviewManager manager = ReviewManagerFactory.create(activity);
			Task<ReviewInfo> request = manager.requestReviewFlow();
			// The listener runs after this method has returned, once the review request completes.
			request.addOnCompleteListener((task) -> launchReviewFlow(manager, activity, task));
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}
}
