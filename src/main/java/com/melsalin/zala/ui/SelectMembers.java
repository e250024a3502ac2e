/*
 * Shows the phone's contacts from the local Database, lets the user filter them by typed text and
 * tap contacts to add them to a picked list, then hands the picks on. onCreate reads the "from"
 * and "added" extras, restores saved state and loads contacts when READ_CONTACTS is granted.
 * onResume calls syncContacts, which starts a background contact sync whose handler message
 * reloads allContacts and redraws the list. Shared state ties it together: search rebuilds
 * selectedContactsList from allContacts, each tap marks a contact's isclicked flag and appends it
 * to selected, and the Next button either returns selected as a result or passes it to
 * CommonHelper.updateSubscription.
 */
package com.melsalin.zala.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ParticipantsAdapter;
import com.melsalin.zala.helpers.BackgroundCron;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.CheckPermission;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.models.MyContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This Activity displays the list of contacts in the phone. The user is given the ability to pick members from this list.
 */
public class SelectMembers extends AppCompatActivity implements Comparator<MyContacts> {
    private static final String TAG = "SelectMembers";
    private ListView contactsListView;
    private EditText searchEditText;
    // Request ID for runtime permissions
    private int permissionRequestId = 1;
    /**
     * Full name-sorted copy of the Database contacts built by getAllContacts; it is null until the
     * first load, and search checks that before filtering.
     */
    private List<MyContacts> allContacts;
    private ParticipantsAdapter adapter;
    private LinearLayout permissionLayout, emptyContactsView;
    Button contactPermission;
    /**
     * selectedContactsList holds the rows matching the current search text and is rebuilt by
     * search; selected holds the contacts the user tapped, shown when the search text is empty.
     * Both are saved across recreation in onSaveInstanceState.
     */
    private List<MyContacts> selectedContactsList, selected = new ArrayList<>();
    private ParticipantsAdapter selectedAdapter;
    private ImageView remove;
    Thread thread;
    private SharedPreferences sharedPreferences;
    /**
     * Filled from the "added" extra; any contact whose number equals one of this map's values is
     * left out of search results.
     */
    private Map<Integer, String> alreadyAdded = new HashMap<>();
    /**
     * Taken from the COUNTRY_CODE preference, or the upper-cased SIM country ISO when that is
     * absent; passed to the Database query and to the sync.
     */
    String countryCode = "";
    /**
     * 2 means return the picks to the calling activity as a result; any other value, including the
     * default 1, sends them to CommonHelper.updateSubscription.
     */
    int from = 1;
    private Button next;
    /**
     * Set to true whenever READ_CONTACTS is found not granted in onCreate or onResume.
     */
    private boolean unableToSync = false;
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_members);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setStatusBarColor exists only from Lollipop on, and the window must draw system bar
        // backgrounds without a translucent status bar for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.superHeaderColor));
        }

        // The back arrow is tinted white; SRC_ATOP keeps the icon's shape and replaces its colour.
        Drawable arrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        arrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(arrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Older releases get a shadow drawable as the action bar background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.bottom_shadow));
        }

        Intent inIntent = getIntent();
        from = inIntent.getIntExtra("from", 1);

        // Unchecked cast of the serializable extra. When the caller sends no "added" it is null
        // and is replaced by an empty map, so the containsValue check in search needs no null
        // test.
        alreadyAdded = (Map<Integer, String>) inIntent.getSerializableExtra("added");
        Log.d("ManageTeam", "TEST => " + gson.toJson(alreadyAdded));
        if (alreadyAdded == null) {
            alreadyAdded = new HashMap<>();
        }

        selectedContactsList = new ArrayList<>();
        searchEditText = findViewById(R.id.select_participants);
        contactsListView = findViewById(R.id.participants_listview);
        permissionLayout = findViewById(R.id.grantContactsPermission);
        contactPermission = findViewById(R.id.contactPermission);
        emptyContactsView = findViewById(R.id.emptyContactsView);
        next = findViewById(R.id.go_to_next);

        // The search text is restored here, before the TextWatcher is registered below, so
        // restoring it does not trigger a search.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            if (savedInstanceState.containsKey("searchText")) {
                searchEditText.setText(savedInstanceState.getString("searchText"));
            }
            if (savedInstanceState.containsKey("selectedContactsList")) {
                selectedContactsList = savedInstanceState.getParcelableArrayList("selectedContactsList");
            }
            if (savedInstanceState.containsKey("selected")) {
                selected = savedInstanceState.getParcelableArrayList("selected");
            }

        }

        try {
            sharedPreferences = getSharedPreferences(getString(R.string.user_preferences), Context.MODE_PRIVATE);
            // Any exception in this block is caught at the end of onCreate, so the listeners set
            // up after the failing line are not attached.
            String simCC = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
            countryCode = sharedPreferences.getString("COUNTRY_CODE", simCC);

            // Below API 23 permissions are granted at install time, so the permission prompt stays
            // hidden. From M on it shows only while READ_CONTACTS is not granted.
            if (Build.VERSION.SDK_INT < 23) {
                permissionLayout.setVisibility(View.INVISIBLE);
                emptyContactsView.setVisibility(View.INVISIBLE);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ActivityCompat.checkSelfPermission(SelectMembers.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    permissionLayout.setVisibility(View.INVISIBLE);
                    emptyContactsView.setVisibility(View.INVISIBLE);
                } else {
                    permissionLayout.setVisibility(View.VISIBLE);
                    emptyContactsView.setVisibility(View.INVISIBLE);
                }
            }

            if (from == 2) {
                next.setText("Add Member");
            }

            CheckPermission checkPermission = new CheckPermission(this, Manifest.permission.READ_CONTACTS);
            checkPermission.setREQUEST_CODE_ASK_PERMISSIONS(permissionRequestId);

            // With permission, contacts load at once and the list shows selectedContactsList,
            // which is empty unless restored. The keyboard is shown 100 ms later, after focus has
            // been requested on the next line.
            if (checkPermission.hasPermission()) {
                getAllContacts();
                setContent(selectedContactsList);

                searchEditText.postDelayed(new Runnable() {
                    public void run() {

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
                    }
                }, 100);
                searchEditText.requestFocus();
            } else {
                unableToSync = true;
            }

                // onTextChanged with start 0 first shows the picked list via search(""), then
                // afterTextChanged filters with the full text. For example, typing "a" into an
                // empty box runs search("") and then search("a").
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        if (start == 0) {
                            search("");
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        search(s.toString());
                    }
                });

            contactPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            // Hides the keyboard, then builds two parallel lists from selected, so names.get(k)
            // and numbers.get(k) describe the same contact.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    InputMethodManager manager = (InputMethodManager) getSystemService(SelectMembers.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(next.getWindowToken(), 0);
                    manager.hideSoftInputFromInputMethod(next.getWindowToken(), 0);

                    ArrayList<String> names = new ArrayList<>(), numbers = new ArrayList<>();
                    if (selected.size() > 0) {
                        for (int i = 0; i < selected.size(); i++) {
                            names.add(selected.get(i).getName());
                            numbers.add(selected.get(i).getNumber());
                        }
                    }

                    Log.d(TAG, gson.toJson(names));
                    Log.d(TAG, gson.toJson(numbers));

                    // The result carries names and numbers as JSON array strings, plus their count
                    // under "quantity".
                    if (from == 2) {
                        Intent intent = new Intent();

                        intent.putExtra("names", gson.toJson(names));
                        intent.putExtra("numbers", gson.toJson(numbers));
                        intent.putExtra("quantity", numbers.size());

                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        CommonHelper.updateSubscription(SelectMembers.this, names, numbers);
                    }
                }
            });
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the visibility check from onCreate on every resume, so granting permission
        // outside the app hides the prompt on return. It uses GONE rather than INVISIBLE, and
        // syncContacts runs regardless because it checks the permission itself.
        if (Build.VERSION.SDK_INT < 23) {
            permissionLayout.setVisibility(View.GONE);
            emptyContactsView.setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(SelectMembers.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                permissionLayout.setVisibility(View.GONE);
                emptyContactsView.setVisibility(View.GONE);
            } else {
                unableToSync = true;

                permissionLayout.setVisibility(View.VISIBLE);
                emptyContactsView.setVisibility(View.GONE);
            }
        }

        syncContacts();

        Log.d(TAG, "SIZE => " + selected.size());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putParcelableArrayList needs an ArrayList, so both lists are copied into new ones.
        outState.putString("searchText", searchEditText.getText().toString());
        outState.putParcelableArrayList("selectedContactsList", new ArrayList<MyContacts>(selectedContactsList));
        outState.putParcelableArrayList("selected", new ArrayList<MyContacts>(selected));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing without READ_CONTACTS. Otherwise it queues two background tasks on
     * BackgroundService: a contact sync whose completion message refreshes the screen, and a
     * BackgroundCron run.
     */
    private void syncContacts() {
        Log.d("CreateGroup", "onRequestPermissionsResult 6");
        if (ActivityCompat.checkSelfPermission(SelectMembers.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Log.d("CreateGroup", "onRequestPermissionsResult 7");
            permissionLayout.setVisibility(View.GONE);
            contactsListView.setVisibility(View.VISIBLE);

            final BackgroundProcessThread bpThread = new BackgroundProcessThread(SelectMembers.this);
            BackgroundService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("CreateGroup", "onRequestPermissionsResult 8");
                        // The handler is bound to the main looper, so handleMessage already runs
                        // on the UI thread and the runOnUiThread call inside it runs its Runnable
                        // at once. Any message, whatever its what value, triggers the reload.
                        final Handler handler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message s) {
                                Log.d("CreateGroup", "HANDLE MESSAGE s => " + s.what);
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("CreateGroup", "*************");

                                            // Reloads contacts from the Database and rebuilds the
                                            // adapter. search(" ") then runs the filter path,
                                            // which installs the item click listener, and
                                            // search("") switches the view to the picked list.
                                            getAllContacts();
                                            setContent(selectedContactsList);
                                            search(" ");
                                            search("");
                                        }
                                    });
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            }
                        };

                        bpThread.syncContacts(countryCode, handler);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
            // thread.run() executes BackgroundCron on this executor thread; no separate thread is
            // started. Its handler ignores every message.
            BackgroundService.execute(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message s) {

                        }
                    };

                    thread = new Thread(new BackgroundCron(SelectMembers.this, handler));
                    thread.run();
                }
            });
        }
    }

    /**
     * Each call creates a new adapter and replaces the ListView's item click listener. That
     * listener stays on the ListView when search later swaps in the picked-list adapter.
     */
    private void setContent(List<MyContacts> myContactsList) {
        Log.d(TAG, "setContent");

        adapter = new ParticipantsAdapter(this, myContactsList);
        contactsListView.setAdapter(adapter);
        contactsListView.setDividerHeight(0);
        adapter.notifyDataSetChanged();

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                MyContacts contacts;
                // Row i is read from the filtered list when it is non-empty, otherwise from
                // selected. In the picked view, search has already cleared selectedContactsList,
                // so taps land on selected entries, which are already clicked and are left
                // unchanged.
                if (selectedContactsList.size() > 0 && selectedContactsList.get(i) != null) {
                    contacts = selectedContactsList.get(i);
                } else {
                    contacts = selected.get(i);
                }

                // A contact is added only once. Its isclicked flag stays true, so search's filter
                // skips it afterwards. For example, after typing "an" and tapping "Anna", selected
                // becomes [Anna], the text is cleared and the list shows [Anna].
                if (!contacts.isclicked) {
                    contacts.isclicked = true;

                    selectedContactsList.set(i, contacts);
                    selected.add(contacts);

                    searchEditText.setText("");
                    search("");
                }
            }
        });
    }

    /**
     * Returns the live picked list itself, so changes made by a caller show up here.
     */
    public List<MyContacts> getSelectedList() {
        return selected;
    }

    /**
     * Shows the given list with its own adapter.
     */
    private void setSelectedContacts(List<MyContacts> contactsList) {
        selectedAdapter = new ParticipantsAdapter(this, contactsList);
        contactsListView.setAdapter(selectedAdapter);
        contactsListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void search(String str) {
        // Cleared first in both branches, so the empty-text branch leaves no filtered rows behind.
        selectedContactsList.clear();
        // matches("") is true only for an empty string. Any other text, even a single space, runs
        // the filter once contacts are loaded. Matching ignores case against either the name or
        // the number, lower-cased with the English locale.
        if (!str.matches("") && allContacts != null) {

            for (MyContacts contacts : allContacts) {
                if ((contacts.getName().toLowerCase(Locale.ENGLISH).contains(str.toLowerCase()) || contacts.getNumber().toLowerCase(Locale.ENGLISH).contains(str.toLowerCase())) && !contacts.isclicked) {
                    // Contacts already in the team are excluded by number. With alreadyAdded {1:
                    // "555"}, a contact whose number is "555" never appears, even when its name
                    // matches.
                    if (!alreadyAdded.containsValue(contacts.getNumber()))
                        selectedContactsList.add(contacts);
                }
            }

            // Matches are shown through setContent, which also reinstalls the click listener for
            // the new rows.
            setContent(selectedContactsList);
            adapter.notifyDataSetChanged();
        } else {
            // Empty text, or contacts not loaded yet, shows the picked contacts instead of search
            // results.
            selectedAdapter = new ParticipantsAdapter(SelectMembers.this, selected);
            contactsListView.setAdapter(selectedAdapter);
            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds allContacts from the Database as fresh MyContacts objects, copying only number,
     * name, picture and isZala, and sorts them with compare. On an exception it refreshes the
     * permission prompt and returns null, leaving allContacts as whatever was built before the
     * failure.
     */
    private List<MyContacts> getAllContacts() {
        Log.d("CreateGroup", "getAllContacts");
        try {
            allContacts = new ArrayList<>();

            // An empty filter string is passed, together with the country code read in onCreate.
            MyContacts[] contactsArray = Database.getUniqueContactsWithFilter("", countryCode);
            for (int i = 0; i < contactsArray.length; i++) {
                MyContacts contacts = new MyContacts();
                contacts.setNumber(contactsArray[i].getNumber());
                contacts.setName(contactsArray[i].getName());
                contacts.setPicture(contactsArray[i].getPicture());
                contacts.setIsZala(contactsArray[i].getIsZala());

                allContacts.add(contacts);
            }

            Collections.sort(allContacts, this);
            return allContacts;
        } catch (Exception exp) {
            exp.printStackTrace();

            Log.d(TAG, "UYTRUWYETRUWYETRUWYETRUWYERTWUEYRTWUEYRTWUYERT");

            if (Build.VERSION.SDK_INT < 23) {
                permissionLayout.setVisibility(View.GONE);
                emptyContactsView.setVisibility(View.GONE);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ActivityCompat.checkSelfPermission(SelectMembers.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    permissionLayout.setVisibility(View.GONE);
                    emptyContactsView.setVisibility(View.GONE);
                } else if (ActivityCompat.checkSelfPermission(SelectMembers.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    permissionLayout.setVisibility(View.VISIBLE);
                    emptyContactsView.setVisibility(View.GONE);
                }
            }
        }

        return null;
    }

    /**
     * Public entry point that reruns syncContacts.
     */
    public void fillContacts() {
        Log.d("CreateGroup", "onRequestPermissionsResult 5");
        syncContacts();
    }

    /**
     * Orders contacts by name using case-sensitive String.compareTo, so upper case sorts before
     * lower case: "Zed" comes before "adam".
     */
    @Override
    public int compare(MyContacts contacts, MyContacts t1) {
        return contacts.getName().compareTo(t1.getName());
    }
}
