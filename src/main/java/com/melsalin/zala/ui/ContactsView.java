/*
 * A fragment that shows the user's contacts in a RecyclerView, and only once the READ_CONTACTS
 * runtime permission is held on API 23 and above. onCreateView loads the user preferences and
 * picks a country code. onActivityCreated binds the views and either fills the list or shows the
 * permission prompt. onResume starts background syncing, whose handler refills the list on the
 * main thread. fillContacts builds the full row list, with header rows when the query is empty,
 * and search copies the matching rows into the adapter's list. The host activity must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
package com.melsalin.zala.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ContactsAdaptor;
import com.melsalin.zala.helpers.BackgroundCron;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.models.MyContacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsView extends Fragment {

    private static final String TAG = ContactsView.class.getSimpleName();
    /**
     * Tag passed to the host's onFragmentInteraction after a successful fill and from
     * onButtonPressed.
     */
    String currentView = "contacts";
    RecyclerView rv;
    LinearLayout permissionLayout, emptyContactsView;
    Button contactPermission;
    private int permissionRequestId = 1;
    /**
     * Set true when the permission is missing at view creation, and cleared once fillContacts runs
     * with permission; while true, any sync handler message forces a refill, not just message 2.
     */
    private boolean unableToSync = false;
    /**
     * Last query given to fillContacts; an empty string means the full list with header rows,
     * anything else a filtered list without them.
     */
    private String query = "";
    /**
     * Holds the thread wrapping BackgroundCron, created on each sync.
     */
    Thread thread;

    /**
     * recyclerView and rv are both bound to R.id.recyclerView, so they reference the same view.
     */
    RecyclerView recyclerView; ContactsAdaptor myAdapter;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * List object handed to the adapter; search clears and refills it in place rather than
     * replacing it.
     */
    private List<MyContacts> selectedContactsList;

    private String mParam1;
    private String mParam2;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    String countryCode = "";
    /**
     * 1 until the first onResume sets it to 0; only while it is 1 does onActivityCreated ask the
     * host for permission on its own, so the automatic request happens once per fragment instance.
     */
    int firstCreate = 1;
    /**
     * Full row list built by fillContacts, headers included; search filters from it and
     * updateCurrentUserName edits it in place.
     */
    private List<MyContacts> contacts;

    private OnFragmentInteractionListener mListener;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; this
     * one only logs.
     */
    public ContactsView() {
        Log.d(TAG, "$%$%$%$%$% TEST CAME IN CONSTRUCTOR");
    }


    /**
     * Stores both strings in the arguments bundle, so they survive re-creation and are read back
     * in onCreate.
     */
    public static ContactsView newInstance(String param1, String param2) {
        ContactsView fragment = new ContactsView();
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
        // Inflate the layout for this fragment
        View viewInflated = inflater.inflate(R.layout.fragment_contacts_view, container, false);

        // Both the preferences and the editor come from the user_preferences file and are kept for
        // fillContacts and updateCurrentUserName.
        sharedPreferences = getContext().getSharedPreferences(getContext().getString(R.string.user_preferences), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        /*
         *Getting country Telephony System
         */
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO comes in lower case and is upper-cased, e.g. "us" becomes "US"; it
        // is only the fallback when no COUNTRY_CODE preference is saved.
        String detectCountry = tm.getSimCountryIso().toUpperCase();
        countryCode = sharedPreferences.getString("COUNTRY_CODE", detectCountry);

        return viewInflated;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up before super is called; each branch below needs them to toggle
        // visibility.
        recyclerView = getView().findViewById(R.id.recyclerView);
        permissionLayout = getView().findViewById(R.id.grantContactsPermission);
        contactPermission = getView().findViewById(R.id.contactPermission);
        emptyContactsView = getView().findViewById(R.id.emptyContactsView);
        rv = (RecyclerView) getView().findViewById(R.id.recyclerView);
        rv.setHasFixedSize(true);
        super.onActivityCreated(savedInstanceState);

        // A tap on the prompt button asks the host to request the permission, with the rationale
        // flag set to true.
        contactPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.getContactsPermission(true);
            }
        });

        // Before API 23 the permission is granted at install, so the list is filled at once; on
        // newer versions the runtime check decides between the list and the permission prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fillContacts(query, firstCreate);
            recyclerView.setVisibility(View.VISIBLE);
            emptyContactsView.setVisibility(View.INVISIBLE);
            permissionLayout.setVisibility(View.INVISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                //Permission approved
                fillContacts(query, firstCreate);
                recyclerView.setVisibility(View.VISIBLE);
                emptyContactsView.setVisibility(View.INVISIBLE);
                permissionLayout.setVisibility(View.INVISIBLE);
            } else {
                unableToSync = true;
                // Only on the first creation does the host get an automatic request, with the
                // rationale flag set to false; after that the user must tap the button.
                if (firstCreate == 1) {
                    mListener.getContactsPermission(false);
                }
                permissionLayout.setVisibility(View.VISIBLE);
                emptyContactsView.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("HOMEINIT", "Contacts onResume");
        // Clearing firstCreate first means any later onActivityCreated on this instance will not
        // ask for the permission again.
        firstCreate = 0;
        syncContacts();
        Log.d("HOMEINIT", "Contacts onResume END");
        updateCurrentUserName();
    }

    /**
     * Re-labels the "Me (NAME)" row after the saved NAME changes, and re-runs search only if the
     * label actually changed.
     */
    private void updateCurrentUserName() {
        boolean change = false;
        try {
            // The row of type 3 is at index 1 when database contacts exist, after the type 2
            // title, and at index 0 when there are none. Any exception, such as contacts not built
            // yet or a too-short list, is printed and leaves change false.
            if (contacts.get(1).getType() == 3) {
                if (contacts.get(1).getName().equals("Me (" + sharedPreferences.getString("NAME", "") + ")")) {

                } else {
                    change = true;
                    contacts.get(1).setName("Me (" + sharedPreferences.getString("NAME", "") + ")");
                }
            } else if ((contacts.get(0).getType() == 3)) {
                if (contacts.get(0).getName().equals("Me (" + sharedPreferences.getString("NAME", "") + ")")) {

                } else {
                    change = true;
                    contacts.get(0).setName("Me (" + sharedPreferences.getString("NAME", "") + ")");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (change) {
            search(query);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setReenterTransition(Object transition) {
        super.setReenterTransition(transition);
    }

    /**
     * Rebuilds contacts from the Database and hands it to search. Without permission it only shows
     * the prompt and leaves the previous list untouched.
     */
    public void fillContacts(String query, int firstCreate) {
        this.query = query;
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@@@ SETTING VISIBILITY");
            recyclerView.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.INVISIBLE);
            emptyContactsView.setVisibility(View.INVISIBLE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContactsView.setVisibility(View.INVISIBLE);
            permissionLayout.setVisibility(View.INVISIBLE);
        } else {
            Log.d(TAG, "@@@@@@@@@@@@@@@@@@ CONTACTS VIEW INVISIBLE");
            permissionLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            emptyContactsView.setVisibility(View.INVISIBLE);
            // Blocks the database read below; unableToSync keeps its current value.
            permission = false;
        }

        if (permission) {
            unableToSync = false;
            Log.d(TAG, "@@@@@@@@@@@@@@@@@@ FILLING CONTACTS??");
            Database.initiate(getContext());
            //Retrieve Contacts
            try {
                // The filter passed is always empty; the query is applied afterwards by search, so
                // the full set is read every time.
                MyContacts[] contactsArray = Database.getUniqueContactsWithFilter("", countryCode);
                contacts = new ArrayList<>();
                if (contactsArray != null) {
                    if (contactsArray.length > 0) {
                        // Header rows are only added for an empty query, so a filtered list never
                        // contains the title, spacer or support rows.
                        if (query.matches("")) {
                            MyContacts contactTitle = new MyContacts();
                            MyContacts contactTitle2 = new MyContacts();
                            MyContacts contactSpacer = new MyContacts(); // Spacer

                            MyContacts contactSarah = new MyContacts();
                            contactTitle.setType(2);
                            contactTitle2.setType(3);
                            contactSpacer.setType(4);
                            contactSarah.setType(5);
                            // An empty or non-numeric UID makes parseInt throw; the catch below
                            // then shows the empty view instead of the list.
                            String currentUserProfilePicture = Database.getCurrentUserPicture(Integer.parseInt(sharedPreferences.getString("UID", "")));
                            contactTitle2.setName("Me (" + sharedPreferences.getString("NAME", "") + ")");
                            contactTitle2.setNumber(sharedPreferences.getString("RETURN_COUNTRY_CODE", "") + " " + sharedPreferences.getString("PHONE_NUMBER", ""));
                            contactTitle2.setPicture(currentUserProfilePicture);
                            contactSarah.setName("Jamie from Support");
                            contactSarah.setNumber("+1 800 555 0100");

                            // Each add at index 0 pushes earlier rows down, so the final order is
                            // title (2), me (3), support (5), spacer (4), then the database
                            // contacts.
                            contacts.add(0, contactSpacer);
                            contacts.add(0, contactSarah);
                            contacts.add(0, contactTitle2);
                            contacts.add(0, contactTitle);
                        }
                        for (int i = 0; i < contactsArray.length; i++) {
                            contacts.add(contactsArray[i]);
                        }
                    } else {
                        // With no database contacts, the "me" row is the type 3 title itself,
                        // giving me (3), support (5), spacer (4).
                        if (query.matches("")) {
                            MyContacts contactTitle = new MyContacts();
                            MyContacts contactSpacer = new MyContacts(); // Spacer

                            MyContacts contactSarah = new MyContacts();
                            contactTitle.setType(3);
                            contactSpacer.setType(4);
                            contactSarah.setType(5);
                            String currentUserProfilePicture = Database.getCurrentUserPicture(Integer.parseInt(sharedPreferences.getString("UID", "")));
                            contactTitle.setName("Me (" + sharedPreferences.getString("NAME", "") + ")");
                            contactTitle.setNumber(sharedPreferences.getString("RETURN_COUNTRY_CODE", "") + " " + sharedPreferences.getString("PHONE_NUMBER", ""));
                            contactTitle.setPicture(currentUserProfilePicture);
                            contactSarah.setName("Jamie from Support");
                            contactSarah.setNumber("+1 800 555 0100");

                            contacts.add(0, contactSpacer);
                            contacts.add(0, contactSarah);
                            contacts.add(0, contactTitle);
                        }
                    }
                } else {
                    // A null result is treated like an empty one: the same three rows for an empty
                    // query, nothing otherwise.
                    if (query.matches("")) {
                        MyContacts contactTitle = new MyContacts();
                        MyContacts contactSpacer = new MyContacts(); // Spacer
                        MyContacts contactSarah = new MyContacts();
                        contactTitle.setType(3);
                        contactSpacer.setType(4);
                        contactSarah.setType(5);
                        String currentUserProfilePicture = Database.getCurrentUserPicture(Integer.parseInt(sharedPreferences.getString("UID", "")));
                        contactTitle.setName("Me (" + sharedPreferences.getString("NAME", "") + ")");
                        contactTitle.setNumber(sharedPreferences.getString("RETURN_COUNTRY_CODE", "") + " " + sharedPreferences.getString("PHONE_NUMBER", ""));
                        contactTitle.setPicture(currentUserProfilePicture);
                        contactSarah.setName("Jamie from Support");
                        contactSarah.setNumber("+1 800 555 0100");

                        contacts.add(0, contactSpacer);
                        contacts.add(0, contactSarah);
                        contacts.add(0, contactTitle);
                    }
                }
                // An empty list is only possible for a non-empty query, since an empty query
                // always adds at least three rows; in that case the empty view is shown.
                if (contacts != null) {
                    if (contacts.size() > 0) {
                        Log.d(TAG, "Contacts Size => " + contacts.size());
                        search(query);
                        mListener.onFragmentInteraction(currentView);
                        // CONTACTS_SYNCED is reset to 0 after each successful display.
                        editor.putInt("CONTACTS_SYNCED", 0);
                        editor.commit();
                        editor.apply();
                    } else {
                        recyclerView.setVisibility(View.INVISIBLE);
                        emptyContactsView.setVisibility(View.VISIBLE);
                    }

                } else {
                    recyclerView.setVisibility(View.INVISIBLE);
                    emptyContactsView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, "EEEEEEEEEE" + e.toString());
                e.printStackTrace();
                recyclerView.setVisibility(View.INVISIBLE);
                emptyContactsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills selectedContactsList from contacts, then either creates the adapter or refills the
     * existing one with that same list object.
     */
    @SuppressLint("DefaultLocale")
    public void search(String query) {
        if (selectedContactsList == null) {
            selectedContactsList = new ArrayList<>();
        }

        selectedContactsList.clear();
        // For a non-empty query, only rows of type 1 or 3 can match, on a case-insensitive
        // substring of the name or number; e.g. "an" matches a name of "Daniel".
        if (!query.matches("")) {
            for (MyContacts contacts : contacts) {
                try {
                    if (contacts.getType() == 1 || contacts.getType() == 3) {
                        if (contacts.getName().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase()) || contacts.getNumber().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase())) {
                            selectedContactsList.add(contacts);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Number => " + contacts.getType());
                    e.printStackTrace();
                }
            }
        } else {
            // An empty query copies every row, headers included, in order.
            for (MyContacts contacts : contacts) {
                selectedContactsList.add(contacts);
            }
        }
        // The adapter is created, together with its layout manager, whenever the current view has
        // none. Later calls hand the same selectedContactsList object to refill.
        if (myAdapter == null || rv.getAdapter() == null) {
            myAdapter = new ContactsAdaptor(selectedContactsList, getContext(), false);
            rv.setAdapter(myAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            rv.setLayoutManager(layoutManager);
        } else {
            ContactsAdaptor adapter = (ContactsAdaptor) rv.getAdapter();
            adapter.refill(selectedContactsList);
        }
    }

    /**
     * Runs only when contacts can be read: always before API 23, and otherwise only with
     * READ_CONTACTS granted. It queues two background tasks, a contact sync and a cron run.
     */
    private void syncContacts() {
        boolean sync = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                //Permission approved
                sync = true;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sync = true;
        }
        if (sync) {
            final BackgroundProcessThread backgroundProcess = new BackgroundProcessThread(getContext());
            BackgroundService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The handler is created off the main thread but bound to the main looper,
                        // so handleMessage runs on the UI thread.
                        Handler handler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message m) {
                                Log.d(TAG, "HANDLE MESSAGE => " + m.what);
                                // Message 2 from the sync, or any message while unableToSync is
                                // set, refills the list with the current query and tells the host
                                // to update threads.
                                if (m.what == 2 || unableToSync) {
                                    try {
                                        // If the fragment is detached, getActivity() returns null
                                        // and the resulting exception is caught and printed.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                fillContacts(query, 0);
                                                mListener.updateThreads();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        backgroundProcess.syncContacts(countryCode, handler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Second task: runs BackgroundCron with a handler that ignores all messages.
            BackgroundService.execute(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {

                        }
                    };
                    thread = new Thread(new BackgroundCron(getContext(), handler));
                    // Calling run(), not start(), executes the cron on the current background
                    // task's thread.
                    thread.run();
                }
            });
        }
    }

    /**
     * Reports currentView to the host; the uri argument is not used.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(currentView);
        }
    }

    /**
     * Fails fast with a RuntimeException if the host does not implement the listener, since later
     * lifecycle steps call mListener without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
    }

    /**
     * Keeps the host's collapsing toolbar fixed while the list is hidden, e.g. behind the
     * permission prompt, and lets it collapse when the list is visible.
     */
    public void checkToolbarStatus() {
        if (rv.getVisibility() != View.VISIBLE) {
            mListener.disableCollapse();
        } else {
            mListener.enableCollapse();
        }
    }

    /**
     * Callbacks the host activity provides; the fragment calls them for permission requests, sync
     * completion and toolbar behaviour.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);

        /**
         * Receives true from the prompt button and false from the automatic request on first
         * creation.
         */
        void getContactsPermission(boolean shouldShowRequestPermissionRationale);

        /**
         * Called after a sync-triggered refill, on the UI thread.
         */
        void updateThreads();

        void disableCollapse();

        void enableCollapse();
    }

}
