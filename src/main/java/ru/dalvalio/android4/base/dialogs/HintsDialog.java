/*
 * Shows a list of hint captions and opens a hint's message in its own dialog when tapped, with a
 * link when the hint has a "url". The data comes from the server through HintsFetchTask, or from a
 * static cache shared by every instance while the cache is younger than a day. onHintsLoaded turns
 * the response's "ids" and "hints" into the hints list, and the cells are built from that list in
 * the same order. When a "hint_id" argument is given, that hint opens as soon as the data arrives
 * and the list dialog then dismisses itself.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.JsonConverter;
import app.util.Toaster;

public class HintsDialog extends ListDialogFragment {
	/**
	 * Hint maps in display order; cell positions index into this list.
	 */
	public ArrayList<Map> hints = new ArrayList<Map>();
	CellAdapter hintsAdapter;
	private ArrayList cellList;
	/**
	 * Optional hint to open automatically, read from the "hint_id" argument in onCreate.
	 */
	private String hintId;

	// Simple in-memory cache for hints data
	private static Map cachedHints = null;
	private static long cacheTimestamp = 0;
	/**
	 * Entries at or past this age are reported as missing by getCachedHints.
	 */
	private static final long CACHE_TTL_MS = 24 * 60 * 60 * 1000; // 24 hours

	/**
	 * Returns the cached response only while it is younger than CACHE_TTL_MS. An expired entry
	 * stays in memory but counts as absent, so the caller fetches again.
	 */
	private static synchronized Map getCachedHints() {
		if (cachedHints == null) return null;
		if (System.currentTimeMillis() - cacheTimestamp >= CACHE_TTL_MS) {
			return null;
		}
		return cachedHints;
	}

	/**
	 * Also called from onCreateDialog when the cached ids lack the requested hint, which forces a
	 * fresh fetch.
	 */
	public static synchronized void clearCache() {
		cachedHints = null;
		cacheTimestamp = 0;
	}

	private static synchronized void storeCache(Map data) {
		cachedHints = data;
		cacheTimestamp = System.currentTimeMillis();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			hintId = getArguments().getString("hint_id");
		}
	}

	private void onHintsLoaded(Map data) {
		// Uses the server's "ids" order when present, otherwise the key order of the "hints" map,
		// otherwise an empty list.
		List ids = (List) data.get("ids");
		Map hintsMap = (Map) data.get("hints");
		if (ids == null) {
			if (hintsMap != null) {
				ids = new ArrayList(hintsMap.keySet());
			} else {
				ids = new ArrayList();
			}
		}
		ArrayList<Map> newHints = new ArrayList<Map>();
		int targetIndex = -1;
		int i = 0;
		for (Object idObj : ids) {
			String id = (String) idObj;
			Map hint = (Map) hintsMap.get(id);
			// Records where the requested hint sits so it can be opened once the list is shown;
			// for example, ids [a, b, c] with hint_id b gives targetIndex 1.
			if (hintId != null && hintId.equals(id)) {
				targetIndex = i;
			}
			newHints.add(hint);
			i++;
		}
		hints = newHints;
		// Cells are rebuilt before the adapter is notified, so it draws the new captions.
		rebuildCells();
		hintsAdapter.notifyDataSetChanged();
		if (hintId != null && targetIndex != -1) {
			// Opens the target hint as if it were tapped; the null view and cell data are fine
			// because onCellClick reads only the position.
			onCellClick(null, targetIndex, null);
		}
	}

	void rebuildCells() {
		cellList.clear();
		// With no hints the list shows one centered message with clicks disabled.
		if (hints.size() == 0) {
			final String emptyString = DalvalioApp.getContext().getString(R.string.hints_empty);
			Map emptyCell = Collections.unmodifiableMap(new HashMap<String, Object>() {{
				put("cell", "center_text"); put("type", "string"); put("value", emptyString);
				put("c_type", CellAdapter.CELL_TYPE_13); put("click_disabled", 1);
			}});
			cellList.add(emptyCell);
		} else {
			for (Map hint : hints) {
				final String hint_caption = (String) hint.get("capt");
				cellList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
					put("cell", "left_text"); put("type", "string"); put("value", hint_caption);
					put("c_type", CellAdapter.CELL_TYPE_14);
				}}));
			}
		}
	}

	@Override
	public void onCellClick(View v, int position, Map cellData) {
		// Position indexes hints directly, since each cell was built from the hint at the same
		// index.
		Map hint = hints.get(position);
		String msg = (String) hint.get("msg");
		String title = (String) hint.get("capt");
		String url = (String) hint.get("url");
		CharSequence showContent = msg;
		// Without a "url" the message is shown as plain text; with one it is parsed as HTML with a
		// link appended.
		if (url != null) {
			String linkText = getString(R.string.hint_link);
			// Non-video links get AppConfig.scheme and "://" in front of the url.
			String msgContent = String.format("%s <br/> <br/> <a href=\"%s://%s\"> %s </a>", msg, AppConfig.scheme, url, linkText);
			// A url containing "youtu.be" becomes the link target unchanged, labelled with the
			// video link text.
			if (url.indexOf("youtu.be") != -1) {
				String linkText2 = getString(R.string.hint_video_link);
				String msgContent2 = String.format("%s <br/><br/> <a href=\"%s\"> %s </a>", msg, url, linkText2);
				showContent = Html.fromHtml(msgContent2);
			} else {
				showContent = Html.fromHtml(msgContent);
			}
		}

		Dialog hintDialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(showContent)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {}
				})
				.create();

		hintDialog.show();
		// Make links clickable in the alert dialog (HTML links in messages)
		TextView messageView = (TextView) hintDialog.findViewById(android.R.id.message);
		// The message view exists only after show(), so the movement method is set afterwards; it
		// makes the HTML links tappable.
		messageView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
		if (hintId != null) {
			// When opened for a specific hint, the list dialog closes and only the hint dialog
			// stays visible.
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		cellList = new ArrayList();
		rebuildCells();
		hintsAdapter = new CellAdapter(getActivity(), cellList, this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.hints_title)
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
		builder.setView(createListView(hintsAdapter));
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		// Check cache first (avoid server round-trip if data is fresh)
		Map cachedData = getCachedHints();
		// If cache exists but doesn't contain the requested hint, invalidate it
		if (cachedData != null && hintId != null) {
			List ids = (List) cachedData.get("ids");
			// A cached id list without the requested hint is dropped, so the fetch below asks for
			// it.
			if (ids == null || !ids.contains(hintId)) {
				clearCache();
				cachedData = null;
			}
		}
		if (cachedData != null) {
			final Map cachedCopy = cachedData;
			// Runs onHintsLoaded on a later main-thread pass, after the dialog is set up; the
			// check skips it when the fragment has been detached by then.
			new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null && isAdded()) {
						onHintsLoaded(cachedCopy);
					}
				}
			});
		} else {
			// No usable cache, so the hints are requested from the server.
			new HintsFetchTask().execute();
		}

		return dialog;
	}

	private class HintsFetchTask extends AsyncTask<Bundle, Void, JSONObject> {
        protected JSONObject doInBackground(Bundle... bundles) {
        	// Sends the hint ids from the hero state; a missing requested id is added to a copy,
        	// so the shared list is left unchanged.
        	ArrayList hintIds = DalvalioApp.heroState.hints;
        	if (hintId != null && !hintIds.contains(hintId)) {
        		ArrayList merged = new ArrayList(hintIds);
        		merged.add(hintId);
        		return MobApi.sendHints(merged);
        	}
            return MobApi.sendHints(hintIds);
        }

        protected void onPostExecute(JSONObject result) {
        	// The reply can arrive after the fragment is gone, and then there is no adapter to
        	// update.
        	if (getActivity() == null || !isAdded()) {
        		return; // Fragment detached, discard result
        	}
            if (result != null) {
                String status = result.optString("status", "");
                if (status.equals("success")) {
					try {
						Map data = JsonConverter.toMap(result);
						// Only a "success" reply is cached and shown; other statuses show nothing.
						storeCache(data);
						onHintsLoaded(data);
					} catch (JSONException e) {
					}
                }
            } else {
                // A null reply is reported as a connection error, and the list stays as it was.
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.connection_error), Toaster.ToastDuration.Long);
            }
        }
    }
}
