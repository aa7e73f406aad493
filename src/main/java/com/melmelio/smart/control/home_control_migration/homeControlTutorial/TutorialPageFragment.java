/*
 * Builds each tutorial page from one shared layout. onCreateView inflates it, binds the views,
 * fills the title and body text, reads the big-phone flag and only then calls the abstract
 * setUiSpecificities hook. Each subclass uses that hook to reveal and fill the optional icon,
 * image or footer views that belong to its kind of page.
 */
package com.melmelio.smart.control.home_control_migration.homeControlTutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.smart.control.R;

public abstract class TutorialPageFragment extends Fragment {

    private final int LAYOUT_ID = R.layout.fragment_tutorial_page;
    private String title;
    private String textContent;

    @BindView(R.id.page_title)
    TextView titleView;
    @BindView(R.id.page_text_content)
    TextView textContentView;
    @BindView(R.id.page_icon)
    ImageView iconView;
    @BindView(R.id.page_images_content)
    LinearLayout imagesContentView;
    @BindView(R.id.footer_text)
    TextView footerLinkView;

    /**
     * Read from a boolean resource in onCreateView just before the hook runs, so subclasses can
     * rely on it inside setUiSpecificities. Before the view is created it still holds false.
     */
    protected boolean isBigPhone;

    public TutorialPageFragment(String title, String textContent){
        this.title = title;
        this.textContent = textContent;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, rootView);
        titleView.setText(title);
        textContentView.setText(textContent);

        isBigPhone = getResources().getBoolean(R.bool.is_big_phone);
        // Must stay after ButterKnife.bind and the isBigPhone read, because every subclass hook
        // touches the bound views and one of them reads isBigPhone.
        setUiSpecificities();

        return rootView;
    }

    protected abstract void setUiSpecificities();

}
