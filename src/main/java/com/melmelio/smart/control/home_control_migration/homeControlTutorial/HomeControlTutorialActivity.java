package com.melmelio.smart.control.home_control_migration.homeControlTutorial;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.home_control_migration.GoToGooglePlayStore;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

/**
 * Four-page tutorial shown in a ViewPager. The Prev and Forward buttons slide between a centered
 * position and their side positions depending on the page. The last page calls back through
 * DownloadHomeControlInterface.
 */
public class HomeControlTutorialActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, TutorialPageWithDownloadOptionFragment.DownloadHomeControlInterface {

    private final int LAYOUT_ID = R.layout.activity_download_homecontrol;
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.view_pager_dots)
    TabLayout tabLayout;
    @BindView(R.id.forward_button)
    Button forwardButton;
    @BindView(R.id.prev_button)
    Button prevButton;
    @BindView(R.id.prev_and_forward_buttons_layout)
    ConstraintLayout prevAndForwardButtonsLayout;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    /**
     * Must match the number of branches in ViewPagerAdapter.getItem. onClick also relies on the
     * last index being 3.
     */
    private final int numberOfPages = 4;
    private boolean isForwardButtonCentered;
    private boolean isPrevButtonCentered;
    /**
     * Used for page-change animations. The initial centering in onCreate uses 0 instead.
     */
    private final int animationDurationInMilliseconds = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved pages are not restored: their constructors take drawables and a callback that
        // a Bundle cannot hold, so the adapter builds them again.
        super.onCreate(null);
        setContentView(LAYOUT_ID);
        ButterKnife.bind(this);

        toolbarTitle.setText(getToolbarTitle());

        // With this behavior only the visible page's fragment reaches the resumed state.
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Creates one dot tab per adapter page. It must run before disableTabLayout, which
        // disables the tabs created here.
        tabLayout.setupWithViewPager(viewPager);
        disableTabLayout();

        prevButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        // The first page has no Prev button, so its button state is set here directly instead of
        // through onPageSelected.
        prevButton.setVisibility(View.GONE);
        centerForwardButton();
    }

    private String getToolbarTitle(){
        // A name like "Foo Bar" becomes "FooBAR". A single-word name is returned as is, and words
        // after the second are dropped.
        String[] appName = getString(R.string.app_name).split(" ");
        String secondWord = appName.length > 1 ? appName[1].toUpperCase() : "";
        return appName[0] + secondWord;
    }

    /**
     * TabLayout is clickable by default since it was necessary to allow swiping of viewPager using
     * TabLayout. But we don't need to allow user to navigate by tapping on TabLayout, so we must
     * disable its clickable option.
     */
    private void disableTabLayout() {
        // Relies on the TabLayout's first child being the LinearLayout that holds the tab views.
        // Otherwise the cast fails.
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        tabStrip.setEnabled(false);
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(false);
        }
    }

    /**
     * Gets the amount of translation to take a button to the center of the buttons layout:
     * half the layout width minus half the button size. The forward button
     * should move to the left and the prev button should move to the right.
     * @return  the amount of translation.
     */
    private float getAnimationTranslationInterval(){
        int layoutWidth = getResources().getDimensionPixelSize(R.dimen.prev_forward_buttons_layout_width);
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.prev_forward_buttons_size);
        // Integer divisions happen before the float result. For example, a 201 px layout and a 50
        // px button give 100 - 25 = 75.
        return (layoutWidth / 2) - (buttonSize / 2);
    }


    /**
     * Calculates the translation to set the Prev button to the center of the layout
     * and sets the amount of translation for the animation duration time.
     */
    private void centerPrevButton(int animationDurationDuration){
        float value = getAnimationTranslationInterval();
        // A positive translation moves the Prev button right, from its left side toward the
        // center.
        ObjectAnimator animation = ObjectAnimator.ofFloat(prevButton, "translationX", value);
        animation.setDuration(animationDurationDuration);
        animation.start();
        // The flag is set when the animation starts, not when it ends.
        isPrevButtonCentered = true;
    }

    /**
     * Sets the Forward button to the center of the layout without animation.
     */
    private void centerForwardButton(){
        centerForwardButton(0);
    }

    /**
     * Calculates the translation to set the Forward button to the center of the layout
     * and sets the amount of translation for the animation duration time.
     * @param animationDurationDuration
     *              The duration of the Forward button animation.
     */
    private void centerForwardButton(int animationDurationDuration){
        // Negates the offset through a string: 75.0 becomes "-75.0", which parses to -75.0 and
        // moves the button left.
        String value = "-" + getAnimationTranslationInterval();
        ObjectAnimator animation = ObjectAnimator.ofFloat(forwardButton, "translationX", Float.parseFloat(value));
        animation.setDuration(animationDurationDuration);
        animation.start();
        isForwardButtonCentered = true;
    }

    /**
     * Calculates the translation to reset the Prev button to the initial position of the layout
     * and sets the amount of translation for the animation duration time.
     * @param animationDurationDuration
     *              The duration of the Prev button animation.
     */
    private void resetPrevButtonToInitialPlace(int animationDurationDuration){
        // A translation of 0 returns the button to its position in the layout.
        ObjectAnimator animation = ObjectAnimator.ofFloat(prevButton, "translationX", 0);
        animation.setDuration(animationDurationDuration);
        animation.start();
        isPrevButtonCentered = false;
    }

    /**
     * Calculates the translation to reset the Forward button to the initial position of the layout
     * and sets the amount of translation for the animation duration time.
     * @param animationDurationDuration
     *              The duration of the Forward button animation.
     */
    private void resetForwardButtonToInitialPlace(int animationDurationDuration){
        ObjectAnimator animation = ObjectAnimator.ofFloat(forwardButton, "translationX", 0);
        animation.setDuration(animationDurationDuration);
        animation.start();
        isForwardButtonCentered = false;
    }

    /**
     * Condition test to define the application of the animation of the buttons according to the page displayed.
     * Where page zero has only the 'Forward' button visible and it is necessary to animate it and take it to the center of the layout.
     * When the last page is displayed, the 'Prev' button is made visible and should be centered.
     * When a middle page is displayed, the 'Prev' and 'Forward' buttons should appear on the right and left side of the layout respectively.
     * If a button is centered and the layout still has the same two buttons, then the buttons should return to their initial positions.
     * @param pageNumber
     *              The number of the page that is displayed in this position of the viewPager.
     * @param animationDurationDuration
     *              The duration of the Prev and Forward buttons animation.
     */
    private void animatePrevAndForwardButtons(int pageNumber, int animationDurationDuration){
        // The first page shows only Forward, centered.
        if(pageNumber == 0) {
            prevButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.VISIBLE);
            centerForwardButton(animationDurationDuration);

        } else if (pageNumber == numberOfPages -1) {
            forwardButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.VISIBLE);
            centerPrevButton(animationDurationDuration);

        } else {
            prevButton.setVisibility(View.VISIBLE);
            // The flags keep a button that is already on its side from animating again. Only a
            // centered button is moved back.
            if(isPrevButtonCentered)
                resetPrevButtonToInitialPlace(animationDurationDuration);

            forwardButton.setVisibility(View.VISIBLE);
            if(isForwardButtonCentered)
                resetForwardButtonToInitialPlace(animationDurationDuration);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pageNumber) {
        animatePrevAndForwardButtons(pageNumber, animationDurationInMilliseconds);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Controls the click of the Forward button. The normal function is to change the page in ViewPager.
     * On the last page, the Forward button closes the tutorial.
     * Control click for prev button.
     * @param view
     *              The clicked button.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.forward_button) {
            // 3 is the last page index (numberOfPages - 1). There Forward closes the activity
            // instead of advancing.
            if(viewPager.getCurrentItem() == 3)
                this.finish();
            else
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            // Any click other than Forward is handled as Prev.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Called when the user clicked on 'Maybe Later' and closes the tutorial.
     */
    @Override
    public void dismissDownloadHomeControl() {
        finish();
    }

    /**
     * Initiates the activity to open the play store, so that the user can download the Home Control application.
     * After redirecting the user to the play store, finishes the tutorial.
     */
    @Override
    public void goToGooglePlayStore() {
        GoToGooglePlayStore goToGooglePlayStore = new GoToGooglePlayStore(this);
        goToGooglePlayStore.startPlayStoreActivity();
        // Finishing after the Play Store starts means returning to the app does not show the
        // tutorial again.
        finish();
    }


    /**
     * Controls the use of the back button on the device.
     * If the user is in a page with position greater than 0, when the user clicks the back button
     * the page is shifted to the previous page, and not to the previous Activity.
     */
    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the first page; elsewhere it steps back one page.
        if(viewPager.getCurrentItem() == 0)
            super.onBackPressed();
        else
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Constructor of this class.
         * @param fm
         *              The fragment manager of the activity.
         * @param behavior
         *              Behavior dictating the lifecycle of the fragments.
         */
        public ViewPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        /**
         * Returns the tutorial page Fragment for the given position of the pager,
         * built with the appropriate text and / or image content.
         * @param position
         *              Position of the page in the pager.
         * @return
         *              The page Fragment, or null for an unknown position.
         */
        @Override
        public Fragment getItem(int position) {
            // Stays null for positions outside 0 to 3. getCount keeps the pager within that range.
            TutorialPageFragment fragment = null;
            int currentPosition = 0;
            // currentPosition is pre-incremented in each following condition, so the branches test
            // 0, 1, 2 and 3 in order. Their order is the page order.
            if(position == currentPosition){
                fragment = new TutorialPageWithIconFragment(
                        getString(R.string.migration_splash_p1_title),
                        getString(R.string.migration_splash_p1_message),
                        ContextCompat.getDrawable(HomeControlTutorialActivity.this, R.drawable.awox_logo)
                );
            } else if (position == ++currentPosition) {
                fragment = new TutorialPageWithIconFragment(
                        getString(R.string.migration_splash_p2_title),
                        getString(R.string.migration_splash_p2_message),
                        ContextCompat.getDrawable(HomeControlTutorialActivity.this, R.drawable.ic_security_icon)
                );
            } else if (position == ++currentPosition) {
                Drawable drawable1 = ContextCompat.getDrawable(HomeControlTutorialActivity.this, R.drawable.homecontrol_play_store_img_1);
                Drawable drawable2 = ContextCompat.getDrawable(HomeControlTutorialActivity.this, R.drawable.homecontrol_play_store_img_2);
                fragment = new TutorialPageWithImagesContentFragment(
                        getString(R.string.migration_splash_p3_title),
                        getString(R.string.migration_splash_p3_message),
                        Arrays.asList(drawable1, drawable2)
                );
            } else if (position == ++currentPosition) {
                // Two separators leave a blank line between the message and the button text.
                String newLine = System.getProperty("line.separator");
                String textContent = getString(R.string.migration_splash_p4_message) + newLine + newLine + getString(R.string.migration_splash_p4_button);
                // The activity receives the Play Store and "maybe later" callbacks from this page.
                fragment = new TutorialPageWithDownloadOptionFragment(
                        getString(R.string.migration_splash_p4_title),
                        textContent,
                        HomeControlTutorialActivity.this
                );
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return numberOfPages;
        }
    }


}
