/*
 * Gathers static helpers that the app's screens call directly: sizing dialogs to the screen,
 * choosing plural and ordinal wording by locale, checking an RSA-signed string, copying text to
 * the clipboard with a toast, inverting a bitmap, comparing two maps, and fetching and showing a
 * hint. The methods share no state except a flag cached from a one-time class lookup. Two of them
 * read AppConfig.baseUrl to choose between a "ru" or "en" wording path and a fallback. Several
 * reach resources through DalvalioApp.getContext(), so the application context must be ready
 * before they run. showHint is the only asynchronous method: it loads on a background thread and
 * acts on the result on the main thread.
 */
package app.util;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.LayoutIds;
import app.achievements.MobApi;
import app.achievements.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.dialogs.HintsDialog;

public class AppHelpers {

    /**
     * Cached result of isAmazon's class lookup; it is null until the first call and then stays
     * fixed for the life of the process.
     */
    private static Boolean amazonFlag;

    /**
     * Sizes the dialog window only on large screens. Tablet layouts get 45% width by 98% height in
     * landscape and 75% by 75% in portrait. Other large screens get 60% by 98% in landscape and
     * are left alone in portrait. Small screens are never touched. Example: a tablet in landscape
     * at 2000x1200 pixels gives 900 wide by 1176 high.
     */
    public static void resizeDialog(Dialog d, Resources r) {
        boolean isLargeScreen = r.getBoolean(R.bool.isLargeScreen);
        int orientation = r.getConfiguration().orientation;
        int width;
        int height;
        if (isLargeScreen) {
            boolean isTabletLayout = r.getBoolean(R.bool.isTabletLayout);
            width = r.getDisplayMetrics().widthPixels;
            height = r.getDisplayMetrics().heightPixels;
            boolean shouldProcess = false;
            if (isTabletLayout) {
                shouldProcess = true;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    height = (int) (height * 0.98);
                    width = (int) (width * 0.45);
                } else {
                    height = (int) (height * 0.75);
                    width = (int) (width * 0.75);
                }
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                shouldProcess = true;
                height = (int) (height * 0.98);
                width = (int) (width * 0.6);
            }
            if (shouldProcess) {
                // The decor view's current height caps the new height, so a dialog whose content
                // is already shorter is not stretched; a height of 0, as before the first layout,
                // skips the cap.
                int titleHeight = d.getWindow().getDecorView().getHeight();
                if ((titleHeight != 0) && (height > titleHeight)) {
                    height = titleHeight;
                }
                d.getWindow().setLayout(width, height);
            }
        }
    }

    /**
     * Defers resizeDialog by 5 ms through a Handler bound to the calling thread's looper, so this
     * must be called from a thread with a looper; the delay lets the window lay out so the decor
     * height cap in resizeDialog can apply.
     */
    public static void postResizeDialog(final Dialog d, final Resources r) {
        // postpone resize
        Handler mPendingHandler = new Handler();
        mPendingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (d != null) {
                    AppHelpers.resizeDialog(d, r);
                }
            }
        }, 5);
    }

    /**
     * Same deferral as postResizeDialog, but the dialog is fetched from the fragment only when the
     * runnable fires, so a fragment whose dialog is gone by then is skipped instead of failing.
     */
    public static void postResizeFragmentDialog(final DialogFragment f, final Resources r) {
        // postpone resize
        Handler mPendingHandler = new Handler();
        mPendingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Dialog d = f.getDialog();
                if (d != null) {
                    AppHelpers.resizeDialog(d, r);
                }
            }
        }, 5);
    }

    /**
     * Double-checked lazy initialisation: the first caller to get the class lock tries to load one
     * fixed class by name and records whether it exists; later calls read the cached flag without
     * locking.
     */
    public static boolean isAmazon() {
        if (amazonFlag == null) {
            synchronized (AppHelpers.class) {
                if (amazonFlag == null) {
                    try {
                        Class.forName("com.amazon.venezia.command.Command");
                        amazonFlag = true;
                    } catch (ClassNotFoundException e) {
                        amazonFlag = false;
                    }
                }
            }
        }
        return amazonFlag;
    }

    /**
     * Picks the word that follows a count. On the "ru" path, 0 gives an empty string and numbers
     * ending in 11 to 14 use chargesMany. Otherwise a last digit of 1 uses chargeOne, 2 to 4 use
     * chargesFew, and the rest use chargesMany; for example 21 gives chargeOne, 112 gives
     * chargesMany and 23 gives chargesFew. Any other baseUrl gives fixed English words. A null
     * count throws on unboxing.
     */
    public static String pluralizeCharges(Integer count) {
        String result = "";
        if (AppConfig.baseUrl.equals("ru")) {
            if (count == 0) {
                result = "";
            } else {
                Context context = DalvalioApp.getContext();

                if (count == 1) {
                    result = context.getString(R.string.chargeOne);
                } else {
                    boolean handled = false;
                    String countStr = count.toString();
                    // Single-digit counts have no two-digit tail, so they go straight to the
                    // last-digit rules.
                    if (countStr.length() >= 2) {
                        int lastTwoDigits = Integer.parseInt(countStr.substring(countStr.length() - 2));
                        if (lastTwoDigits >= 11 && lastTwoDigits < 15) {
                            result = context.getString(R.string.chargesMany);
                            handled = true;
                        }
                    }
                    if (!handled) {
                        int lastOneDigit = Integer.parseInt(countStr.substring(countStr.length() - 1));
                        if (lastOneDigit == 1) {
                            result = context.getString(R.string.chargeOne);
                        } else if (lastOneDigit < 5 && lastOneDigit > 1) {
                            result = context.getString(R.string.chargesFew);
                        } else {
                            result = context.getString(R.string.chargesMany);
                        }
                    }
                }
            }
        } else {
            if (count == 0) {
                result = "no charges";
            } else if (count == 1) {
                result = "charge";
            } else {
                result = "charges";
            }
        }
        return result;
    }

    /**
     * Hashes data with SHA-1, decrypts the signature with the RSA public key, and returns true
     * only when the decrypted bytes equal the hash byte for byte. Both key and signature pass
     * through Codec.decode first. An empty data or signature string gives false, as do any of the
     * listed crypto or decoding exceptions; a null argument is not guarded.
     */
    public static boolean verifySignature(String data, String strSignature, String key) {
        if (data.length() == 0 || strSignature.length() == 0) {
            return false;
        }

        try {
            byte[] hash;
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            hash = digest.digest(data.getBytes());

            // Get a PublicKey object from the encoded public key data
            PublicKey publicKey;
            // Once decoded, the key must be an X.509-encoded public key.
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Codec.decode(key)));

            // Decrypt the signature
            Cipher sig = Cipher.getInstance("RSA/NONE/PKCS1PADDING");
            sig.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] signature = sig.doFinal(Codec.decode(strSignature));

            return org.apache.commons.lang.ArrayUtils.isEquals(hash, signature);

        } catch (NoSuchAlgorithmException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (InvalidKeySpecException e) {
            return false;
        } catch (NoSuchPaddingException e) {
            return false;
        } catch (InvalidKeyException e) {
            return false;
        } catch (IllegalBlockSizeException e) {
            return false;
        } catch (BadPaddingException e) {
            return false;
        }
    }

    /**
     * Copies the text as a plain-text clip labelled with clipboardLabel, then shows a long toast
     * that repeats the copied text; if the clipboard service is unavailable, nothing is copied or
     * shown.
     */
    @SuppressLint("NewApi")
    public static void copyToClipboard(String clipText) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) DalvalioApp.getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            android.content.ClipData clip = android.content.ClipData.newPlainText(DalvalioApp.getContext().getString(R.string.clipboardLabel), clipText);
            clipboard.setPrimaryClip(clip);

            String message = String.format("%s:\n%s", DalvalioApp.getContext().getString(R.string.copiedMessage), clipText);
            Toaster.show(DalvalioApp.getContext(), message, Toaster.ToastDuration.Long);
        }
    }

    /**
     * Adds an English ordinal suffix only when baseUrl is "en". Last two digits from 10 to 20
     * always take "th", so 11 gives 11th and 112 gives 112th, while 21 gives 21st, 22 gives 22nd
     * and 103 gives 103rd. Other locales get the bare number.
     */
    public static String formatOrdinal(Integer number) {
        if (AppConfig.baseUrl.equals("en")) {
            int lastDigit = number % 10;
            int last2digits = number % 100;

            if (last2digits >= 10 && last2digits <= 20) {
                return String.format("%dth", number);
            } else if (lastDigit == 1) {
                return String.format("%dst", number);
            } else if (lastDigit == 2) {
                return String.format("%dnd", number);
            } else if (lastDigit == 3) {
                return String.format("%drd", number);
            } else {
                return String.format("%dth", number);
            }
        } else {
            return String.format("%d", number);
        }
    }

    /**
     * Returns a new bitmap in which each pixel's red, green and blue are replaced by 255 minus
     * their value while alpha is kept; for example 0xFF336699 becomes 0xFFCC9966. A source with no
     * known config is copied into ARGB_8888. If no target bitmap could be created, the source
     * itself is returned unchanged. Pixels are read one at a time, so cost grows with width times
     * height.
     */
    public static Bitmap invertBitmap(Bitmap src) {
        Bitmap.Config config = src.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        Bitmap target = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
        if (target != null) {
            int height = src.getHeight();
            int width = src.getWidth();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int col = src.getPixel(x, y);

                    int a = Color.alpha(col);
                    int r = 255 - Color.red(col);
                    int g = 255 - Color.green(col);
                    int b = 255 - Color.blue(col);

                    target.setPixel(x, y, Color.argb(a, r, g, b));
                }
            }
        } else {
            target = src;
        }
        return target;
    }

    /**
     * Checks only the keys of o1: each must map to a non-null value in both maps, and the two
     * values must be equal. Keys present only in o2 are ignored, so an empty o1 always matches.
     * The first mismatch is logged and ends the check.
     */
    public static Boolean compareHashes(Map<String, Object> o1, Map<String, Object> o2) {
        Set<String> keys = o1.keySet();

        for (String key : keys) {
            Object hash1 = o1.get(key);
            Object hash2 = o2.get(key);
            if (hash1 == null || hash2 == null) {
                Logger.log("hash compare", String.format("o1 %s o2 %s", hash1, hash2));

                return false;
            } else if (!hash1.equals(hash2)) {
                Logger.log("hash compare", String.format("key %s o1 and o2 are different %s %s", key, hash1.toString(), hash2.toString()));
                return false;
            }
        }

        return true;
    }

    /**
     * Chooses among three plural forms by the last two digits. 11 to 19 give n5; otherwise a last
     * digit of 2 to 4 gives n2, 1 gives n1, and anything else gives n5. Example: 21 gives n1, 111
     * gives n5, 22 gives n2 and 10 gives n5.
     */
    public static Integer choosePluralForm(int n, Integer n1, Integer n2, Integer n5) {

        int nmod100 = n % 100, nmod10 = nmod100 % 10;

        return (nmod100 > 10 && nmod100 < 20) ?
                n5 :
                ((nmod10 > 1 && nmod10 < 5) ?
                        n2 :
                        ((nmod10 == 1) ?
                                n1 :
                                n5
                        )
                );
    }

    /**
     * Does nothing, silently, if any argument is null. Otherwise it shows a loading toast,
     * resolves the hint id through MobApi on a background thread, and acts on the result on the
     * main thread.
     */
    public static void showHint(final Activity a, final FragmentManager lm, final String hid) {
        if (hid == null || a == null || lm == null) {
            return;
        }
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return MobApi.resolveHint(hid);
            }

            @Override
            protected void onPreExecute() {
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.loadingMessage), Toaster.ToastDuration.Short);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // A successful reply carries a "hint" array whose first item is the action type
                // and whose second is its argument. An array with fewer than two items ends the
                // call without any message, and unknown types are ignored.
                if (result != null && "success".equals(result.optString("status", ""))) {
                    JSONArray hint = result.optJSONArray("hint");
                    if (hint == null || hint.length() < 2) {
                        return;
                    }

                    String type = hint.optString(0);
                    String tag = hint.optString(1);

                    switch (type) {
                        case "text":
                            new AlertDialog.Builder(a)
                                    .setMessage(tag)
                                    .setPositiveButton(R.string.okButton, null)
                                    .show();
                            break;
                        // "url" paths are opened against AppConfig.getHost(), "abs_url" is opened
                        // as given, and "wiki" puts a slash before the tag and opens it on the
                        // alternate host.
                        case "url":
                            GVBrowser.launchBrowserWithPath(a, AppConfig.getHost(), tag);
                            break;
                        case "abs_url":
                            GVBrowser.launchBrowser(a, tag);
                            break;
                        // "hint" opens a nested HintsDialog with the tag as its hint_id argument,
                        // shown through the given fragment manager.
                        case "hint":
                            Bundle hintsBundle = new Bundle();
                            hintsBundle.putString("hint_id", tag);

                            HintsDialog hintsDialog = new HintsDialog();
                            hintsDialog.setArguments(hintsBundle);
                            hintsDialog.show(lm, "game_hints_dialog");
                            break;
                        case "wiki":
                            GVBrowser.launchBrowserWithPath(a, AppConfig.getAlternateHost(), String.format("/%s", tag));
                            break;
                    }

                } else {
                    // A null reply, or any status other than "success", shows the loading-error
                    // toast.
                    Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.errorLoading), Toaster.ToastDuration.Long);
                }

            }
        };
        task.execute();
    }

    // Distance left to walk, with its unit ("12 miles")
    public static String formatDistance(Integer distance) {
        // A null distance counts as 0; d is passed both as the quantity that chooses the plural
        // form and as the format argument.
        int d = distance != null ? distance : 0;
        return DalvalioApp.getContext().getResources().getQuantityString(app.achievements.R.plurals.distance_miles, d, d);
    }
}
