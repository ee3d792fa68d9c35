/*
 * Shows a fingerprint prompt dialog that encrypts a password, or decrypts a stored one, with an
 * AES/CBC/PKCS7 key kept in the Android keystore under the alias "pkey". showDialog loads the
 * keystore, fetches or creates the key, initializes the cipher in the requested mode and passes it
 * to FingerprintManagerCompat.authenticate as a CryptoObject. Only after a successful scan does
 * the success callback run doFinal. It writes the outcome into the password and iv fields, and the
 * dialog's dismiss listener hands them to the callback in a HashMap. Callers construct the helper,
 * call withCallback, then show.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.SendRequestTask;
import app.util.Logger;
import app.util.ResultCallback;
import app.util.Toaster;

public class FingerprintDialogHelper {
    /**
     * In encrypt mode this is the plaintext password; in decrypt mode it is the Base64 ciphertext
     * produced by an earlier encrypt run.
     */
    private final String inputPassword;
    /**
     * Output of the success callback: Base64 ciphertext when encrypting, plaintext when
     * decrypting. It stays null if no scan succeeds or doFinal throws, and the callback then
     * receives that null.
     */
    private String password;
    private ResultCallback callback;
    /**
     * Set by whichever path closes the dialog first, so the success and cancel paths issue
     * dialog.dismiss at most once between them.
     */
    private Boolean dismissed = false;
    private final Boolean encrypt;
    /**
     * Base64 IV used only in decrypt mode. It must be the iv returned by the matching encrypt run,
     * since CBC decryption with a different IV corrupts the first block.
     */
    private final String encodedIv;
    private final Context context;
    private CancellationSignal cancellationSignal;
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Base64 of the IV the cipher chose while encrypting; it is only set in encrypt mode.
     */
    private String iv;
    private Dialog dialog;
    /**
     * Wraps the initialized cipher for authenticate. It remains null when cipher setup throws, and
     * authenticate is still called with it.
     */
    private FingerprintManagerCompat.CryptoObject cryptoObject = null;

    public FingerprintDialogHelper(Context _context, String _inputPassword, String _encodedIv, Boolean _encrypt) {
        super();
        context = _context;
        inputPassword = _inputPassword;
        encrypt = _encrypt;
        encodedIv = _encodedIv;
    }

    /**
     * Sends the exception text through SendRequestTask with the tag "fngr"; most catch branches
     * below report this way.
     */
    private void sendErrorReport(String e) { new SendRequestTask().execute("fngr", e); }

    /**
     * Creates the AES key "pkey" in AndroidKeyStore, limited to CBC with PKCS7 padding and
     * requiring user authentication for each use, so the cipher can only finish after a
     * fingerprint match. It relies on showDialog having already created keyStore, and reloads it
     * before showDialog reads the new entry back.
     */
    public void generateKey() {
        try  {
            KeyGenerator key_gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Has no effect; noOp is an empty static method.
            NoOpHelper.noOp();
            key_gen.init(
                    KeyParamSpecs.builder("pkey",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            // Require the user to authenticate with a fingerprint to authorize every use
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());
            key_gen.generateKey();
            keyStore.load(null);
        } catch (Exception e) {
            // An IllegalStateException only shows the fingerprint-unavailable toast, and the
            // method then returns normally. The listed setup exceptions are rethrown unchecked,
            // and any other exception is dropped without notice.
            if (e instanceof IllegalStateException) {
                Toaster.show(DalvalioApp.getContext(), R.string.fingerprintUnavailable, Toaster.ToastDuration.Long);
            } else if (e instanceof NoSuchAlgorithmException || e instanceof InvalidAlgorithmParameterException
                    || e instanceof CertificateException || e instanceof KeyStoreException || e instanceof NoSuchProviderException || e instanceof IOException) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Stores the callback that onDismiss invokes with the result map. It must be set before the
     * dialog is dismissed, because onResult is called without a null check. Returns this for
     * chaining.
     */
    public FingerprintDialogHelper withCallback(ResultCallback<HashMap> _callback) {
        callback = _callback;
        return this;
    }

    /**
     * Entry point: builds the dialog with one retry still allowed for an invalidated key.
     */
    public void show() {
        showDialog(false);
    }

    /**
     * key_removed marks the single retry after an invalidated key was deleted, which prevents a
     * second deletion and further recursion. Every call creates a fresh Dialog, CancellationSignal
     * and cipher, overwriting the fields the callbacks read.
     */
    public void showDialog(Boolean key_removed) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.fingerprint_layout);
        FingerprintManagerCompat helper = FingerprintManagerCompat.from(context);
        cancellationSignal = new CancellationSignal();

        try  {
            // The keystore is opened once and reused on later calls, including the retry.
            if (keyStore == null) {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            }

            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            SecretKey key;
            // Encrypt mode creates the key on first use. The cipher picks its own random IV at
            // init, and that IV is read back after doFinal.
            if (encrypt) {
                key = (SecretKey) keyStore.getKey("pkey", null);
                if (key == null) {
                    generateKey();
                    key = (SecretKey) keyStore.getKey("pkey", null);
                }
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                // Decrypt mode never creates a key. It needs the existing "pkey" and the IV from
                // the earlier encryption to recover the same plaintext.
                key = (SecretKey) keyStore.getKey("pkey", null);
                byte[] iv_data = Base64.decode(encodedIv, Base64.DEFAULT);
                IvParameterSpec spec = new IvParameterSpec(iv_data);
                cipher.init(Cipher.DECRYPT_MODE, key, spec);
            }

            cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
        } catch (KeyPermanentlyInvalidatedException e) {
            try {
                keyStore.deleteEntry("pkey");

                if (!key_removed) showDialog(true);

            } catch (KeyStoreException e1) {
                sendErrorReport(e1.toString());
                e1.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            sendErrorReport(e.toString());
            e.printStackTrace();
        } catch (CertificateException e) {
            sendErrorReport(e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            sendErrorReport(e.toString());
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            sendErrorReport(e.toString());
            e.printStackTrace();
        } catch (KeyStoreException e) {
            sendErrorReport(e.toString());
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            sendErrorReport(e.toString());
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            sendErrorReport(e.toString());
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            sendErrorReport(e.toString());
            e.printStackTrace();
        }

        // Passes flags 0 and a null handler. The callbacks below report progress by toast and log,
        // and only onAuthenticationSucceeded touches the cipher.
        helper.authenticate(cryptoObject, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Error code 5 is excluded from the toast, but every error is still logged.
                if (errMsgId != 5) Toaster.showText(DalvalioApp.getContext(), String.format(context.getString(R.string.fingerprintErrorFormat), errString), Toaster.ToastDuration.Short);

                Logger.log("fingerprint", "onAuthenticationError: " + errString);
            }

            @Override
            public void onAuthenticationFailed() {
                Toaster.show(DalvalioApp.getContext(), R.string.fingerprintFailed, Toaster.ToastDuration.Short);

                Logger.log("fingerprint", "onAuthenticationFailed");
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                // Help messages reuse the error format string for their toast.
                Toaster.showText(DalvalioApp.getContext(), String.format(context.getString(R.string.fingerprintErrorFormat), helpString), Toaster.ToastDuration.Short);

                Logger.log("fingerprint", "onAuthenticationHelp: " + helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                Logger.log("fingerprint", "onAuthenticationSucceeded: ");

                // The scan has authorized the key, so doFinal can run now. Encrypting turns the
                // UTF-8 bytes into AES ciphertext, Base64-encodes it into password, and
                // Base64-encodes the cipher's chosen IV into iv. Decrypting reverses this: it
                // Base64-decodes inputPassword, decrypts it and reads the bytes as UTF-8.
                try {
                    if (encrypt) {
                        byte[] encryptedPass = cipher.doFinal(inputPassword.getBytes("utf-8"));
                        password = Base64.encodeToString(encryptedPass, Base64.DEFAULT);
                        IvParameterSpec spec = cipher.getParameters().getParameterSpec(IvParameterSpec.class);
                        iv = Base64.encodeToString(spec.getIV(), Base64.DEFAULT);
                    } else {
                        byte[] encryptedPass = Base64.decode(inputPassword, Base64.DEFAULT);
                        byte[] decryptedPass = cipher.doFinal(encryptedPass);
                        password = new String(decryptedPass, "UTF-8");
                    }
                } catch (IllegalStateException e) {
                    sendErrorReport(e.toString());
                    Toaster.show(DalvalioApp.getContext(), R.string.fingerprintKeyInvalid, Toaster.ToastDuration.Long);
                } catch (IllegalBlockSizeException e) {
                    sendErrorReport(e.toString());
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    sendErrorReport(e.toString());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    sendErrorReport(e.toString());
                    e.printStackTrace();
                } catch (InvalidParameterSpecException e) {
                    sendErrorReport(e.toString());
                    e.printStackTrace();
                }

                // Closes the dialog once the crypto step has run, and the dismiss listener then
                // delivers the result.
                if (!dismissed) {
                    dismissed = true;
                    dialog.dismiss();
                }
            }
        }, null);

        // Cancel only dismisses. The dismiss listener still calls back, with whatever password
        // currently holds.
        dialog.findViewById(R.id.fingerprintCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dismissed) {
                    dismissed = true;
                    dialog.dismiss();
                }
            }
        });
        // Every close path ends here, including closes this class does not start itself, such as
        // the back key.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
                HashMap results = new HashMap();
                // The map always has a "password" key, which is null when nothing succeeded. The
                // "iv" key is added only in encrypt mode and must be stored with the password for
                // later decryption.
                if (encrypt) {
                    results.put("password", password);
                    results.put("iv", iv);
                } else {
                    results.put("password", password);
                }

                // cancellationSignal also acts as a once-only guard. The first dismissal stops the
                // sensor from listening and calls back, then nulls the signal so a repeated
                // dismiss does nothing.
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                    callback.onResult(FingerprintDialogHelper.this, results);
                    cancellationSignal = null;
                }
            }
        });

        dialog.show();
    }
}
