/*
 * Shows task search results, held as JSON objects, in a RecyclerView and is driven by its host
 * activity through OnFragmentInteractionListener. onResume pulls the list from the host with
 * getTasksData, and updateData lets callers push a new list that is filled on the UI thread.
 * fillData drops placeholder entries whose viewType is 0, creates or updates the
 * ChecklistSearchAdapter, and installs a load-more listener that appends such a placeholder and
 * asks the host for more data with getTaskData. setLoading switches the visible views by an
 * integer code, and it and fillData depend on the views looked up in onActivityCreated.
 */
package com.melsalin.zala.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ChecklistSearchAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChecklistSearch extends Fragment {

    private static final String TAG = ChecklistSearch.class.getSimpleName();
    /**
     * The list most recently supplied by the host; replaced in onResume and updateData.
     */
    ArrayList<JSONObject> tasksList = new ArrayList<JSONObject>();
    TextView emptyMessage;
    ProgressBar loading;
    RelativeLayout loadingContainer;
    private RecyclerView recyclerViewTask;
    /**
     * Created on the first non-empty fill and reused afterwards; cleared whenever a new view is
     * inflated.
     */
    private ChecklistSearchAdapter checklistSearchAdapter;
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private SharedPreferences sharedPreferences;
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach; onResume and the load-more callback call it without a null check.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this empty public constructor, so arguments go
     * through newInstance.
     */
    public ChecklistSearch() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ChecklistSearch.
     */
    public static ChecklistSearch newInstance(String param1, String param2) {
        ChecklistSearch fragment = new ChecklistSearch();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cleared so that fillData attaches a fresh adapter to the RecyclerView in the newly
        // inflated layout rather than updating one bound to an old view.
        checklistSearchAdapter = null;
        return inflater.inflate(R.layout.fragment_checklist_search, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Views are looked up here, so fillData and setLoading touch null fields if they run
        // before this.
        recyclerViewTask = (RecyclerView) getView().findViewById(R.id.recyclerTaskView);
        loadingContainer = (RelativeLayout) getView().findViewById(R.id.loading_container);
        emptyMessage = (TextView) getView().findViewById(R.id.empty_message);
        loading = (ProgressBar) getView().findViewById(R.id.searching);
        super.onActivityCreated(savedInstanceState);
    }

    public void fillData(final Context context, final ArrayList<JSONObject> tasks, final boolean hasMoreData) {


        Log.d(TAG, "FILL DATA");
        // An empty list shows the "No search results" state instead of the list.
        if (tasks.size() > 0) {
            setLoading(4);
            // Entries are removed from the caller's list itself, so the placeholder added by
            // onLoadMore is stripped from the same list before it is shown.
            for (int i = 0; i < tasks.size(); i++) {
                try {
                    // Entries with no viewType or a JSON null one are kept; a non-numeric viewType
                    // makes getInt throw, which is caught and the entry kept.
                    if (!tasks.get(i).isNull("viewType") && tasks.get(i).getInt("viewType") == 0) {
                        tasks.remove(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (checklistSearchAdapter == null) {
                checklistSearchAdapter = new ChecklistSearchAdapter(context, tasks);
                recyclerViewTask.setAdapter(checklistSearchAdapter);
                // The layout manager is set only together with a newly created adapter.
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerViewTask.setLayoutManager(layoutManager);
            } else {
                checklistSearchAdapter.update(tasks);
                try {
                    checklistSearchAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Passes hasMoreData to the adapter on every non-empty fill.
            checklistSearchAdapter.updateFlags(hasMoreData);

            // A new listener replaces the old one on each fill and captures this call's tasks
            // list, so the placeholder is appended to that list.
            checklistSearchAdapter.setLoadMoreListener(new ChecklistSearchAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {

                    try {
                        JSONObject object = new JSONObject();
                        // A viewType of 0 marks the placeholder row that the next fillData
                        // removes.
                        object.put("viewType", 0);
                        tasks.add(object);
                        checklistSearchAdapter.update(tasks);
                        try {
                            checklistSearchAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Asks the host to fetch more tasks after the placeholder has been shown.
                        mListener.getTaskData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            setLoading(3);
        }
    }

    /**
     * Forwards the uri to the host only while a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Attaching to a host that does not implement the interface fails immediately with
            // this exception.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Each resume refills from the host's current list and passes false for hasMoreData.
        tasksList = mListener.getTasksData();
        fillData(getContext(), tasksList, false);
    }

    public void emptySearch() {
        // Code 2 shows the empty-message view with whatever text it currently holds.
        setLoading(2);
    }

    public void showLoading() {
    }

    /**
     * Hides all four views, then shows a set chosen by code: 0, 4 and any unknown value show the
     * list; 1 shows the spinner in its container; 2 shows the message; 3 shows the message set to
     * "No search results for this query". Any exception, such as views not yet looked up, is
     * caught and printed.
     */
    public void setLoading(int loading) {
        try {
            recyclerViewTask.setVisibility(View.GONE);
            emptyMessage.setVisibility(View.GONE);
            this.loading.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.GONE);

            switch (loading) {
                case 0:
                    recyclerViewTask.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    loadingContainer.setVisibility(View.VISIBLE);
                    this.loading.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    loadingContainer.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    loadingContainer.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.VISIBLE);
                    emptyMessage.setText("No search results for this query");
                    break;
                case 4:
                    recyclerViewTask.setVisibility(View.VISIBLE);
                    break;
                default:
                    recyclerViewTask.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers may be on a background thread, so the list is stored at once but filled on the UI
     * thread. getActivity() is null once the fragment is detached, and the fill is skipped then.
     */
    public void updateData(final ArrayList<JSONObject> tasksList, final boolean isMoreData) {
        this.tasksList = tasksList;
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the Runnable runs, so if another updateData call replaces
                // the list first, the newer list is the one filled.
                fillData(getContext(), ChecklistSearch.this.tasksList, isMoreData);
            }
        });

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        /**
         * Called from the load-more listener to request more tasks.
         */
        void getTaskData();
        /**
         * Supplies the list that onResume fills into the view.
         */
        ArrayList<JSONObject> getTasksData();
        Context getContext();
    }
}
