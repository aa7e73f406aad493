/*
 * The closing tutorial page shows the logo icon, turns the body text into a tap target and adds a
 * "maybe later" footer link. Both taps go to the DownloadHomeControlInterface passed in the
 * constructor. In this package that is HomeControlTutorialActivity, which opens the store or
 * closes the tutorial.
 */
package com.melmelio.smart.control.home_control_migration.homeControlTutorial;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melmelio.smart.control.R;

public class TutorialPageWithDownloadOptionFragment extends TutorialPageFragment implements View.OnClickListener {

    /**
     * These are the two choices the page can raise. What each one does is left to the host.
     */
    public interface DownloadHomeControlInterface {

        void goToGooglePlayStore();

        void dismissDownloadHomeControl();

    }

    private DownloadHomeControlInterface downloadHomeControlInterface;

    public TutorialPageWithDownloadOptionFragment(String title, String textContent, DownloadHomeControlInterface downloadHomeControlInterface) {
        super(title, textContent);
        this.downloadHomeControlInterface = downloadHomeControlInterface;
    }

    @Override
    protected void setUiSpecificities() {
        iconView.setVisibility(View.VISIBLE);
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.awox_logo);
        iconView.setImageDrawable(icon);

        textContentView.setClickable(true);
        textContentView.setOnClickListener(this);

        footerLinkView.setVisibility(View.VISIBLE);
        footerLinkView.setText(getString(R.string.migration_maybe_later));
        footerLinkView.setClickable(true);
        footerLinkView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Only the body text and the footer have this listener. The footer means dismiss, so any
        // other click, which is the body text, opens the store.
        if (view.getId() == R.id.footer_text) {
            downloadHomeControlInterface.dismissDownloadHomeControl();
        } else {
            downloadHomeControlInterface.goToGooglePlayStore();
        }
    }
}
