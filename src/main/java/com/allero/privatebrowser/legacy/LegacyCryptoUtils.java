package com.allero.privatebrowser.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.crypto.PasscodeType;

import java.io.File;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import timber.log.Timber;

public class LegacyCryptoUtils {

    public static final String PASSCODE_TYPE = "passcode_type";

    public static final String TAG = LegacyCryptoUtils.class.getName();

    private static String DEFAULT_CRYPTO_PASS = "<DEFAULT_CRYPTO_PASS>";


    private static String padKeyForDes(String key) {
        while (key.length() < 8) {
            key += "0";
        }

        return key;
    }



    /**
     * Searches all four-digit pins for the one stored under the "pin" key and logs whether one
     * matched; neither the pin, its hash nor the stored pin is written to the log.
     * @param context
     * @param externalFilesDir
     */
    public static void createRainbowTable(Context context, File externalFilesDir, Dao dao) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedEncryptedStr = sharedPrefs.getString(Application.PIN_KEY, null);

        Timber.i("storedEncryptedStr set: " + (storedEncryptedStr != null));

        if (storedEncryptedStr != null) {
            for (int i = 0; i < 10000; i++) {
                String keyStr = String.format("%04d", i );

                if (pinsMatch(keyStr, Application.PIN_KEY, context)) {
                    Timber.i("pinsMatch");
                    break;
                }
            }
        }


        String newKey = null;

        Timber.i("matching pin: " + newKey);
        Timber.i("00000:" + pinsMatch("00000", Application.PIN_KEY, context));
        Timber.i("from dao set: " + (dao.getSharedPreferences().getString(Constants.KEY_PIN, null) != null));
    }

    public static String decrypt(String str) {
        return decrypt(str, DEFAULT_CRYPTO_PASS);
    }


    public static String decrypt(String encryptedStr,
                                 String key) {
        String result = encryptedStr;

        try {
            key = padKeyForDes(key);

            // convert the raw key into a secret key for use
            // with a Data Encryption Standard (DES) cipher
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

            byte[] encryptedBytesFromStr = Base64.decode(encryptedStr, Base64.DEFAULT);

            Cipher desCipher = Cipher.getInstance("DES");
            desCipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedBytes = desCipher.doFinal(encryptedBytesFromStr);

            result = new String(decryptedBytes);

            Timber.v("Decrypted: " + encryptedStr);
        } catch (Exception ex) {
            Timber.e(ex);
        }

        return result;
    }

    public static String encrypt(String str) {
        return encrypt(str, DEFAULT_CRYPTO_PASS);
    }

    public static String encrypt(String unencryptedStr,
                           String key) {
        String result = unencryptedStr;

        try {
            key = padKeyForDes(key);

            // convert the raw key into a secret key for use
            // with a Data Encryption Standard (DES) cipher
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);


            // encode the string into a sequence of bytes using the named chars
            byte[] unencryptedBytes = unencryptedStr.getBytes("UTF8");

            Cipher desCipher =
                    Cipher.getInstance("DES");
            desCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = desCipher.doFinal(unencryptedBytes);

            result = Base64.encodeToString(encrypted, 0);

        } catch (Exception ex) {
            Timber.e(ex);
        }

        return result;
    }

    public static String encryptPin(String pin) {
        return new String(Hex.encodeHex(DigestUtils.sha1(pin)));
    }

    public static String getBucketIdForPin(Context context, String pin) {
        if (pinsMatch(pin, Application.PIN_KEY, context)) {
            return Application.ALBUMS_BUCKET;
        } else if (pinsMatch(pin, Application.PIN_KEY_DECOY, context)) {
            return Application.ALBUMS_DECOY_BUCKET;
        } else {
            return null;
        }
    }

    public static String getEncryptedKeysForPin(Context context, String pin) {
        String sharedPrefsName = LegacyCryptoImpl.Companion.getENC_KEYS_PREFIX() + pin;

        return PreferenceManager.getDefaultSharedPreferences(context).
                getString(sharedPrefsName, null);
    }

    public static String getPinKeyForPin(Context context, String pin) {
        if (pinsMatch(pin, Application.PIN_KEY, context)) {
            return Application.PIN_KEY;
        } else if (pinsMatch(pin, Application.PIN_KEY_DECOY, context)) {
            return Application.PIN_KEY_DECOY;
        } else {
            return null;
        }
    }

    public static boolean patternMatches(char[] passcode, char[] pattern) {
        return Arrays.equals(passcode, pattern);
    }

    public static boolean pinsMatch (String pin, String sharedPrefPinKey, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedEncryptedStr = sharedPrefs.getString(sharedPrefPinKey, null);

        return (pin != null && storedEncryptedStr != null && storedEncryptedStr.equals(encryptPin(pin)));
    }

    public static void setEncryptedKeysForPin(Context context,
                                              String pin,
                                              String encryptedKeyStr,
                                              PasscodeType passcodeType) {
        String sharedPrefsName = LegacyCryptoImpl.Companion.getENC_KEYS_PREFIX() + pin;
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().
                putString(sharedPrefsName, encryptedKeyStr).
                putInt(PASSCODE_TYPE, passcodeType.ordinal()).
                apply();
    }

}
