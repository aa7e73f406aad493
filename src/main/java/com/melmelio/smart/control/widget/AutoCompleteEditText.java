/*
 * Autocomplete text field whose list is set by setSuggestions, with an optional tap that opens the
 * dropdown. The tap works only after both setTouchEnable(true) and setSuggestions have been
 * called.
 */
package com.melmelio.smart.control.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.List;

/**
 * A text field that proposes the given suggestions (room names). With touch enabled, a touch
 * opens the whole list even before anything is typed.
 */
public class AutoCompleteEditText extends AppCompatAutoCompleteTextView {

    /**
     * False by default, so a plain instance behaves like the base view.
     */
    private boolean mTouchEnable;

    public AutoCompleteEditText(Context context) {
        super(context);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSuggestions(List<String> suggestions) {
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, suggestions));
        // A threshold of 1 makes the list appear after the first typed character.
        setThreshold(1);
    }

    public void setTouchEnable(boolean enable) {
        mTouchEnable = enable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only on finger-up, once an adapter is set and while the window is visible.
        if (mTouchEnable && event.getAction() == MotionEvent.ACTION_UP && getAdapter() != null
                && getWindowVisibility() == VISIBLE) {
            showDropDown();
        }
        // The event still reaches the base view, so focus, cursor placement and clicks work as
        // usual.
        return super.onTouchEvent(event);
    }
}
