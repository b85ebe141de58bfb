/*
 * Binds cached audio and text messages to list rows and handles each row's play, share and delete
 * taps. onBindViewHolder fills a row and stores the row's index in the holder. The holder's click
 * listeners read audiomessages at that index, so the list and the indices must stay in step, and
 * replaceAll swaps the list and rebinds every row. Playing an audio message uses the file under
 * the app's files directory when that file is present; otherwise a background task downloads it
 * from the service, saves it there and retries playback on the same holder. Deleting flags the
 * message in MyAudioMessagesCache and asks the activity to reload the list.
 */
package pl.tormedor.myfrap2.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.activity.MyAudioMessagesActivity;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;
import pl.tormedor.myfrap2.other.CircleTransform;

public class MyAudioMessagesAdapter extends RecyclerView.Adapter<MyAudioMessagesAdapter.MyAudioMessagesViewHolder> {
    /**
     * Shared with every holder: click listeners look up their message here by the holder's stored
     * position, so replace it through replaceAll so that rows are rebound.
     */
    List<MyAudioMessage> audiomessages;
    MyAudioMessagesCache mMyAudioMessagesCache = null;

    private final MyAudioMessagesActivity ctx;
    String android_id = "";

    /**
     * Keeps the given list itself rather than a copy and opens the message cache on the activity's
     * context; the profile argument is not stored.
     */
    public MyAudioMessagesAdapter(MyAudioMessagesActivity context, List<MyAudioMessage> audioMessages, MyProfile myProfile) {
        this.audiomessages = audioMessages;
        this.mMyAudioMessagesCache = new MyAudioMessagesCache(context);

        this.ctx = context;
    }

    @NonNull
    @Override
    public MyAudioMessagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_myaudio, parent, false);
        // Set again each time a row view is created; the download path looks the ID up from ctx on
        // its own.
        android_id = LocalConfiguration.getUniqueDeviceUID(parent.getContext().getContentResolver(), parent.getContext());
        return new MyAudioMessagesAdapter.MyAudioMessagesViewHolder(itemView);
    }


    /**
     * The date line shows the formatted report date plus a relative age. The name, e-mail and
     * avatar depend on whether the message has no associated person, is the user's own, or comes
     * from a contact.
     */
    private void fillAudioMessageDetails(final MyAudioMessagesViewHolder holder, int position) {
        MyAudioMessage currentAudioMessage = audiomessages.get(position);
        String from = GeoHelper.generateAgo(ctx, currentAudioMessage.reportdate);
        holder.textGPSPosition.setText(currentAudioMessage.getFormattedReportDate() + ", " + from);
        // Holders are recycled, so the index is rewritten on every bind; the play, share and
        // delete listeners use it to find their message.
        holder.position = position;

        // Text messages get a text icon instead of play; playAudioFile returns at once for them,
        // so this icon stays.
        if (currentAudioMessage != null && currentAudioMessage.IsTextMessage()) {
            holder.imageViewPlayStopAudioFile.setImageResource(R.drawable.ic_text_fields_black_24dp);
        } else {
            holder.imageViewPlayStopAudioFile.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }

        // With no associated person, both the name and the e-mail show the unknown string, and the
        // generic head icon fills the second slot.
        if (currentAudioMessage.associatedPerson == null) {
            holder.textViewEmail.setText(R.string.text_unknown);

            holder.imageViewUserHead2.setImageResource(R.drawable.ic_account_circle_head_24dp);
            holder.imageViewUserHead2.setVisibility(View.VISIBLE);

            holder.imageViewUserHead1.setVisibility(View.GONE);

            holder.textViewDisplayName.setText(R.string.text_unknown);
        } else {
            // Own messages use the second head slot and the profile held in MapsActivityHelper;
            // other senders use the first slot.
            if (currentAudioMessage.mine) {
                holder.imageViewUserHead2.setVisibility(View.VISIBLE);
                holder.imageViewUserHead1.setVisibility(View.GONE);

                if (MapsActivityHelper.myProfile != null) {
                    // An empty profile image URL falls back to the placeholder; otherwise Glide
                    // loads the image cropped to a circle and caches it on disk.
                    if (MapsActivityHelper.myProfile.getUrlProfileImg().isEmpty()) {
                        holder.imageViewUserHead2.setImageResource(R.drawable.mystery_person);
                    } else {
                        Glide.with(ctx).load(MapsActivityHelper.myProfile.getUrlProfileImg())
                                .crossFade()
                                .thumbnail(0.5f)
                                .bitmapTransform(new CircleTransform(ctx))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.imageViewUserHead2);
                    }

                    // For own text messages the name line shows the message text, which is
                    // fnameOrText without its first four characters.
                    if (currentAudioMessage.IsTextMessage()) {
                        holder.textViewDisplayName.setText(currentAudioMessage.fnameOrText.substring(4));
                    } else {
                        // Audio messages show the display name, or the e-mail when the name is
                        // empty.
                        holder.textViewDisplayName.setText(MapsActivityHelper.myProfile.getDisplayName().isEmpty() ?
                                MapsActivityHelper.myProfile.getDisplayEmail() : MapsActivityHelper.myProfile.getDisplayName());
                    }

                    holder.textViewEmail.setText( MapsActivityHelper.myProfile.getDisplayEmail());
                } else {
                    // Without a loaded profile the row falls back to the "me" string, an empty
                    // e-mail and a placeholder image.
                    holder.textViewDisplayName.setText(R.string.text_me);
                    holder.textViewEmail.setText("");
                    holder.imageViewUserHead2.setImageResource(R.drawable.mystery_person);
                }
            } else {
                holder.imageViewUserHead2.setVisibility(View.GONE);
                holder.imageViewUserHead1.setVisibility(View.VISIBLE);

                holder.textViewDisplayName.setText(currentAudioMessage.associatedPerson.user_name);

                // Device and campaign contacts show only the first ten characters of user_email;
                // other contacts show it whole.
                if (currentAudioMessage.associatedPerson.getContactType() == MyFriend.FriendContactType.DEVICE) { //Its a device
                    holder.textViewEmail.setText(currentAudioMessage.associatedPerson.user_email.substring(0, 10));
                } else if (currentAudioMessage.associatedPerson.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
                    holder.textViewEmail.setText(currentAudioMessage.associatedPerson.user_email.substring(0, 10));
                } else {
                    holder.textViewEmail.setText(currentAudioMessage.associatedPerson.user_email);
                }

                // The avatar is generated by the contact object rather than loaded from a URL.
                holder.imageViewUserHead1.setImageDrawable(currentAudioMessage.associatedPerson.generateDrawableForDialog(ctx));
            }
        }

        holder.textViewDisplayName.setTextColor(ContextCompat.getColor(ctx, R.color.black));
    }

    /**
     * Each holder owns its own MediaPlayer; starting playback stops and releases only this
     * holder's previous player.
     */
    class MyAudioMessagesViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDisplayName;
        TextView textViewEmail;
        TextView textGPSPosition;
        ImageView imageViewPlayStopAudioFile;
        private final ImageView imageViewShareAudio;
        private final ImageView imageViewDeleteAudio;
        ImageView imageViewUserHead1;
        ImageView imageViewUserHead2;
        ProgressBar progressBarBlocking;
        MediaPlayer mPlayer;

        /**
         * Copy of the bound index written by fillAudioMessageDetails; it is 0 until the first
         * bind.
         */
        int position = 0;

        public MyAudioMessagesViewHolder(@NonNull View itemView) {
            super(itemView);
            this.textViewDisplayName = itemView.findViewById(R.id.list_item_text);
            this.textViewEmail = itemView.findViewById(R.id.list_item_email);
            this.textGPSPosition = itemView.findViewById(R.id.list_item_gps_conditions);
            this.textGPSPosition.setTypeface(null, Typeface.ITALIC);
            this.imageViewPlayStopAudioFile = itemView.findViewById(R.id.imageViewPlayStopAudioFile);
            this.imageViewShareAudio = itemView.findViewById(R.id.imageViewShareAudio);
            this.imageViewDeleteAudio = itemView.findViewById(R.id.imageViewDeleteAudio);
            this.imageViewUserHead1 = itemView.findViewById(R.id.imageViewUserHead1);
            this.imageViewUserHead2 = itemView.findViewById(R.id.imageViewUserHead2);
            this.progressBarBlocking = itemView.findViewById(R.id.progressPlayStopAudioFileProgress);

            this.imageViewPlayStopAudioFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while the download spinner is showing for this row.
                    if (progressBarBlocking.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    playAudioFile(position);
                }
            });

            this.imageViewShareAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Text messages are shared as plain text. Audio messages are shared as a
                    // content URI that points at the file in the app's files directory.
                    MyAudioMessage audioMessage = audiomessages.get(position);
                    if(audioMessage.IsTextMessage()){
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.share_text_recording));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, audioMessage.fnameOrText.substring(4));

                        ctx.startActivity(Intent.createChooser(sendIntent, ctx.getString(R.string.share_text_recording)));
                    } else {
                        File newFile = new File(ctx.getFilesDir(), audioMessage.fnameOrText);
                        // The authority string must match the FileProvider configured for the app,
                        // or getUriForFile throws IllegalArgumentException.
                        Uri contentUri = FileProvider.getUriForFile(ctx, "pl.tormedor.myfrap2", newFile);

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("audio/*");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                        ctx.startActivity(Intent.createChooser(sendIntent, ctx.getString(R.string.share_audio_recording)));
                    }
                }
            });

            this.imageViewDeleteAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(R.string.delete_audio_recording);
                    // The dialog cannot be dismissed by back or outside taps; only Cancel or OK
                    // close it.
                    builder.setMessage(R.string.delete_audio_recording_message).setCancelable(
                            false).setNegativeButton(ctx.getText(R.string.text_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                            // The index is read when OK is pressed, so this is the message the row
                            // shows at that moment.
                            MyAudioMessage _audioMessage = audiomessages.get(position);

                            // Deletion keeps the cache row and sets its deleted flag;
                            // updateMyAudioMessage writes all columns to the row matching
                            // localCacheID.
                            if(_audioMessage.IsTextMessage()){
                                _audioMessage.deleted = true;
                                mMyAudioMessagesCache.updateMyAudioMessage(_audioMessage);

                            }else {
                                // The local file is removed only when its name resolves inside the
                                // files directory; a name such as ../x is skipped, but the message
                                // is still flagged.
                                if (isInFilesDir(_audioMessage.fnameOrText)) {
                                    FileHelper.deleteLocalFile(ctx, _audioMessage.fnameOrText);
                                }

                                _audioMessage.deleted = true;
                                mMyAudioMessagesCache.updateMyAudioMessage(_audioMessage);
                            }

                            // The activity rebuilds the list; getAllAudioMessages leaves out
                            // flagged rows when it is called with skipDeleted.
                            ctx.refreshMyAudioFilesList();

                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        /**
         * A tap while a clip is playing releases the current player and starts the same file again
         * from the beginning, because the local file check passes again.
         */
        private void playAudioFile(int currentPosition) {
            MyAudioMessage myAudioMessage = audiomessages.get(currentPosition);
            
            if(myAudioMessage.IsTextMessage()) return;

            if(mPlayer != null){
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }

            // Reset first, so the row shows the play icon while a download runs.
            imageViewPlayStopAudioFile.setImageResource(R.drawable.ic_play_arrow_black_24dp);

            // Missing file: a download task bound to this holder fetches the file and, once it is
            // saved, calls back into this method.
            if(FileHelper.localFileExists(ctx, myAudioMessage.fnameOrText)){
                try{
                    String fullPath = ctx.getFilesDir().toString() + "/" + myAudioMessage.fnameOrText;
                    // The stop icon is set before prepare; an IOException below puts back the play
                    // icon and shows an error dialog.
                    imageViewPlayStopAudioFile.setImageResource(R.drawable.ic_stop_black_24dp);

                    mPlayer =  new MediaPlayer();
                    mPlayer.setLooping(false);

                    mPlayer.setDataSource(fullPath);
                    // prepare() blocks until the file is ready, so start() can follow at once.
                    mPlayer.prepare();
                    mPlayer.start();

                    // On completion only the icon is reset; the player stays in mPlayer until the
                    // next play releases it.
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            imageViewPlayStopAudioFile.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    });
                } catch(IOException e){
                    e.printStackTrace();
                    imageViewPlayStopAudioFile.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.cannot_play_audio_file), ctx.getString(R.string.cannot_play_audio_file_message));
                }
            }else{
                String _android_id = LocalConfiguration.getUniqueDeviceUID(ctx.getContentResolver(), ctx);
                MyAudioFilesDownloaderAsync myAudioFilesDownloaderAsync = new MyAudioFilesDownloaderAsync(_android_id, myAudioMessage.email, myAudioMessage.fnameOrText);
                myAudioFilesDownloaderAsync.execute();
            }
        }

        /**
         * Downloads one missing audio file for the enclosing holder and shows the holder's spinner
         * in place of the play icon until the download finishes.
         */
        class  MyAudioFilesDownloaderAsync extends AsyncTask<String, Void, List<MyAudioMessage>> {
            private String urlStr = "";
            private final String fname;
            private final String androidID;

            public MyAudioFilesDownloaderAsync(String android_id, String email, String _fname){
                androidID = android_id;
                fname = _fname;
                urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/downloadaudiomsg/" + androidID + "?" +
                        "email=" + email.toLowerCase() + "&" +
                        "fname=" + fname;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressBarBlocking.setVisibility(View.VISIBLE);
                imageViewPlayStopAudioFile.setVisibility(View.GONE);
            }

            @Override
            protected List<MyAudioMessage> doInBackground(String... params) {
                List<MyAudioMessage> myAudioMessages = new ArrayList<>();
                // processUnauthorized is given the result and ctx before the body is read.
                HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr);
                httpConnectionResult.processUnauthorized(ctx);
                String response = HttpHelper.readFromHttpStandardOutput(httpConnectionResult.is);
                JSONObject obj = null;

                try {
                    obj = new JSONObject(response);
                    // The body must hold a hits array; each hit is parsed into a message that
                    // carries the file bytes in data.
                    JSONArray jsonArray = obj.getJSONArray("hits");
                    if(jsonArray != null){
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo_inside = jsonArray.getJSONObject(i);
                            MyAudioMessage myAudioMessage = MyAudioMessage.fromJson(jo_inside);
                            // A hit is written to disk only if it parsed, carries data and its
                            // name resolves inside the files directory.
                            if(myAudioMessage != null && myAudioMessage.data != null && isInFilesDir(myAudioMessage.fnameOrText)) {
                                FileHelper.saveFileLocally(ctx, myAudioMessage.fnameOrText, myAudioMessage.data);
                                myAudioMessages.add(myAudioMessage);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing hits array stops parsing; hits saved before
                    // the error stay on disk and in the returned list.
                    e.printStackTrace();
                }

                return myAudioMessages;
            }

            @Override
            protected void onPostExecute(List<MyAudioMessage> myAudioMessages) {
                super.onPostExecute(myAudioMessages);

                progressBarBlocking.setVisibility(View.GONE);
                imageViewPlayStopAudioFile.setVisibility(View.VISIBLE);

                // Success is judged by whether the requested file now exists locally, not by the
                // returned list.
                if(FileHelper.localFileExists(ctx, fname)){
                    // Plays only while the holder still shows the requested message; a row
                    // rebound during the download, or a search that shortened the list, shows
                    // another one or none.
                    if(position < audiomessages.size() && fname.equals(audiomessages.get(position).fnameOrText)) playAudioFile(position);
                }else{
                    // Shown when the requested file still does not exist after the download.
                    AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.cannot_download_audio_file), ctx.getString(R.string.cannot_download_audio_file_message));
                }
            }
        }
    }

    /**
     * Resolves fname against the files directory with canonical paths, so . and .. segments are
     * resolved before the check. Example: a.3gp passes; ../a.3gp resolves outside the directory
     * and fails; . resolves to the directory itself and fails, because the path must go past the
     * base path plus the separator. Null, empty or unresolvable names also fail.
     */
    private boolean isInFilesDir(String fname) {
        if (fname == null || fname.isEmpty()) {
            return false;
        }
        try {
            File baseDir = ctx.getFilesDir();
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(baseDir, fname).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final MyAudioMessagesViewHolder holder, int position) {
        fillAudioMessageDetails(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (audiomessages == null) ? 0 : audiomessages.size();
    }

    /**
     * Returns the list the adapter reads, not a copy.
     */
    public List<MyAudioMessage> getItems(){
        return audiomessages;
    }

    /**
     * Swaps in the new list and rebinds every row; holders then read their stored indices against
     * the new list.
     */
    public void replaceAll(List<MyAudioMessage> myAudioMessages) {
        audiomessages = myAudioMessages;
        notifyDataSetChanged();
    }
}
