/*
 * Feeds the gallery grid from a folder's list of paths and tracks which of them are selected.
 * Cells are inflated with a fixed height. Each bind loads the thumbnail and sets the flag from
 * mSelectedPhotos. Taps and long presses on the photo view carry the grid and the current adapter
 * position to the child listeners. getData hands out the live list, which DragSortCallback
 * reorders in place before notifying moves.
 */
package com.talreren.camerasdk.view.photopicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talreren.camerasdk.R;
import com.talreren.camerasdk.model.internal.PhotoFolderModel;
import com.talreren.camerasdk.view.internal.ImageLoaderFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery grid's adapter: one square cell per photo path, with a selection flag shown while
 * the grid is selectable. Taps and long presses on a cell's photo go to the child listeners.
 */
public class PhotoPickerAdapter extends RecyclerView.Adapter<PhotoPickerAdapter.PhotoViewHolder> {
    private final RecyclerView mRecyclerView;
    /**
     * Three cells fill the screen's width.
     */
    private final int mPhotoSize;
    private ArrayList<String> mData = new ArrayList<String>();
    private ArrayList<String> mSelectedPhotos = new ArrayList<String>();
    private boolean mSelectable;
    private OnItemChildClickListener mOnItemChildClickListener;
    private OnItemChildLongClickListener mOnItemChildLongClickListener;

    public PhotoPickerAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // E.g. a 1080-pixel-wide screen gives 360-pixel cells; the integer division drops any
        // remainder.
        mPhotoSize = recyclerView.getResources().getDisplayMetrics().widthPixels / 3;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    public void setOnItemChildLongClickListener(OnItemChildLongClickListener listener) {
        mOnItemChildLongClickListener = listener;
    }

    public void setPhotoFolderModel(PhotoFolderModel photoFolderModel) {
        // The folder's own list is kept, not copied, so in-place reordering through getData
        // changes the folder's list too.
        mData = photoFolderModel.getPhotos();
        notifyDataSetChanged();
    }

    public List<String> getData() {
        return mData;
    }

    public String getItem(int position) {
        return mData.get(position);
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    /**
     * The selected paths, which callers change in place; null clears the selection.
     */
    public void setSelectedPhotos(ArrayList<String> selectedPhotos) {
        mSelectedPhotos = selectedPhotos != null ? selectedPhotos : new ArrayList<String>();
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPhotos() {
        return mSelectedPhotos;
    }

    public int getSelectedCount() {
        return mSelectedPhotos.size();
    }

    /**
     * The positions of the selected paths, in grid order.
     */
    public int[] getSelectedIndices() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < mData.size(); i++) {
            // A linear contains per cell; e.g. data [a, b, c] with selection [c, a] gives [0, 2],
            // and a path listed twice in data yields both positions.
            if (mSelectedPhotos.contains(mData.get(i))) {
                indices.add(i);
            }
        }
        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dcsgallery_item_photo, parent, false);
        // Only the height is set here; the grid's layout decides the width.
        itemView.getLayoutParams().height = mPhotoSize;
        return new PhotoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        String path = getItem(position);
        ImageLoaderFacade.display(holder.photoIv, mPhotoSize, path, R.drawable.dcsgallery_photo_placeholder);
        // setSelectable does not notify, so a change shows on cells only as they are next bound.
        if (mSelectable) {
            holder.flagIv.setVisibility(View.VISIBLE);
            holder.flagIv.setImageResource(mSelectedPhotos.contains(path)
                    ? R.drawable.dcsgallery_flag_checked : R.drawable.dcsgallery_flag_unchecked);
        } else {
            holder.flagIv.setVisibility(View.GONE);
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView photoIv;
        final ImageView flagIv;

        PhotoViewHolder(View itemView) {
            super(itemView);
            photoIv = itemView.findViewById(R.id.iv_item_dcsgallery_photo);
            flagIv = itemView.findViewById(R.id.iv_item_dcsgallery_flag);
            // Listeners sit on the photo view, not on the whole cell, so the flag area does not
            // report.
            photoIv.setOnClickListener(this);
            photoIv.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemChildClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while a data change is
                // pending layout.
                mOnItemChildClickListener.onItemChildClick(mRecyclerView, v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Without a listener the press is not consumed.
            return mOnItemChildLongClickListener != null
                    && mOnItemChildLongClickListener.onItemChildLongClick(mRecyclerView, v, getAdapterPosition());
        }
    }
}
