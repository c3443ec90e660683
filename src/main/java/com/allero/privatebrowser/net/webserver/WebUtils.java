package com.allero.privatebrowser.net.webserver;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

public class WebUtils {

  /**
   * @return the first non-loopback address of the device, IPv4 or IPv6 as asked, or "" if none
   */
  public static String getIPAddress(boolean useIPv4) {
    try {
      for (NetworkInterface networkInterface : Collections.list (NetworkInterface.getNetworkInterfaces ())) {
        for (InetAddress address : Collections.list (networkInterface.getInetAddresses ())) {
          if (!address.isLoopbackAddress () && (address instanceof Inet4Address) == useIPv4) {
            // an IPv6 address may end in its zone, "%wlan0"
            return address.getHostAddress ().split ("%")[0];
          }
        }
      }
    } catch (Exception e) {
      // no address to show
    }
    return "";
  }

  public static boolean isCookieInvalid(HttpRequest request) {
    String cookie = request.getHeader ("Cookie");
    return cookie == null || !cookie.contains (WebServer.COOKIE);
  }

  /**
   * The folder the web server's Velocity engine loads templates from.
   */
  static File getTemplateDir(Context context) {
    File dir = new File (context.getCacheDir (), "templates");
    dir.mkdirs ();
    return dir;
  }

  /**
   * Copies the template at path in the assets (e.g. "/Login.html") into the template folder.
   *
   * @return its name there, for the web server's engine
   */
  public static String getTemplateFile(Context context, String path) {
    getTemplateFile (context, path, path);
    return path;
  }

  /**
   * Copies the template at path in the assets into the template folder as name.
   *
   * @return the file's absolute path, for an engine loading files from the root
   */
  public static String getTemplateFile(Context context, String name, String path) {
    File file = new File (getTemplateDir (context), name);
    try {
      // written beside and renamed, so an engine reading it meanwhile never sees half a file
      File tmp = File.createTempFile ("template", null, file.getParentFile ());
      InputStream in = context.getAssets ().open (path.substring (1));
      OutputStream out = new FileOutputStream (tmp);
      IOUtils.copy (in, out);
      IOUtils.closeQuietly (in);
      out.close ();
      tmp.renameTo (file);
    } catch (IOException e) {
      throw new RuntimeException (e);
    }
    return file.getAbsolutePath ();
  }

  public static void writeServerError(PrintStream output) {
    output.println ("HTTP/1.0 500 Internal Server Error");
    output.println ("Connection: Close");
    output.println ("");
    output.flush ();
  }
}
