/*
 * Shows the incoming text in an editor with the cursor at its end, and hands the edited text back
 * only when the save item is chosen.
 */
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

import com.melsalin.zala.R;

/**
 * Edits an item's description. Opened for a result with the current text in "content"; Save
 * returns RESULT_OK with "action" = "save" and the text in "noteContent", back or up returns
 * RESULT_CANCELED.
 */
public class Note extends AppCompatActivity {
    private static final String TAG = Note.class.getSimpleName();

    /**
     * Kept as a field so the save handler can read the edited text.
     */
    EditText noteContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable backArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        backArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        noteContent = (EditText) findViewById(R.id.noteContent);
        // Without a "content" extra the editor starts empty.
        String content = getIntent().getStringExtra("content");
        if (content != null) {
            noteContent.setText(content);
            // Places the cursor after the last character so typing continues the text.
            noteContent.setSelection(content.length());
        }
        noteContent.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true is what makes the save item appear.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            Intent result = new Intent();
            result.putExtra("action", "save");
            // The text goes back as typed, untrimmed, and may be empty.
            result.putExtra("noteContent", noteContent.getText().toString());
            setResult(RESULT_OK, result);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
