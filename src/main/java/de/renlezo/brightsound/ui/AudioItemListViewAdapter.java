/*
 * Adapts the items of an AudioCollection to list rows. The underlying ArrayAdapter gets only an
 * empty String array of the right length, so it knows the row count, while getView reads each
 * row's title, artist and path from AudioItems. Each row shows a 1-based number, a heading, an
 * optional details line and a menu button that reports its row index to the caller's listener. The
 * collection's current item gets the selected background colour.
 */
package de.renlezo.brightsound.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.AudioItems;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.generalclasses.bl.EasyUtil;

public class AudioItemListViewAdapter extends ArrayAdapter<String>{
	
	/**
	 * Taken from the collection in the constructor; stays null when the collection is null.
	 */
	private AudioItems items = null;
	
	private int INDEX_LABEL_VIEW_ID = R.id.drag_sort_list_item_index_text_view;
	private int HEADING_LABEL_VIEW_ID = R.id.drag_sort_list_item_text_heading;
	private int DETAIL_LABEL_VIEW_ID = R.id.drag_sort_list_item_text_content;
	private int MENU_BUTTON_VIEW_ID = R.id.drag_sort_list_item_menu;
	
	private Context context;
	private AudioItemListViewAdapterListener listener;
	private boolean showPathDetails;
	private AudioCollection audioCollection;
	
	/**
	 * Receives the tapped menu button view and the zero-based row index.
	 */
	public interface AudioItemListViewAdapterListener {
		void listMenuActionPerformed(View menuButtonView, int index);
	}
	
	
	public AudioItemListViewAdapter(Context context, AudioCollection audioCollection, boolean showPathDetails, final AudioItemListViewAdapterListener listener) {
		// createStringArray has to be static because it runs inside the super call, before any
		// field is set.
		super(context, R.layout.audio_collection_list_item, createStringArray(audioCollection));
		if (audioCollection != null){
			this.items = audioCollection.getItems();
		}
		this.context = context;
		this.listener = listener;
		this.audioCollection = audioCollection;
		this.showPathDetails = showPathDetails;
		
	}

	/**
	 * Returns an array of nulls used only for its length; e.g. 12 items give 12 rows, while a null
	 * collection or null items give none.
	 */
	private static String[] createStringArray(AudioCollection audioCollection) {
		if (audioCollection == null) return new String[0];
		AudioItems items = audioCollection.getItems();
		if (items == null) return new String[0];
		
		return new String[items.getSize()];
	}

	@Override
    public View getView(final int index, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates a fresh row on every call, without using convertView.
		View view = inflater.inflate(R.layout.audio_collection_list_item, parent, false);
		// With no collection, the row is returned unfilled.
		if (audioCollection == null) return view;
		
		TextView indexLabelView = (TextView) view.findViewById(INDEX_LABEL_VIEW_ID);
		TextView headingLabelView = (TextView) view.findViewById(HEADING_LABEL_VIEW_ID);
		TextView detailsLabelView = (TextView) view.findViewById(DETAIL_LABEL_VIEW_ID);
		final ImageView menuButtonView = (ImageView) view.findViewById(MENU_BUTTON_VIEW_ID);
		
		Typeface typeface = BrightSoundStyleDefinition.getMainFont();
		if (typeface != null){
			indexLabelView.setTypeface(typeface);
			headingLabelView.setTypeface(typeface);
			detailsLabelView.setTypeface(typeface);
		}
		indexLabelView.setText((index + 1) + ".");
		
		int currentIndex = audioCollection.getCurrentIndex();
		
		String titleName = items.getTitleName(index);
		String artist = EasyUtil.nullValue(items.getArtistName(index), "");
		String path = items.getPath(index);
		
		// Fallback heading: "?" unless the path converts to a URI, in which case its last path
		// segment is shown, e.g. "song.mp3" for a path ending in that name.
		if (titleName == null){
			titleName = "?";
			if (path != null){
				Uri uriOrNull = BrightSoundUtil.filePathOrUriToUriOrNull(path);
				if (uriOrNull != null){
					titleName = uriOrNull.getLastPathSegment();
				}
			}
		}

		headingLabelView.setText(titleName);
		// nullValue turns a missing artist into "", and this check then treats empty the same as
		// missing.
		if ((artist != null) && (artist.length() <= 0)){
			artist = null;
		}
		
		// With path details on and a path present, the details read "artist\npath", or just the
		// path; otherwise only the artist is shown. If nothing is left, the details view is
		// hidden.
		if (showPathDetails && (path != null)){
			if (artist != null){
				path = artist + "\n" + path;
			}
		} else {
			path = artist;
		}
		
		if (path != null){
			detailsLabelView.setVisibility(View.VISIBLE);
			detailsLabelView.setText(path);
		} else {
			detailsLabelView.setVisibility(View.GONE);
		}
		
		
		if (index == currentIndex){
			view.setBackgroundColor(BrightSoundStyleDefinition.getListViewSelectedItemBackgroundColor());
		} else {
			view.setBackgroundColor(BrightSoundStyleDefinition.getListViewUnselectedItemBackgroundColor());
		}
		// Stores the row position on the view for code that reads the tag.
		view.setTag(index);
		
		menuButtonView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.listMenuActionPerformed(menuButtonView, index);
				
			}
		});
		
		return view;
    }
}
