/*
 * Shows a list dialog describing one hero, built from a JSON reply passed in the fragment
 * arguments, and handles taps and long presses on its rows. onCreateDialog parses the "hero"
 * object into a map. It turns each present field into an unmodifiable row map appended to the
 * cells list in display order, then hands that list to CellAdapter. Long presses go through
 * onCreateContextMenu and ContextMenuListener, which both look up the row in cells by the position
 * held in listener, so cells must keep the order of the displayed rows. Confirming an
 * add-to-friends row runs showPageDescription, a background MobApi.inviteFriend call whose "desc"
 * is shown as a toast; the loader callbacks make the same call and toast for an "add_to_friends"
 * action bundle.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.ImageShareActivity;
import app.util.AppHelpers;
import app.util.JsonConverter;
import app.util.Toaster;

public class HeroInfoDialog extends ListDialogFragment implements LoaderManager.LoaderCallbacks<HashMap>{

	/**
	 * Rows of the dialog, each an unmodifiable map whose "cell" key names the row kind, with
	 * "type", "value", "loc_id", "details", "object" and "c_type" as further keys; a row's index
	 * in this list is its position in the dialog.
	 */
	private ArrayList cells = new ArrayList();

	/**
	 * Calls MobApi.inviteFriend for the given god off the main thread. If the reply has a
	 * non-empty "desc", that text is shown as a long toast on DalvalioApp's top listener; a null
	 * reply or a missing top listener shows nothing.
	 */
	private void showPageDescription(final String godName, Activity activity){
		new AsyncTask<Void, Void, JSONObject>(){
			@Override
			protected JSONObject doInBackground(Void... params) {
				return MobApi.inviteFriend(godName, "", "opp_page");
			}
			@Override
			protected void onPostExecute(JSONObject res){
				if (res != null){
					String desc = res.optString("desc");
					if (desc != null && desc.length() > 0){
						if (DalvalioApp.getTopListener() != null)
							Toaster.show(DalvalioApp.getTopListener(), desc, Toaster.ToastDuration.Long);
					}
				}
			}
		}.execute();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments must hold a "response" JSON string with a "hero" object and a non-null
		// "opp_type" string, because opp_type is later compared with equals.
		Bundle bundle =  getArguments();
		String response = bundle.getString("response");
		final String opp_type = bundle.getString("opp_type");
		try {
            // getJSONObject throws JSONException when "hero" is missing or the response is not
            // JSON; the catch below then makes the method return null.
            final JSONObject hero = new JSONObject(response).getJSONObject("hero");
			// The casts below require string fields to come back as String, numbers as Integer,
			// arrays as ArrayList and objects as HashMap; any other type throws
			// ClassCastException.
			final Map<String, Object> hash = JsonConverter.toMap(hero);
			
			final String godname = (String) hash.get("godname");
			String g_name = (String) hash.get("g_name");
			final String g_gender = (String) hash.get("g_gender");
			String m_name = (String) hash.get("name");
			boolean isMortal = false;
			// Without g_name, the hero's own name becomes the wiki path of the mortal name row.
			if (g_name == null) g_name = m_name;
			
			// A hero without a god name counts as mortal: it gets one clickable name row here and
			// no chat or friend button later.
			if (godname == null || godname.length() == 0) isMortal = true;
			
			if (godname != null && godname.length() > 0){
				// The title resource follows gender: "female" picks the female title, any other
				// non-null gender the male one, and a missing gender the generic god title.
				Integer loc_id = R.string.god_title;
				if (g_gender != null)
					loc_id = (g_gender.equals("female")) ? R.string.god_title_female : R.string.god_title_male; 
				final Integer godLocId = loc_id;
				// Each row is an anonymous HashMap subclass filled by an instance initialiser and
				// wrapped in unmodifiableMap, so it cannot change after it is added.
				cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
	                put("cell","godname");
	                put("type","string");
	                put("details",true);
	                put("loc_id",godLocId);
	                put("value",godname);
	            }}));
				cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
	                put("cell","m_name");
	                put("type","string");
	                put("value",m_name);
	            }}));
			} else {
				final String g_n = g_name;
				// For a mortal, the name row carries the wiki path that onCellClick opens on the
				// alternate host.
				cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
	                put("cell","m_name");
	                put("type","string");
	                put("value",m_name);
	                put("wiki",g_n);
	                put("details",true);                    
	            }}));				
			}
			
			final String motto = (String) hash.get("motto");
			// The motto row is added even when motto is null, so every hero has one.
			cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell","motto");
                put("type","string");
                put("value",motto);                
            }}));			

			Integer hero_level = (Integer) hash.get("level"); 
			final String clan = (String) hash.get("clan");
			// The clan row appears only from level 12 up and only with a non-empty clan; a missing
			// level counts as too low.
			if (hero_level != null && hero_level >= 12 && clan != null && clan.length() != 0){
				cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
	                put("cell","clan");
	                put("type","string");
	                put("details",true);
	                put("value",clan);                
	            }}));		
			}
			
			Integer arena_won = (Integer) hash.get("arena_won");
	        Integer arena_lost = (Integer) hash.get("arena_lost");
	        // The win/loss row is skipped when either count is missing or both are zero; 3 wins
	        // and 5 losses render as "3 / 5".
	        if (arena_won != null && arena_lost != null && ( arena_won > 0 || arena_lost > 0 )){
	        	   final String s = String.format("%d / %d", arena_won, arena_lost);
	        	   cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
		                put("cell","winlost");
		                put("type","string");
		                put("value",s);                
		            }}));	
	        		       	
	        }	

	        final String f_a = (String) hash.get("alignment");
	        if (f_a != null && f_a.length() > 0)
            	cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
	               put("cell","alignment");
	               put("type","string");
	               put("value",f_a);                
	            }}));

	        final String f_ga = (String) hash.get("gold_approx");
	        if (f_ga != null && f_ga.length() > 0)
            	cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
	               put("cell","gold_approx");
	               put("type","string");
	               put("value",f_ga);                
	            }}));
	        
	        
	        // A temple completion time replaces the brick progress row, so only one of the two is
	        // shown.
	        final String bricks_at = (String) hash.get("temple_completed_at");
	        if (bricks_at != null && bricks_at.length() > 0){
            	cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
	               	put("cell","bricks_at");
	               	put("loc_id",R.string.temple_completed_at);
	               	put("type","string");
	               	put("value",bricks_at);                
	            }}));        		
	        } else {
		        Integer bricks_cnt = (Integer) hash.get("bricks_cnt");
		        // Counts from 1 to 999 are shown as a share of 1000 bricks: 457 / 10 gives 45.7,
		        // formatted as "45.7%". Zero, a missing count, or 1000 and above adds no row.
		        if (bricks_cnt != null && bricks_cnt > 0 && bricks_cnt < 1000){
		        	double b_p = (double)bricks_cnt/10;
		        	final String s = String.format("%.1f%%", b_p);
		        	cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
		               	put("cell","bricks_cnt");
		               	put("type","string");
		               	put("value",s);                
		            }}));        	        	
		        }            
	        }     
	        
	        final String wd = (String) hash.get("wood");
	        // Wood rows need the "wood" string. With a non-empty ark completion time, both values
	        // merge into one row shaped as "<time> (<wood>)"; otherwise the plain wood value is
	        // shown.
	        if (wd != null){
	        	final String ark_completed_at = (String) hash.get("ark_completed_at");
	        	if (ark_completed_at != null && ark_completed_at.length() > 0){
	        		final String s = String.format("%s (%s)", ark_completed_at, wd);
	        		cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
		        		put("cell","wood_at");
		        		put("type","string");
		        		put("loc_id",R.string.ark_completed_at);
		        		put("value",s);                
		        	}}));        		
	        	} else {
	            	cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
		               put("cell","wood");
		               put("type","string");
		               put("value",wd);                
		            }}));
	        	}
	        }
	        
	        // The ab list gets a header row followed by one row per entry. Each entry row is
	        // flagged ab_cell, so a tap opens the common ab wiki page.
	        ArrayList ab = (ArrayList) hash.get("ab");
			if (ab != null && ab.size() > 0){
				cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell","header");
                    put("type","string");
                    put("loc_id", R.string.ab_header);
                    put("c_type",CellAdapter.CELL_TYPE_3);
                }}));
				
				for (int i=0; i < ab.size(); i++){
					final String f_ab = (String) ab.get(i);
					cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
		                put("cell","ab_cell");
		                put("type","string");
		                put("value",f_ab);
					    put("details",true);
		                put("ab_cell",true);
		                put("c_type",CellAdapter.CELL_TYPE_41);
		            }}));
				}				
			}
			
			// As with the temple, a non-empty mf_at replaces the ark_m/ark_f counts. The counts
			// row is skipped when either count is missing or both are zero, and both counts go
			// into the ark_mf_format string resource.
			final String mf_at = (String)hash.get("mf_at");
			if (mf_at != null && mf_at.length() > 0 ){
            	cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
	                put("cell","mf_at");
	                put("loc_id",R.string.mf_at);
	                put("type","string");
	                put("value",mf_at);                
	            }}));            
			} else {
		        Integer ark_m = (Integer) hash.get("ark_m");
		        Integer ark_f = (Integer) hash.get("ark_f");
		        if (ark_m != null && ark_f != null && ( ark_m > 0 || ark_f > 0 )){
		        	  final String s = String.format(getString(R.string.ark_mf_format), ark_m, ark_f);
		        	  cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
			                put("cell","ark_mf");
			                put("type","string");
			                put("value",s);                
			            }}));   
		        }		       		
			}

            // book_at, souls_at and relics_at follow the same pattern: a non-empty completion time
            // wins, otherwise the progress value wrd_s, sl or rl is shown. wrd_s is added whenever
            // it is present, even if empty, while sl and rl must be non-empty.
            final String book_at = (String)hash.get("book_at");
            if (book_at != null && book_at.length() > 0 ){
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell","book_at");
                    put("loc_id",R.string.book_at);
                    put("type","string");
                    put("value",book_at);                
                }}));            
            } else {
                final String wrd_s = (String) hash.get("wrd_s");
                if (wrd_s != null)
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell","wrd");
                        put("type","string");
                        put("value",wrd_s);                
                    }})); 		       		
            }

            final String souls_at = (String)hash.get("souls_at");
            if (souls_at != null && souls_at.length() > 0 ){
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell","souls_at");
                    put("loc_id",R.string.souls_at);
                    put("type","string");
                    put("value",souls_at);                
                }}));            
            } else {
                final String sl = (String) hash.get("sl");
                if (sl != null && sl.length() > 0){
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell","souls");
                        put("loc_id",R.string.souls);
                        put("type","string");
                        put("value",sl);                
                    }})); 		       		
                }
            }

            final String relics_at = (String)hash.get("relics_at");
            if (relics_at != null && relics_at.length() > 0 ){
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell","relics_at");
                    put("loc_id",R.string.relics_at);
                    put("type","string");
                    put("value",relics_at);                
                }}));            
            } else {
                final String rl = (String) hash.get("rl");
                if (rl != null && rl.length() > 0){
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell","relics");
                        put("loc_id",R.string.relics);
                        put("type","string");
                        put("value",rl);                
                    }})); 		       		
                }
            }
			
			// Buttons are offered only to gods. While the heroState "arena_fight" flag is set,
			// they appear only when the opponent is an ally, a sailing ally or a boss.
			if (!isMortal){
				if (!DalvalioApp.heroState.getFlag("arena_fight") || opp_type.equals("ally") || opp_type.equals("ally_sail") || opp_type.equals("boss")){
					// An existing friend gets a private chat button; anyone else gets an
					// add-to-friends button, unless the name matches the player's god
					// case-insensitively under DalvalioApp.locale or that locale is null. The
					// "object" key carries the god name to onCellClick.
					if (DalvalioApp.userData.hasFriend(godname)){
						cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
			                put("cell","button");
			                put("type","private_chat");
			                put("object",godname);
			                put("loc_id",R.string.private_chat_button);
			                put("c_type",CellAdapter.CELL_TYPE_10);
			            }}));					
					} else if (godname != null && DalvalioApp.locale != null && ! godname.toLowerCase(DalvalioApp.locale).equals(DalvalioApp.heroState.getGodName().toLowerCase(DalvalioApp.locale))){
						// no friend button for the player's own god
						cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
			                put("cell","button");
			                put("type","add_to_friends");
			                put("object",godname);
			                put("loc_id",R.string.add_to_friends_button);
			                put("c_type",CellAdapter.CELL_TYPE_10);
			            }}));					
					}
				} 
			}
			
			boolean inventoryHeader = false;
            // Each inventory entry maps an item name to a parameter map. That map is changed in
            // place to carry the name and two false activation flags, and needs to be modifiable
            // for this, then becomes the row's object.
            HashMap inventory = (HashMap) hash.get("inventory");
            if (inventory != null){
                Iterator iterator = inventory.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String name = (String) entry.getKey();
                    final Map param = (Map) entry.getValue();
                    param.put("name", name);
                    param.put("activate_by_user",false);
                    param.put("activate_on_arena",false);
                    // The inventory header is inserted once, just before the first item, so an
                    // empty inventory adds no header.
                    if (!inventoryHeader){
                        inventoryHeader = true;
                        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                            put("cell","header");
                            put("type","string");
                            put("loc_id", R.string.inventory_header);
                            put("c_type",CellAdapter.CELL_TYPE_3);
                        }}));
                    }
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell","inv_cell");
                        put("type","string");
                        put("c_type",CellAdapter.CELL_TYPE_8);
                        put("object",param);
                    }}));

                }
            }
			CellAdapter cellType = new CellAdapter(getActivity(), cells, this);

			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
			// The dialog title follows opp_type: ally_sail, ally and boss have their own titles,
			// and anything else uses the hero title.
			Integer title_loc_id = R.string.hero_title;
			if (opp_type.equals("ally_sail"))
				title_loc_id = R.string.ally_sail_title;
			else if (opp_type.equals("ally"))
				title_loc_id = R.string.ally_title;
			else if (opp_type.equals("boss"))
				title_loc_id = R.string.boss_title;
			
			androidx.appcompat.app.AlertDialog.Builder alertDialog = builder
					.setTitle(title_loc_id)
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                                                 });
			alertDialog.setView(createListView(cellType));
			Dialog dialog = alertDialog.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
			
		} catch (JSONException e) {
		}
		// Reached only after a JSONException, in which case no dialog is returned.
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<HashMap> loader, HashMap response) {
		// The loader copies action_type from its arguments into the result. Only "add_to_friends"
		// with a reply holding a non-empty "desc" leads to a long toast on the application
		// context.
		String action_type = (String) response.get("action_type");
		if (action_type.equals("add_to_friends")){
			JSONObject res = (JSONObject) response.get("response");
			if (res != null){
				final String desc = res.optString("desc");
				if (desc != null && desc.length() > 0){
	                Context context = DalvalioApp.getContext();
	                Toaster.show(context, desc, Toaster.ToastDuration.Long);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<HashMap> loader) {
	}
	
	/**
	 * Handles the copy, share-as-text and share-as-image items of a row's context menu, working
	 * out the row's text before acting on it.
	 */
	private class ContextMenuListener implements MenuItem.OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item) {
		  // The row is taken from cells at the position held in listener, the same index
		  // onCreateContextMenu used to build the menu.
		  int pos = listener.position;
		  int groupId = item.getGroupId();
		  // Only group 0, the group of all three items, is handled; returning false leaves other
		  // clicks unconsumed.
		  if (groupId != 0) return false;
		  Map cell = (Map) cells.get(pos); 
		  if (cell != null){
			  String txt = "";				
			  // Inventory rows use the item name from their object map. String rows use value, and
			  // integer rows use its decimal text. A missing value or any other type leaves an
			  // empty string.
			  if (((String)cell.get("cell")).equals("inv_cell")){
				  txt = (String) ((Map)cell.get("object")).get("name");
			  } else {
				  String type = (String)cell.get("type");
				  if (type != null){
					  if (type.equals("string")){
						  txt = (String) cell.get("value");
						  if (txt == null) txt = "";
					  } else if (type.equals("integer")){
						  Integer ival = (Integer) cell.get("value");
						  if (ival != null){
							  txt = ival.toString();
						  } else
							  txt = "";
					  }
				  }
			  }
			  
			  // Item ids come from onCreateContextMenu. 1 copies the text. 2 sends it through a
			  // chooser, formatted by share_text_format. 3 opens ImageShareActivity with the text
			  // under the "text" key.
			  switch (item.getItemId()) {
			    case 1:
			      AppHelpers.copyToClipboard(txt);
			      break;
			    case 2:
			    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    		sendIntent.setType("text/plain");
		    		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    		sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getText(R.string.share_text_format).toString(), txt));
		    		startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
		    		break;
			    case 3:
			    	Intent shareImage = new Intent(getActivity(), ImageShareActivity.class);
			    	Bundle bundle = new Bundle();
			    	bundle.putString("text", txt);
			    	shareImage.putExtras(bundle);
			    	startActivity(shareImage);
			    	break;
			    default:
			      break;
			  }
		  }
		  // Any group-0 click is reported as handled, including unknown item ids.
		  return true;
		}
	}
	
	@Override
	public void onCellClick(View view, int position, Map cell) {
		// Dispatch checks the row kind first, then the ab_cell flag, then the type key; the first
		// match wins.
		String str_type = (String)cell.get("cell");
		final Boolean ab_Cell = (Boolean)cell.get("ab_cell");
		String type = (String)cell.get("type");
		
		if (str_type.equals("godname")){
			String val = (String)cell.get("value");
			GVBrowser.openGodPage(getActivity(), val);
		} else if (str_type.equals("m_name")){
			String wiki = (String) cell.get("wiki");
			if (wiki != null && wiki.length() > 0)
				GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getAlternateHost(), String.format("/%s", wiki));
		} else if (str_type.equals("clan")){
			String clan = (String) cell.get("value");
			GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getHost(), String.format("/stats/guild/%s", clan));
		} else if (str_type.equals("name")){
			Boolean details = (Boolean) cell.get("details");
			if (details != null && details){
				String value = (String) cell.get("value");
				GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getAlternateHost(), String.format("/%s", value));
			}
		} else if (ab_Cell != null && ab_Cell){
			GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getAlternateHost(), String.format("/%s", getString(R.string.ab_wiki_page)));
		} else if (type.equals("private_chat")){
			// The chat button opens FriendMessageActivity with the god name passed as
			// "friend_name".
			String friendName = (String) cell.get("object");
			Intent friendMessageIntent = new Intent(getActivity(), FriendMessageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("friend_name", friendName);
			friendMessageIntent.putExtras(bundle);
			startActivity(friendMessageIntent);
		} else if (type.equals("add_to_friends")){
            // Adding a friend first asks for confirmation: Yes runs showPageDescription for that
            // god, and No does nothing.
            final String f = (String) cell.get("object");
            new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setMessage(getString(R.string.add_friend_confirm, f)).setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showPageDescription(f, getActivity());
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		  // Header and button rows get no menu. Every other row gets copy, share as image and
		  // share, added with ids 1, 3 and 2, so getItem(0..2) follow insertion order.
		  int pos = listener.position;		  
          Map cell = (Map) cells.get(pos); 
          String str_type = (String)cell.get("cell");
		  if (str_type.equals("header") || str_type.equals("button")) return;

          menu.add(0, 1, 0, getText(R.string.copy));
          menu.add(0, 3, 0, getText(R.string.share_as_image));
          menu.add(0, 2, 0, getText(R.string.share));
          // Each item gets its own ContextMenuListener, and all of them read the current position
          // from listener.
          menu.getItem(0).setOnMenuItemClickListener(new ContextMenuListener());
          menu.getItem(1).setOnMenuItemClickListener(new ContextMenuListener());
          menu.getItem(2).setOnMenuItemClickListener(new ContextMenuListener());	  
	}

	@Override
	public Loader<HashMap> onCreateLoader(int id, final Bundle o) {
	    Loader<HashMap> loader = new AsyncTaskLoader<HashMap>(getActivity()) {
	        @Override
	        public HashMap loadInBackground() {
	            HashMap data = new HashMap();
	            String action_type = o.getString("action_type");
	            data.put("action_type", action_type);
	            if (action_type.equals("add_to_friends")){
	                JSONObject response = MobApi.inviteFriend(o.getString("godname"), "", "opp_page");
	                if (response != null)
	                    data.put("response", response);
	            }

	            return data;
	        }
	     };
	     // forceLoad starts the background load at once, without waiting for onStartLoading.
	     loader.forceLoad();
	     return loader;
	}
}
