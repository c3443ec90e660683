/*
 * Gathers app-wide constant values: preference and intent-extra keys, action strings, media
 * extension names, integer request codes, and string labels grouped into nested classes for
 * tracking, app-rating triggers and ad-blocker upsell triggers, with no state or logic.
 */
package com.allero.privatebrowser;

/**
 * Constants for different parts of the application.
 */
public class Constants {

  /**
   * 60 seconds times 1000 milliseconds gives 60000, so a minute count times this value is a
   * duration in milliseconds, e.g. 5 minutes is 300000.
   */
  public static final int MILLIS_IN_MINUTE = 60 * 1000;
  public static final String KEY_PIN = "key_pin_privatebrowser";
  public static final String BITMAP_CHANGED = "bitmap-changed";
  /**
   * These three action strings share one prefix and differ only in their last segment, so each
   * must stay unique for a sender and receiver to match.
   */
  public static final String CAMERA_READY = "com.github.exampleuser.privatephotovault.CAMERA_READY";
  public static final String PICTURE_TAKEN = "com.github.exampleuser.privatephotovault.PICTURE_TAKEN";
  public static final String TAKE_PICTURE = "com.github.exampleuser.privatephotovault.TAKE_PICTURE";
  public static final String NEXT_INTENT = "next_intent";
  public static final String PICTURE_OUT_FILE = "picture_outfile";
  public static final String USING_DEFAULT_PIN = "using_default_pin";
  public static final String BOTTOM_SHEET = "bottom_sheet";
  public static final String TITLE = "title";
  public static final String PIN = "pin";
  public static final String PIN_PROMPT_CAN_BE_CLOSED = "pin_prompt_can_be_closed";
  public static final String MP4 = "mp4";
  public static final String WEBM = "webm";
  public static final String M3U8 = "m3u8";
  /**
   * The request codes run from 1000 to 1007 with no repeats; a new code needs a value outside this
   * range so results for different requests stay distinguishable.
   */
  public static final int PIN_CREATION_REQUEST_CODE = 1000;
  public static final int PIN_PROMPT_REQUEST_CODE = 1001;
  public static final int SHARE_MEDIA_REQUEST_CODE = 1002;
  public static final int PRO_UPGRADE_PROMPT = 1003;
  public static final int PIN_SET_REQUEST_CODE = 1004;
  public static final int ADD_CONTACT_CODE = 1005;
  public static final int HIDE_LAUNCHER_INFO_CODE = 1006;
  public static final int RATE_THE_APP_CODE = 1007;


  public static class Tracking {

    public static final String WEB_BROWSER = "web_browser";
    public static final String ALBUM = "album";
    public static final String ALBUMS = "albums";
    public static final String DEVICE = "device";
    public static final String PRO_UPGRADE = "pro_upgrade";
    public static final String BILLING = "billing";
    public static final String LAUNCHER_HIDER = "lch_hide";
    public static final String AD_INJECTOR = "ad_injector";
    /**
     * Holds the same value as WEB_BROWSER, so anything keyed by these strings cannot tell the two
     * apart.
     */
    public static final String AD_INTERCEPT = "web_browser";
    public static final String BOOKMARKS = "bookmarks";
    public static final String HELP = "help";
    public static final String ABOUT = "about";
  }

  public static class AppRateCategories {
    public static final String VIDEO_SHOWN = "video_shown";
    public static final String DOWNLOAD_FINISHED = "download_finished";
  }

  public static class AdBlockerUpsell {
    public static final String SITE_BROWSED = "site_browsed";
    public static final String SEARCHED_FOR_SOMETHING = "searched_for_something";
  }
}
