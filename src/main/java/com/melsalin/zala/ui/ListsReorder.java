/*
 * Loads the lists of one thread from the local database and shows them in a RecyclerView that an
 * ItemTouchHelper lets the user drag. The adapter and this activity hold the same list object, so
 * its index order is always the on-screen order, while each item's getPosition() is the stored
 * order. A drag begins through onStartDrag and ends in reorderComplete, which compares the two
 * orders, saves the differences and queues one server request. Database.initiate runs before each
 * group of Database calls.
 */
package com.melsalin.zala.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ReorderListsAdapter;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.libs.DragAndDrop.OnStartDragListener;
import com.melsalin.zala.libs.DragAndDrop.SimpleItemTouchHelperCallback;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.Queue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lists of a thread ("tid"), dragged into a new order. Each drop stores the new positions of
 * the lists locally and queues the moved list's new position for the server.
 */
public class ListsReorder extends AppCompatActivity implements OnStartDragListener, ReorderListsAdapter.ListsRowAdapterCallback {
    private static final String TAG = ListsReorder.class.getSimpleName();

    /**
     * Stays 0 when the intent has no "tid" extra; it is sent as "tid" and set as the queue item's
     * thread id.
     */
    int threadId = 0;
    List<MyLists> lists;
    ReorderListsAdapter adapter;
    /**
     * Kept as a field because onStartDrag needs the same helper that onCreate attached.
     */
    ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists_reorder);

        threadId = getIntent().getIntExtra("tid", 0);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable backArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        // Tints the back arrow with the primary colour; SRC_ATOP keeps the icon's own shape and
        // transparency.
        backArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        Database.initiate(this);
        lists = Database.getListsToReorder(threadId);
        // A null result becomes an empty list so the size check and the adapter work, and the
        // empty-list message shows.
        if (lists == null) {
            lists = new ArrayList<>();
        }
        ((TextView) findViewById(R.id.noListsMessage)).setVisibility(lists.size() == 0 ? View.VISIBLE : View.GONE);

        RecyclerView listsView = (RecyclerView) findViewById(R.id.listsContainer);
        listsView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this same list object, which is why reorderComplete can read the moved
        // order straight from lists.
        adapter = new ReorderListsAdapter(this, lists, this);
        listsView.setAdapter(adapter);
        // Attaching the helper here is what allows onStartDrag to work, so no drag can start
        // before onCreate.
        itemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(adapter));
        itemTouchHelper.attachToRecyclerView(listsView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes, with nothing to save, because each drop was already written.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * The adapter has already moved the list in the shared list. Every list whose index changed
     * gets it as its position; only then is the move queued, since a drop in place (or a tap, which
     * also ends a drag) reports the last move again.
     */
    @Override
    public void reorderComplete(int listId, int newPosition) {
        if (listId == 0 || newPosition < 0) {
            return;
        }
        Database.initiate(this);
        boolean changed = false;
        // Example: stored positions A=0, B=1, C=2 and C dragged to the top gives C,A,B, so all
        // three indexes differ, three rows are updated and changed is true. A drop in place leaves
        // every index equal, so nothing is written or queued.
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).getPosition() != i) {
                Database.updateListsPosition(i, lists.get(i).getId());
                // Keeps the in-memory position in step with the row, so a repeated report of the
                // same move finds nothing changed.
                lists.get(i).setPosition(i);
                changed = true;
            }
        }
        if (!changed) {
            return;
        }
        Log.d(TAG, "List " + listId + " moved to " + newPosition);

        // lid is the local list id; the queue sends the live one.
        JSONObject params = new JSONObject();
        try {
            params.put("lid", listId);
            params.put("position", newPosition);
            params.put("tid", threadId);
            params.put("callbackUrl", "lists");
            params.put("z", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Queue queue = new Queue();
        // Ties the queue item to the list it moves.
        queue.setSourceId(listId);
        queue.setSource("lists");
        queue.setMethod("POST");
        queue.setEndpoint("api/lists/reorder");
        queue.setParams(new Gson().toJson(params, JSONObject.class));
        queue.setThreadId(threadId);
        // Queues this single request.
        Database.addQueueItems(new Queue[]{queue});
    }
}
