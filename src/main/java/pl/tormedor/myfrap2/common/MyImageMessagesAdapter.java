/*
 * Shows image messages in a RecyclerView, one gallery_child row per entry, and lets the user view
 * details, share or delete each image. onBindViewHolder hands the row index to the holder, which
 * stores it in its position field. The click listeners attached once in the holder's constructor
 * read that field, so they always act on the entry last bound. When an image file is not yet in
 * the app's files directory, the holder starts an AsyncTask that fetches it over HTTPS, saves it
 * through FileHelper and then refreshes the row. Deleting removes the local file, writes the
 * deleted flag through MyImageMessagesCache and asks the activity to reload its list.
 */
package pl.tormedor.myfrap2.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.activity.MyImageMessagesActivity;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

/**
 * Binds each MyImageMessage in imageMessages to a gallery_child row. The list is kept by reference, so
 * the caller's later changes to it show up here.
 */
public class MyImageMessagesAdapter extends RecyclerView.Adapter<MyImageMessagesAdapter.MyImageMessagesViewHolder> {
    /**
     * Activity used for strings, dialogs, the files directory, starting the share chooser and
     * triggering a list refresh after a deletion.
     */
    private MyImageMessagesActivity mContext = null;
    private final List<MyImageMessage> imageMessages;
    /**
     * Database helper built on the same activity; the delete button persists the deleted flag
     * through it.
     */
    private final MyImageMessagesCache mMyImageMessagesCache;
    /**
     * Overwritten from the device UID on every onCreateViewHolder call.
     */
    private String android_id;

    public MyImageMessagesAdapter( MyImageMessagesActivity context, List<MyImageMessage> imageMessages) {
        this.mContext = context;
        mMyImageMessagesCache = new MyImageMessagesCache(context);
        this.imageMessages = imageMessages;
    }

    @Override
    public MyImageMessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_child, parent,false);
        android_id = LocalConfiguration.getUniqueDeviceUID(parent.getContext().getContentResolver(), parent.getContext());
        MyImageMessagesViewHolder viewHolder = new MyImageMessagesViewHolder((v));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyImageMessagesViewHolder holder, final int position) {
        // Delegates to the holder, which also records position so later clicks and the download
        // callback address the same list entry.
        fillImageMessageDetails(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list rather than failing.
        return imageMessages == null ? 0 : imageMessages.size();
    }

    private void fillImageMessageDetails(MyImageMessagesViewHolder holder, int position) {
        holder.fillImageMessageDetails(position);
    }

    public int getCount() {
        return imageMessages.size();
    }

    public MyImageMessage getItem(int position) {
        return imageMessages.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Accepts a server-supplied file name only when, after getCanonicalFile resolves ".." segments
     * and links, it lands strictly inside the files directory. Example: with base ".../files", the
     * name "../x.jpg" resolves to ".../x.jpg", which lacks the ".../files/" prefix and is
     * rejected. Because the separator is appended to the base, a name that resolves to the
     * directory itself is rejected too.
     */
    private boolean isWithinFilesDir(String fname) {
        // A null or empty name would resolve to the base directory itself, so it is refused up
        // front.
        if( fname == null || fname.isEmpty() ) {
            return false;
        }
        try {
            File base = mContext.getFilesDir().getCanonicalFile();
            File target = new File(base, fname).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Holds one row's views. The listeners are attached once here and look up the message at click
     * time through position, so a recycled holder acts on whatever entry it now shows.
     */
    class MyImageMessagesViewHolder extends RecyclerView.ViewHolder {
        ImageView imageThumb;
        private final ImageView imageDevice;
        TextView txtSummary;
        ProgressBar progressBar;
        private final ImageView imageViewDeleteImage;
        private final ImageView imageViewShareImage;
        /**
         * Set by fillImageMessageDetails; stays -1 until the holder is first bound.
         */
        int position = -1;

        public MyImageMessagesViewHolder(View itemView) {
            super(itemView);
            imageThumb = itemView.findViewById(R.id.imageThumb);
            progressBar = itemView.findViewById(R.id.progressBar);
            txtSummary = itemView.findViewById(R.id.list_item_summary);
            imageViewShareImage = itemView.findViewById(R.id.imageViewShareImage);
            imageViewDeleteImage = itemView.findViewById(R.id.imageViewDeleteImage);
            imageDevice = itemView.findViewById(R.id.imageDevice);
            // One listener is shared by the thumbnail and the device icon. It shows the formatted
            // report date with its relative age, plus the device user name when the message has an
            // associated person.
            View.OnClickListener detailsDisplayer = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyImageMessage item = imageMessages.get(position);
                    String dateAgo = GeoHelper.generateAgo(mContext, item.reportdate);
                    String textToDisplay =
                            mContext.getString(R.string.text_date) + ' ' + item.getFormattedReportDate() + ' ' +
                                    '(' + dateAgo + ')' + '\n'
                            ;
                    if( item.associatedPerson != null ) {
                        textToDisplay +=
                                mContext.getString(R.string.text_device) + ' ' + item.associatedPerson.user_name;
                    }

                    AlertDialogHelper.showInformationMessage(mContext, mContext.getString(R.string.picture_details), textToDisplay);
                }
            };
            imageThumb.setOnClickListener(detailsDisplayer);
            imageDevice.setOnClickListener(detailsDisplayer);
            // Delete first asks for confirmation in a non-cancelable dialog; only the OK button
            // changes anything.
            imageViewDeleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.delete_image_recording);
                    builder.setMessage(R.string.delete_image_recording_message).setCancelable(false)
                            .setNegativeButton(mContext.getText(R.string.text_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The steps run in this order: remove the local file, set the
                                    // flag, write it by localCacheID, then have the activity
                                    // reload. This way the reload reads the flag that was already
                                    // stored.
                                    final MyImageMessage myMessage = imageMessages.get(position);
                                    FileHelper.deleteLocalFile(mContext, myMessage.fname);
                                    myMessage.deleted = true;
                                    mMyImageMessagesCache.updateMyImageMessage(myMessage);
                                    mContext.refreshMyImageFilesList();
                                    dialogInterface.cancel();
                                }
                            });
                    builder.create().show();

                }
            });
            // Share builds a content URI through FileProvider with authority "pl.tormedor.myfrap2"
            // for the file in the files directory and offers it through an ACTION_SEND chooser.
            imageViewShareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyImageMessage myMessage = imageMessages.get(position);
                    String mimeType = "image/*";
                    File imageFile = new File(mContext.getFilesDir(), myMessage.fname);
                    Uri uri = FileProvider.getUriForFile(mContext, "pl.tormedor.myfrap2", imageFile);
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType(mimeType);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    mContext.startActivity(Intent.createChooser(sendIntent, mContext.getString(R.string.share_image_recording)));
                }
            });
        }

        /**
         * Resets every view of the row before filling it, because a recycled holder still carries
         * the previous entry's state. The thumbnail becomes the placeholder, share is hidden,
         * delete is shown and the progress bar is hidden.
         */
        public void fillImageMessageDetails(int position ) {
            MyImageMessage item = imageMessages.get(position);
            String dateAgo = GeoHelper.generateAgo(mContext, item.reportdate);
            txtSummary.setText(dateAgo);
            // Stored so the click listeners and onPostExecute find this entry.
            this.position = position;
            if( item.associatedPerson == null ) {
                imageDevice.setVisibility(View.GONE);
            } else {
                imageDevice.setVisibility(View.VISIBLE);
                Drawable myImageDrawable = item.associatedPerson.generateDrawableForDialog(mContext);
                imageDevice.setImageDrawable(myImageDrawable);
            }
            imageThumb.setImageResource(R.drawable.ic_landscape_black_48dp);
            imageViewShareImage.setVisibility(View.GONE);
            imageViewDeleteImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // For a local file, share becomes visible only if a thumbnail bitmap could be decoded.
            // Otherwise a new download starts on every bind of a missing file.
            if( FileHelper.localFileExists(mContext,item.fname) ) {
                Bitmap bitmap = FileHelper.thumbFromLocalFile(mContext, item.fname);
                if( bitmap != null ) {
                    imageThumb.setImageBitmap(bitmap);
                    imageViewShareImage.setVisibility(View.VISIBLE);
                }
            } else {
                String android_id = LocalConfiguration.getUniqueDeviceUID(mContext.getContentResolver(), mContext);

                MyImageFilesDownloaderAsync downloader = new MyImageFilesDownloaderAsync(android_id, item.email, item.fname);
                downloader.execute();
            }
        }

        /**
         * Downloads the image for one fname and saves any returned entries into the files
         * directory. onPostExecute then updates this holder's views if it still shows that fname.
         */
        class MyImageFilesDownloaderAsync extends AsyncTask<String, Void, List<MyImageMessage>> {
            private String urlStr;
            private final String androidID;
            private final String fname;

            public MyImageFilesDownloaderAsync(String android_id, String email, String fname) {
                this.androidID = android_id;
                this.fname = fname;
                this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/downloadimagemsg/" + android_id + "?email=" + email.toLowerCase() + "&fname=" + fname;
            }

            /**
             * Runs on the UI thread before the download. It shows the progress bar and hides share
             * and delete so neither acts on a file that is still being fetched.
             */
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
                imageViewShareImage.setVisibility(View.GONE);
                imageViewDeleteImage.setVisibility(View.GONE);
            }

            @Override
            protected List<MyImageMessage> doInBackground(String... strings) {

                List<MyImageMessage> myImageMessageList = new ArrayList<MyImageMessage>();

                // The response body is parsed as a JSON object whose "hits" array holds image
                // messages.
                HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr);
                httpConnectionResult.processUnauthorized(mContext);
                String resultDoc = HttpHelper.readFromHttpStandardOutput(httpConnectionResult.is);

                try {
                    JSONObject myimagemsgs = new JSONObject(resultDoc);
                    JSONArray myimagemsgsJSONArray = myimagemsgs.getJSONArray("hits");

                    if( myimagemsgsJSONArray != null  ) {

                        for( int i = 0; i < myimagemsgsJSONArray.length(); ++i ) {
                            JSONObject jsonObject = myimagemsgsJSONArray.getJSONObject(i);
                            MyImageMessage myImageMessage = MyImageMessage.fromJson(jsonObject);
                            // A hit is saved only if it parsed, carries data and has a name that
                            // stays inside the files directory. The returned list holds just the
                            // saved entries.
                            if( myImageMessage != null && myImageMessage.data != null && isWithinFilesDir(myImageMessage.fname) ) {
                                FileHelper.saveFileLocally(mContext, myImageMessage.fname, myImageMessage.data);
                                myImageMessageList.add(myImageMessage);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // onPostExecute does not use this list; it checks the disk for the file instead.
                return myImageMessageList;
            }

            @Override
            protected void onPostExecute(List<MyImageMessage> downloadedMessages) {
                super.onPostExecute(downloadedMessages);
                // A holder rebound to another row during the download keeps that row's views.
                if( !fname.equals(imageMessages.get(position).fname) ) return;
                // Both outcomes hide the progress bar and reset the placeholder first.
                progressBar.setVisibility(View.GONE);
                imageThumb.setImageResource(R.drawable.ic_landscape_black_48dp);
                // Success is judged only by whether the file now exists locally. Delete reappears
                // only in that case, and a missing file brings up an error dialog instead.
                if( FileHelper.localFileExists(mContext, fname )) {
                    imageViewShareImage.setVisibility(View.VISIBLE);
                    imageViewDeleteImage.setVisibility(View.VISIBLE);
                    Bitmap bitmap = FileHelper.thumbFromLocalFile(mContext, fname);
                    if( bitmap != null ) {
                        imageThumb.setImageBitmap(bitmap);
                    }
                } else {
                    AlertDialogHelper.showInformationMessage(mContext, mContext.getString(R.string.cannot_download_image_file), mContext.getString(R.string.cannot_download_image_file_message));
                }
            }
        }

    }

}
