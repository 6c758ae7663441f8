/*
 * Shows MyApplication's selection list directly, reading it on every count and bind, so a picture
 * appears once for each time it was picked. A tap removes that entry from the selection, animates
 * its removal and passes the removed ImageItem to the listener.
 */
package com.ralviria.foldergallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralviria.foldergallery.MyApplication;
import com.ralviria.foldergallery.data.ImageItem;
import com.ralviria.foldergallery.pro.R;

/**
 * The selection in the order it was picked. Tapping an entry removes it; while isExpanded is set
 * each entry shows its remove mark.
 */
public class SelectedImagesAdapter extends RecyclerView.Adapter<SelectedImagesAdapter.SelectedHolder> {
    private final MyApplication app = MyApplication.getInstance();
    private final LayoutInflater inflater;
    private ItemClickListener<Object> listener;
    /**
     * Public and read on each bind; after changing it the owner must rebind the items for the
     * remove marks to follow.
     */
    public boolean isExpanded;

    /**
     * fromShare changes nothing here: share mode is handled by the screen.
     */
    public SelectedImagesAdapter(Context context, boolean isExpanded, boolean fromShare) {
        inflater = LayoutInflater.from(context);
        this.isExpanded = isExpanded;
    }

    public void setOnItemClickListener(ItemClickListener<Object> listener) {
        this.listener = listener;
    }

    @Override
    public SelectedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SelectedHolder(inflater.inflate(R.layout.item_selected_image, parent, false));
    }

    @Override
    public void onBindViewHolder(SelectedHolder holder, int position) {
        holder.thumbnail.setImageBitmap(app.getThumbnail(app.getSelectedImages().get(position).path));
        holder.removeMark.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return app.getSelectedImages().size();
    }

    class SelectedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final View removeMark;

        SelectedHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivThumb);
            removeMark = itemView.findViewById(R.id.tvRemove);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read once and reused, since the entry is gone from the list after the removal below.
            int position = getAdapterPosition();
            // Fetched before removal so the listener gets the removed item; removeSelectedImage
            // also lowers its selectionCount.
            ImageItem image = app.getSelectedImages().get(position);
            app.removeSelectedImage(position);
            // Only this removal is announced; the later entries shift down one position.
            notifyItemRemoved(position);
            listener.onItemClick(v, image);
        }
    }
}
