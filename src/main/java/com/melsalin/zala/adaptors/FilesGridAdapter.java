/*
 * Feeds FileItem records to an AdapterView such as a grid through the plain ListAdapter interface.
 * Each cell shows the file name and either the item's medium thumbnail (type 1) or an icon picked
 * from its extension. getView builds each cell from scratch: it inflates a new layout, finds the
 * child views into a Cell, logs the item as JSON, and wires a click that passes the item to the
 * hosting FilesActivity's openFile. The data-set observer methods keep no observers, so changes to
 * the list are not announced to the view through this adapter.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.FileItem;
import com.melsalin.zala.ui.FilesActivity;

import java.util.ArrayList;
import java.util.List;

public class FilesGridAdapter implements ListAdapter {

    List<FileItem> activities;
    LetterTileProvider tileProvider;
    int tileSize;
    Resources res;
    Typeface fontAwesomeFont;
    private Context context;

    private int selectedView = 1;
    private static String TAG = "FilesGridAdapter";
    Gson gson = new Gson();

    /**
     * Loads the Font Awesome typeface once so all cells reuse it, and resolves the tile size and a
     * LetterTileProvider with a 10dp offset converted to pixels.
     */
    public FilesGridAdapter(Context context, List<FileItem> activities, int selectedView) {
        this.context = context;
        this.activities = activities;
        this.selectedView = selectedView;
        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.conv_letter_tile_size);
        float offset = CommonHelper.convertDpToPixel(context, 10);
        this.tileProvider = new LetterTileProvider(context, offset, true);
        fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public int getCount() {
        return activities.size();
    }

    @Override
    public Object getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's local id. hasStableIds reports false, so the view does not rely on
        // these ids staying fixed across changes.
        return activities.get(position).getLocalId();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused: every call inflates a new cell, so inflation and findViewById
        // are paid for each cell shown. Cell only groups the looked-up views within this one call.
        FilesGridAdapter.Cell cell = new FilesGridAdapter.Cell();
        final FileItem fileItem = activities.get(position);
        View v = LayoutInflater.from(context).inflate(R.layout.activity_file_grid_item, null);
        cell.name = (TextView) v.findViewById(R.id.file_name);
        cell.fileIcon = (ImageView) v.findViewById(R.id.file_icon);
        cell.imageFile = (SimpleDraweeView) v.findViewById(R.id.file_data);
        cell.openOptions = (TextView) v.findViewById(R.id.open_options);

        // Writes the whole item as JSON to the debug log on every getView call.
        Log.d(TAG, gson.toJson(fileItem));
        cell.name.setText(fileItem.getName());

        // The typeface makes the options text draw as a Font Awesome glyph.
        cell.openOptions.setTypeface(fontAwesomeFont);

        // type 1 is an image: show its thumbnail
        if(fileItem.getType() == 1){
            cell.fileIcon.setVisibility(View.GONE);
            cell.imageFile.setVisibility(View.VISIBLE);

            Uri imageUri = Uri.parse(fileItem.getThumb_m());
            cell.imageFile.setImageURI(imageUri);
        }
        else {
            cell.fileIcon.setVisibility(View.GONE);
            cell.imageFile.setVisibility(View.VISIBLE);
                // The generic file icon is the default. A res-scheme URI with the drawable id as
                // its path lets the drawee view load a bundled resource through setImageURI.
                Uri localUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.ic_file)).build();
                List<String> pdfExts = new ArrayList<>();
                pdfExts.add("pdf");

                List<String> wordExts = new ArrayList<>();
                wordExts.add("doc");
                wordExts.add("docx");
                wordExts.add("dot");
                wordExts.add("dotx");

                List<String> powerpointExts = new ArrayList<>();
                powerpointExts.add("ppt");
                powerpointExts.add("pptx");

                List<String> excelExts = new ArrayList<>();
                excelExts.add("xls");
                excelExts.add("xlsx");
                excelExts.add("csv");

                List<String> textExts = new ArrayList<>();
                textExts.add("txt");

                // Matching is exact and case-sensitive. "xlsx" maps to ic_excel and "dotx" to
                // ic_word, while "TXT", "rar" or a null extension keep ic_file.
                if(pdfExts.contains(fileItem.getExtension())){
                    localUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.ic_pdf)).build();
                }
                else if(wordExts.contains(fileItem.getExtension())){
                    localUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.ic_word)).build();
                }
                else if(powerpointExts.contains(fileItem.getExtension())){
                    localUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.ic_ppt)).build();
                }
                else if(excelExts.contains(fileItem.getExtension())){
                    localUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.ic_excel)).build();
                }
                else if(textExts.contains(fileItem.getExtension())){
                    localUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.ic_txt)).build();
                }

                cell.imageFile.setImageURI(localUri);
        }



        cell.openOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The listener captures this position's fileItem. It needs the context to be a
        // FilesActivity, otherwise the cast throws ClassCastException on tap.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FilesActivity) context).openFile(fileItem);
            }
        });

       return v;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Plain holder for the four child views of one cell, filled and used inside a single getView
     * call.
     */
    static class Cell {
        public TextView name;
        public ImageView fileIcon;
        public SimpleDraweeView imageFile;
        public TextView openOptions;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
