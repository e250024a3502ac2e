package com.melsalin.zala.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;

import org.json.JSONObject;

/**
 * The user's settings that nothing else sets (night mode, and the calendar mirror for developer
 * accounts), and what is still waiting to sync: the queued changes and the contacts. The queue
 * crons and the contacts cron refresh those counts while this screen is open.
 */
public class Settings extends AppCompatActivity {
    private static final String TAG = "Settings";
    /**
     * Renaming this file or the keys below leaves values that are already stored unread.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";
    private static final int CALENDAR_PERMISSION = 2;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    TextView syncQueueValue, contactsSyncValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        syncQueueValue = (TextView) findViewById(R.id.syncQueueValue);
        contactsSyncValue = (TextView) findViewById(R.id.contactsSyncValue);
        Database.initiate(Settings.this);

        // Read by AppClass at start; the running app takes the new value at once.
        SwitchCompat nightMode = (SwitchCompat) findViewById(R.id.nightMode);
        nightMode.setChecked(sharedPreferences.getBoolean("NIGHT_MODE", false));
        nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("NIGHT_MODE", isChecked);
                // commit writes synchronously, so the value is stored before the running app is
                // told.
                editor.commit();
                ((AppClass) getApplication()).setIsNightModeEnabled(isChecked);
            }
        });

        // The task sync mirrors due dates to the calendar only for developer accounts; beside the
        // switch, CalendarActivity deletes that calendar.
        SwitchCompat enableCalendar = (SwitchCompat) findViewById(R.id.enableCalendar);
        View openCalendar = findViewById(R.id.openCalendar);
        // Nothing here hides the two views. For other accounts they keep the visibility the layout
        // gives them.
        if (CommonHelper.checkIfDeveloper(Settings.this)) {
            enableCalendar.setVisibility(View.VISIBLE);
            openCalendar.setVisibility(View.VISIBLE);
        }
        openCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.this, CalendarActivity.class));
            }
        });
        // Stored as an int, 1 for on and 0 for off, not as a boolean. A missing value means off.
        enableCalendar.setChecked(sharedPreferences.getInt("ENABLE_CALENDAR", 0) == 1);
        enableCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putInt("ENABLE_CALENDAR", isChecked ? 1 : 0);
                editor.commit();
                // The sync skips the calendar until both permissions are granted.
                if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (ActivityCompat.checkSelfPermission(Settings.this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
                    // Asked each time the switch goes on while either permission is missing. The
                    // stored flag stays 1 whatever the answer.
                    ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, CALENDAR_PERMISSION);
                }
            }
        });

        ((AppClass) getApplication()).settings = Settings.this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counts may have changed while the screen was hidden.
        updateSyncQueueValueFromQueue();
        updateContactsSyncQueueValue();
    }

    @Override
    protected void onDestroy() {
        AppClass appClass = (AppClass) getApplication();
        // Cleared only if it is still this instance, since a newer Settings may already have
        // registered itself.
        if (appClass.settings == Settings.this) {
            appClass.settings = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The changes still in the local queue. Called from the queue crons' threads.
     */
    public void updateSyncQueueValueFromQueue() {
        // Views may only be touched on the UI thread. The queue count is read there too.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncQueueValue.setText(getString(R.string.settings_sync_queue, Database.getProcessQueueCount()));
            }
        });
    }

    /**
     * The contacts synced so far out of all stored. Called from the contacts cron's thread.
     */
    public void updateContactsSyncQueueValue() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject contacts = Database.getContactsSyncData();
                // optInt gives 0 for a missing key, so an empty result shows 0 of 0.
                contactsSyncValue.setText(getString(R.string.settings_contacts_sync, contacts.optInt("synced"), contacts.optInt("total")));
            }
        });
    }
}
