/*
 * Backs a RecyclerView where the user drags lists into a new order. Any touch on a row asks the
 * drag listener to start dragging. Each move step swaps two entries in the shared list and records
 * the moved list's local id and target position. When the drag ends, the holder reports that
 * result once to the hosting context through `ListsRowAdapterCallback` and restores the row
 * background. The context must implement that callback, or construction throws.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalin.zala.R;
import com.melsalin.zala.libs.DragAndDrop.ItemTouchHelperAdapter;
import com.melsalin.zala.libs.DragAndDrop.ItemTouchHelperViewHolder;
import com.melsalin.zala.libs.DragAndDrop.OnStartDragListener;
import com.melsalin.zala.models.MyLists;

import java.util.Collections;
import java.util.List;

public class ReorderListsAdapter extends RecyclerView.Adapter<ReorderListsAdapter.ListViewHolder> implements ItemTouchHelperAdapter {
    private static String TAG = ReorderListsAdapter.class.getSimpleName();

    Context context;
    LayoutInflater inflater;
    List<MyLists> lists;
    /**
     * -1 means no move since the last report; `onItemClear` reports only when this is set.
     */
    int newPosition = -1;
    /**
     * Local id of the list moved most recently, sent with `newPosition` when the drag ends.
     */
    int reorderedListId = 0;
    ListsRowAdapterCallback callback;

    public ReorderListsAdapter(Context context, List<MyLists> lists, OnStartDragListener mDragStartListener) {
        this.context = context;
        this.lists = lists;
        this.mDragStartListener = mDragStartListener;

        /*Attach this context to listener*/
        if (!(context instanceof ListsRowAdapterCallback)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        this.callback = (ListsRowAdapterCallback) context;
    }

    private final OnStartDragListener mDragStartListener;

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reorder_list_item, parent, false);
        return new ListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ListViewHolder holder, int position) {
        holder.bindRow(this.lists.get(position), position);

        // Any touch event on the row starts a drag and is consumed, so the row gets no ordinary
        // clicks.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDragStartListener.onStartDrag(holder);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    /**
     * Swipe-to-dismiss does nothing; rows can only be reordered.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // One step of a drag. With [A, B, C], `onItemMove(0, 1)` gives [B, A, C], records A's
        // local id and sets `newPosition` to 1; a further step (1, 2) gives [B, C, A] and
        // `newPosition` 2.
        Collections.swap(lists, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        reorderedListId = lists.get(toPosition).getLocalid();
        newPosition = toPosition;
        return true;
    }

    /**
     * Replaces the list and redraws all rows.
     */
    public void setData(List<MyLists> lists) {
        this.lists = lists;
        notifyDataSetChanged();
    }

    public class ListViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView listName;
        ImageView reorderHandle;

        public ListViewHolder(View itemView) {
            super(itemView);
            listName = (TextView) itemView.findViewById(R.id.list_name);
            reorderHandle = (ImageView) itemView.findViewById(R.id.reorder_handle);
        }

        public void bindRow(final MyLists listObj, int position) {
            listName.setText(listObj.getName());
        }

        @Override
        public void onItemSelected() {
            // Light grey marks the row while it is being dragged.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {

            /*Let's send this info to Activity*/
            if (newPosition != -1) {
                callback.reorderComplete(reorderedListId, newPosition);
                newPosition = -1;
            }
            // `setBackground` needs API 16; older devices get plain white.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                itemView.setBackground(AppCompatResources.getDrawable(context, R.drawable.border_top));
            }else {
                itemView.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * Implemented by the hosting context; receives the moved list's local id and its new index.
     */
    public interface ListsRowAdapterCallback {
        void reorderComplete(int listId, int newPosition);
    }
}
