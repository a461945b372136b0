/*
 * Feeds a draggable list of photos, each item a pair of a stable id and its image data, to the
 * draglistview library's DragItemAdapter. Each bind draws a red or grey dashed border depending on
 * whether the item is highlighted, then loads the photo from its local file path. If that load
 * fails, it falls back to a resized copy fetched from the item's URL, using the item's colour
 * while loading.
 */
package com.renratix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renratix.R;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.UrlHelper;
import com.renratix.interfaces.AfterAction;
import com.renratix.models.ImageDataHolder;
import com.renratix.models.Pair;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class DraggedPhotoAdapter extends DragItemAdapter<Pair<Integer, ImageDataHolder>, DraggedPhotoAdapter.ViewHolder> {

    public DraggedPhotoAdapter(ArrayList<Pair<Integer, ImageDataHolder>> dataList) {
        // Stable ids must be enabled before the list is set; the ids come from getUniqueItemId, so
        // the pair ids must be unique across the list.
        setHasStableIds(true);
        setItemList(dataList);
    }

    @Override
    public DraggedPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View draggedPhotoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_dragged_photo, parent, false);
        return new DraggedPhotoAdapter.ViewHolder(draggedPhotoView);
    }

    @Override
    public void onBindViewHolder(final DraggedPhotoAdapter.ViewHolder holder, int position) {
        // The superclass call comes first so the library can apply its own per-item drag state
        // before this method styles the view.
        super.onBindViewHolder(holder, position);
        final ImageDataHolder dataHolder = mItemList.get(position).second;
        // The whole pair is stored as the view's tag, so code that only holds the view can recover
        // the item's id and data.
        holder.itemView.setTag(mItemList.get(position));

        // When highlighted, the item view should be drawn in red.
        if (dataHolder.highlighted) {
            holder.container.setBackgroundResource(R.drawable.dashed_red);
        } else {
            holder.container.setBackgroundResource(R.drawable.dashed_grey_dark);
        }

        ImageHelper.loadWithFilePath(dataHolder.filePath, holder.photo, dataHolder.color, new AfterAction() {
            @Override
            public void succeeded() {
                // Do nothing.
            }

            @Override
            public void failed() {
                // Only the failure path sends a network request, so photos with a readable local
                // file never fetch their remote copy.
                ImageHelper.displayWithColorOnFail(UrlHelper.resizeImageUrl(dataHolder.url, "500"), holder.photo, dataHolder.color);
            }
        });
    }

    @Override
    public long getUniqueItemId(int position) {
        // Returns the pair's own id, not the position, so an item keeps its identity when it is
        // dragged to a new place.
        return mItemList.get(position).first;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        View container;
        ImageView photo;

        ViewHolder(final View draggedPhotoView) {
            // The container id is passed as the drag handle, and false turns off
            // drag-on-long-press, as the library's ViewHolder constructor defines.
            super(draggedPhotoView, R.id.dragged_photo_container, false);
            container = draggedPhotoView.findViewById(R.id.dragged_photo_container);
            photo = draggedPhotoView.findViewById(R.id.dragged_photo);
        }
    }
}
