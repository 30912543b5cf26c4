/*
 * Lists downloaded podcast episodes read from the download table and plays or acts on them.
 * onCreate builds a MediaItemAdapter from DownloadDbAdapter rows and sets up an AudioController,
 * which onResume and onPause forward to. A tap or the Open menu entry finds the item's file under
 * external storage through getPathFile. It then hands audio to the controller or starts
 * VideoActivity for video. The context menu can also open the file in another app, copy it
 * elsewhere, share or copy the link, or delete the row, list entry and files. Every file lookup
 * goes back to the database by row id, so the row must still exist whenever its path is needed.
 */
package com.valbetor.friend.podcastslib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.valbetor.audio.AudioController;
import com.valbetor.friend.podcastslib.data.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DownloadActivity extends DefaultFragmentActivity {
    /**
     * Menu item ids that onContextItemSelected switches on; each value must stay unique, and any
     * id added to the menu needs a case there or selecting it throws.
     */
    private static final int ID_ITEM_CONTEXT_OPEN = 0;
    private static final int ID_ITEM_CONTEXT_OPEN_WITH = 1;
    private static final int ID_ITEM_CONTEXT_SAVE_AS = 2;
    private static final int ID_ITEM_CONTEXT_SHARE = 3;
    private static final int ID_ITEM_CONTEXT_COPY_LINK = 4;
    private static final int ID_ITEM_CONTEXT_DELETE = 5;


    /**
     * Holds the MediaItem objects built by createListFromDb; the delete paths remove from it and
     * then call notifyDataSetChanged so the list redraws.
     */
    private MediaItemAdapter mListAdapter;


    /**
     * Set in onCreate, before the lifecycle calls onResume and onPause that forward to it.
     */
    AudioController mAudioController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in first because later lookups, such as the audio_controller view in
        // onItemClick, search it.
        TabUtils.setTabView(this, R.layout.download_activity, R.id.downloadtab);
        installAdsForHD();

        installContent();
        installAudioController();
    }


    @Override
    protected void onResume() {
        super.onResume();

        mAudioController.doOnResume();
    }

    /**
     * Drops entries whose media file is gone from disk. Items are gathered first and removed
     * afterwards, because removing inside the index loop would shift later positions and skip
     * some. Only the finished path is checked, so an item with just a --tmp file counts as
     * missing.
     */
    private void deleteItemsWithoutData() {
        ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();

        int cntItems = mListAdapter.getCount();
        for (int i = 0; i < cntItems; i++) {
            MediaItem item = mListAdapter.getItem(i);

            String pathFile = getPathFile(item, DownloadActivity.this);
            File file = new File(pathFile);
            if (!file.exists()) {
                mediaItems.add(item);
            }
        }


        // Delete media items.
        if (mediaItems.size()>0) {
            DownloadDbAdapter dbAdapter = DownloadDbAdapter.open(DownloadActivity.this);
            for(MediaItem item: mediaItems) {
                // The path is read before the row is deleted just below, since getPathFile needs
                // that row.
                Log.d("@@@", "onResume(): deleting an item with nonexistent data of " + getPathFile(item, DownloadActivity.this));

                // Remove from db.
                dbAdapter.delete(item.dbRowId);
                // Remove from list adapter.
                mListAdapter.remove(item);
            }
            // One refresh after the whole batch rather than one per item.
            mListAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onPause() {
        // The controller is paused before super.onPause, the reverse of the order used in
        // onResume.
        mAudioController.doOnPause();
        super.onPause();
    }


    private void installContent() {
        // Update list adapter.
        mListAdapter = new MediaItemAdapter(this, createListFromDb());
        setListAdapter(mListAdapter);

        // Long-pressing a row builds its menu. The header is that row's headline text, and the six
        // entries appear in the order added because they all share group 0 and order 0.
        getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                TextView textViewHeadLine = (TextView)((ViewGroup)info.targetView).findViewById(R.id.textViewHeadline);
                menu.setHeaderTitle(textViewHeadLine.getText());
                menu.add(0, ID_ITEM_CONTEXT_OPEN, 0, getString(R.string.context_open));
                menu.add(0, ID_ITEM_CONTEXT_OPEN_WITH, 0, getString(R.string.context_open_with));
                menu.add(0, ID_ITEM_CONTEXT_SAVE_AS, 0, getString(R.string.context_save_as));
                menu.add(0, ID_ITEM_CONTEXT_SHARE, 0, getString(R.string.context_share));
                menu.add(0, ID_ITEM_CONTEXT_COPY_LINK, 0, getString(R.string.context_copy_link));
                menu.add(0, ID_ITEM_CONTEXT_DELETE, 0, getString(R.string.context_delete));
            }
        });
    }


    private void installAudioController() {
        mAudioController = new AudioController(this);
    }


    /**
     * Reads every download row into a MediaItem, mapping isvideo 1 to true and any other value to
     * false. It keeps the row id for later path lookups and deletes. The cursor is closed in
     * finally even if a read throws. fetchAll has no ORDER BY, so the reversal flips whatever
     * order SQLite returns.
     */
    private ArrayList<MediaItem> createListFromDb() {
        ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();

        DownloadDbAdapter dbAdapter = DownloadDbAdapter.open(this);

        Cursor cursor = dbAdapter.fetchAll();
        try {
             while (cursor.moveToNext()) {
                  int colIndexTitle = cursor.getColumnIndex(DownloadDbAdapter.COL_TITLE);
                  int colIndexUrl = cursor.getColumnIndex(DownloadDbAdapter.COL_URL);
                  int colIndexIsVideo = cursor.getColumnIndex(DownloadDbAdapter.COL_ISVIDEO);
                  int colIndexRowId = cursor.getColumnIndex(DownloadDbAdapter.COL_ROWID);

                  MediaItem item = new MediaItem(
                          null,
                          cursor.getString(colIndexTitle),
                          null,
                          cursor.getString(colIndexUrl),
                          null,
                          cursor.getInt(colIndexIsVideo) == 1,
                          false,
                          cursor.getLong(colIndexRowId));

                 mediaItems.add(item);
             }
        }
        finally {
            cursor.close();
        }

        // Newest entries first.
        Collections.reverse(mediaItems);

        return mediaItems;
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        handlePlayHighlight(l, v, position);
        // The item is taken from the list adapter at the clicked position, which holds the
        // MediaItems built from the database.
        onItemClick((MediaItem)getListAdapter().getItem(position));
    }


    private void onItemClick(MediaItem itemClicked) {
        final boolean isVideo = itemClicked.isVideo();

        String titleRaw = itemClicked.getTitle();
        final String title = titleRaw.contains(DownloadDbAdapter.TT_SEPARATOR)
                ? titleRaw.replace(DownloadDbAdapter.TT_SEPARATOR, "\n") : titleRaw;

        String pathM4a = getPathFile(itemClicked, this);
        String pathTmp = pathM4a + "--tmp";
        File fileM4a = new File(pathM4a);
        File fileTmp = new File(pathTmp);

        String pathPlay = pathM4a;

        // Fall back to the partially downloaded file.
        if (!fileM4a.exists()) {
            if (!fileTmp.exists()) {
                   showToast("Sorry, media file not exist");
                   return;
            }

            pathPlay = pathTmp;
        }

        final String pathTarget = pathPlay;
        Log.d("@@@", "pathTarget: " + pathTarget);
        final LinearLayout ll_ac =
                (LinearLayout) findViewById(R.id.audio_controller);

        // Playback is posted to a Handler on the current thread, so it runs on a later pass of the
        // UI message loop rather than inside the click callback. Video hides the audio controller
        // panel, and audio shows it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (isVideo) {
                    ll_ac.setVisibility(View.GONE);
                    loadVideo(pathTarget, title);
                } else {
                    ll_ac.setVisibility(View.VISIBLE);
                    loadAudio(pathTarget, title);
                }
            }
        });
   }


   private void loadAudio(String openmedia, String title) {
       mAudioController.doPlaybackPrep(openmedia, title);
   }


   private void loadVideo(String completFilePath, String title) {

       // Any running audio is stopped before VideoActivity starts, so the two do not play at once.
       mAudioController.stopPlaybackIfPlaying();

       Intent intent = new Intent(this, VideoActivity.class);
       intent.putExtra("key_video_link", completFilePath);
       startActivity(intent);
   }



    /**
     * The item comes from the position stored in the menu info, so it is the row that was
     * long-pressed. Only Open and Open with update the highlight. Any id other than the six added
     * in installContent throws IllegalStateException.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final MediaItem selectedItem = (MediaItem)getListAdapter().getItem(info.position);
        switch(item.getItemId()) {
        case ID_ITEM_CONTEXT_OPEN:
            handlePlayHighlight(getListView(), info.targetView, info.position);
            onItemClick(selectedItem);
            break;
        case ID_ITEM_CONTEXT_OPEN_WITH:
            handlePlayHighlight(getListView(), info.targetView, info.position);
            doContextOpenWith(selectedItem);
            break;
        case ID_ITEM_CONTEXT_SAVE_AS:
            // Show dialog to eliciate the save path.
            doContextSaveAs(selectedItem);
            break;
        case ID_ITEM_CONTEXT_SHARE:
            doContextShare(selectedItem);
            break;
        case ID_ITEM_CONTEXT_COPY_LINK:
            doContextCopyLink(selectedItem);
            break;
        case ID_ITEM_CONTEXT_DELETE:
            doContextDelete(selectedItem);
            break;
        default:
            throw new IllegalStateException();
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Hands the file to another app through a content Uri from FileProvider. The authority,
     * package name plus .provider, has to match a provider declared for this app, or getUriForFile
     * throws. The read-permission flag lets the receiving app open that Uri, and the MIME type
     * follows bVideo. When no app can handle it, a toast is shown instead.
     */
    private void doContextOpenWith(MediaItem item) {
        String pathFile = getPathFile(item, DownloadActivity.this);
        if (pathFile.equals("")) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(pathFile));
        i.setDataAndType(uri, item.bVideo ? "video/*" : "audio/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.msg_no_app_found));
        }
    }


    /**
     * Asks for a destination path in a dialog, then copies the item's media file there on a worker
     * thread.
     */
    private void doContextSaveAs(MediaItem mediaItem) {
        final String pathMediaFin = getPathFile(mediaItem, DownloadActivity.this);

        final EditText etFin = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle("Save as")
            .setView(etFin)
            .setCancelable(true)
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Control characters are removed and trailing slashes trimmed; e.g.
                    // 'music/ep.m4a/' becomes 'music/ep.m4a', and '///' becomes empty, which is
                    // treated as canceled.
                    String fin = etFin.getText().toString().replaceAll("\\p{Cntrl}", "");
                    fin = fin.replaceAll("(\\/)+$", "");
                    dialog.dismiss();
                    if (fin.equals("")) {
                        showToast(getString(R.string.msg_canceled));
                        return;
                    }

                    String pathSaveFin = fin;
                    // A relative name is placed under the external storage root: 'music/ep.m4a'
                    // turns into <root>/music/ep.m4a, while '/sdcard/x' is kept as given.
                    if (!pathSaveFin.startsWith("/")) {
                        pathSaveFin = Environment.getExternalStorageDirectory().getPath() + "/" + pathSaveFin;
                    }

                    Log.d("@@@", "pathSaveFin: " + pathMediaFin);
                    final String _pathSaveFin = pathSaveFin;

                    // The copy runs off the UI thread. The toast below shows right away, before
                    // the copy finishes; a failed copy shows it again with "(fail)" in front.
                    new Thread(new Runnable() {
                        public void run() {
                            final boolean copied = copyFile(pathMediaFin, _pathSaveFin);
                            // Toasts must be shown from the UI thread, so the copy result is
                            // posted back with runOnUiThread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!copied) showToast("(fail)" + getString(R.string.msg_savingas) + ": " + _pathSaveFin);
                                }
                            });
                        }
                    }).start();
                    showToast(getString(R.string.msg_savingas) + ": " + pathSaveFin);
                }
            })
            .setNegativeButton(getString(R.string.msg_canceled), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
        });
        AlertDialog dialogFin = builder.create();
        dialogFin.show();
    }


    /**
     * Any IOException, including a missing source, is printed and false is returned.
     * Both streams are closed even when the copy fails.
     */
    public static boolean copyFile(String source, String dest) {
        // If opening the source throws, the inner try is never entered and nothing needs closing.
        // If opening dest throws, os is still null when it reaches closeQuietly. An existing file
        // at dest is truncated and overwritten.
        try {
            FileInputStream is = new FileInputStream(source);
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(dest);
                ByteStreams.copy(is, os);
            } finally {
                Closeables.closeQuietly(os);
                Closeables.closeQuietly(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Shares text, not the file: the title with separators turned into line breaks, then the link
     * on its own line, offered through the system chooser.
     */
    private void doContextShare(MediaItem item) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, item.title.replace(DownloadDbAdapter.TT_SEPARATOR, "\n") + "\n" + item.link);
        startActivity(Intent.createChooser(i, "Share"));
    }


    private void doContextCopyLink(MediaItem item) {
        // 1. get link data.
        String linkSelected = item.link;

        // 2. copy it to the clipboard.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // setText puts the link on the clipboard as plain text, and the same link is echoed in a
        // short toast.
        clipboard.setText(linkSelected);

        showToastShort(linkSelected);
    }


    /**
     * The row and list entry are removed at once, and the files are deleted on a worker thread so
     * disk work stays off the UI thread.
     */
    private void doContextDelete(MediaItem item) {
        // 1. erase from the db
        DownloadDbAdapter dbAdapter = DownloadDbAdapter.open(DownloadActivity.this);
        // The path must be read before the row is deleted, because getPathFile looks up the
        // filename by row id.
        final String pathFile = getPathFile(item, DownloadActivity.this);
        dbAdapter.delete(item.dbRowId);

        // 2. erase from the list adapter
        mListAdapter.remove(item);

        // 3. update the list view
        mListAdapter.notifyDataSetChanged();

        // 4. delete the media file.
        new Thread(new Runnable() {
            // Both the finished file and any --tmp partial file are removed; a file that is
            // already gone is skipped.
            public void run() {
                File file = new File(pathFile);
                if (file.exists()) {
                    file.delete();
                }
                File fileTmp = new File(pathFile + "--tmp");
                if (fileTmp.exists()) {
                    fileTmp.delete();
                }
            }
        }).start();
    }


    /**
     * Builds <external storage root>/PodcastHD/<filename> from the filename column of the item's
     * row. The cursor from fetch already sits on its first row. If the row is gone, getString has
     * no row to read and throws. The context is used only to open the shared adapter.
     */
    private String getPathFile(MediaItem item, Context context) {
        DownloadDbAdapter dbAdapter = DownloadDbAdapter.open(context);
        Cursor cursor = dbAdapter.fetch(item.dbRowId);
        int colIndexFnameMedia = cursor.getColumnIndex(DownloadDbAdapter.COL_FILENAME);
        String pathMediaFin = Environment.getExternalStorageDirectory().getPath() + "/PodcastHD" + "/" + cursor.getString(colIndexFnameMedia);
        cursor.close();
        return pathMediaFin;
    }

}
