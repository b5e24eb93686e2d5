/*
 * Shows a possibly null Playlist in a RecyclerView, with no rows while it is null.
 * onCreateViewHolder inflates rowLayout once per holder and wires the tap and long-press of the
 * row to the two listeners. onBindViewHolder fills a row's texts and marks the current track with
 * a play or pause icon taken from playlist.playerState. setPlaylist swaps the data and rebinds
 * every row.
 */
package com.pelveren.claudia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the screen's row layout (ids row_title, row_description
 * and row_state). A tap on a row goes to the OnTrackClickListener and a long press builds the
 * row's context menu through the OnTrackContextMenuListener, each with the row's position. The
 * current track's row shows whether the player plays or pauses it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told which row was tapped. */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    /**
     * Made once from the constructor's context and reused for every row inflated in
     * onCreateViewHolder.
     */
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, either from the constructor or from setPlaylist; getItem and getItemCount treat
     * null as an empty playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The track at position, or null when the playlist has none there.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because nothing tells which rows differ between the old and
        // new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound, so a row
                // moved by later changes still reports where it is now. While an update is
                // pending, RecyclerView can return NO_POSITION (-1).
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Like the click, this uses the position at long-press time rather than at bind
                // time.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
        // playlist is non-null here.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // Only the current track is marked: play while it plays, pause while it is paused.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                mark = R.drawable.ic_play_black_24dp;
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                mark = R.drawable.ic_pause_black_24dp;
            }
        }
        // A mark of 0 is no resource, so a row that is not current shows no image, and neither
        // does the current row in any state other than Playing or Paused.
        holder.state.setImageResource(mark);
        // INVISIBLE rather than GONE keeps the icon's space, so the texts of marked and unmarked
        // rows line up.
        holder.state.setVisibility(mark != 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
