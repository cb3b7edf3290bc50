/*
 * Binds a Playlist to a RecyclerView: one row per item, with a title, an optional description, and
 * the current track shown activated and bold. Clicks and context-menu requests reach the two
 * listeners as the row's index. The adapter reads the public playlist field on every call, and
 * setPlaylist swaps it and redraws all rows.
 */
package com.privinor.jazzmusic;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * PlaylistAdapter shows a playlist's tracks as rows, the current track marked
 *
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Never null here, since position is always below getItemCount.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Visibility is set in both branches because holders are recycled; a row reusing a holder
        // whose description was hidden must show it again.
        if (item.description == null || item.description.length() == 0) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        }
        // Worked out at bind time, so a change of currentTrack shows only after rows are rebound,
        // for example through setPlaylist.
        final boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Listeners are reattached on every bind and capture this bind's position, so the reported
        // index is the one the row showed when last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onItemContextMenu(menu, position);
            }
        });
    }
}
