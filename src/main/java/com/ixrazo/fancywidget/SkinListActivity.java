/*
 * Lists the clock or weather skins stored in per-type folders on external storage, loads each
 * skin's title, author, link and thumbnail on a worker thread, and lets the user apply, follow the
 * link of, or delete a skin. Control runs as a chain of messages on the main-thread handler:
 * INIT_SKIN_INFO builds or rescans the list and cache, NEXT_LOAD_STEP shows the list and starts a
 * ResourceLoaderThread, whose REFRESH_LABELS and REFRESH_THUMBNAILS messages fill in entries, and
 * REFRESH_DONE ends the spinner. The adapter's ordered name list and the SkinInfoCache map keyed
 * by folder name are shared state that must stay in step, since sorting, indexing and every row
 * lookup go from name to cache entry. The static skin type and folder, set in onCreate, are read
 * by the static loaders on the worker thread. onStop and refreshList abort the loader and drop
 * pending messages before any restart.
 */
package com.ixrazo.fancywidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrazo.androidtrace.ExceptionHandler;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SkinListActivity extends Activity implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
	
	private static final String TAG = SkinListActivity.class.getSimpleName();
	
	private static final int HANDLER_MESSAGE_BASE = 0;
	/**
	 * Message codes for mHandler, offset from a zero base so each is distinct and nonzero.
	 */
	private static final int INIT_SKIN_INFO = HANDLER_MESSAGE_BASE + 1;
	private static final int REFRESH_LABELS = HANDLER_MESSAGE_BASE + 2;
	private static final int REFRESH_DONE = HANDLER_MESSAGE_BASE + 3;
	private static final int NEXT_LOAD_STEP = HANDLER_MESSAGE_BASE + 4;
	private static final int REFRESH_THUMBNAILS = HANDLER_MESSAGE_BASE + 5;
	
	private static final int DLG_BASE = 0;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DLG_SAVING = DLG_BASE + 1;
	 
	/**
	 * Intent extra key whose value must equal SKIN_CLOCK or SKIN_WEATHER; onCreate finishes the
	 * activity for any other value.
	 */
	public static final String SKIN_TYPE = "skin_type";
	public static final String SKIN_CLOCK = "skin_clock";
	public static final String SKIN_WEATHER = "skin_weather";
	public static final String SKIN_FEATURED = "skin_featured";
	
	/**
	 * Most user skins listed; getInstalledSkins stops at this many plus the built-in default, so
	 * the list holds at most six names.
	 */
	private static final int SKIN_LIST_LIMIT = 5;
	
	private PreferenceStore mPrefStore = null;
	private SkinManager mSkinManager = null;
	private SkinAdapter mSkinAdapter;
	private ListView mListView;
	private LayoutInflater mInflater;
	/**
	 * Static so the static loaders in SkinInfo, run on the worker thread, can build file paths and
	 * default titles; both are set in onCreate.
	 */
	private static String sSkinFolder;
	private static String sSkinType;
	private String mCurrentSkin = null;
		
	/**
	 * Placeholder given to every new SkinInfo until its thumbnail loads.
	 */
	private static Drawable sDefaultThumbnail;
	/**
	 * Thumbnail that loadThumbnail returns for the built-in default skin.
	 */
	private static Drawable sThumbnail;
	
	/**
	 * Every name in the adapter list must have an entry here, since rows, sorting, indexing and
	 * loader results are all looked up by folder name.
	 */
	private SkinInfoCache mCache = new SkinInfoCache();
	/**
	 * Set true only by REFRESH_DONE and cleared by initSkinList, so NEXT_LOAD_STEP keeps starting
	 * the loader until labels for the current list are in.
	 */
	private boolean mLoadLabelsFinished = false;
	/**
	 * True until the adapter is first attached; while true, INIT_SKIN_INFO reuses the list scanned
	 * in onCreate instead of rescanning storage.
	 */
	private boolean mJustCreated = true;
	/**
	 * Guards initListView so NEXT_LOAD_STEP runs it at most once.
	 */
	private boolean mSetListViewLater = true;
	
	ResourceLoaderThread mResourceThread;
	
	/**
	 * Sorts by the titles known now and, on the first call only, attaches the adapter and swaps
	 * the loading indicator for the list, so the list stays hidden until the cache has entries.
	 */
	private void initListView() {
		mSkinAdapter.sortList();
		if (mJustCreated) {
			mJustCreated = false;
			mListView.setAdapter(mSkinAdapter);
			dismissLoadingMsg();
        }
	}	

	/**
	 * Drops skins that are cached but no longer on disk, from both adapter and cache, and reports
	 * whether the disk list differs from the cache; new folders are only noted, since initFromList
	 * adds them afterwards. Example: cache {default, a, b} and newList [default, b, c] give
	 * existingList {default, b}, c sets ret, and a is removed. A null list or empty cache returns
	 * false without work.
	 */
	private boolean updateSkinList(List<String> newList) {
		if (newList == null || mCache.isEmpty()) {
			return false;
		}
		
		// Safety measure-- sync inventories
		boolean ret = false;
		Set<String> existingList = new HashSet<String>();
		
		for (int i = newList.size() - 1; i >= 0; --i) {
			final String dir = newList.get(i);
			SkinInfo aInfo = mCache.getEntry(dir);
			if (aInfo != null) {
				existingList.add(dir);
			} else {
				ret = true;
				continue;
			}
		}
		
		List<String> oldSkins = null;
		Set<String> skinList = mCache.getSkinList();
		// Stale names are collected first and removed after the loop, because getSkinList returns
		// the live key set and removing from the map while iterating it would throw
		// ConcurrentModificationException.
		for (String dir : skinList) {
			if (!existingList.contains(dir)) {
				if (oldSkins == null) {
					oldSkins = new ArrayList<String>();
				}
				oldSkins.add(dir);
				ret = true;
			}
		}
		if (oldSkins != null) {
			mSkinAdapter.removeFromList(oldSkins);
		}
		
		return ret;
	}
	
    /**
     * Stops the title-bar spinner of the hosting parent activity when this one is embedded, or of
     * this activity otherwise.
     */
    private void doneLoadingData() {
		Activity parent = getParent();
		if (parent == null) {
			parent = SkinListActivity.this;
		}
		parent.setProgressBarIndeterminateVisibility(false);
    }
    
    /**
     * Starts with "default", then adds each subfolder of the type folder that holds a
     * <name>/<name>.txt description; folders without it are skipped and a missing type folder
     * yields just [default]. Order after the first name follows listFiles, which gives no ordering
     * guarantee.
     */
    List<String> getInstalledSkins() {
    	List<String> skinList = new ArrayList<String>();
    	// Add default skin
    	skinList.add("default");
    	File skinFolder = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + sSkinFolder);
    	if (skinFolder.exists()) {
	    	File[] folderFileList = skinFolder.listFiles();
	    	for (int i = 0; i < folderFileList.length; i++) {
	    		if (folderFileList[i].isDirectory()) {
	    			final String title = folderFileList[i].getName();
	    			File descFile = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + sSkinFolder + "/" + title + "/" + title + ".txt");
	    			if (descFile.exists()) {
	    				// The size check runs before adding, so with seven valid folders the list
	    				// takes default plus the first five, and the sixth triggers the warning
	    				// and ends the scan.
	    				if (skinList.size() >= SKIN_LIST_LIMIT + 1) {
	    					Toast.makeText(this, getString(R.string.skin_list_warning_msg, SKIN_LIST_LIMIT), Toast.LENGTH_SHORT).show();
	    					break;
	    				}
	    				skinList.add(title);
	    			}
	    		}
	    	}	
    	}
    	return skinList;
    }
    
    // Basic list views
    private void initSkinList(List<String> skinList) {
    	// Shows the spinner, marks labels as not loaded so the next NEXT_LOAD_STEP starts the
    	// loader, and seeds the cache; a null list makes the adapter reuse its current names.
    	Activity parent = getParent();
    	if (parent == null) {
    		parent = SkinListActivity.this;
    	}
    	parent.setProgressBarIndeterminateVisibility(true);
    	mLoadLabelsFinished = false;
		mSkinAdapter.initFromList(skinList);
    }
    
    /**
     * A Thread can be started only once, so each load gets a fresh loader; a running one is told
     * to stop first and breaks off at its next abort check.
     */
    private void initResourceThread() {
    	if (mResourceThread != null && mResourceThread.isAlive()) {
    		mResourceThread.setAbort();
    	}
    	mResourceThread = new ResourceLoaderThread();
    	
    	List<String> skinList = mSkinAdapter.getBaseSkinList();
    	if (skinList != null && skinList.size() > 0) {
    		mResourceThread.loadAllResources(skinList);
    	}
    }
    /**
     * Removes every pending message of all five codes so a stopped or restarting load applies no
     * leftover results.
     */
    private void clearMessagesInHandler() {
    	mHandler.removeMessages(INIT_SKIN_INFO);
    	mHandler.removeMessages(REFRESH_LABELS);
    	mHandler.removeMessages(REFRESH_DONE);
    	mHandler.removeMessages(NEXT_LOAD_STEP);
    	mHandler.removeMessages(REFRESH_THUMBNAILS);
    }
    private void sendMessageToHandler(int msgId) {
    	mHandler.sendEmptyMessage(msgId);
    }
    
    
    /**
     * Created on the main thread, so handleMessage runs there; the loader posts to it, which keeps
     * all adapter and cache changes on the UI thread.
     */
    private Handler mHandler = new Handler() {
   
		@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case INIT_SKIN_INFO:
    			{
    				List<String> newList = null;
    				// The first run reuses the list scanned in onCreate; later runs rescan storage
    				// and prune vanished skins before initSkinList adds new ones.
    				if (!mJustCreated) {
    					newList = getInstalledSkins();
    					updateSkinList(newList);
    				}
    				initSkinList(newList);
    				mHandler.sendEmptyMessage(NEXT_LOAD_STEP);
    			}
    			break;
    			
    		case REFRESH_LABELS:   			
    			{
	    			// Labels keyed by folder name; with MSG_SKIN_SIZE of 1 each map covers one
	    			// skin, or none once the loader has been aborted.
	    			Map<String, SkinLabel> skinLabels = (Map<String, SkinLabel>) msg.obj;
	    			if (skinLabels != null) {
	    				mSkinAdapter.bulkUpdateLabels(skinLabels);
	    			}
    			}
    			break;
    		
    		case REFRESH_DONE:
    			// Labels for the whole list are in, so the follow-up NEXT_LOAD_STEP takes the
    			// finishing branch instead of starting another loader.
    			mLoadLabelsFinished = true;
    			mHandler.sendEmptyMessage(NEXT_LOAD_STEP);
    			break;
    			
    		case NEXT_LOAD_STEP:
    			// After INIT_SKIN_INFO the cache holds at least the default entry, so the first
    			// NEXT_LOAD_STEP shows the list before any label arrives.
    			if (!mCache.isEmpty()) {
    				if (mSetListViewLater) {
    					
    					initListView();
    					mSetListViewLater = false;
    				}
    			} 
    			// On the step queued by INIT_SKIN_INFO this flag is false and a loader starts; on
    			// the step queued by REFRESH_DONE it is true and loading ends.
    			if (mLoadLabelsFinished) {
    				if (mSetListViewLater) {
    					initListView();
    					mSetListViewLater = false;
    				}
    				doneLoadingData();
    			} else {
    				initResourceThread();
    			}
    			break;
    			
    		case REFRESH_THUMBNAILS:    			
    			{
    				// One skin per map; a null drawable is skipped by bulkUpdateThumbnails, so
    				// that row keeps its placeholder.
    				Map<String, Drawable> thumbnails = (Map<String, Drawable>) msg.obj;
    				if (thumbnails != null) {
    					mSkinAdapter.bulkUpdateThumbnails(thumbnails);
    				}
    			}
    			break;
    			    			
    		default:
    			break;
    		}
    	}
    	
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		
		// Window features must be requested before setContentView; the indeterminate progress
		// feature is the spinner that initSkinList and doneLoadingData toggle.
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	

		// Get intent
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		
		String type = "fancy widget";
		mPrefStore = new PreferenceStore(this);
		mSkinManager = new SkinManager(this);
		
		// Get skin type from intent
		sSkinType = intent.getStringExtra(SKIN_TYPE);
		if (SKIN_CLOCK.equals(sSkinType)){
			type = "clock";
			sSkinFolder = "clockskins";
			mCurrentSkin = mPrefStore.getClockSkin();
			setTitle(getString(R.string.clock_skins_title));
		} else if (SKIN_WEATHER.equals(sSkinType)){
			type = "weather";
			sSkinFolder = "weatherskins";
			mCurrentSkin = mPrefStore.getWeatherSkin();
			setTitle(getString(R.string.weather_skins_title));
		} else {
			finish();
		}
		
		setContentView(R.layout.skin_list);	
		TextView categoryTitleView = (TextView) findViewById(R.id.category_title_text);
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		categoryTitleView.setText(type);
		categoryTitleView.setTypeface(face);
		
		showLoadingMsg();
		// Loaded before any SkinInfo exists, because its constructor and loadThumbnail read these
		// statics.
		sDefaultThumbnail = getResources().getDrawable(R.drawable.default_thumbnail);
		sThumbnail = getResources().getDrawable(R.drawable.thumbnail);
		
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The adapter is built now but attached only in initListView, once the cache has entries.
		List<String> skinList = getInstalledSkins();
    	mSkinAdapter = new SkinAdapter(skinList);
    	
    	ListView lv = (ListView) findViewById(R.id.list_view);
        lv.setOnItemClickListener(this);

        lv.setSaveEnabled(true);
        lv.setItemsCanFocus(true);
        lv.setOnItemClickListener(this);
        
        mListView = lv;
	}
    /**
     * Shows the full-screen loading indicator and hides the list container until initListView or a
     * storage error calls dismissLoadingMsg.
     */
    private void showLoadingMsg() {
    	View view = findViewById(R.id.fullscreen_loading_indicator);
    	if (view != null) {
    		view.setVisibility(View.VISIBLE);
    	}
    	view = findViewById(R.id.asset_list);
    	if (view != null) {
    		view.setVisibility(View.INVISIBLE);
    	}
    }
    
    private void dismissLoadingMsg() {
    	View view = findViewById(R.id.fullscreen_loading_indicator);
    	if (view != null) {
    		view.setVisibility(View.GONE);
    	}
    	view = findViewById(R.id.asset_list);
    	if (view != null) {
    		view.setVisibility(View.VISIBLE);
    	}
    }
	@Override
	public void onStart() {
		super.onStart();
		// Flurry analytics
		FlurryAgent.onStartSession(this, PreferenceStore.FLURRY_API_KEY);
		// Without mounted external storage no load message is sent; the indicator is removed and a
		// toast explains why.
		if (!WidgetUtils.isExtStorageMounted()) {
			dismissLoadingMsg();
			Toast.makeText(this, R.string.sd_card_error, Toast.LENGTH_SHORT).show();
		} else {
			sendMessageToHandler(INIT_SKIN_INFO);
		}
	}
	
	/**
	 * Aborting the loader and clearing the queue keeps results from reaching a stopped activity;
	 * onStart restarts from INIT_SKIN_INFO.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mResourceThread != null) {
			mResourceThread.setAbort();
		}
		clearMessagesInHandler();
		// Flurry analytics
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Restarts loading from a rescan, as after a skin folder is deleted; the list is attached by
	 * then, so mJustCreated is false and the deleted skin is pruned from adapter and cache.
	 */
	public void refreshList() {
		if (mResourceThread != null) {
			mResourceThread.setAbort();
		}
		clearMessagesInHandler();
		sendMessageToHandler(INIT_SKIN_INFO);    
	}
	
	  /**
	   * Rows are the folder names in mSkinList; everything shown comes from the matching SkinInfo
	   * in mCache.
	   */
	  class SkinAdapter extends BaseAdapter {
	    	AlphaComparator mAlphaComparator = new AlphaComparator();
	    	
			private List<String> mSkinList;
			public SkinAdapter(List<String> skinList) {
				mSkinList = skinList;	
			}
			
			/**
			 * Adds a cache entry for each uncached name, titled by its folder name with the
			 * placeholder thumbnail, then sorts and reindexes. A non-null list is copied, so later
			 * sorting and removal leave the caller's list alone, and only then is a data-set
			 * change announced.
			 */
			public void initFromList(List<String> pSkinList) {
				boolean notify = false;
				List<String> skinList;
				if (pSkinList == null) {
					skinList = mSkinList;
				} else {
					mSkinList = new ArrayList<String>(pSkinList);
					skinList = pSkinList;
					notify = true;
				}
				
				final int imax = skinList.size();
				SkinInfo anInfo = null;
				for (int i = 0; i < imax; i++) {
					final String file = skinList.get(i);
					anInfo = mCache.getEntry(file);
					if (anInfo == null) {
						anInfo = new SkinInfo(file, i);
						mCache.addEntry(anInfo);
					}
				}
				sortBaseList();
				if (notify) {
					notifyDataSetChanged();				
				}
			}
			
			public int getCount() {
				return mSkinList.size();
			}
	
			/**
			 * Returns null for a position outside the list instead of throwing; onItemClick checks
			 * for it.
			 */
			public String getItem(int position) {
				String ret = null;
				final int imax = mSkinList.size();
				if (position >= 0 && position < imax) {
					ret = mSkinList.get(position);
				}
				return ret;
			}
	
			/**
			 * Returns the entry's index, which adjustIndex keeps equal to its list position after
			 * each sort or removal; -1 when the position is out of range or the name is uncached.
			 */
			public long getItemId(int position) {
				long ret = -1L;
				final int imax = mSkinList.size();
				if (position >= 0 && position < imax) {
					SkinInfo aInfo = mCache.getEntry(mSkinList.get(position));
					if (aInfo == null) {
						ret = -1L;
					} else {
						ret = aInfo.index;
					}
				} else {
					Log.w(TAG, "Position out of bounds in List Adapter");
				}
				return ret;
			}
			
			public List<String> getBaseSkinList() {
				return mSkinList;
			}
			
			/**
			 * Rows are recycled through the SkinViewHolder kept in the view tag; a position beyond
			 * the list logs a warning and returns null.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				// A ViewHolder keeps references to children views to avoid unnecessary calls
	    		// to findViewById() on each row.
				View view = null;
				SkinViewHolder holder;
				if (position >= mSkinList.size()) {
					Log.w(TAG, "Invalid view position: " + position + ", actual size is: " + mSkinList.size());
				} else {
					// When convertView is not null, we can reuse it directly, there is no need
					// to re-inflate it. We only inflate a new View when the convertView supplied
					// by ListView is null.
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.skin_item, null);
						// Creates a ViewHolder and stores references to the child views
						// we want to bind data to.
						holder = new SkinViewHolder();
						
						holder.title = (TextView) convertView.findViewById(R.id.title);
						holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
						holder.author = (TextView) convertView.findViewById(R.id.author);
						holder.url = (TextView) convertView.findViewById(R.id.url);
						holder.count = (TextView) convertView.findViewById(R.id.count);
						holder.state = (TextView) convertView.findViewById(R.id.state);
						
						convertView.setTag(holder);
			        } else {
			            // Get the ViewHolder back to get fast access to the TextViews.
			            holder = (SkinViewHolder) convertView.getTag();
			        }
	
			        // Bind the data efficiently with the holder.
		        	SkinInfo aInfo = mCache.getEntry(mSkinList.get(position));
		        	if (aInfo != null) {        		
		        		if (aInfo.title != null) {
		        			holder.title.setText(aInfo.title);
		        		}
		        		if (aInfo.drawable != null) {
		        			holder.thumbnail.setImageDrawable(aInfo.drawable);
		        		}
		        		// Author and link are cleared when absent so a recycled row does not show
		        		// another skin's text.
		        		if (aInfo.author != null) {
		        			holder.author.setText(aInfo.author);
		        		} else {
		        			holder.author.setText("");
		        		}
		        		if (aInfo.url != null) {		        			
		        			holder.url.setText(aInfo.url);
		        		} else {
		        			holder.url.setText("");
		        		}
		        		holder.count.setVisibility(View.INVISIBLE);
		        		holder.state.setTextColor(getResources().getColor(R.color.green));
		        		// An unset or blank preference means the built-in skin, so it is set to
		        		// "default" and that row is marked current.
		        		if (mCurrentSkin == null || mCurrentSkin.trim().length() == 0) {
		        			mCurrentSkin = "default";
		        		}
		        		if (mCurrentSkin.equals(aInfo.dir)) {
		        			holder.state.setText(R.string.state_current);
		        		} else {
		        			holder.state.setText("");
		        		}
		        	}
	
			        view = convertView;
				}
		        
		        return view;
			}
			
			/**
			 * Sets each entry's index to its list position; needs a cache entry for every listed
			 * name, which initFromList provides.
			 */
			private void adjustIndex() {
				final int imax = mSkinList.size();
	    		for (int i = 0; i < imax; i++) {
	    			final String file = mSkinList.get(i);
	    			SkinInfo aInfo = mCache.getEntry(file);
	    			aInfo.index = i;
	    		}
			}
			
			public void sortSkinList(List<String> skinList) {
				Collections.sort(skinList, mAlphaComparator);
			}
			
			public void sortBaseList() {
				sortSkinList(mSkinList);
				adjustIndex();
			}
			
			public void sortList() {
				sortBaseList();
				notifyDataSetChanged();
			}
			
			/**
			 * Applies each non-null drawable to its cached entry and redraws once if anything
			 * changed; names no longer cached are ignored.
			 */
			public void bulkUpdateThumbnails(Map<String, Drawable> thumbnails) {
				if (thumbnails == null) {
					return;
				}
				
				Set<String> keys = thumbnails.keySet();
				SkinInfo aInfo = null;
				Drawable ic = null;
				boolean changed = false;
				
				for (String key : keys) {
					ic = thumbnails.get(key);
					if (ic != null) {
						aInfo = mCache.getEntry(key);
						if (aInfo != null) {
							aInfo.refreshThumbnail(ic);
							changed = true;
						}
					}
				}
				if (changed) {
					notifyDataSetChanged();
				}
			}

			/**
			 * Same pattern for labels; refreshLabel keeps existing fields where the label has
			 * nulls, so a skin whose description yields no title keeps its folder name.
			 */
			public void bulkUpdateLabels(Map<String, SkinLabel> map) {
				if (map == null) {
					return;
				}
				
				Set<String> keys = map.keySet();
				SkinInfo aInfo = null;
				SkinLabel label = null;
				boolean changed = false;
				
				for (String key : keys) {
					label = map.get(key);
					aInfo = mCache.getEntry(key);
					if (aInfo != null) {
						aInfo.refreshLabel(label);
						changed = true;
					}
				}
				if (changed) {
					notifyDataSetChanged();
				}
			}

			/**
			 * Removes the first name matching case-insensitively and reports whether one was
			 * found.
			 */
			private boolean removeSkinBase(String file) {
	    		final int imax = mSkinList.size();
	    		for (int i = 0; i < imax; i++) {
	    			final String skinName = mSkinList.get(i);
	    			if (skinName.equalsIgnoreCase(file)) {
	    				mSkinList.remove(i);
	    				return true;
	    			} 
	    		}
	    		return false;
	    	}
			
	    	/**
	    	 * Each name is also dropped from the cache by exact key; indexes are redone and the
	    	 * view redrawn only when the list itself changed.
	    	 */
	    	public void removeFromList(List<String> fileNames) {
	    		if (fileNames == null || fileNames.size() <= 0) {
	    			return;
	    		}
	    		
	    		boolean removed = false;
	    		for (String fileName : fileNames) {
	    			if (removeSkinBase(fileName)) {
	    				removed = true;
	    			}
	    			mCache.removeEntry(fileName);
	    		}
	    		
	    		if (removed) {
	    			adjustIndex();
	    			notifyDataSetChanged();
	    		}
	    	}
	}
	  
	/**
	 * Orders names by cached title with the locale's Collator, putting "default" ahead of the
	 * rest; a missing or untitled first argument gives -1. Example: titles "Zebra", "apple" and
	 * the default skin sort as default, apple, Zebra, since the collator compares base letters
	 * before case.
	 */
	class AlphaComparator implements Comparator<String> {		
		private final Collator mCollator = Collator.getInstance();
		
		public final int compare(String a, String b) {
			int ret = 0;
			
			SkinInfo ainfo = mCache.getEntry(a);
			SkinInfo binfo = mCache.getEntry(b);
			if (ainfo == null || ainfo.title == null) {
				ret = -1;
			} else if (binfo == null || binfo.title == null) {
				ret = +1;
			} else if (ainfo.dir.equals("default")) {
				ret = -1;
			} else if (binfo.dir.equals("default")) {
				ret = +1;
			} else {
				ret = mCollator.compare(ainfo.title.toString(), binfo.title.toString());
			}
			return ret;
		}
	}	

	static class SkinViewHolder {
		TextView title;
		ImageView thumbnail;
		TextView author;
		TextView url;
		TextView count;
		TextView state;
	}
	
	/**
	 * Values read from a skin's description file; a null field means no line supplied it.
	 */
	static class SkinLabel {
		String title;
		String author;
		String url;
		int count;
	}
	
	/**
	 * Display data for one skin folder, keyed in the cache by dir; index tracks its sorted list
	 * position.
	 */
	private static class SkinInfo {
		public String dir;
		public String title;
		public String url;
		public Drawable drawable;
		public String author;
		int index;
		
		public void refreshThumbnail(Drawable aDrawable) {
			if (aDrawable != null) {
				drawable = aDrawable;
			}
		}
		
		public void refreshLabel(SkinLabel aLabel) {
			if (aLabel != null) {
				if (aLabel.title != null) {
					title = aLabel.title;
				}
				if (aLabel.author != null) {
					author = aLabel.author;
				}
				if (aLabel.url != null) {
					url = aLabel.url;
				}
			}
		}
		
		public SkinInfo(String pDir, int pIndex) {
			this(pDir, pIndex, sDefaultThumbnail);
		}
		
		public SkinInfo(String pDir, int pIndex, Drawable aDrawable) {
			index = pIndex;
			dir = pDir;
			title = pDir;
			drawable = aDrawable;
		}
		
		/**
		 * Static so the loader thread can call it; reads sSkinType and sSkinFolder. The default
		 * skin gets a built-in label whose title depends on the skin type. Other skins read up to
		 * three lines of <name>/<name>.txt as title, author and link, trimmed, so a blank line
		 * still fills its slot with an empty string. Read errors are ignored, keeping whatever
		 * lines were already read.
		 */
		public static SkinLabel loadLabel(String file) {
			SkinLabel label = new SkinLabel();
			label.title = null;
			label.author = null;
			label.url = null;	
			String defaultTitle = "Default Skin";
			if (SKIN_CLOCK.equals(sSkinType)) {
				defaultTitle  = "Default Clock Skin";
			} else if (SKIN_WEATHER.equals(sSkinType)) {
				defaultTitle  = "Default Weather Skin";
			}

			if (file == null || file.equalsIgnoreCase("default")) {
				label.title = defaultTitle;
				label.author = "Example Studio";
				label.url = "http://www.skins.example/";
			} else {		
				BufferedReader input = null;
				File skinDesc = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + sSkinFolder + "/" + file + "/" + file + ".txt");
				if (skinDesc.exists()) {
					try { 
						input = new BufferedReader(new FileReader(skinDesc.getAbsoluteFile()), 1024);
						String line;
						while ((line = input.readLine()) != null) {
					           if (label.title == null) {
					        	   label.title = line.trim();
					           } else if (label.author == null) {
					        	   label.author = line.trim(); 
					           } else if (label.url == null) {
					        	   label.url = line.trim();
					        	   break;
					           }
						}
					} catch (Exception e) {	
				    } finally { 
				       try {
				          input.close();
				       } catch (Exception e) {
				       } 
				    }
				}
			}
 
			return label;
		}
		
	    /**
	     * Decodes <name>/<name>.jpg at half width and height, a quarter of the pixels, with a 16
	     * KB decode buffer. Returns null when the file is missing or cannot be decoded, so the
	     * caller keeps the placeholder.
	     */
	    public static Drawable loadThumbnail(String file) {
	    	Drawable thumbnail = null;
	    	if (file == null || file.equalsIgnoreCase("default")) {
	    		thumbnail = sThumbnail;
			} else {	
				File thumbFile = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + sSkinFolder + "/" + file + "/" + file + ".jpg");
				if (thumbFile.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					options.inTempStorage = new byte[16 * 1024];
					Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);
					if (bitmap != null)
						thumbnail = new BitmapDrawable(bitmap);
				}
			}
	    	return thumbnail;
	    }
	}
	
	/**
	 * Worker that loads labels, then thumbnails, for the list it is given and only posts results
	 * to mHandler, never touching adapter or cache itself.
	 */
	class ResourceLoaderThread extends Thread {
		
		List<String> mSkinList;
		/**
		 * Volatile so a setAbort call from the UI thread is seen by the worker's loop checks.
		 */
		volatile boolean abort = false;
		/**
		 * Skins per label message; with 1, each REFRESH_LABELS carries one skin.
		 */
		static final int MSG_SKIN_SIZE = 1;
		public void setAbort() {
			this.abort = true;
		}
		
		/**
		 * Call once per instance, since start() on an already started thread throws.
		 */
		void loadAllResources(List<String> skinList) {
			mSkinList = skinList;
			start();
		}

		@Override
		public void run() {
			if (mSkinList == null || mSkinList.size() <= 0) {
				Log.w(TAG, "Empty or null skin list");
				return;
			}
			
			final int imax = mSkinList.size();
			
			Map<String, SkinLabel> skinLabels;
			final int gcnt = mSkinList.size(); 
			int endi = 0;
			
			// Load labels
			for (int j = 0; j < gcnt; j++) {
				// endi is the previous end plus MSG_SKIN_SIZE, capped at the count; with size 1, j
				// = 3 reads only item 3.
				endi = endi + MSG_SKIN_SIZE;
				if (endi > gcnt) {
					endi = gcnt;
				}
				skinLabels = new HashMap<String, SkinLabel>();
				for (int i = j; i < endi && !abort; i++) {
					final String file = mSkinList.get(i);
					SkinLabel label = SkinInfo.loadLabel(file);
					skinLabels.put(file, label);
				}
				Message msg = mHandler.obtainMessage(REFRESH_LABELS);
				msg.obj = skinLabels;
				mHandler.sendMessage(msg);
			}
	
			// An aborted loader must not mark the labels of a newer load finished.
			if (abort)
				return;
			// Sent before thumbnails so the list finishes loading and the spinner stops without
			// waiting for image decoding.
			Message done = mHandler.obtainMessage(REFRESH_DONE);
			mHandler.sendMessage(done);
			
			// Load thumbnails
			for (int i = 0; i < imax && !abort; i++) {
				final String file = mSkinList.get(i);
				Map<String, Drawable> dmap = new HashMap<String, Drawable>();
				dmap.put(file, SkinInfo.loadThumbnail(file));
				Message msg = mHandler.obtainMessage(REFRESH_THUMBNAILS);
				msg.obj = dmap;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Map from folder name to SkinInfo; getSkinList returns the live key set, so callers must not
	 * remove entries while iterating it.
	 */
	class SkinInfoCache {
		private Map<String, SkinInfo> mSkinCache = new HashMap<String, SkinInfo>();
		
		private boolean isEmpty() {
			return mSkinCache.size() == 0;
		}

		private SkinInfo getEntry(String file) {
			return mSkinCache.get(file);
		}

		private Set<String> getSkinList() {
			return mSkinCache.keySet();
		}

		public void addEntry(SkinInfo aInfo) {
			if (aInfo == null) {
				return;
			}
			if (aInfo.dir != null) {
				mSkinCache.put(aInfo.dir, aInfo);
			}
		}

		public void removeEntry(String file) {
			if (file == null) {
				return;
			}
			mSkinCache.remove(file);
		}
	}

	/**
	 * Builds a dialog for the tapped skin with Apply, Delete and, when the skin has a non-blank
	 * link, a neutral button for that link; every button acts on the SkinInfo captured at tap
	 * time.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final String skin = mSkinAdapter.getItem(position);
		if (skin == null) {
			return;
		}
		final SkinInfo info = mCache.getEntry(skin);
		if (info == null) {
			return;
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(SkinListActivity.this);
        builder.setTitle(info.title)
        		.setMessage(R.string.select_skin_msg);
        builder.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_menu_help));
        
        builder.setPositiveButton(R.string.btn_apply, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		if (SKIN_CLOCK.equals(sSkinType)) {
        			mPrefStore.setClockSkin(info.dir);
        			// Clear skin for new alpha calculation
        			mSkinManager.clearAlphaBitmap();
        			// Reset background alpha when applying a skin
        			mPrefStore.resetBackground();
        		} else if (SKIN_WEATHER.equals(sSkinType)) {
        			mPrefStore.setWeatherSkin(info.dir);
        		} else {
        			return;
        		}
        		// The new current skin is marked in the list at once; the widget refresh follows
        		// from SkinApplyTask or directly below.
        		mCurrentSkin = info.dir;
        		mSkinAdapter.notifyDataSetChanged();
        		// With storage mounted the alpha work runs in a background task behind the saving
        		// dialog; otherwise widgets are refreshed straight away.
        		if (WidgetUtils.isExtStorageMounted()) {
            		try {
            			new SkinApplyTask().execute(info.title);
            		} catch (Exception e) {
            			Toast.makeText(SkinListActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
            		}
        		} else {
        			// Clock background should be 100% without external storage
        			if (SKIN_CLOCK.equals(sSkinType)) {
        				mPrefStore.setBackgroundAlpha(100);
        			}
        			
        			Intent intent = new Intent(SkinListActivity.this, UpdateService.class);
        			intent.setAction(UpdateService.ACTION_UPDATE_ALL);
        			startService(intent);
        			Toast.makeText(SkinListActivity.this, getString(R.string.skin_applied, info.title), Toast.LENGTH_SHORT).show();
        		}
        	}
        });
        
        final String url = info.url;
        if (url != null && url.trim().length() > 0) {
            builder.setNeutralButton(R.string.btn_developer, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		Intent intent = new Intent();
            		// A link that validates as an email address opens a mail composer addressed to
            		// it with the skin title as subject; anything else is opened as a URI.
            		if (WidgetUtils.validateEmail(url)) {
            			intent.setAction(Intent.ACTION_SEND);
            			intent.setType("message/rfc822");
            			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {url});
            			intent.putExtra(Intent.EXTRA_SUBJECT, info.title);
            		} else {
            			intent.setAction(Intent.ACTION_VIEW);
            			intent.setData(Uri.parse(info.url));
            		}
            		
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        try {
			    		startActivity(intent);
			    	} catch (ActivityNotFoundException anfe) {
			    		Toast.makeText(SkinListActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
			    	}
            	}
            });
        }
        
        builder.setNegativeButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		// The built-in skin and the applied skin are refused; only then is the folder
        		// removed and the list rebuilt by a rescan.
        		if (info.dir != null && info.dir.equals("default")) {
        			Toast.makeText(SkinListActivity.this, R.string.delete_default_skin, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		if (mCurrentSkin != null && mCurrentSkin.equals(info.dir)) {
        			Toast.makeText(SkinListActivity.this, R.string.delete_current_skin, Toast.LENGTH_SHORT).show();
        			return;
        		}
            	File dirFile = new File(Environment.getExternalStorageDirectory(), PreferenceStore.DATA_DIR_BASE + sSkinFolder + "/" + info.dir);
        		if (WidgetUtils.deleteDirectory(dirFile)) {
        			Toast.makeText(SkinListActivity.this, getString(R.string.skin_deleted, info.title), Toast.LENGTH_SHORT).show();
        			refreshList();
        		}
        		else
        		{
        			Toast.makeText(SkinListActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
        		}
        	}
        });
        builder.show();
	}
	
	/**
	 * Creates the non-cancelable spinner shown while SkinApplyTask runs; other ids get the default
	 * handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_SAVING:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setTitle(R.string.please_wait);
			dlg.setMessage(getString(R.string.saving));
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
        	dialog = dlg;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private void showSavingMsg() {
		showDialog(DLG_SAVING);
	}
	
	private void dismissSavingMsg() {
		try {
			dismissDialog(DLG_SAVING);
		} catch (IllegalArgumentException e) {
			// No DLG_SAVING is ever created, no need to dismiss.
		}
	}
	
	/**
	 * Shows the saving dialog, runs the clock alpha calculation off the UI thread, then starts the
	 * update service to redraw widgets and confirms with a toast.
	 */
	private class SkinApplyTask extends AsyncTask<String, Void, Void> {

		/**
		 * Set from the first argument in doInBackground and read in onPostExecute for the toast.
		 */
		private String title = "";
		
		@Override
		protected void onPreExecute() {
			showSavingMsg();
		}

		@Override
		protected Void doInBackground(String... params) {
			title = params[0];
			if (SKIN_CLOCK.equals(sSkinType)) {
				// Calculate alpha bitmap
				mSkinManager.applyBackgroundAlpha();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {
			dismissSavingMsg();
			Intent intent = new Intent(SkinListActivity.this, UpdateService.class);
			intent.setAction(UpdateService.ACTION_UPDATE_ALL);
			startService(intent);
			Toast.makeText(SkinListActivity.this, getString(R.string.skin_applied, title), Toast.LENGTH_SHORT).show();
			
		}
	}
	
	/**
	 * Finishes the activity when a dialog reporting to this listener is cancelled.
	 */
	public void onCancel(DialogInterface dialog) {
		finish();
	}
}
