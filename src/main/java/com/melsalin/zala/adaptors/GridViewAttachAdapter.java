/*
 * Binds a list of Attachments into grid cells, each showing the item's name, its size in readable
 * form, and either a picture or a type icon. Photo items load a remote path, or else a local file
 * URI, into a SimpleDraweeView; other items get an icon picked from their MIME type and extension.
 * The Context passed in must implement RemoveAttachment: the delete button removes the item from
 * the shared list, refreshes the grid, then reports the position and local id to that Context.
 * Tapping the info area opens the local file in another app through a FileProvider URI, or shows
 * an error toast.
 */
package com.melsalin.zala.adaptors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.vanniktech.emoji.EmojiTextView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.models.Attachments;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridViewAttachAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResourceId;
    /**
     * Holds the caller's list reference itself, not a copy, so a removal made by the delete button
     * also shrinks the caller's list.
     */
    private List<Attachments> data = new ArrayList<Attachments>();
    private static final String TAG = GridViewAttachAdapter.class.getSimpleName();


    private RemoveAttachment callback;

    public interface RemoveAttachment {
        /**
         * Called after the item is already gone from the list; position is the index the item had
         * before removal.
         */
        void RemoveAtt(int position,int localId);
    }
    public GridViewAttachAdapter(Context context, int layoutResourceId, List<Attachments> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;

        // Construction fails at once with a RuntimeException unless the Context implements
        // RemoveAttachment, so the delete handler never runs without a receiver.
        if (context instanceof RemoveAttachment) {
            callback = (RemoveAttachment) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        this.data = data;
    }

    /**
     * Only swaps the list reference; the caller must call notifyDataSetChanged for the grid to
     * show the new items.
     */
    public void update(ArrayList<Attachments> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // Counts the field rather than the superclass's list, so the count follows whatever list
        // update last installed.
        return data.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            // The cast needs the Context to be an Activity; any other Context throws
            // ClassCastException on the first row.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();

            //Content Holders
            holder.imageTitle = (EmojiTextView) convertView.findViewById(R.id.text);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.attachmentImage = (SimpleDraweeView) convertView.findViewById(R.id.attachment_picture);
            holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);

            //Container
            holder.attachInfoContainer = (RelativeLayout) convertView.findViewById(R.id.attachInfoContainer);

            //Button Holders
            holder.delete = (ImageButton) convertView.findViewById(R.id.deleteFromAttachments);

            // The holder is stored on the view so a recycled view skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Attachments item = data.get(position);
        holder.imageTitle.setText(item.getName());

        if(item.getIsPhoto() == 1){
            String str = null;

            if( item.getPath() != null  && !item.getPath().matches("")){
                str = ""+item.getPath();
            }else{
                str = "file://" + item.getLocalPath();
            }

            Uri myUri = Uri.parse(str);
            holder.attachmentImage.setImageURI(myUri);
            // Both views are toggled on every bind because a recycled cell may still show the
            // other mode from an earlier item.
            holder.attachmentImage.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
        }else{
            Log.d(TAG,"HERE MIME TYPE " + item.getMimeType());
            // With no MIME type the generic attachment icon is used. Video and audio are matched
            // by substring on the MIME type, the rest by exact, case-sensitive match on the
            // extension, so "PDF" falls through to ic_file.
            if(item.getMimeType() != null) {
                if (item.getMimeType().contains("video/")) {
                    holder.image.setImageResource(R.drawable.ic_videocam_black_24dp);
                } else if (item.getMimeType().contains("audio/")){
                    holder.image.setImageResource(R.drawable.ic_library_music_black_24dp);
                }else if (item.getExtension().matches("pdf")){
                    holder.image.setImageResource(R.drawable.ic_pdf);
                }else if (item.getExtension().matches("doc") || item.getExtension().matches("docx") || item.getExtension().matches("dot") || item.getExtension().matches("dotx")){
                    holder.image.setImageResource(R.drawable.ic_word);
                }else if (item.getExtension().matches("ppt") || item.getExtension().matches("pptx")){
                    holder.image.setImageResource(R.drawable.ic_ppt);
                }else if (item.getExtension().matches("xls") || item.getExtension().matches("xlsx")){
                    holder.image.setImageResource(R.drawable.ic_excel);
                }else if (item.getExtension().matches("txt")){
                    holder.image.setImageResource(R.drawable.ic_txt);
                }
                else {
                    holder.image.setImageResource(R.drawable.ic_file);
                }
            }else{
                holder.image.setImageResource(R.drawable.ic_attach_file_black_24dp);
            }

            holder.image.setVisibility(View.VISIBLE);
            holder.attachmentImage.setVisibility(View.GONE);
        }

        holder.fileSize.setText("" + CommonHelper.humanReadableByteCount(item.getSize(), true));

        // The listener is attached again on each bind, so it captures this bind's position and
        // item.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               try{
                   // Removal runs before the callback, so the receiver sees the list already
                   // shortened; any exception here, such as a stale index, is only printed.
                   GridViewAttachAdapter.this.data.remove(position);
                   GridViewAttachAdapter.this.notifyDataSetChanged();
                   Log.d("DatabaseHandler",item.getLocalId()+" => Local Id");
                   callback.RemoveAtt(position,item.getLocalId());
               }catch (Exception e){
                   e.printStackTrace();
               }
            }
        });


        holder.attachInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String errorMsg = CommonHelper.errorMessage(item.getExtension());

                    String mime = item.getMimeType();

                    boolean fileExists = false;

                    // A null local path throws here; the catch below then shows the error toast.
                    if (!item.getLocalPath().matches("")) {
                        File file = new File(item.getLocalPath());
                        if (file.exists() && file.isFile()) {
                            fileExists = true;
                        }
                    }
                    // With no file on disk the tap only logs; nothing is opened.
                    if (!fileExists) {
                        Log.d(TAG,item.getPath());
                        Log.d(TAG,"Need to download");

                    } else {
                        if (mime != null && !mime.matches("")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            File sourceFile = new File(item.getLocalPath());
                            // The authority string must match a FileProvider declared by the app,
                            // or getUriForFile throws and the catch shows the toast.
                            Uri myUri = FileProvider.getUriForFile(context.getApplicationContext(), "com.melsalin.zala.libs.FilePicker.provider", sourceFile);
                            intent.setDataAndType(myUri, mime);
                            // The viewing app gets read access to the content URI only through
                            // this flag.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMsg = CommonHelper.errorMessage(item.getExtension());
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return convertView;
    }

    static class ViewHolder {
        EmojiTextView imageTitle;
        ImageView image;
        SimpleDraweeView attachmentImage;
        TextView fileSize;
        RelativeLayout attachInfoContainer;
        ImageButton delete;
    }
}
