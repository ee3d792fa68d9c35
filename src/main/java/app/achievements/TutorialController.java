/*
 * Runs an in-app tutorial in stages: start picks a gendered text variant and builds the welcome
 * sequence, and handlers on each stage build the next, in the order welcome, diary, news, record,
 * tab and question. Each step's text comes from a string resource, and its anchor is a view that
 * fragments register by name in a static map. Counting handlers raise tapCount and add step.r() to
 * completedTargets, and some also send local broadcasts to switch screens. Every sequence gets a
 * y_2 listener that submits status "s", and the last stage's w_2 submits "f". A submission sends
 * the status, count and targets through MobApi on a background task and then broadcasts
 * "tut_finished".
 */
package app.achievements;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Runs the in-app tutorial: builds the step sequences, counts the steps the
 * user went through and reports the result when the tutorial ends.
 */
public class TutorialController {

    /**
     * Static, so every TutorialController shares one map. reset in any instance replaces it with
     * an empty one and drops all registered views.
     */
    private static HashMap viewRegistry;

    private Context context;
    /**
     * Loaded from R.string.tutorialTitle in the constructor and passed to C on every step
     * buildStep creates.
     */
    private String title = "";
    // "{first|second}" text variants; start() picks one by the hero's gender
    private String placeholderPattern = "\\{([^}^\\|]*?)\\|([^{^\\|]*?)\\}";
    /**
     * Parsed once in the constructor and passed to c on every step buildStep creates.
     */
    private int highlightColor;

    /**
     * Gets step.r() from each step a counting handler sees, in order. At submit time its ArrayList
     * toString, a bracketed comma-separated list, becomes the third task argument.
     */
    private ArrayList<String> completedTargets;
    /**
     * Raised alongside each addition to completedTargets, so the two stay in step. submitTutorial
     * formats it with %d, so a count of 7 is sent as "7".
     */
    private int tapCount = 0;

    /**
     * Holds "$1" or "$2" as the replaceAll replacement for placeholderPattern. It is set only in
     * start, so every step builder relies on start having run first.
     */
    private String genderSuffix;

    /**
     * reset runs last so the registry, counter and target list exist before any fragment registers
     * views.
     */
    public TutorialController() {
        this.context = DalvalioApp.getContext();
        this.title = this.context.getString(R.string.tutorialTitle);
        this.highlightColor = Color.parseColor("#ff395890");
        reset();
    }

    /* ================================================================== */
    /*  PUBLIC API (called by fragments)                                   */
    /* ================================================================== */

    public void start() {
        String gender = DalvalioApp.heroState.getString("gender");

        // Only the exact string "female" selects the second variant; any other value selects the
        // first.
        if (gender.equals("female")) {
            this.genderSuffix = "$2";
        } else {
            this.genderSuffix = "$1";
        }
        // Builds the first stage; each later stage is built by a handler of the stage before it.
        buildWelcomeStep();
    }

    /**
     * Registers a view under a reference name; a null view removes it.
     */
    public void registerView(String refName, Object view) {
        // Removing on null keeps findView from returning a view that a fragment has released.
        if (view == null) {
            viewRegistry.remove(refName);
        } else {
            viewRegistry.put(refName, view);
        }
    }

    /**
     * Clears progress and all registered views, so views must be registered again before steps
     * that look them up are built.
     */
    public void reset() {
        this.viewRegistry = new HashMap();
        this.tapCount = 0;
        this.completedTargets = new ArrayList();
    }

    /* ================================================================== */
    /*  Step builders                                                      */
    /* ================================================================== */

    private void buildWelcomeStep() {
        x0.n_2 seq = new x0.n_2();
        seq.i(createSkipListener());

        // t1 has no target; t2 is anchored to "dc_ref" only if that view is registered.
        seq.b(createStep(R.string.tutorialStep1, "t1"));

        x0.l_2 step0_1 = buildStepWithTarget(R.string.tutorialStep2, "t2", "dc_ref");

        // Unlike sequenceListener, this handler ignores c; a, b and d each count the step, record
        // step.r() and call step.m().
        step0_1.F(new x0.m_2() {
            @Override
            public void a(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                step.m();
            }

            @Override
            public void b(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                step.m();
            }

            @Override
            public void c(x0.j_2 step) {
            }

            @Override
            public void d(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                step.m();
            }
        });

        seq.b(step0_1);

        // The x0.w_2 given to c builds the diary stage from its a method.
        seq.c(new x0.w_2() {
            @Override
            public void a() {
                buildDiaryStep();
            }
        });

        seq.g();
    }

    private void buildDiaryStep() {
        x0.n_2 seq = new x0.n_2();
        seq.i(createSkipListener());

        // Anchored to "d0_ref", the same reference buildTabStep looks up later.
        x0.l_2 step1_1 = buildStepWithTarget(R.string.tutorialStep3, "t3", "d0_ref");

        step1_1.F(new x0.m_2() {
            @Override
            public void a(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                step.m();
            }

            @Override
            public void b(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                step.m();
            }

            @Override
            public void c(x0.j_2 step) {
            }

            @Override
            public void d(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                step.m();
            }
        });

        seq.b(step1_1);

        seq.c(new x0.w_2() {
            @Override
            public void a() {
                buildNewsStep();
            }
        });

        seq.g();
    }

    private void buildNewsStep() {

        x0.n_2 seq = new x0.n_2();
        seq.i(createSkipListener());

        // Views are looked up while this stage is built; an unregistered "news_ref" or "sb_ref"
        // leaves that step without a target.
        seq.b(buildStepWithTarget(R.string.tutorialStep4, "t4", "news_ref"));

        seq.b(buildStepWithTarget(R.string.tutorialStep5, "t5", "sb_ref"));

        x0.l_2 step1_3 = createStep(R.string.tutorialStep6, "t6");
        // No x0.w_2 is given to c here. The next stage comes from this listener instead: its a, b
        // and c go through onStepCompleted, and its d builds the record stage directly.
        step1_3.F(createControlListener());

        seq.b(step1_3);

        seq.g();
    }

    private void buildRecordStep() {

        x0.n_2 seq = new x0.n_2();
        seq.i(createSkipListener());

        View compactDiary = this.findView("rc_tb_ref");
        // Becomes true whenever the fallback lookup runs, and only then is RIGHT passed to b on
        // t7.
        boolean hasRef = false;

        // Fall back to the other reference when the toolbar one is missing
        if (compactDiary == null) {
            compactDiary = findView("rc_ref");
            hasRef = true;
        }

        // If neither reference is registered, t7 and t8 are left out and the stage starts at t9.
        if (compactDiary != null) {

            x0.l_2 step1_5_0 = createStep(R.string.tutorialStep7, "t7").K(compactDiary);

            if (hasRef) {
                step1_5_0.b(x0.j_2.a_2.RIGHT);
            }
            seq.b(step1_5_0);
            seq.b(createStep(R.string.tutorialStep8, "t8"));
        }

        // The encourage listener reacts only to b, counting and broadcasting there; it calls
        // neither step.m() nor another builder.
        seq.b(buildStepWithTarget(R.string.tutorialStep9, "t9", "enc_ref").F(createEncourageListener()));

        // On b or d, this step broadcasts the diary switch and builds the tab stage.
        seq.b(buildStepWithTarget(R.string.tutorialStep10, "t10", "d_tb_ref").F(createDiaryListener()));

        seq.g();
    }

    private void sendEncourage() {
        // Sent through LocalBroadcastManager, so only receivers registered there in this app get
        // it.
        Intent intent = new Intent("send_to_x");
        intent.putExtra("x_action", "encourage");
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
    }

    private void buildTabStep() {
        x0.n_2 seq = new x0.n_2();
        seq.i(createSkipListener());

        // When "d0_ref" is unregistered, t11 to t13 are left out and only t14 is added.
        View tabExt = this.findView("d0_ref");

        if (tabExt != null) {
            // createStep sets no target, so the BOTTOM value and the view are applied here to the
            // step it returns.
            seq.b(createStep(R.string.tutorialStep11, "t11").b(x0.j_2.a_2.BOTTOM).K(tabExt));

            seq.b(createStep(R.string.tutorialStep12, "t12"));

            seq.b(createStep(R.string.tutorialStep13, "t13"));
        }

        // On b or d, the stats listener broadcasts the stats switch and builds the question stage.
        seq.b(buildStepWithTarget(R.string.tutorialStep14, "t14", "h_tb_ref").F(createStatsListener()));

        seq.g();
    }

    private void buildQuestionStep() {
        x0.n_2 seq = new x0.n_2();
        seq.i(createSkipListener());

        seq.b(buildStepWithTarget(R.string.tutorialStep15, "t15", "q_ref"));

        seq.b(buildStepWithTarget(R.string.tutorialStep16, "t16", "hints_ref"));

        seq.b(createStep(R.string.tutorialStep17, "t17"));

        // Only this last stage passes createFinishListener to c, so this is the only place status
        // "f" is submitted.
        seq.c(createFinishListener());

        seq.g();
    }

    /* ================================================================== */
    /*  Navigation event handlers                                          */
    /* ================================================================== */

    private x0.m_2 createControlListener() {
        // a, b and c delay the record stage by 50 ms through onStepCompleted. d builds it at once,
        // after the same counting, broadcast and step.m() call.
        return new x0.m_2() {
            @Override
            public void a(x0.j_2 step) {
                onStepCompleted(step);
            }

            @Override
            public void b(x0.j_2 step) {
                onStepCompleted(step);
            }

            @Override
            public void c(x0.j_2 step) {
                onStepCompleted(step);
            }

            @Override
            public void d(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                sendSwitchToControl();
                step.m();
                buildRecordStep();
            }
        };
    }

    private x0.m_2 createDiaryListener() {
        // b and d act the same; a and c neither count nor advance.
        return new x0.m_2() {
            @Override
            public void a(x0.j_2 step) {
            }

            @Override
            public void b(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                sendSwitchToDiary();
                step.m();
                buildTabStep();
            }

            @Override
            public void c(x0.j_2 step) {
            }

            @Override
            public void d(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                sendSwitchToDiary();
                step.m();
                buildTabStep();
            }
        };
    }

    private x0.m_2 createStatsListener() {
        return new x0.m_2() {
            @Override
            public void a(x0.j_2 step) {
            }

            @Override
            public void b(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                sendSwitchToStats();
                step.m();
                buildQuestionStep();
            }

            @Override
            public void c(x0.j_2 step) {
            }

            @Override
            public void d(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                sendSwitchToStats();
                step.m();
                buildQuestionStep();
            }
        };
    }

    private x0.m_2 createEncourageListener() {
        // Because b calls neither step.m() nor a builder, each b event counts and broadcasts
        // again.
        return new x0.m_2() {
            @Override
            public void a(x0.j_2 step) {
            }

            @Override
            public void b(x0.j_2 step) {
                tapCount++;
                completedTargets.add(step.r());
                sendEncourage();
            }

            @Override
            public void c(x0.j_2 step) {
            }

            @Override
            public void d(x0.j_2 step) {
            }
        };
    }

    private void sendSwitchToControl() {
        // Each switch method sends action "hero_update" with one boolean extra set to true; only
        // the extra's key differs between them.
        Intent intent = new Intent("hero_update");
        intent.putExtra("switch_to_control", true);
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
    }

    private void sendSwitchToDiary() {
        Intent intent = new Intent("hero_update");
        intent.putExtra("switch_to_diary", true);
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
    }

    private void sendSwitchToStats() {
        Intent intent = new Intent("hero_update");
        intent.putExtra("switch_to_stats", true);
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
    }

    /**
     * The order is: count and record, broadcast the control switch, call step.m(), then post
     * buildRecordStep to a main-looper Handler. The post runs it on the main thread after 50 ms,
     * whatever thread called this.
     */
    void onStepCompleted(x0.j_2 step) {
        tapCount++;
        completedTargets.add(step.r());
        sendSwitchToControl();
        step.m();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                buildRecordStep();
            }
        }, 50L);
    }

    /* ================================================================== */
    /*  Step builders & handlers                                           */
    /* ================================================================== */

    private x0.l_2 createStep(int titleMsgId, String stateId) {
        // Passing null skips the view lookup in buildStepWithTarget.
        return buildStepWithTarget(titleMsgId, stateId, null);
    }

    private x0.l_2 buildStepWithTarget(
            int textMsgId, String stateId, String elementId
    ) {
        String content = context.getString(textMsgId);
        // For example, "Tap {his|her} name" becomes "Tap her name" when genderSuffix is "$2", and
        // "Tap his name" when it is "$1".
        content = content.replaceAll(
                placeholderPattern,
                this.genderSuffix
        );
        x0.l_2 step = buildStep(content, stateId);

        // A missing view leaves the step without a target instead of failing.
        if (elementId != null) {
            View target = findView(elementId);
            if (target != null) step.K(target);
        }

        return step;
    }

    private x0.l_2 buildStep(String content, String stateId) {

        // Flag 0 is the legacy HTML mode, so resource strings may carry HTML markup.
        Spanned text = HtmlCompat.fromHtml(content, 0);

        // Every step gets DalvalioApp.getTopListener() in its constructor and sequenceListener
        // through F. Builders that pass their own listener call F again on the returned step.
        x0.l_2 step = new x0.l_2(DalvalioApp.getTopListener())
                .F(sequenceListener)
                .f(true)
                .H(stateId)
                .e(text)
                .c(highlightColor)
                .C(title);

        return step;
    }

    /**
     * Field initializers run before the constructor body, so this listener exists before any step
     * is built. All four of its handlers count the step, record step.r() and call step.m().
     */
    private x0.m_2 sequenceListener = new x0.m_2() {
        @Override
        public void a(x0.j_2 step) {
            tapCount++;
            completedTargets.add(step.r());
            step.m();
        }

        @Override
        public void b(x0.j_2 step) {
            tapCount++;
            completedTargets.add(step.r());
            step.m();
        }

        @Override
        public void c(x0.j_2 step) {
            tapCount++;
            completedTargets.add(step.r());
            step.m();
        }

        @Override
        public void d(x0.j_2 step) {
            tapCount++;
            completedTargets.add(step.r());
            step.m();
        }
    };

    private class SubmitTutorialTask extends AsyncTask<String, Integer, JSONObject> {
        protected JSONObject doInBackground(String... args) {
            // The arguments arrive in the order status, tap count, targets, matching the array
            // built in submitTutorial.
            String status = args[0];
            String taps = args[1];
            String targets = args[2];
            // Runs on a background thread, off the main thread.
            JSONObject data = MobApi.sendTutorial(status, taps, targets);
            return data;
        }

        protected void onPostExecute(JSONObject response) {
            // Confetti is disabled only when the response is not null and its "status" is
            // "success".
            if (response != null) {
                String status = response.optString("status", "");
                if (status.equals("success")) {
                    DalvalioApp.disableConfetti();
                }
            }
            // Broadcast in every case, including when the response is null.
            Intent intent = new Intent("tut_finished");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
        }
    }

    private x0.y_2 createSkipListener() {
        // Every stage passes this to i; its a method submits status "s".
        return new x0.y_2() {
            @Override
            public void a() {
                submitTutorial("s");
            }
        };
    }

    private x0.w_2 createFinishListener() {
        return new x0.w_2() {
            @Override
            public void a() {
                submitTutorial("f");
            }
        };
    }

    private void submitTutorial(String status) {
        // Each call creates a new task, since an AsyncTask instance can run only once.
        // completedTargets.toString() captures the list as it is at this moment.
        new SubmitTutorialTask().execute(new String[]{status, String.format("%d", tapCount), completedTargets.toString()});
    }

    public View findView(String refName) {
        // Returns null for an unregistered or removed name. registerView accepts any Object, so a
        // registered non-View throws ClassCastException here.
        return (View) viewRegistry.get(refName);
    }
}
