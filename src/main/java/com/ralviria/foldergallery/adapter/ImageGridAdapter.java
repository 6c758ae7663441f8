/*
 * Keeps no list of its own: every count and bind asks MyApplication for the current album, so
 * after setCurrentAlbum the owner must notify a full data change. A tap adds the picture to the
 * selection again, rebinds that cell to show its new count, and then hands the ImageItem to the
 * listener.
 */
package com.ralviria.foldergallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralviria.foldergallery.MyApplication;
import com.ralviria.foldergallery.data.ImageItem;
import com.ralviria.foldergallery.pro.R;

/**
 * The pictures of the current album, each showing how often it is picked. Tapping a picture adds
 * it to the selection once more.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageHolder> {
    private final MyApplication app = MyApplication.getInstance();
    private final LayoutInflater inflater;
    private ItemClickListener<Object> listener;

    public ImageGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(ItemClickListener<Object> listener) {
        this.listener = listener;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(inflater.inflate(R.layout.item_image_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        ImageItem image = app.getCurrentAlbumImages().get(position);
        holder.thumbnail.setImageBitmap(app.getThumbnail(image.path));
        // The badge shows the picture's number of entries in the selection, so three taps on one
        // picture show 3.
        holder.count.setText(String.valueOf(image.selectionCount));
        // Hidden at zero, so pictures that were never picked show no badge.
        holder.count.setVisibility(image.selectionCount > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return app.getCurrentAlbumImages().size();
    }

    class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final TextView count;

        ImageHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivThumb);
            count = itemView.findViewById(R.id.tvSelectedCount);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it indexes the current album's list as it is
            // now.
            ImageItem image = app.getCurrentAlbumImages().get(getAdapterPosition());
            app.addSelectedImage(image);
            // Rebinds just this cell so its badge shows the raised count.
            notifyItemChanged(getAdapterPosition());
            listener.onItemClick(v, image);
        }
    }
}
