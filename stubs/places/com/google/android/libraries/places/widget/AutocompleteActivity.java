// Stand-in for the Places SDK's AutocompleteActivity, a working search: a text field (initial
// query and hint from the intent) looked up with Android's Geocoder when the user searches, and a
// list of up to five places; choosing one ends with RESULT_OK and the place
// (Autocomplete.getPlaceFromIntent); back ends with RESULT_CANCELED.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.google.android.libraries.places.api.model.Place;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {
    /**
     * This activity never ends with this code; the SDK's activity does on failure, with a status
     * read through Autocomplete.getStatusFromIntent.
     */
    public static final int RESULT_ERROR = 2;

    private final List<Place> places = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setHint(getIntent().getStringExtra(Autocomplete.EXTRA_HINT));
        query.setText(getIntent().getStringExtra(Autocomplete.EXTRA_QUERY));
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        root.addView(query);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // Searches only when the search key is pressed; the SDK's screen predicts as the user
        // types.
        query.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, Autocomplete.resultOf(places.get(position)));
            finish();
        });
        if (query.length() > 0) search(query.getText().toString());
    }

    private void search(String text) {
        GeocoderLookup.lookUp(this, text, getIntent().getStringExtra(Autocomplete.EXTRA_COUNTRY), 5, found -> {
            places.clear();
            places.addAll(found);
            adapter.clear();
            for (Place place : found) adapter.add(place.getAddress());
        });
    }
}
