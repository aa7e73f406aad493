/*
 * A tutorial page that adds the given drawables to the images container under the text, on big
 * phones only.
 */
package com.melmelio.smart.control.home_control_migration.homeControlTutorial;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class TutorialPageWithImagesContentFragment extends TutorialPageFragment {

    private List<Drawable> images;

    public TutorialPageWithImagesContentFragment(String title, String textContent, List<Drawable> images) {
        super(title, textContent);
        this.images = images;
    }

    @Override
    protected void setUiSpecificities() {
        // The images are shown only on big phones, each sized relative to the screen.
        // On smaller phones, the images do not appear.
        if (isBigPhone) {
            imagesContentView.setVisibility(View.VISIBLE);
            // Each image is sized from the screen: a third of its width and a quarter of its
            // height. For example, a 1080×2160 screen gives 360×540 pixels per image.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            // With an empty list, the container is made visible but gets no children.
            if (!images.isEmpty()) {
                for (Drawable image : images) {
                    ImageView currentImageView = new ImageView(getContext());
                    currentImageView.setImageDrawable(image);
                    currentImageView.setLayoutParams(new LinearLayout.LayoutParams(width / 3, height / 4));

                    imagesContentView.addView(currentImageView);
                }
            }
        }
    }
}
