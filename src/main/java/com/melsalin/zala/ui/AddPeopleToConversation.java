/*
 * Lets the user pick contacts to add to an existing conversation thread and sends them to the
 * server. onCreate reads the thread id, thread name and the numbers already in the thread from the
 * launching intent. Once contacts permission is granted, onResume loads the local contacts into
 * allContacts, leaving out numbers already in the thread and sorting by name with compare, and
 * wires up the search box. Typing filters allContacts into selectedContactsList, which backs the
 * list; tapping a row marks that contact and appends it to selected. The done menu item posts the
 * selected numbers and names as JSON and goes back on success.
 */
package com.melsalin.zala.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ParticipantsAdapter;
import com.melsalin.zala.helpers.CheckPermission;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.models.MyContacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPeopleToConversation extends AppCompatActivity implements Comparator<MyContacts> {

    private static final String TAG = AddPeopleToConversation.class.getSimpleName();
    /**
     * Contacts the user has tapped, in tap order; this list is submitted and is also what the list
     * view shows while the search box is empty.
     */
    private List<MyContacts> selected=new ArrayList<>();
    /**
     * Replaced in onCreate by the intent's "added" extra; its values are compared with contact
     * numbers so that people already in the thread are not offered.
     */
    private Map<Integer, String> added=new HashMap<>();
    private EditText searchEditText;
    private ListView contactsListView;
    private ParticipantsAdapter adapter;
    private ParticipantsAdapter selectedAdapter;
    private ImageView remove;
    /**
     * Filled once by getAllContacts and searched by search, so search relies on it having been
     * loaded first.
     */
    private List<MyContacts> allContacts;
    /**
     * Current search results and the list backing adapter; search clears it on every call.
     */
    private List<MyContacts> selectedContactsList;
    /**
     * Comes from the "tid" intent extra (default 0) and is sent as "tid" in the add request.
     */
    private int threadId=0;
    private String threadName="";
    NetworkConnectivity connection;
    SharedPreferences sharedPreferences;
    private Button contactPermission;
    LinearLayout permissionLayout, emptyContactsView;
    /**
     * Country code passed to the contact lookup; a stored "COUNTRY_CODE" preference takes
     * precedence over the SIM's country.
     */
    String countryCode="";
    /**
     * Request code for the contacts permission; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private int permissionRequestId = 1;
    ZDBHelper dbHelper=new ZDBHelper();
    Gson gson=new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_people_to_conversation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(AppCompatResources.getDrawable(AddPeopleToConversation.this, R.drawable.ic_add_black_20dp));
        // setStatusBarColor only has an effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
        // translucent status flag cleared, and it exists only from API 21.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            Window window=getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.superHeaderColor));
        }
        // The back arrow is tinted with colorPrimary before it becomes the up indicator.
        Drawable drawable = AppCompatResources.getDrawable(AddPeopleToConversation.this, R.drawable.ic_arrow_back_black_24dp);
        drawable.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        // Below API 21 the action bar gets a bottom shadow drawable as its background.
        if(android.os.Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(AddPeopleToConversation.this, R.drawable.bottom_shadow));
        }

        // Database must be initiated before getAllContacts queries it.
        Database.initiate(this);
        Intent i=getIntent();
        threadId=i.getIntExtra("tid",0);
        threadName=i.getStringExtra("threadName");
        added= (Map<Integer, String>) i.getSerializableExtra("added");

        setTitle("Add Participants");
        sharedPreferences = getSharedPreferences(getString(R.string.user_preferences), Context.MODE_PRIVATE);
        TelephonyManager telephonyManager = (TelephonyManager) (this.getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM's ISO code is upper-cased (for example "gb" becomes "GB") and is used only when
        // no COUNTRY_CODE preference is stored.
        String mCountryCode = telephonyManager.getSimCountryIso();
        mCountryCode=mCountryCode.toUpperCase();
        countryCode=sharedPreferences.getString("COUNTRY_CODE",mCountryCode);
        selectedContactsList=new ArrayList<>();

        searchEditText = findViewById(R.id.select_participants);
        contactsListView = findViewById(R.id.participants_listview);
        permissionLayout = findViewById(R.id.grantContactsPermission);
        contactPermission = findViewById(R.id.contactPermission);
        // If permission is already held, the contacts are loaded. Otherwise a settings dialog
        // appears only when isDNDOn() is true, on API 23+, and the system says no rationale should
        // be shown. In every other case the tap does nothing.
        contactPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckPermission checkPermission = new CheckPermission(AddPeopleToConversation.this, Manifest.permission.READ_CONTACTS, permissionRequestId);
                if (checkPermission.hasPermission()) {
                    getAllContacts();
                } else if (checkPermission.isDNDOn()) {
                    if (Build.VERSION.SDK_INT >= 23 && !AddPeopleToConversation.this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CommonHelper.openAppSettingsPage(AddPeopleToConversation.this);
                            }

                        };
                        new AlertDialog.Builder(AddPeopleToConversation.this)
                                .setMessage(getString(R.string.grantAccessContacts))
                                .setPositiveButton("Go to Settings", listener)
                                .setNegativeButton("Cancel", null).create().show();
                    }
                }
            }
        });
        // A missing network only produces a notice here; contacts come from the local database, so
        // the screen still works.
        connection =new NetworkConnectivity(this);
        if (!connection.isNetworkAvailable()){
            CommonHelper.showNotice(this, "No Internet. Offline mode");
        }
    }

    /**
     * Builds a new adapter over the given list on each call and re-attaches the click listener, so
     * tap positions index into whatever list was passed here.
     */
    private void setContent(List<MyContacts> contactsList){
        adapter=new ParticipantsAdapter(AddPeopleToConversation.this,contactsList);
        contactsListView.setAdapter(adapter);
        contactsListView.setDividerHeight(0);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectUser(position);
            }
        });
    }
    /**
     * Takes the contact from the search results when there are any, otherwise from selected. Only
     * an unclicked contact changes anything: it is marked clicked, appended to selected, and the
     * search is cleared so the list shows selected. Because search skips clicked contacts, it will
     * not appear in later results. Tapping a row while selected is on screen finds an already
     * clicked contact and does nothing.
     */
    private void selectUser(int position){
        MyContacts contact;
        if(selectedContactsList.size()>0 && selectedContactsList.get(position)!=null){
           contact=selectedContactsList.get(position);
        }
        else{
            contact=selected.get(position);
        }
        if(!contact.isclicked){
            contact.isclicked=true;
            selectedContactsList.set(position, contact);
            selected.add(contact);
            // Clearing the text also fires the text watcher; the explicit search("") then switches
            // the list to the selected contacts.
            searchEditText.setText("");
            search("");
        }
    }

    public List<MyContacts> getSelectedList(){
        return selected;
    }
    /**
     * Loads contacts only while allContacts is null. It returns the list from that first load and
     * null on later calls or on an exception; callers ignore the result. Each contact whose number
     * is not a value in added is copied into a fresh MyContacts. For example, if added holds "111"
     * and the query returns "111" and "222", only "222" is kept. The result is sorted with this
     * class's compare.
     */
    private List<MyContacts> getAllContacts(){
        if(allContacts==null){

            try{
                allContacts=new ArrayList<>();
                // An empty filter string is passed together with the current country code.
                MyContacts[] conList = Database.getUniqueContactsWithFilter("", countryCode);
                for (int i = 0; i < conList.length; i++) {
                    if (!added.containsValue(conList[i].getNumber())) {
                        MyContacts contact = new MyContacts();
                        contact.setNumber(conList[i].getNumber());
                        contact.setName(conList[i].getName());
                        contact.setPicture(conList[i].getPicture());
                        contact.setIsZala(conList[i].getIsZala());
                        allContacts.add(contact);
                    }

                }

                Collections.sort(allContacts, this);
            }catch (Exception e){
                e.printStackTrace();
                Log.d(TAG,"UYTRUWYETRUWYETRUWYETRUWYERTWUEYRTWUEYRTWUYERT");
                return null;
            }


        }else return null;
        return allContacts;
    }

    @SuppressLint("DefaultLocale")
    private void search(String oldString){
        selectedContactsList.clear();
        if(!oldString.matches("")){
            for (MyContacts user:allContacts){
                // The contact fields are lower-cased with Locale.ENGLISH, but the query uses the
                // default locale.
                if ((user.getName().toLowerCase(Locale.ENGLISH).contains(oldString.toLowerCase())
                        || user.getNumber().toLowerCase(Locale.ENGLISH).contains(oldString.toLowerCase()))
                        && !user.isclicked){
                    selectedContactsList.add(user);
                }
            }
            setContent(selectedContactsList);
            adapter.notifyDataSetChanged();
            return;
        }else{
            selectedAdapter=new ParticipantsAdapter(AddPeopleToConversation.this,selected);
            contactsListView.setAdapter(selectedAdapter);
            selectedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the done item and tints its icon with colorPrimary.
        getMenuInflater().inflate(R.menu.create_group_next, menu);
        MenuItem changePassword = menu.findItem(R.id.move_to_next);
        Drawable drawable = AppCompatResources.getDrawable(AddPeopleToConversation.this, R.drawable.ic_done_white_48dp);
        drawable.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        changePassword.setIcon(drawable);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before API 23 the permission is granted at install, so the list is shown at once. From
        // API 23 it depends on the runtime grant, and without it the permission layout is shown
        // instead of the list.
        boolean allPermissionGiven = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            permissionLayout.setVisibility(View.GONE);
            contactsListView.setVisibility(View.VISIBLE);
            allPermissionGiven = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionLayout.setVisibility(View.GONE);
            contactsListView.setVisibility(View.VISIBLE);
            allPermissionGiven = true;
        } else {
            contactsListView.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        }

        // getAllContacts does nothing after its first load. The list starts bound to the empty
        // results list, and searching fills it.
        if (allPermissionGiven) {
            getAllContacts();
            try {
                if (selectedContactsList == null)
                    selectedContactsList = new ArrayList<MyContacts>();
                //setup adapter
                setContent(selectedContactsList);

                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        // On each edit, onTextChanged runs before afterTextChanged. An edit
                        // starting at position 0 first shows selected, then afterTextChanged
                        // searches the full text.
                        if(start == 0) {
                            search("");
                        }
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        search(editable.toString());
                    }
                });
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Contacts are loaded only for this screen's request code and only when the first result
        // is a grant.
        if (permissionRequestId == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getAllContacts();
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.move_to_next:
                // The network is checked again at tap time because it may have changed since
                // onCreate.
                connection =new NetworkConnectivity(this);
                if (connection.isNetworkAvailable()){
                    // add user
                    if (selected.size()>0){
                        // create form data
                        // make request
                        List<String> numbers=new ArrayList<>();
                        // numbers and names are filled in the same loop, so index i in both refers
                        // to the same contact.
                        List<String> names=new ArrayList<>();
                        for(int i=0;i<selected.size();i++){
                            MyContacts contact=selected.get(i);
                            numbers.add(contact.getNumber());
                            names.add(contact.getName());
                        }

                        try {
                            JSONObject data=new JSONObject();
                            // Each list is serialised by Gson and stored as a JSON string value,
                            // not a nested array. For example:
                            // {"tid":7,"numbers":"[\"111\",\"222\"]","names":"[\"Ann\",\"Bob\"]","z":1}.
                            data.put("tid",threadId);
                            data.put("numbers",gson.toJson(numbers));
                            data.put("names",gson.toJson(names));
                            data.put("z",1);
                            Log.d(TAG,"DATA");
                            Log.d(TAG, gson.toJson(data));
                            Call call=dbHelper.formSubmit(this,"api/threads/addUsers",data);
                            // If formSubmit returns null, no request is made and no progress
                            // dialog appears.
                            if (call!=null){
                                final ProgressDialog progress=new ProgressDialog(this);
                                progress.setTitle(getString(R.string.loading));
                                progress.setMessage("Adding people to "+threadName);
                                progress.show();
                                // OkHttp runs these callbacks off the main thread, which is why
                                // the navigation and toast below go through runOnUiThread.
                                call.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // A network failure only dismisses the dialog and logs;
                                        // the user stays on the screen with the same selection.
                                        progress.dismiss();
                                        Log.d(TAG,"ERRRRRORR");
                                        Log.d(TAG,call.toString());
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        progress.dismiss();
                                        // An OkHttp body can be read only once; the string is read
                                        // first and the body closed afterwards.
                                        String resource=response.body().string();
                                        response.body().close();
                                        Log.d(TAG,resource);
                                        try {
                                            final JSONObject json=new JSONObject(resource);
                                            // "success" contains no regex metacharacters, so this
                                            // is an exact string comparison. Success returns to
                                            // the previous screen; any other status shows the
                                            // server's "message" in a toast.
                                            if (json.getString("status").matches("success")){

                                                JSONObject res=json.getJSONObject("data");
                                                Log.d(TAG,"response : "+res);
                                                try{
                                                    AddPeopleToConversation.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onBackPressed();
                                                        }
                                                    });
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }


                                            }else{
                                                AddPeopleToConversation.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Toast.makeText(AddPeopleToConversation.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });

                                            }
                                        } catch (JSONException e) {
                                            // A response that is not valid JSON, or that lacks
                                            // "status", is only logged.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }else{
                        // With nothing selected, no request is built.
                        Toast.makeText(this, "Please select at least one contact to add", Toast.LENGTH_SHORT).show();
                    }

                }
                else{
                    Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }

                break;
        }
        // Every item also reaches the superclass handler, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int compare(MyContacts user1, MyContacts user2) {
        return user1.getName().compareTo(user2.getName());
    }
}
