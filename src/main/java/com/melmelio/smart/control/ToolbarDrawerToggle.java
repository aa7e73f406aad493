/*
 * Takes over a toolbar's navigation button, setting its icon, description and click listener, so
 * that a tap opens the drawer at the start edge. The SimpleDrawerListener callbacks are inherited
 * unchanged.
 */
package com.melmelio.smart.control;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.widget.Toolbar;
import android.view.View;

class ToolbarDrawerToggle extends DrawerLayout.SimpleDrawerListener implements View.OnClickListener {
    private DrawerLayout mDrawerLayout;

    ToolbarDrawerToggle(Toolbar toolbar, DrawerLayout drawerLayout, @DrawableRes int drawerIcon, @StringRes int drawerDescription) {
        toolbar.setNavigationIcon(drawerIcon);
        toolbar.setNavigationContentDescription(drawerDescription);
        toolbar.setNavigationOnClickListener(this);
        mDrawerLayout = drawerLayout;
    }


    @Override
    public void onClick(View v) {
        // START resolves to the left edge in left-to-right layouts and to the right edge in
        // right-to-left ones.
        mDrawerLayout.openDrawer(GravityCompat.START);
    }
}
