// Stand-in for the Places SDK's AutocompleteSupportFragment, a working search field: when the user
// searches, the typed text is looked up with Android's Geocoder and the first place found goes to
// PlaceSelectionListener.onPlaceSelected (none found: onError with status 13, error).
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private EditText input;
    private CharSequence hint;
    private CharSequence text;
    private String country;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(hint);
        input.setText(text);
        input.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
        return input;
    }

    @Override
    public void onDestroyView() {
        input = null;
        super.onDestroyView();
    }

    private void search(String query) {
        GeocoderLookup.lookUp(requireContext(), query, country, 1, places -> {
            if (listener == null) return;
            if (places.isEmpty()) {
                listener.onError(new Status(13, "No place found for \"" + query + "\""));
            } else {
                listener.onPlaceSelected(places.get(0));
            }
        });
    }

    public AutocompleteSupportFragment setCountry(String country) {
        this.country = country;
        return this;
    }

    public AutocompleteSupportFragment setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) input.setHint(hint);
        return this;
    }

    public AutocompleteSupportFragment setText(CharSequence text) {
        this.text = text;
        if (input != null) input.setText(text);
        return this;
    }

    /**
     * Ignored here; the SDK fills only the requested fields into the selected Place.
     */
    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> fields) {
        return this;
    }

    /**
     * Ignored here; in the SDK it chooses the full-screen or overlay search screen.
     */
    public AutocompleteSupportFragment setActivityMode(AutocompleteActivityMode mode) {
        return this;
    }

    /**
     * Ignored here; the SDK limits results to the filter's type.
     */
    public AutocompleteSupportFragment setTypeFilter(TypeFilter filter) {
        return this;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }
}
