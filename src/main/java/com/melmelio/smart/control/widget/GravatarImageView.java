/*
 * A Volley NetworkImageView that loads the profile photo of an e-mail address, sized to the
 * profile_photo_size dimension, through the app's shared image loader. As a TextWatcher it reloads
 * only after an edit leaves text matching the platform e-mail pattern. Partial or invalid text
 * keeps the last photo shown.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;

import com.android.volley.toolbox.NetworkImageView;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.VolleyManager;
import com.melmelio.smart.control.util.GravatarUtils;

/**
 * Shows the Gravatar photo of an e-mail address. As a TextWatcher on an address field, it follows
 * what is typed once the address is valid.
 */
public class GravatarImageView extends NetworkImageView implements TextWatcher {

    public GravatarImageView(Context context) {
        super(context);
    }

    public GravatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GravatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmailAddress(String email) {
        // The size in pixels is passed to GravatarUtils together with the address to build the
        // photo URL.
        int size = getResources().getDimensionPixelSize(R.dimen.profile_photo_size);
        setImageUrl(GravatarUtils.getProfilePhoto(email, size), VolleyManager.getInstance(getContext()).getImageLoader());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String email = s.toString();
        // Only the text after each edit matters, which is why the other two TextWatcher callbacks
        // are empty.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            setEmailAddress(email);
        }
    }
}
