package com.melsalin.zala.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.melsalin.zala.R;

/**
 * Edits an item's name. Opened for a result with the current name in "content"; Save returns
 * RESULT_OK with "action" = "save" and the name in "nameContent", back or up returns
 * RESULT_CANCELED. An empty name is not saved.
 */
public class TaskName extends AppCompatActivity {
    private static final String TAG = TaskName.class.getSimpleName();

    EditText nameContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_name);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable backArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        backArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        nameContent = (EditText) findViewById(R.id.nameContent);
        String content = getIntent().getStringExtra("content");
        if (content != null) {
            nameContent.setText(content);
            nameContent.setSelection(content.length());
        }
        nameContent.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            String name = nameContent.getText().toString().trim();
            if (name.matches("")) {
                Toast.makeText(this, getString(R.string.no_task_name_error), Toast.LENGTH_SHORT).show();
                return true;
            }
            Intent result = new Intent();
            result.putExtra("action", "save");
            result.putExtra("nameContent", name);
            setResult(RESULT_OK, result);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
