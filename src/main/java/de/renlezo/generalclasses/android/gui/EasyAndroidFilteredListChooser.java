/*
 * Activity that shows a list of strings, narrows it as the user types a wildcard pattern and
 * returns the tapped string. Items arrive as one newline-separated string extra and are split in
 * onCreate; the text watcher turns each edit into a pattern ending in an asterisk, and applyFilter
 * rebuilds the adapter from the matching items. Case-insensitive mode compares upper-cased copies
 * built once in onCreate, and contains mode also puts an asterisk in front so the typed text may
 * match anywhere in an item.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.renlezo.generalclasses.bl.EasyUtil;

import java.util.ArrayList;
import java.util.List;

public class EasyAndroidFilteredListChooser extends Activity{
	/**
	 * The same key carries both the input list and the selected result.
	 */
	public static final String EXTRA_NAME_ITEMS = "";
	public static final String EXTRA_NAME_MATCH_CASE = "matchCase";
	public static final String EXTRA_NAME_CONTAINS = "contains";
	/** filter.endsWith("*") */
	private String filterString = "";
	private EditText filterText;
    private ListView list;
    private List<String> unfilteredItemNames;
    /**
     * Built only when matchCase is false; index i matches index i of unfilteredItemNames.
     */
    private List<String> unfilteredItemNamesInUpperCase;
    private List<String> filteredItemNames;
    private ArrayAdapter<String> adapter;
	private boolean matchCase = true;
	private boolean containsMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both options default to true when the intent lacks them.
        matchCase = getIntent().getBooleanExtra(EXTRA_NAME_MATCH_CASE, true);
        containsMode = getIntent().getBooleanExtra(EXTRA_NAME_CONTAINS, true);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        filterText = new EditText(this);
        layout.addView(filterText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        filterText.setHint("type to filter");
        list = new ListView(this);
        filterText.setMaxLines(1);
        layout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // One item per line of the input extra.
        unfilteredItemNames = EasyUtil.getAllTokens(getIntent().getStringExtra(EXTRA_NAME_ITEMS), '\n');
        if (!matchCase){
        	unfilteredItemNamesInUpperCase = new ArrayList<String>();
        	for (String next: unfilteredItemNames){
        		unfilteredItemNamesInUpperCase.add(next.toUpperCase());
        	}
        }
        // The full list shows until the first edit triggers applyFilter.
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, unfilteredItemNames);
        list.setAdapter(adapter);
        filterText.addTextChangedListener(filterTextWatcher);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
		    	// Reads from the adapter in use, so the position refers to the filtered list.
		    	Object selectedObject = parent.getItemAtPosition(position);
		    	setResult(Activity.RESULT_OK, getIntent().putExtra(EXTRA_NAME_ITEMS, "" + selectedObject));
		    	finish();
			}
          });
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
		    // Examples: "ab " becomes "ab*", an empty field becomes "*", which matches everything,
		    // and "a*" stays as it is.
		    filterString = ("" + s).trim(); 
		    if (filterString.length() == 0){
		    	filterString = "*";
		    }
		    if (!filterString.endsWith("*")){
		    	filterString += "*";
		    }
            applyFilter();
        }

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {

        }

    };
    
    private void applyFilter() {
    	filteredItemNames = new ArrayList<String>();
    	String usedFilterString = filterString;
    	// Example: "ab*" becomes "*ab*", so "cab" matches as well as "abc".
    	if (containsMode){
    		//* setzen weil bei contains-Mode nicht direkt der Anfang was bedeuten muss
    		if (!usedFilterString.startsWith("*")){
    			usedFilterString = "*" + usedFilterString;
    		}
    		if (!usedFilterString.endsWith("*")){
        		usedFilterString += "*";
    		}
    	}
    	if (matchCase){
    		for (String next: unfilteredItemNames){
    			if (EasyUtil.equalsWithAsterisk(next,  usedFilterString, true)){
    				filteredItemNames.add(next);
    			}
    		}
    	}else{
    		// Both sides are upper-cased; index i maps the match back to the item in its original
    		// case.
    		String usedFilterStringUpperCase = usedFilterString.toUpperCase();
    		for (int i = 0; i < unfilteredItemNamesInUpperCase.size(); i++){
    			if (EasyUtil.equalsWithAsterisk(unfilteredItemNamesInUpperCase.get(i),  usedFilterStringUpperCase, true)){
    				filteredItemNames.add(unfilteredItemNames.get(i));
    			}
    		}
    		
    	}
    	// A fresh adapter on each edit replaces the list contents.
    	adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, filteredItemNames);
        list.setAdapter(adapter);
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Detaches the watcher registered in onCreate.
    	filterText.removeTextChangedListener(filterTextWatcher);
    }
}
