/*
 * Lists the album names copied from MyApplication.allAlbums at construction and binds each row to
 * a thumbnail of its album's first picture. A tap records the album in MyApplication before
 * calling the listener, so the listener already sees the new current album.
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
import com.ralviria.foldergallery.pro.R;

import java.util.ArrayList;

/**
 * A row per album, with its newest picture and its name. Tapping a row makes that album the one
 * the grid shows.
 */
public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumHolder> {
    private final MyApplication app = MyApplication.getInstance();
    private final LayoutInflater inflater;
    private final ArrayList<String> albums;
    private ItemClickListener<Object> listener;

    public AlbumListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // A snapshot of the keys in load order. loadAllAlbums must have run first, and a later
        // reload does not change these rows.
        albums = new ArrayList<>(app.allAlbums.keySet());
    }

    public void setOnItemClickListener(ItemClickListener<Object> listener) {
        this.listener = listener;
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumHolder(inflater.inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        String album = albums.get(position);
        // get(0) always exists, because loadAllAlbums creates a list only when adding a picture to
        // it. It is the album's newest picture.
        holder.thumbnail.setImageBitmap(app.getThumbnail(app.allAlbums.get(album).get(0).path));
        holder.name.setText(album);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final TextView name;

        AlbumHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivThumb);
            name = itemView.findViewById(R.id.tvAlbumName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            String album = albums.get(getAdapterPosition());
            // Set before the listener runs, so whatever the listener refreshes reads the new
            // album.
            app.setCurrentAlbum(album);
            listener.onItemClick(v, album);
        }
    }
}
