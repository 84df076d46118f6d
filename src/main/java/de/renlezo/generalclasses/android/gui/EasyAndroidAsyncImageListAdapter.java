/*
 * Backs a list view whose rows show a label and an image loaded from a drawable resource off the
 * UI thread. The constructor hands the labels to ArrayAdapter, while count, item and row content
 * are read from the paired list kept here. getView inflates or reuses a row, keeps its views and
 * current loader in a ViewData tag, shows the placeholder, then starts an AsyncImageTask. A
 * recycled row cancels its previous task first, so a late bitmap is not set on a row that now
 * shows another item.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EasyAndroidAsyncImageListAdapter extends ArrayAdapter<String> {
	private Activity activity;
	/**
	 * first holds the drawable resource ID, which may be null, and second holds the label.
	 */
	private List<Pair<Integer, String>> listOfResourceIDAndLabel;
	private int layoutID;
	private LayoutInflater layoutInflater;
	private int placeholderDrawableID;
	private int imageViewID;
	private int textViewID;
	
	public EasyAndroidAsyncImageListAdapter(Activity activity, int layoutID, int imageViewID, int textViewID, int placeholderDrawableID, List<Pair<Integer, String>> listOfResourceIDAndLabel) {
		super(activity, layoutID, createStringList(listOfResourceIDAndLabel));
		this.activity = activity;
		this.layoutID = layoutID;
		this.imageViewID = imageViewID;
		this.textViewID = textViewID;
		this.placeholderDrawableID = placeholderDrawableID;
		this.listOfResourceIDAndLabel = listOfResourceIDAndLabel;
		layoutInflater = LayoutInflater.from(activity);
	}

	/**
	 * Copies the labels in list order for the ArrayAdapter superclass.
	 */
	private static List<String> createStringList(List<Pair<Integer, String>> listOfResourceIDAndLabel2) {
		List<String> result = new ArrayList<String>(listOfResourceIDAndLabel2.size());
		for (Pair<Integer, String> next: listOfResourceIDAndLabel2){
			result.add(next.second);
		}
		return result;
	}

	@Override
	public int getCount() {
		// Count comes from the paired list, not from the superclass copy of the labels.
		return listOfResourceIDAndLabel.size();
	}

	@Override
	public String getItem(int position) {
		String result =  listOfResourceIDAndLabel.get(position).second;
		return result;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		EasyAndroidLogger.debug("getView");
		ViewData viewData;
		if (convertView == null) {
			EasyAndroidLogger.debug("new view needed");
			//create new Layout
			convertView = layoutInflater.inflate(layoutID, null);
			// findViewById returns null when the layout lacks that ID; the checks below then skip
			// the text or the image.
			viewData = new ViewData((ImageView)convertView.findViewById(imageViewID), (TextView)convertView.findViewById(textViewID), null);
			convertView.setTag(viewData);
		}else{
			EasyAndroidLogger.debug("view reused");
			viewData = (ViewData) convertView.getTag();
			// The old task belongs to the item this row showed before; cancelling it makes its
			// onPostExecute return early.
			AsyncImageTask oldAsyncImageTask = viewData.getAsyncImageTask();
			if (oldAsyncImageTask != null){
				oldAsyncImageTask.cancel(true);
			}
		}
        
        if (viewData.getTextView() != null){
        	String label = listOfResourceIDAndLabel.get(position).second;
        	EasyAndroidLogger.debug("there is a text view. set the text to >>" + label + "<<");
        	viewData.getTextView().setText(label);
        }else{
        	EasyAndroidLogger.debug("there is NO text view.");
        }
        if (viewData.getImageView() != null){
        	EasyAndroidLogger.debug("there is an image view");
        	//image view
    		final Drawable defaultImage = activity.getResources().getDrawable(placeholderDrawableID);
			// The placeholder shows right away and is replaced when the load finishes.
			viewData.getImageView().setImageDrawable(defaultImage);
		
    		Pair<Integer, String> item = listOfResourceIDAndLabel.get(position);
        	EasyAndroidLogger.debug("item = " + item);
        	EasyAndroidLogger.debug("item.first = " + item.first);
        	
    		final AsyncImageTask asyncImageTask = new AsyncImageTask(activity, viewData.getImageView(), item.first);  
    		// Stored so the next reuse of this row can cancel it.
    		viewData.setAsyncImageTask(asyncImageTask);
    		asyncImageTask.execute();
        }else{
        	EasyAndroidLogger.debug("there is NO image view.");
        }
	
        return convertView;
	}


	/**
	 * Held as the row view's tag so a reused view can find its child views and pending loader
	 * without another lookup.
	 */
	private class ViewData{
		private ImageView imageView;
		private TextView textView;
		private AsyncImageTask asyncImageTask;
		
		public ViewData(ImageView imageView, TextView textView, AsyncImageTask asyncImageTask){
			this.imageView = imageView;
			this.textView = textView;
			this.asyncImageTask = asyncImageTask;
		}

		public ImageView getImageView() {
			return imageView;
		}

		public TextView getTextView() {
			return textView;
		}

		public AsyncImageTask getAsyncImageTask() {
			return asyncImageTask;
		}

		public void setAsyncImageTask(AsyncImageTask asyncImageTask) {
			this.asyncImageTask = asyncImageTask;
		}
	}
	
	private class AsyncImageTask extends AsyncTask<Void, Void, Bitmap>{
		/**
		 * Weak, so a pending load does not keep a discarded row view alive.
		 */
		private WeakReference<ImageView> imageViewReference;
		private Activity activity;
		private Integer imageResourceID;
		private Exception exception = null;
		
		public AsyncImageTask(Activity activity, ImageView imageView, Integer imageResourceID){
			this.activity = activity;
			this.imageResourceID = imageResourceID;
			this.imageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap result = null;
        	EasyAndroidLogger.debug("loading image with id " + imageResourceID + "...");
			try{
				if (this.imageResourceID == null){
					result = null;
				}else{
					result = EasyAndroidGUIUtil.loadImage(activity.getResources(), this.imageResourceID);
				}
			}catch(Exception e){
	        	EasyAndroidLogger.debug("error: " + EasyAndroidUtil.toStringAndroidBugfix(e));
				exception = e;
				result = null;
			}
			return result;
		}
		
		
		@Override
		protected void onPostExecute(Bitmap result){
        	EasyAndroidLogger.debug("done loading image with id " + imageResourceID + ".");
			if (isCancelled()){
	        	return;
			}
			if (imageViewReference != null){
	        	EasyAndroidLogger.debug("image view weak reference still exists");
				ImageView imageView = imageViewReference.get();
		        if (imageView != null){
		        	EasyAndroidLogger.debug("image view is not null");
		            if (result != null){
			        	EasyAndroidLogger.debug("bitmap exists");
		                imageView.setImageBitmap(result);
		            }else{
		            	EasyAndroidLogger.debug("no bitmap exists: use default");
	                    imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(placeholderDrawableID));
		            }		            	
		        }
			}else{
	        	EasyAndroidLogger.debug("image view weak reference gone");
			}
		}
	}
}
