/*
 * Sets up an Android Keystore AES key and cipher for fingerprint authentication and runs the
 * fingerprint listener. init must succeed first: it checks for hardware, a secure lock screen and
 * enrolled fingerprints, then creates the keystore, key generator and AES/CBC/PKCS7 cipher and
 * generates the key. Those fields stay null until then, and the other methods rely on them.
 * startListeningForFingerprints re-checks availability, which also puts the cipher into encrypt
 * mode, and passes the cipher in a CryptoObject to authenticate. Results go to the callback given
 * to the constructor; stopListeningForFingerprints cancels the request, and tryEncrypt uses the
 * same cipher.
 */
package com.allero.privatebrowser.fingerprint;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.allero.privatebrowser.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import timber.log.Timber;

@TargetApi(23)
public class FingerPrintModule {
  private static final String TAG = FingerPrintModule.class.getName();
  /**
   * Alias under which createKey generates the key and initCipher looks it up.
   */
  private static final String KEY_NAME = "fingerprint_login";
  /**
   * Fixed plaintext that tryEncrypt encrypts only to check the cipher; its bytes use the platform
   * default charset.
   */
  private static final String SECRET_MESSAGE = "Very secret message";
  Context context;
  private KeyStore mKeyStore;
  private KeyGenerator mKeyGenerator;
  private FingerprintManagerCompat mFingerprintManager;
  private KeyguardManager keyguardManager;
  private Cipher mCipher;
  private FingerprintManagerCompat.AuthenticationCallback authenticationCallback;
  private CancellationSignal mCancellationSignal;

  public FingerPrintModule(Context context,
      FingerprintManagerCompat.AuthenticationCallback authenticationCallback) {
    this.context = context;
    this.authenticationCallback = authenticationCallback;
    keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    mFingerprintManager = FingerprintManagerCompat.from(context);
  }

  /**
   * Loads the keystore, fetches the key by alias and puts the shared cipher into encrypt mode; any
   * failure, such as a missing key, gives false instead of an exception.
   */
  private boolean initCipher() {
    try {
      mKeyStore.load(null);
      SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
      mCipher.init(Cipher.ENCRYPT_MODE, key);
      return true;
    } catch (Exception e) {
      Timber.e("failed to initSync cipher", e);
      return false;
    }
  }

  /**
   * The checks short-circuit, so initCipher, which changes cipher state, runs only when the
   * hardware, enrolled fingerprints and the user's preference (off by default) all allow it.
   */
  public boolean canUseFingerprint() {
    return mFingerprintManager.isHardwareDetected() &&
        mFingerprintManager.hasEnrolledFingerprints() &&
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.use_fingerprint_reader_key), false)
        && initCipher();
  }

  public void createKey() {
    try {
      mKeyStore.load(null);
      // The key matches the cipher's CBC mode and PKCS7 padding and requires user authentication,
      // so the Keystore lets the cipher use it only after the user authenticates.
      mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          .setUserAuthenticationRequired(true)
          .setEncryptionPaddings(
              KeyProperties.ENCRYPTION_PADDING_PKCS7)
          .build());
      mKeyGenerator.generateKey();
    } catch (NoSuchAlgorithmException |
        InvalidAlgorithmParameterException
        | CertificateException | IOException exc) {
      // Failures become unchecked here; inside init they are caught and make it return false.
      throw new RuntimeException(exc);
    }
  }

  public boolean hasEnrolledFingerprints() {
    return mFingerprintManager.hasEnrolledFingerprints();
  }

  public boolean init() {
    // Keystore objects are created only when all three device checks pass; otherwise they stay
    // null and init returns false.
    boolean result = isHardwareDetected() && isKeyguardSecure() && hasEnrolledFingerprints();
    if (result) {
      try {
        mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        mKeyGenerator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        mCipher =
            Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC
                + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        // The key is generated again on every successful init, under the same alias.
        createKey();
      } catch (Exception e) {
        Timber.e(e);
        result = false;
      }
    } else {
      Timber.e("not initing, can't use fingerprint reader");
    }
    return result;
  }

  public boolean isHardwareDetected() {
    return mFingerprintManager.isHardwareDetected();
  }

  public boolean isKeyguardSecure() {
    return keyguardManager.isKeyguardSecure();
  }

  public void startListeningForFingerprints() {
    if (canUseFingerprint() && authenticationCallback != null) {
      // The cipher just initialised by canUseFingerprint goes into the CryptoObject, so a
      // successful authentication authorises this cipher.
      FingerprintManagerCompat.CryptoObject cryptoObject =
          new FingerprintManagerCompat.CryptoObject(mCipher);
      // A new signal per request lets stopListeningForFingerprints cancel the latest one.
      mCancellationSignal = new CancellationSignal();
      Timber.d("starting listening");
      mFingerprintManager.authenticate(cryptoObject, 0, mCancellationSignal, authenticationCallback,
          null);
      Timber.d("started listening");
    } else if (canUseFingerprint() && authenticationCallback == null) {
      Timber.e("authenticationCallback was null");
    }
  }

  public void stopListeningForFingerprints() {
    // Does nothing if listening never started or was already cancelled.
    if (mCancellationSignal != null && !mCancellationSignal.isCanceled()) {
      mCancellationSignal.cancel();
    }
  }

  public boolean tryEncrypt() {
    boolean result = false;
    try {
      // Uses the cipher as left by the last initCipher call and authentication; the ciphertext is
      // only logged in Base64.
      byte[] encrypted = mCipher.doFinal(SECRET_MESSAGE.getBytes());
      Timber.d("encrypted: " + Base64.encodeToString(encrypted, Base64.DEFAULT));
      result = true;
    } catch (BadPaddingException | IllegalBlockSizeException e) {
      // Padding or block-size failures are shown as a toast, logged, and give false; other runtime
      // exceptions propagate to the caller.
      Toast.makeText(context,
          "Failed to encrypt the data with the generated key. " + "Retry the purchase",
          Toast.LENGTH_LONG).show();
      Timber.e("Failed to encrypt the data with the generated key." + e.getMessage());
      result = false;
    }
    return result;
  }
}
