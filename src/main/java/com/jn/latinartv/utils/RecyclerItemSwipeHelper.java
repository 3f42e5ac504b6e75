/*
 * An ItemTouchHelper callback that never reorders rows. For holders that implement
 * SwipeableViewHolder, it applies selection, swipe drawing and reset to the holder's foreground
 * view instead of the whole item, leaving the views behind it in place. A finished swipe is passed
 * to the SwipeCallback with the holder cast to VH. Other holders report no swipe directions, so
 * they never start a swipe.
 */
package com.jn.latinartv.utils;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe callback that moves only the row's foreground view and reports the swipe to a
 * SwipeCallback. Dragging is not supported.
 */
public class RecyclerItemSwipeHelper<VH extends RecyclerView.ViewHolder & SwipeableViewHolder>
        extends ItemTouchHelper.SimpleCallback {

    public interface SwipeCallback<VH> {
        void onSwiped(VH holder, int direction);
    }

    private final SwipeCallback<VH> swipeCallback;

    public RecyclerItemSwipeHelper(int dragDirs, int swipeDirs, SwipeCallback<VH> swipeCallback) {
        super(dragDirs, swipeDirs);
        this.swipeCallback = swipeCallback;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning false refuses every move, so drag directions passed to the constructor never
        // change the order.
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The cast is unchecked. getSwipeDirs lets only SwipeableViewHolder rows swipe, but the
        // holder must also be the VH type that the callback expects.
        swipeCallback.onSwiped((VH) viewHolder, direction);
    }

    /**
     * Rows that are not swipeable (e.g. ad rows) cannot be swiped.
     */
    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return viewHolder instanceof SwipeableViewHolder ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder instanceof SwipeableViewHolder) {
            getDefaultUIUtil().onSelected(((SwipeableViewHolder) viewHolder).getForegroundView());
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof SwipeableViewHolder) {
            // super is not called, so only the foreground view is translated by dX, and the item
            // view with its background stays put.
            getDefaultUIUtil().onDraw(c, recyclerView, ((SwipeableViewHolder) viewHolder).getForegroundView(),
                    dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof SwipeableViewHolder) {
            // Resets the foreground's translation when the swipe ends or is cancelled, so a reused
            // row does not reappear offset.
            getDefaultUIUtil().clearView(((SwipeableViewHolder) viewHolder).getForegroundView());
        }
    }
}
