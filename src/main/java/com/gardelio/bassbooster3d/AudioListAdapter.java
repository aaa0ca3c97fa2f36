/*
 * Binds a Playlist to RecyclerView rows. The row count and texts come from the playlist, which may
 * be null and then shows an empty list, and the highlighted row comes from its current index. Each
 * RowHolder wires up its own row, turning a tap or a context-menu request into an adapter position
 * before calling the listeners given to the constructor. setPlaylist redraws every row, but a
 * change of the current track inside the same playlist only moves the highlight once the rows are
 * bound again.
 */
package com.gardelio.bassbooster3d;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track with its title and description; the current track's row is
 * selected. A tap reports the row to the click listener, and a long press opens a context menu
 * that the context-menu listener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        /**
         * A negative position means no row.
         */
        void onItemClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout resource inflated for every row; it must contain views with the ids row_title and
     * row_description.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /**
     * Null when the position is out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The selected state drives the row's drawable state, so a state-list background in the
        // row layout can highlight the current track.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION, which is -1, while the row's data is
            // pending, and the listener gets it as a negative position.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
