/*
 * Small working replacement for the drag-and-drop helper library: the adapter side, told by
 * SimpleItemTouchHelperCallback when a dragged row moves or a row is swiped away.
 */
package com.melsalin.zala.libs.DragAndDrop;

public interface ItemTouchHelperAdapter {

    /**
     * Returns true when the adapter took the move.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
