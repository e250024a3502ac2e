/*
 * Small working replacement for the drag-and-drop helper library: the view holder side, told by
 * SimpleItemTouchHelperCallback when its row is picked up and when it is let go.
 */
package com.melsalin.zala.libs.DragAndDrop;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
