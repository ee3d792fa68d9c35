/*
 * Shows a reCAPTCHA challenge in a dialog and tells the rest of the app when the user answers it
 * correctly. The challenge string comes from the fragment arguments and is loaded as soon as the
 * view is built. loadChallenge and callVerify show the progress bar and start async ReCaptcha
 * calls, whose results come back through onChallengeShown and onAnswerVerified on this same
 * object. A correct answer is announced by a local "captcha_solved" broadcast, while a wrong one
 * loads a fresh challenge.
 */
package ru.dalvalio.android4.base.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ReCaptcha;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.achievements.DalvalioApp;
import app.achievements.R;
import ru.dalvalio.android4.base.themes.ThemeManager;
import app.util.Toaster;

public class ChallengeDialog extends DialogFragment
  implements ReCaptcha.OnShowChallengeListener, ReCaptcha.OnVerifyAnswerListener
{
  private Boolean dismissed = Boolean.valueOf(false);
  private EditText answerField;
  private ReCaptcha captcha;
  private ProgressBar progressBar;
  private String challenge;

  /**
   * Hides the captcha view until onChallengeShown reports back, so the old image is not shown
   * while the new one loads.
   */
  private void loadChallenge(String challenge)
  {
    progressBar.setVisibility(View.VISIBLE);
    captcha.setVisibility(View.GONE);
    captcha.showChallengeAsync(challenge, this);
  }

  private void callVerify()
  {
    progressBar.setVisibility(View.VISIBLE);
    captcha.verifyAnswerAsync(answerField.getText().toString(), this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.captcha_dialog, container);

    captcha = ((ReCaptcha)view.findViewById(R.id.recaptcha));
    progressBar = ((ProgressBar)view.findViewById(R.id.captcha_progress));
    answerField = ((EditText)view.findViewById(R.id.captcha_answer));

    getDialog().setTitle(R.string.captcha_title);
    getDialog().setCanceledOnTouchOutside(true);
    Bundle args = getArguments();
    // Arguments must be set and must hold the challenge under "cpc"; if no arguments were set,
    // this line throws.
    challenge = args.getString("cpc");

    // With the night theme below API 11, the answer text is forced to opaque white (-1 as an ARGB
    // colour int).
    if ((ThemeManager.is_night_theme()) && (DalvalioApp.sdkVersion.intValue() < 11)) {
      answerField.setTextColor(-1);
    }
    view.findViewById(R.id.captcha_cancel).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        ChallengeDialog.this.getDialog().dismiss();
      }
    });
    final ChallengeDialog dialog = this;
    view.findViewById(R.id.captcha_verify).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        dialog.callVerify();
      }
    });
    getDialog().setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog) {
        ChallengeDialog.this.onDismiss(dialog);
        ChallengeDialog.this.dismissed = Boolean.valueOf(true);
      }
    });
    loadChallenge(challenge);
    return view;
  }

  @Override
  public void onAnswerVerified(boolean success, String challenge)
  {
    if (success)
    {
      Intent challengeSolved = new Intent("captcha_solved");
      LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(challengeSolved);
    }
    else
    {
      Toaster.showResId(DalvalioApp.getContext(), R.string.captcha_wrong, Toaster.ToastDuration.Short);
      // A non-empty challenge from the failed check replaces the stored one; otherwise the
      // previous challenge is loaded again.
      if ((challenge != null) && (challenge.length() > 0))
        this.challenge = challenge;
      loadChallenge(this.challenge);
    }
  }

  @Override
  public void onChallengeShown(boolean shown) {
    // The spinner is hidden in both outcomes; on failure the captcha stays hidden and only a toast
    // is shown.
    progressBar.setVisibility(View.GONE);
    if (shown)
      captcha.setVisibility(View.VISIBLE);
    else
      Toaster.showResId(DalvalioApp.getContext(), R.string.captcha_load_failed, Toaster.ToastDuration.Short);
  }
}
