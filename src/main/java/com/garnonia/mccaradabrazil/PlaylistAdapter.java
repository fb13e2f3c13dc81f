/*
 * A RecyclerView adapter that draws one row per track of the Playlist it is given. Each row's
 * click and long-press are sent to the listeners with the holder's current adapter position.
 * Selection is read from the playlist at bind time, so whoever changes the current index must
 * notify the adapter for the bold row to move.
 */
package com.garnonia.mccaradabrazil;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title (android.R.id.text1) and description
 * (android.R.id.text2). The current track's row is selected and activated, with a bold title.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	/** Fills the context menu of a long-pressed row */
	public interface ContextMenuCreator
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		ViewHolder(View view)
		{
			super(view);
			// findViewById returns null when the row layout lacks the id, and onBindViewHolder
			// checks for that.
			title = (TextView) view.findViewById(android.R.id.text1);
			description = (TextView) view.findViewById(android.R.id.text2);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Swaps the playlist shown, keeping the adapter and so the scroll state */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, which also moves the bold row to the new current track.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
		// Listeners are attached once per holder and read the position at click time, so a
		// recycled holder reports its current row. NO_POSITION, shown while an update is pending,
		// is ignored.
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (clickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
				{
					clickListener.onItemClick(holder.getAdapterPosition());
				}
			}
		});
		// Setting this listener also makes the row long-clickable, so a long press opens the
		// context menu.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				if (menuCreator != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
				{
					menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// playlist is not null here, because with a null playlist the item count is 0 and no row
		// is bound.
		boolean current = playlist.isCurrentIndex(position);

		if (holder.title != null)
		{
			holder.title.setText(item != null ? item.title : "");
			holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.description != null)
		{
			holder.description.setText(item != null ? item.description : "");
		}
		// Both states are set so the row's background can highlight the current track through
		// either the selected or the activated state.
		holder.itemView.setSelected(current);
		holder.itemView.setActivated(current);
	}
}
