/*
 * Adapts a Playlist to a RecyclerView of rows, reading each item's download status and saved
 * position from an AudioCacheHandle when one is set. Either source can be replaced later through
 * its setter, which redraws every row. Each RowHolder registers itself as its row's click and
 * context-menu listener. It forwards the current adapter position to the page's listeners, either
 * of which may be null.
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
 * The episode list of the podcast pages: one row per playlist item, from the page's row layout
 * (ids row_marker, row_title, row_status). A row shows the play state of the current item and the
 * download status and saved position the cache holds for the item. A tap on a row and the row's
 * context menu are handed to the page, with the row position.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {

    /** Marks a page whose rows are tapped (it implements PlaylistAdapter.ItemClickListener). */
    public interface ClickHost {
    }

    /** Marks a page that fills the rows' context menus (PlaylistAdapter.ItemContextListener). */
    public interface ContextHost {
    }

    private final Context context;
    private final PlaylistAdapter.ItemClickListener clickListener;
    private final PlaylistAdapter.ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    private Playlist playlist;
    private AudioCacheHandle audioCache;

    public EpisodeListAdapter(Context context, PlaylistAdapter.ItemClickListener clickListener,
            PlaylistAdapter.ItemContextListener contextListener, Playlist playlist, AudioCacheHandle audioCache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new playlist may differ anywhere.
        notifyDataSetChanged();
    }

    /** The cache the rows read their status from; null while the page has no cache service. */
    public void setAudioCache(AudioCacheHandle audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    /** The AudioItem of a row, or null when there is none at that position. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check on playlist is needed here: with a null playlist, getItemCount is 0 and no
        // row is ever bound.
        AudioItem item = playlist.getItem(position);
        // The title and marker come from PlaylistAdapter.bindRow, which is given the whole
        // playlist and the position.
        PlaylistAdapter.bindRow(playlist, position, holder.title, holder.marker);

        // Status label and saved position, e.g. "Downloaded · 12:05".
        String status = "";
        if (audioCache != null) {
            CacheItem.Status cacheStatus = audioCache.getStatus(item.uri);
            // A null or NONE status shows no label. Only a positive saved position adds a time, so
            // -1 (none) and 0 add nothing.
            if (cacheStatus != null && cacheStatus != CacheItem.Status.NONE) {
                status = cacheStatus.getDisplayText(context);
            }
            int savedPosition = audioCache.getProgress(item.uri);
            if (savedPosition > 0) {
                status = status.length() > 0 ? status + " · " + TimeFormat.format(savedPosition) : TimeFormat.format(savedPosition);
            }
        }
        holder.status.setText(status);
        // With no cache, or with status NONE and position 0, the text is empty and the status view
        // is GONE, freeing its space.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * There is one holder per visible row. It is its own click and context-menu listener, so no
     * listener object is created on each bind.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView marker;
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            marker = (ImageView) row.findViewById(R.id.row_marker);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION when the row has been removed or awaits a
            // relayout after notifyDataSetChanged; such taps are dropped instead of reaching a
            // stale position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        // The page adds the items: group id = action, item id = row position.
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextListener != null) {
                contextListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
