/*
 * A tutorial page with one icon, given at construction, added to the shared title and text. Its
 * hook reveals the icon view and sets that drawable on it.
 */
package com.melmelio.smart.control.home_control_migration.homeControlTutorial;

import android.graphics.drawable.Drawable;
import android.view.View;

public class TutorialPageWithIconFragment extends TutorialPageFragment {

    private Drawable icon;

    public TutorialPageWithIconFragment(String title, String textContent, Drawable icon) {
        super(title, textContent);
        this.icon = icon;
    }

    @Override
    protected void setUiSpecificities() {
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(icon);
    }
}
