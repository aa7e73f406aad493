/*
 * Binds the five view fields of HistoryFragment by id from its inflated root view and clears them
 * again on unbind. Each lookup requires the view to exist with the expected type, so the
 * fragment's layout must contain all five ids. unbind may run only once per binding.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class HistoryFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are set; null once unbind has run.
   */
  private HistoryFragment target;

  public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is absent or the view has
    // another type.
    target.currentStateTextView = Utils.findRequiredViewAsType(source, R.id.current_state, "field 'currentStateTextView'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.items_list, "field 'mRecyclerView'", RecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.loadingIcon = Utils.findRequiredViewAsType(source, R.id.loading_icon, "field 'loadingIcon'", ProgressBar.class);
    target.emptyListLayout = Utils.findRequiredViewAsType(source, R.id.empty_list_layout, "field 'emptyListLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    HistoryFragment target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields makes any later use of these views in the fragment fail instead of
    // touching a discarded layout.
    target.currentStateTextView = null;
    target.mRecyclerView = null;
    target.refreshLayout = null;
    target.loadingIcon = null;
    target.emptyListLayout = null;
  }
}
