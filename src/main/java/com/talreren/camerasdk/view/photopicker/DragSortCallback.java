package com.talreren.camerasdk.view.photopicker;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talreren.camerasdk.model.DcsBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a long press drag a cell of the grid to another place while dragging is enabled. The grid
 * shows each move at once; the buffer takes the moves when the cell is dropped, as swaps of
 * neighbours, so that its order is the order shown.
 */
public class DragSortCallback extends ItemTouchHelper.Callback {
    private final PhotoPickerAdapter mAdapter;
    private final List<int[]> mMoves = new ArrayList<int[]>();
    private boolean mDragEnabled;
    private DcsBuffer mBuffer;

    public DragSortCallback(PhotoPickerAdapter adapter) {
        mAdapter = adapter;
    }

    public void setDragEnabled(boolean dragEnabled) {
        mDragEnabled = dragEnabled;
    }

    public void setBuffer(DcsBuffer buffer) {
        mBuffer = buffer;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // All four directions, since cells in a grid move both across and down. There are no swipe
        // flags.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        List<String> data = mAdapter.getData();
        // Removing and then inserting at to shifts every item in between by one place, the same as
        // the buffer's chain of swaps.
        data.add(to, data.remove(from));
        mAdapter.notifyItemMoved(from, to);
        // Only recorded here. The buffer is left alone until the drop.
        mMoves.add(new int[]{from, to});
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * The drop. The buffer's change reloads the grid, which would have ended a drag under way.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Copied and cleared before any swap, so the next drag starts with no moves.
        List<int[]> moves = new ArrayList<int[]>(mMoves);
        mMoves.clear();
        for (int[] move : moves) {
            // A move from 1 to 3 becomes swaps (1,2) and (2,3): [a,b,c,d] turns into [a,c,d,b], as
            // in the grid. The buffer must be set before any drop that has moves.
            for (int i = move[0]; i < move[1]; i++) {
                mBuffer.swap(i, i + 1);
            }
            // A move up, from 3 to 1, becomes swaps (3,2) and (2,1).
            for (int i = move[0]; i > move[1]; i--) {
                mBuffer.swap(i, i - 1);
            }
        }
    }
}
