package com.allero.privatebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

import timber.log.Timber;

@Deprecated
public class NotificationManager {

  public static final String SHOWN_NOTIFICATION_IDS = "shown_notification_ids";
  public static final String TAG = "com.allero.privatebrowser.NotificationManager";
  /**
   * MessageFormat pattern: {0} takes the language and {1} takes the OS version.
   */
  public static final String NOTIF_URL = "http://notifications.example/apps/notifications/getNotificationsAndroid.php?AppName=PPV_Android&Language={0}&OS_Version={1}";
  private Context context;

  public NotificationManager(Context context) {
    this.context = context;
  }

  public void checkForNotifications(Activity activity) {
  }

  /**
   * Shows one dialog for each offer that passes every filter below. The offer's id is then stored
   * so the same offer is never shown twice. Offers must not be null.
   */
  private void handleResponse(final Activity activity, NotificationResponse response) {

    // A finishing or null activity has no window to show a dialog on. In that case nothing is
    // shown and no ids are recorded.
    if (activity == null || activity.isFinishing()) {
      return;
    }

    // get a list of id's that we've already shown
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // A copy, since preferences must not be handed back the set they returned.
    Set<String> shownNotificationIds = new LinkedHashSet<>(sharedPreferences.getStringSet(SHOWN_NOTIFICATION_IDS, new LinkedHashSet<String>()));

    for (final Offer offer : response.Offers) {

      // if enough opens haven't happened, skip this
      if (Application.getAdManager().getAppLoadedCount() < offer.getOpenCount()) {
        Timber.v(MessageFormat.format("not showing offer {0}, app loaded count {1} is less than open count {2}", offer.id, Application.getAdManager().getAppLoadedCount(), offer.getOpenCount()));
        continue;
      }

      // if suppressible, we should check subscription status
      if (offer.isSuppressible() && Application.getBillingManager().getPurchaseStatus(BillingManager.PurchasableProduct.PRO_UPGRADE) == BillingManager.PurchaseStatus.BOUGHT) {
        Timber.v(MessageFormat.format("not showing offer {0}, offer is suppressible and user is BOUGHT", offer.id));
        continue;
      }

      // if not within the time period, skip
      if (offer.startDate.isAfterNow() || offer.endDate.isBeforeNow()) {
        Timber.v(MessageFormat.format("not showing offer {0}, current time not in range {1} - {2}", offer.id, offer.startDate.toDate(), offer.endDate.toDate()));
        continue;
      }

      // ignore if we've already shown it
      if (shownNotificationIds.contains(offer.id)){
        Timber.v(MessageFormat.format("not showing offer {0}, we have already shown it", offer.id));
        continue;
      }

      Timber.v("showing offer: " + offer.id);

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(offer.title);
      builder.setMessage(offer.content);
      // A null listener means the cancel button only dismisses the dialog.
      builder.setNegativeButton(offer.cancelButtonTitle, null);

      // The link button is added only when it has a title. Without a title the dialog has only the
      // cancel button.
      if (!TextUtils.isEmpty(offer.linkButtonTitle)) {
        builder.setPositiveButton(offer.linkButtonTitle, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(offer.link));
            activity.startActivity(browserIntent);
          }
        });
      }

      // Each qualifying offer opens its own dialog, so one response can stack several.
      builder.create().show();

      // Log that we showed it
      shownNotificationIds.add(offer.id);
      sharedPreferences.edit().putStringSet(SHOWN_NOTIFICATION_IDS, shownNotificationIds).apply();

    }
  }

  public static class NotificationResponse {
    List<Offer> Offers;

    @Override
    public String toString() {
      return "NotificationResponse{" +
          "Offers=" + Offers +
          '}';
    }
  }

  public static class Offer {
    private String id;
    private String title; // the title to show on the dialog
    private String content; // the content to show on the dialog
    private String link; // the url to open when clicking the button
    private String linkButtonTitle; // the content to show on the 'yes' button
    private String cancelButtonTitle; // the content to show on the 'no' button
    private DateTime startDate; // date not to show this before
    private DateTime endDate; // date not to show this after
    /**
     * Stored as text and parsed by getOpenCount on every check.
     */
    private String openCount; // the number of times the user must have opened the app before they can get this notification
    private String suppressible; // should we check if they're a subscriber --  '0' or '1'
    private String availableCountries; // a comma separated list of 2 letter iso country codes e.g. 'UK,US,FR', or '-1' for any country
    private String devices; // a comma separated list if devices e.g. 'mobile,tablet', or '-1' for any device
    private String minOSVersion; // '-1' is any
    private String maxOSVersion; // '-1' is any

    public int getOpenCount() {
      return Integer.parseInt(openCount);
    }

    public boolean isSuppressible() {
      return "1".equals(suppressible);
    }

    @Override
    public String toString() {
      return "Offer{" +
          "id='" + id + '\'' +
          ", title='" + title + '\'' +
          ", content='" + content + '\'' +
          ", link='" + link + '\'' +
          ", linkButtonTitle='" + linkButtonTitle + '\'' +
          ", cancelButtonTitle='" + cancelButtonTitle + '\'' +
          ", startDate=" + startDate +
          ", endDate=" + endDate +
          ", openCount='" + openCount + '\'' +
          ", suppressible='" + suppressible + '\'' +
          ", availableCountries='" + availableCountries + '\'' +
          ", devices='" + devices + '\'' +
          ", minOSVersion='" + minOSVersion + '\'' +
          ", maxOSVersion='" + maxOSVersion + '\'' +
          '}';
    }
  }
}
