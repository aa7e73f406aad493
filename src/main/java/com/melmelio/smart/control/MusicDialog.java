/*
 * Shows the disco screen's local music cursor adapter as a list in a dialog. create() keeps the
 * built dialog and registers this builder as its show listener, so the list and empty views are
 * wired up only once the dialog is on screen.
 */
package com.melmelio.smart.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmelio.smart.control.lights.DiscoFragment;

public class MusicDialog extends AlertDialog.Builder implements DialogInterface.OnShowListener {
    private DiscoFragment.MusicCursorAdapter mAdapter;
    private ListView mListView;
    private AlertDialog mAlertDialog;
    private AdapterView.OnItemClickListener mOnClick;

    @SuppressLint("InflateParams")
    public MusicDialog(Activity act, DiscoFragment.MusicCursorAdapter adapter) {
        super(act);

        mAdapter = adapter;
        setTitle(R.string.local_music);
        setView(act.getLayoutInflater().inflate(
                R.layout.music_lyt, null));
    }

    @Override
    public AlertDialog create() {
        mAlertDialog = super.create();
        mAlertDialog.setOnShowListener(this);
        return mAlertDialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Views are looked up in the shown dialog. The click listener is read at this moment, so
        // setOnItemClickListener must be called before the dialog is shown.
        mListView = (ListView) mAlertDialog.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mAlertDialog.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(mOnClick);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        mOnClick = clickListener;
    }
}
