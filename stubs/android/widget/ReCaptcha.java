/*
 * ReCaptcha: a small stand-in for the outside captcha widget library that ChallengeDialog uses
 * (no package registry serves it). Written from its callers, with only the members they call.
 * It asks the game server for the image of a challenge (MobApi.getCaptchaImage: POST /login/cp_image {c},
 * reply {"status":"success","img":"<Base64 PNG or JPEG>"}), shows that image, and checks the typed
 * answer with the server (MobApi.verifyCp: POST /login/cp_verify {c, r}, reply {"status":"success"}
 * when it is right; otherwise any other status, with an optional new challenge in "c").
 */
package android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Base64;

import org.json.JSONObject;

import app.achievements.MobApi;

public class ReCaptcha extends ImageView {

    public interface OnShowChallengeListener {
        void onChallengeShown(boolean shown);
    }

    public interface OnVerifyAnswerListener {
        void onAnswerVerified(boolean success, String challenge);
    }

    private String challenge;

    public ReCaptcha(Context context) {
        super(context);
    }

    public ReCaptcha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReCaptcha(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showChallengeAsync(final String challenge, final OnShowChallengeListener listener) {
        this.challenge = challenge;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                JSONObject response = MobApi.getCaptchaImage(challenge);
                if (response == null || !response.optString("status").equals("success"))
                    return null;
                String image = response.optString("img", "");
                if (image.length() == 0)
                    return null;
                try {
                    byte[] data = Base64.decode(image, Base64.DEFAULT);
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null)
                    setImageBitmap(bitmap);
                if (listener != null)
                    listener.onChallengeShown(bitmap != null);
            }
        }.execute();
    }

    public void verifyAnswerAsync(final String answer, final OnVerifyAnswerListener listener) {
        final String current = challenge;
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return MobApi.verifyCp(current, answer);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                boolean success = response != null && response.optString("status").equals("success");
                String next = response != null ? response.optString("c", "") : "";
                if (listener != null)
                    listener.onAnswerVerified(success, next);
            }
        }.execute();
    }
}
