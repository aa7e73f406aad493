/*
 * Switches between this list and an empty view found by id in the same parent. Whichever of the
 * two should show is made VISIBLE and the other GONE. An observer, moved to each new adapter,
 * calls updateEmptyView after changes, inserts and removals, so the pair follows the item count.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.Nullable;

/**
 * A RecyclerView that shows an empty view, found by id next to it, while its adapter has no item.
 */
public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {

    private int mEmptyViewId = View.NO_ID;

    /**
     * Only events that can change the count are handled; updates that keep the count leave both
     * views as they are.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(int emptyViewId) {
        mEmptyViewId = emptyViewId;
        updateEmptyView();
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // The observer moves from the old adapter to the new one, so an adapter no longer shown
        // cannot toggle the views.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        ViewParent parent = getParent();
        // With no id set, or before the list has a parent view, nothing changes. setEmptyView or
        // the next adapter event has to run again once the list is attached.
        if (mEmptyViewId == View.NO_ID || !(parent instanceof View)) {
            return;
        }
        View emptyView = ((View) parent).findViewById(mEmptyViewId);
        if (emptyView != null) {
            // A null adapter counts as empty, so the empty view shows.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
