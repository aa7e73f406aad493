/*
 * Clips an image view to the oval that fits its bounds and raises it so that it casts a shadow.
 * Each constructor runs init, which installs the outline provider, turns on clipping to that
 * outline and sets the elevation.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A round, raised swatch: the image (usually a colour) is clipped to a circle that casts a shadow.
 */
public class CardImageView extends AppCompatImageView {

    public CardImageView(Context context) {
        super(context);
        init();
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval is rebuilt from the current width and height each time the outline is
                // asked for. A square view gives a circle; any other shape gives an ellipse.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
        // Elevation is 2 dp in pixels: at density 3 that is 6 px.
        setElevation(2 * getResources().getDisplayMetrics().density);
    }
}
