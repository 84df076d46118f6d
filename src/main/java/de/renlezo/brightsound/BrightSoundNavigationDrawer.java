/*
 * Builds and runs the app's navigation drawer: a list of two fixed action rows ("<New>",
 * "<Search>") followed by one row per audio collection read from BrightSoundDA. Clicking a row
 * either triggers a main-activity action or opens the matching collection, and the per-row context
 * menu deletes, renames, locks, unlocks or exports a collection. Row positions map to collection
 * IDs through shownAudioCollectionIDs, which updateItems rebuilds on every refresh. The hosting
 * activity must call setUp after the view exists, because drawer layout, toggle and auto-open
 * behaviour are only wired there. Whether the user has opened the drawer before is kept in the
 * default shared preferences.
 */
package de.renlezo.brightsound;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.ui.NavigationDrawerListViewAdapter;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.ConfirmDialogListener;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.InputDialogListener;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class BrightSoundNavigationDrawer extends Fragment {
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Shared preference that tracks whether the user has manually opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Null until setUp runs, so every use checks for null or relies on setUp having been called.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Row index last chosen through the callback path; saved in onSaveInstanceState and restored
     * in onCreate.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True when the fragment was recreated from saved state; setUp then skips the first-run
     * auto-open.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Loaded from preferences in onCreate and set to true the first time the drawer is opened.
     */
    private boolean mUserLearnedDrawer;

    public static interface NavigationDrawerCallbacks {
        public void onNavigationDrawerItemSelected(int position);
    }

    private BrightSoundDA da;

    /**
     * Equals the number of fixed rows (New at 0, Search at 1), so collection rows start at 2;
     * onContextItemSelected subtracts it to get a collection index.
     */
    public static final int FIRST_AUDIO_COLLECITON_INDEX_IN_NAVIGATIONAL_DRAWER = 2;
    private static final int ITEM_POS_NEW_AUDIO_COLLECTION = 0;
    private static final int ITEM_POS_SEARCH_AUDIO_COLLECTION = 1;

    /**
     * Shown as row labels, not used as lookup keys.
     */
    private static final String NEW_AUDIO_COLLECTION_PLACEHOLDER = "<New>";
    private static final String SEARCH_AUDIO_COLLECTION_PLACEHOLDER = "<Search>";

    private BrightSoundMainActivity brightSoundMainActivity;

    /**
     * Counted again in updateItems as the fixed rows are added; selectItem subtracts it from a
     * clicked position, so it must match the rows actually added before the collections.
     */
    private int numberOfLeadingNonAudioCollectionEntries = 0;
    /**
     * Collection IDs in the same order as the collection rows, so ID at index i belongs to list
     * position i + 2.
     */
    private ArrayList<Long> shownAudioCollectionIDs = new ArrayList<Long>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so on a fresh install the drawer is opened once by setUp.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the database cannot be opened, a toast is shown and the activity is finished.
        try {
            da = new BrightSoundDA(getActivity());
        } catch (Exception e) {
            EasyAndroidGUIUtil.toast(this.getActivity(), "Error: Cannot access Bright Sound database!", 3000);
            getActivity().finish();
        }
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // Fills the list; needs da and the support action bar, whose themed context is passed to
        // the adapter.
        updateItems();

        // Registers the list so onCreateContextMenu runs for its rows; the adapter's options
        // button opens the same menu through createListAdapterListener.
        registerForContextMenu(mDrawerListView);
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    /**
     * Rebuilds the whole list and the position-to-ID mapping from the database; called after each
     * change that alters labels, icons, order or membership.
     */
    public void updateItems() {
    	try
    	{
            numberOfLeadingNonAudioCollectionEntries = 0;
    	    List<Pair<Integer, String>> items = new ArrayList<Pair<Integer, String>>(); 
    	    // A new list replaces the old one, so IDs of deleted collections cannot stay mapped to
    	    // positions.
    	    shownAudioCollectionIDs = new ArrayList<Long>();
    		items.add(new Pair<Integer, String>(R.drawable.add_transparent, NEW_AUDIO_COLLECTION_PLACEHOLDER));
            numberOfLeadingNonAudioCollectionEntries++;

            items.add(new Pair<Integer, String>(R.drawable.search, SEARCH_AUDIO_COLLECTION_PLACEHOLDER));
            numberOfLeadingNonAudioCollectionEntries++;

    		int iconId;
    		List<AudioCollection> audioCollections = da.getAllAudioCollections();
    		// Only the first collection row gets the "-> " prefix, because the prefix is cleared
    		// after the first pass of the loop.
    		String numberPrefix = "-> ";
    		for(AudioCollection complexAudioCollection : audioCollections)
            {

                complexAudioCollection.getId();
                // Collections that allow automatic deletion show the application icon; the others
                // show the lock icon.
                iconId = BrightSoundUtil.getApplicationIcon();
                if (complexAudioCollection.getAutomaticDeletionAllowed() == false) {
                    iconId = R.drawable.icon_lock;
                }
                items.add(new Pair<Integer, String>(iconId, numberPrefix + complexAudioCollection.getLabel()));
                // Added in the same pass as the row, so list position 2 + k always maps to
                // shownAudioCollectionIDs.get(k).
                shownAudioCollectionIDs.add(complexAudioCollection.getId());
                numberPrefix = "";
            }
    	    NavigationDrawerListViewAdapter adapter = new NavigationDrawerListViewAdapter(getActionBar().getThemedContext(), items, FIRST_AUDIO_COLLECITON_INDEX_IN_NAVIGATIONAL_DRAWER, createListAdapterListener()); 
    	    mDrawerListView.setAdapter(adapter);
    	}	
        catch(Exception e)	
        {
            // Any failure, including from the database read, goes to the shared error handler
            // instead of leaving a half-built list.
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }
    
    
    private NavigationDrawerListViewAdapter.NavigationDrawerListViewAdapterListener createListAdapterListener() {
		return new NavigationDrawerListViewAdapter.NavigationDrawerListViewAdapterListener() {
			@Override
			public void navigationDrawerOptionsButtonClicked(
					int entryPositionInList, View itemView) {
				// Opens the context menu registered on the list for this row, the same menu a long
				// press shows.
				getActivity().openContextMenu(itemView);
			}
		};
	}

	public boolean isDrawerOpen() {
        // False before setUp, since mDrawerLayout is still null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The fragment's container view is what the drawer opens and closes, so the id passed in
        // must be the fragment's own id.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Rebuilds the options menu for the closed state.
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Stores the flag only once; later openings skip the preference write.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Without this listener, onDrawerOpened and onDrawerClosed would never run and the learned
        // flag would never be saved.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Position 0 starts a new collection and 1 starts a search; any other position is turned into
     * an index into shownAudioCollectionIDs. Example: position 4 gives 4 - 2 = 2, the third listed
     * collection.
     */
    private void selectItem(int position) {
    	try
    	{
    		if (position == ITEM_POS_NEW_AUDIO_COLLECTION) {
                brightSoundMainActivity.newAudioCollectionActivityActionPerformed();
                closeDrawer();
    		} else if (position == ITEM_POS_SEARCH_AUDIO_COLLECTION) {
    			brightSoundMainActivity.searchCollectionActionPerformed();
                closeDrawer();
    		} else {
                int audioCollectionIndex = position - this.numberOfLeadingNonAudioCollectionEntries;
                Long audioCollectionIDToOpen;
                // Out-of-range positions give a null ID instead of an IndexOutOfBoundsException.
                if ((audioCollectionIndex >= 0) && (audioCollectionIndex < this.shownAudioCollectionIDs.size()))
                	audioCollectionIDToOpen = this.shownAudioCollectionIDs.get(audioCollectionIndex);
                else
                	audioCollectionIDToOpen = null;
    			if (brightSoundMainActivity != null) {
    	            if (audioCollectionIDToOpen == null )
    	            {
    	            	// Thrown only to reach the catch below, which reports the position, the
    	            	// index and the current ID list.
    	            	throw new Exception("Selected ID is null. position = " + position + ", index = " + audioCollectionIndex + ", shownAudioCollectionIDs = " + EasyUtil.toString(shownAudioCollectionIDs, "", "", ", "));
    	            }    			
    	            // Stamps the access time before opening; updateItems afterwards rebuilds the
    	            // list so the new order and mapping are shown.
    	            da.setAudioCollectionLastAccess(audioCollectionIDToOpen, System.currentTimeMillis());//moves it to the top the list
    	            brightSoundMainActivity.openAudioCollection(audioCollectionIDToOpen);
    	            closeDrawer();
    	            updateItems();
    			} else {
    	            // Capture the current selected position
    	            mCurrentSelectedPosition = position;

    	            // then highlight it in the ActionBar
    	            if (mDrawerListView != null) {
    	                mDrawerListView.setItemChecked(position, true);
    	            }
    	            if (mDrawerLayout != null) {
    	                mDrawerLayout.closeDrawer(mFragmentContainerView);
    	            }
    	            if (mCallbacks != null) {
    	                mCallbacks.onNavigationDrawerItemSelected(position);
    	            }
    			};
            }
    	}	
	    catch(Exception e)
        {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    public void closeDrawer()
    {
    	if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        
    }
    
    /**
     * The activity must be a BrightSoundMainActivity that also implements
     * NavigationDrawerCallbacks; a failed cast is rethrown with a clearer message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
            brightSoundMainActivity = (BrightSoundMainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both references are cleared together, matching onAttach, which sets them together.
        mCallbacks = null;
        brightSoundMainActivity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up button to open or close the drawer; other items go to
        // the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        // The same menu is inflated for every row, whatever the row's lock state.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.navigation_drawer_context_menu, menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
  		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // Uses the same offset as selectItem: position 2 gives index 0, the first collection.
        final int audioCollectionIndex = position - FIRST_AUDIO_COLLECITON_INDEX_IN_NAVIGATIONAL_DRAWER;
        if (item.getItemId() == R.id.navigation_drawer_context_menu_remove) {
            deleteActionPerformed(audioCollectionIndex);
  		} else if (item.getItemId() == R.id.navigation_drawer_context_menu_rename) {
  			renameActionPerformed(audioCollectionIndex);
        } else if (item.getItemId() == R.id.navigation_drawer_context_menu_lock) {
            // Locking passes false for automatic deletion, unlocking passes true.
            changeLockActionPerformed(audioCollectionIndex, false);
        } else if (item.getItemId() == R.id.navigation_drawer_context_menu_unlock) {
            changeLockActionPerformed(audioCollectionIndex, true);
        } else if (item.getItemId() == R.id.navigation_drawer_context_menu_export_playlist) {
            exportPlaylistAsXSPFActionPerformed(audioCollectionIndex);
        } else {//Item not managed
        	return super.onContextItemSelected(item);
        }
        
        return true;
    }

    private void exportPlaylistAsXSPFActionPerformed(int audioCollectionIndex) {
        try {
            // The index is looked up in the mapping built by the last updateItems, so it stays
            // valid only until the next refresh.
            AudioCollection audioCollection = da.getAudioCollection(shownAudioCollectionIDs.get(audioCollectionIndex));
            if (audioCollection == null) {
                EasyAndroidGUIUtil.toast(this.getActivity(), "Could not get audio collection with index " + audioCollectionIndex, 3000);
                return;
            }

            // The collection is initialised with the activity and database before export.
            audioCollection.init(getActivity(), da);
            BrightSoundUtil.handleExportXSPFAction(getActivity(), da, audioCollection);
        } catch(Exception e)
        {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    /**
     * Asks for confirmation first; deletion runs only in okActionPerformed, after the user
     * accepts.
     */
    public void deleteActionPerformed(final int audioCollectionIndex)	
    {
		ConfirmDialogListener listener = new ConfirmDialogListener() {			
			@Override
			public void okActionPerformed() {
	    		try
	    		{
		            da.deleteAudioCollection(shownAudioCollectionIDs.get(audioCollectionIndex));
			        EasyAndroidGUIUtil.toast(getActivity(), "Audio Collection deleted.", 2000);

			        // Index 0 is the first listed collection, the one marked with "-> "; in that
			        // case the main activity handles the follow-up, otherwise only the drawer list
			        // is refreshed.
			        if (audioCollectionIndex == 0) {
			            brightSoundMainActivity.updateAfterCurrentAudioCollectionDelete();
                    } else {
			    		updateItems();        
			        }
			    } catch(Exception e)
		    		{
			            BrightSoundUtil.handleError(getActivity(), e, da);
    		    }
			}
			
			@Override
			public void cancelActionPerformed() {
			}
		};
		
    	EasyAndroidGUIUtil.showConfirmDialog(this.getActivity(), "Confirm delete", "Do you really want to delete this Audio Collection?", listener);    	
    }    

    private void renameActionPerformed(final int audioCollectionIndex)	
    {
		try
		{
	        final AudioCollection audioCollection = da.getAudioCollection(shownAudioCollectionIDs.get(audioCollectionIndex));
	        // A collection that no longer exists ends the rename with no message.
	        if(audioCollection == null)
	        {
	            return;
	        }
	        else//given AudioCollection exists
	        {
	    		InputDialogListener listener = new InputDialogListener() {
					@Override
					public void okActionPerformed(String input) {
						// A null input ends the rename with nothing changed.
						if (input == null) {
							return;
						}
	    		    	try
	    		    	{
	    		    		if(da.doesAudioCollectionLabelExist(input))
	    		    		{
	    		    			String text = "An Audio Collection with the name '" + input + "' already exists. Please choose a different name.";
				    			EasyAndroidGUIUtil.toast(getActivity(), text, 2000);	
				    			// Reopens the dialog by the same index, so it shows the stored
				    			// label again rather than the rejected one.
				    			renameActionPerformed(audioCollectionIndex);//starts dialog again with same old name ...
	    		    		}
	    		    		else
	    		    		{	    		    		
	        			        // Runs only when no collection already has this label.
	        			        audioCollection.changeLabel(input, da);
	        			        updateItems();
	        			        EasyAndroidGUIUtil.showMessageDialog(getActivity(), "Renamed", "Renamed to '" + input + "'.");
	    		    		}
	    		    	} catch(Exception e)
	    		    	{
	    		            BrightSoundUtil.handleError(getActivity(), e, da, true);
	    		    	}
					}
					
					@Override
					public void cancelActionPerformed() {
					}
				};	
	    	
	    		EasyAndroidGUIUtil.showInputDialog(getActivity(), "Rename Audio Collection", "Name: ", audioCollection.getLabel(), listener);
	        }
		} catch(Exception e)
		{
			BrightSoundUtil.handleError(getActivity(), e, da, true);
		}
    }

    /**
     * changeToUnlocked is stored as the collection's automatic-deletion flag; updateItems then
     * shows the lock icon for false and the application icon for true.
     */
    private void changeLockActionPerformed(final int audioCollectionIndex, boolean changeToUnlocked)	
    {
        try {
            AudioCollection audioCollection = da.getAudioCollection(shownAudioCollectionIDs.get(audioCollectionIndex));
            audioCollection.setAutomaticDeletionAllowed(changeToUnlocked, da);
            updateItems();
        } catch(Exception e)
        {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }
}
