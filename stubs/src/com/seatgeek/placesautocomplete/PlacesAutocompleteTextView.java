// Plain stand-in for SeatGeek's places autocomplete, which no registry here serves: a text field
// that offers no suggestions and hands the typed text to its listener as a Place when the search
// is confirmed (search, done or go on the keyboard, or the Enter key).
package com.seatgeek.placesautocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;

public class PlacesAutocompleteTextView extends AutoCompleteTextView {

    private String languageCode;
    private AutocompleteResultType resultType;
    private OnPlaceSelectedListener listener;

    public PlacesAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(this::onSearchAction);
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setResultType(AutocompleteResultType resultType) {
        this.resultType = resultType;
    }

    public void setOnPlaceSelectedListener(OnPlaceSelectedListener listener) {
        this.listener = listener;
    }

    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
        boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        boolean confirm = actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || enterKey;
        String text = getText().toString().trim();
        if (!confirm || text.isEmpty()) {
            return false;
        }
        // The Enter key arrives as a down and an up event; only the down one picks the place.
        if (listener != null && (!enterKey || event.getAction() == KeyEvent.ACTION_DOWN)) {
            listener.onPlaceSelected(new Place(text));
        }
        return true;
    }
}
