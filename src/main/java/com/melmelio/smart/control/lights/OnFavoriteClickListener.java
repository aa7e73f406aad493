/*
 * Callback invoked with the Favorite a user selects.
 */
package com.melmelio.smart.control.lights;

public interface OnFavoriteClickListener {
    void onFavoriteClick(Favorite favorite);
}
