/*
 * Small working replacement for the drag-and-drop helper library: an adapter calls this to start
 * dragging a row (the screen hands the holder to its ItemTouchHelper).
 */
package com.melsalin.zala.libs.DragAndDrop;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
