/*
 * Turns a Playlist into RecyclerView rows for the audio pages. Each row is inflated from the
 * layout id given to the constructor, and a RowHolder looks up its title and marker views once.
 * bindRow fills those views on every bind. Tap and context-menu listeners are attached when a
 * holder is created and read the row's position only when the event fires, so they stay correct
 * after rows are recycled. A null playlist gives an empty list, and setPlaylist swaps the data and
 * redraws.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The list of the audio pages: one row per playlist item, made from the page's row layout, with
 * the play-state marker on the current track. A row tap and a row's context menu (long press) go
 * to the page through its listeners, with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills a row's context menu: group id = the action, item id = the row position. */
    public interface ItemContextListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the title and marker views of one inflated row. The row layout must give them the ids
     * row_title and row_marker, or binding fails on a null view.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView marker;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            marker = (ImageView) row.findViewById(R.id.row_marker);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null, and then the count is 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem of a row, or null when there is none. */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params, and attachToRoot is false because RecyclerView
        // adds the row itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured at bind time. It
                // can be RecyclerView.NO_POSITION (-1) while the data is being changed, and it is
                // passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here, because rows are bound only while getItemCount is above zero,
        // and that needs a playlist.
        bindRow(playlist, position, holder.title, holder.marker);
    }

    /** Shows a row's title and, on the current row, the marker of the playlist's copy of the player state. */
    static void bindRow(Playlist playlist, int position, TextView title, ImageView marker) {
        AudioItem item = playlist.getItem(position);
        // An item whose title is null or "" shows its uri instead.
        title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        // 0 means no marker, since no resource has id 0.
        int markerRes = 0;
        if (playlist.isCurrent(position) && playlist.playerState != null) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    markerRes = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    markerRes = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (markerRes != 0) {
            marker.setImageResource(markerRes);
            marker.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so a row that showed a marker must hide it again; INVISIBLE keeps
            // the marker's space in the layout.
            marker.setVisibility(View.INVISIBLE);
        }
    }
}
