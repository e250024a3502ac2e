/*
 * Shows a list of FileItem records as RecyclerView rows. Each row gets the file name, its size
 * formatted by CommonHelper, and one image in the drawee view. That image is the item's medium
 * thumbnail when its type is 1, or else a document icon chosen from its extension.
 * onBindViewHolder hands each list entry to FileHolder.bindActivity, which does all the per-row
 * work. Tapping a row casts the adapter's context to FilesActivity and calls openFile, so the
 * adapter must be built with that activity as its context.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiTextView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.FileItem;
import com.melsalin.zala.ui.FilesActivity;

import java.util.ArrayList;
import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.FileHolder> {

    List<FileItem> activities;
    LetterTileProvider tileProvider;
    int tileSize;
    Resources res;
    Typeface fontAwesomeFont;
    private Context context;
    private int selectedView = 1;
    Gson gson = new Gson();
    /**
     * Work shared by every row is done once here. The Font Awesome typeface is read from the
     * assets folder a single time and reused by each bind. The tile size and a LetterTileProvider
     * with a 10dp offset, converted to pixels, are resolved from resources.
     */
    public FilesAdapter(Context context, List<FileItem> activities, int selectedView) {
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
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        FileHolder holder;
        // Inflated with no parent, so the layout root's layout_* attributes are not resolved
        // against the RecyclerView; the holder wraps the new view.
        view = LayoutInflater.from(context).inflate(R.layout.activity_file_list_item, null);
        holder = new FileHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        holder.bindActivity(activities.get(position),position);
    }

    @Override
    public int getItemCount() {return activities.size();}
    /**
     * Holds the row's child views, looked up by id once when the row is inflated, so rebinding a
     * recycled row does no findViewById work.
     */
    public  class FileHolder extends RecyclerView.ViewHolder{
        public EmojiTextView fileName;
        public EmojiTextView fileDetails;
        public ImageView fileIcon;
        public SimpleDraweeView imageFile;
        public TextView openOptions;
        public FileHolder(final View itemView) {
            super(itemView);
            fileName = (EmojiTextView) itemView.findViewById(R.id.file_name);
            fileDetails     = (EmojiTextView) itemView.findViewById(R.id.file_details);
            fileIcon = (ImageView) itemView.findViewById(R.id.file_icon);
            imageFile = (SimpleDraweeView) itemView.findViewById(R.id.file_data);
            openOptions = (TextView) itemView.findViewById(R.id.open_options);
        }

        /**
         * Rewrites every visible part of the row and both click listeners on each call, since a
         * recycled holder still carries the previous item's image, text and listeners.
         */
        public void bindActivity(final FileItem fileItem, final int position){

            fileName.setText(fileItem.getName());
            fileDetails.setText(CommonHelper.humanReadableByteCount(fileItem.getSize(), true));
            // type 1 is an image: show its thumbnail
            if(fileItem.getType() == 1){
                fileIcon.setVisibility(View.GONE);
                imageFile.setVisibility(View.VISIBLE);

                // The medium thumbnail address is parsed as-is and handed to the Fresco drawee
                // view, which loads it.
                Uri imageUri = Uri.parse(fileItem.getThumb_m());
                imageFile.setImageURI(imageUri);
            }
            else {
                // The generic file icon is the fallback. A res-scheme URI whose path is the
                // drawable id lets the drawee view load a bundled resource through the same
                // setImageURI call used for thumbnails.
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

                // Matching uses exact, case-sensitive String equality. "docx" maps to ic_word and
                // "csv" to ic_excel, while "PDF", "zip" or a null extension match no list and keep
                // ic_file.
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


                // Both branches hide fileIcon and show imageFile, so every row's picture,
                // thumbnail or icon, comes from the drawee view.
                fileIcon.setVisibility(View.GONE);
                imageFile.setVisibility(View.VISIBLE);
                imageFile.setImageURI(localUri);
            }

            // The Font Awesome typeface makes the options text draw as an icon glyph.
            openOptions.setTypeface(fontAwesomeFont);
            openOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // A fresh listener captures this row's fileItem on every bind, so a recycled row opens
            // the item it now shows, not the one it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FilesActivity) context).openFile(fileItem);
                }
            });
        }
    }
}
