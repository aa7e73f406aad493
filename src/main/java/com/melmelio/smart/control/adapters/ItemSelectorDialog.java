/*
 * Shows a single-choice list in a dialog and reports the tapped index, together with the caller's
 * view id, to a listener. instantiate stores the title, items, preselection and view id in the
 * arguments bundle, and onCreate reads them back, so they survive recreation. The listener is not
 * saved, so show and onCreateView each resolve it from the parent fragment or the activity. A tap
 * marks the row and schedules a delayed callback that reports the choice and dismisses the dialog;
 * onDestroy cancels any callback still pending.
 */
package com.melmelio.smart.control.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.MainActivity;

public class ItemSelectorDialog extends DialogFragment {

    public static final String KEY_DIALOG_TITLE = "dialog_title";
    public static final String KEY_LIST_ITEMS = "list_items";
    public static final String KEY_LIST_SELECTED_INDEX = "list_selected_index";
    public static final String KEY_LIST_SELECTED_TEXT = "list_selected_text";
    public static final String KEY_VIEW_ID = "view_id";

    /**
     * Index to mark and report; -1 makes the adapter match rows by mSelectedText instead.
     */
    private int mSelectedIndex;

    private CharSequence mListItems[];
    private CharSequence mSelectedText;

    private DialogAdapter mAdapter;

    private String mTitle;

    private int mViewId;
    private OnDialogSelectItemListener mListener;

    /**
     * Bound to the looper of the thread that constructs the dialog, so the runnable runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Reads mSelectedIndex when it runs, so the last tap before it fires wins.
     * dismissAllowingStateLoss avoids the exception a plain dismiss throws after state is saved.
     */
    private final Runnable mDismissRunnable = new Runnable() {
        public void run() {
            if (mListener != null)
                mListener.onDialogItemSelected(mViewId, mSelectedIndex);

            dismissAllowingStateLoss();
        }
    };


    /**
     * selected may be -1 to preselect by selectedText; selectedText must then be non-null, because
     * getView calls toString on it.
     */
    public static ItemSelectorDialog instantiate(String title, CharSequence[] list, int selected, CharSequence selectedText,
                                                 int viewId) {
        Bundle args = new Bundle();
        args.putString(KEY_DIALOG_TITLE, title);
        args.putCharSequenceArray(KEY_LIST_ITEMS, list);
        args.putInt(KEY_LIST_SELECTED_INDEX, selected);
        args.putCharSequence(KEY_LIST_SELECTED_TEXT, selectedText);
        args.putInt(KEY_VIEW_ID, viewId);

        ItemSelectorDialog dialog = new ItemSelectorDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getArguments().getString(KEY_DIALOG_TITLE);
        mListItems = getArguments().getCharSequenceArray(KEY_LIST_ITEMS);
        mSelectedIndex = getArguments().getInt(KEY_LIST_SELECTED_INDEX);
        mSelectedText = getArguments().getCharSequence(KEY_LIST_SELECTED_TEXT);
        mViewId = getArguments().getInt(KEY_VIEW_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_item_selector, container, false);

        // After recreation mListener is null. The parent fragment takes precedence, then the
        // activity.
        Fragment fragment = getParentFragment();
        if (fragment instanceof OnDialogSelectItemListener)
            mListener =  (OnDialogSelectItemListener) fragment;
        else if (mListener == null && getActivity() instanceof OnDialogSelectItemListener)
            mListener = (OnDialogSelectItemListener) getActivity();

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(mTitle);

        // Without a listener no adapter is set, so the list stays empty and nothing can be chosen.
        if (mListener != null) {
            ListView listView = view.findViewById(R.id.items_list);
            mAdapter = new DialogAdapter(getContext(), R.layout.dialog_list_item, mListItems);
            listView.setAdapter(mAdapter);

            getDialog().setTitle("EAR test");
        }

        return view;
    }

    public class DialogAdapter extends ArrayAdapter<CharSequence> {
        private LayoutInflater mInflater;

        /**
         * listItems may be null or empty, which leaves the adapter empty. getView inflates the row
         * layout itself rather than relying on idResource.
         */
        public DialogAdapter(Context context, int idResource, CharSequence[] listItems) {
            super(context, idResource);

            mInflater = LayoutInflater.from(context);

            if (listItems != null && listItems.length > 0) {
                addAll(listItems);
            }
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            CharSequence charSequence = getItem(position);

            if (view == null)
                view = mInflater.inflate(R.layout.dialog_list_item, parent, false);

            // Example: with mSelectedIndex -1 and selected text "low", a row reading "Low" is
            // marked. Any index other than -1 marks only the row at that index.
            if (position == mSelectedIndex || (mSelectedIndex == -1 && mSelectedText.toString().equalsIgnoreCase(charSequence.toString())))
                view.findViewById(R.id.selected).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.selected).setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Updating the index and refreshing moves the marker at once, before the
                    // delayed callback runs.
                    mSelectedIndex = position;
                    mAdapter.notifyDataSetChanged();
                    clicked();
                }
            });
            TextView textView = view.findViewById(R.id.text);
            textView.setText(charSequence);

            return view;
        }
    }

    /**
     * Debounces taps: each call cancels the pending dismiss and restarts the 300 ms delay, so only
     * the final choice is reported.
     */
    public void clicked() {
        mHandler.removeCallbacks(mDismissRunnable);
        mHandler.postDelayed(mDismissRunnable, 300);
    }

    @Override
    public void onDestroy() {
        // Keeps a pending report from reaching the listener after the dialog is destroyed.
        mHandler.removeCallbacks(mDismissRunnable);
        super.onDestroy();
    }

    public interface OnDialogSelectItemListener {
        public void onDialogItemSelected(int viewId, int selected);
    }

    /**
     * Does nothing when activity is null or MainActivity reports its state saved, since
     * showing commits a fragment transaction, which throws after that point. The parent fragment
     * takes precedence over the activity as listener.
     */
    public void show(FragmentManager manager, String tag, Activity activity) {
        if (activity == null)
            return;
        if (activity instanceof MainActivity && ((MainActivity) activity).isSaveInstanceCalled())
            return;

        // Unlike onCreateView, this replaces any existing listener with the activity when the
        // parent fragment is not a listener.
        Fragment fragment = getParentFragment();
        if (fragment instanceof OnDialogSelectItemListener)
            mListener =  (OnDialogSelectItemListener) fragment;
        else if (activity instanceof OnDialogSelectItemListener)
            mListener = (OnDialogSelectItemListener) activity;
        show(manager, tag);
    }
}
