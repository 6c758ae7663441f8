/*
 * The adapters' tap callback, given the tapped view and its item.
 */
package com.ralviria.foldergallery.adapter;

import android.view.View;

public interface ItemClickListener<T> {
    void onItemClick(View v, T item);
}
