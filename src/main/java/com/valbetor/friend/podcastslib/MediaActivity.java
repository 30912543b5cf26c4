/*
 * Shows the episodes of one media site named by the starting intent (title, link, type) and lets
 * the user play, open, share, copy or download them. Feeder fetches the site's content in the
 * background and resolves collection pages to feed URLs through the public iTunes lookup. It picks
 * a parser by type and publishes MediaItems one at a time into mAdapter on the UI thread. Tapping
 * a row sends audio to the AudioController bar and video to VideoActivity. Downloads stream into a
 * PodcastHD folder on external storage and end with a toast and a notification. For the YouTube
 * type, two spinners hold saved indices that shape the request and reload the list when changed.
 */
package com.valbetor.friend.podcastslib;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.valbetor.audio.AudioController;
import com.valbetor.friend.podcastslib.data.MediaItem;
import com.valbetor.friendlib.ValbetorAsyncTask;
import com.valbetor.friendlib.Utils;
import com.valbetor.friendlib.http.OkUtils;
import com.valbetor.friendlib.ui.AmznHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MediaActivity extends DefaultFragmentActivity {

    /**
     * Values accepted in the ID_ARG_TYPE extra; Feeder picks its parser by comparing mType against
     * these, and any other value makes doInBackground throw.
     */
    public static final String ID_TYPE_BADGEEK = "badgeek";
    public static final String ID_TYPE_ITUNES = "itunes";
    public static final String ID_TYPE_YOUTUBE = "youtube";
    /**
     * Intent extra keys read in onCreate.
     */
    public static final String ID_ARG_TITLE = "media-site-title";
    public static final String ID_ARG_LINK = "media-site-link";
    public static final String ID_ARG_TYPE = "media-site-type";

    /**
     * Item ids for the list's long-press menu, matched in onContextItemSelected.
     */
    private static final int ID_ITEM_CONTEXT_OPEN = 0;
    private static final int ID_ITEM_CONTEXT_DOWNLOAD = 1;
    private static final int ID_ITEM_CONTEXT_OPEN_WITH = 2;
    private static final int ID_ITEM_CONTEXT_SHARE = 3;
    private static final int ID_ITEM_CONTEXT_COPY_LINK = 4;

    /**
     * Default SharedPreferences keys holding each YouTube spinner's selected index; initSpinner
     * writes them and resolveYoutubePath reads them, both defaulting to 0.
     */
    private static final String KEY_PREF_SPINNER_YOUTUBE_MODE_INDEX = "spinner_youtube_mode_index_key";
    private static final String KEY_PREF_SPINNER_YOUTUBE_TIME_INDEX = "spinner_youtube_time_index_key";

    /**
     * Created in installContent, emptied by clearList and filled through addMediaItem as the
     * current Feeder publishes items.
     */
    private MediaItemAdapter mAdapter;
    private String mTitle, mLink, mType;
    private BroadcastReceiverApi9 mReceiver;
    /**
     * Reassigned by every loadPage; onProgressUpdate compares the publishing task against it.
     */
    private Feeder mFeeder;
    /**
     * Built during onCreate and given the resume and pause callbacks; it plays audio items and is
     * stopped before a video opens.
     */
    AudioController mAudioController;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The starting intent must carry extras, and the type must be non-null because
        // mType.equals is called on it right away.
        mTitle = getIntent().getExtras().getString(ID_ARG_TITLE);
        mLink = getIntent().getExtras().getString(ID_ARG_LINK);
        mType = getIntent().getExtras().getString(ID_ARG_TYPE);

        // Must run first: it calls requestWindowFeature, which has to precede setContentView, and
        // it sets the layout that the spinners, the list and the progress bar are looked up in.
        initCustomTitlebar();

        if(mType.equals(ID_TYPE_YOUTUBE)){
            initYoutubeSpinners();
        }

        // installContent creates mAdapter, so it must come before clearList and loadPage; the
        // controller must exist before onResume forwards to it.
        installContent();
        installAudioController();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        intentFilter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);

        // One receiver instance is registered per onCreate and unregistered in onDestroy. It
        // handles completion broadcasts for downloads enqueued through startDownloaderApi9.
        mReceiver = new BroadcastReceiverApi9();
        registerReceiver(mReceiver, intentFilter);

        // Starts the first background load; rows appear as items arrive.
        clearList();
        loadPage();

        installAdsForHD();
    }

    /**
     * Empties the list before a reload so rows from the previous selection are not mixed with the
     * new ones.
     */
    private void clearList() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAudioController.doOnResume();
    }

    @Override
    protected void onPause() {
        mAudioController.doOnPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        handlePlayHighlight(l, v, position);
        onItemClick(mAdapter.getItem(position));
    }

    /**
     * Both a row tap and the context menu's Open end here. The title passed on is the item title
     * and detail joined by " * * * ". The work is posted to a Handler on the UI thread's looper,
     * so it runs after the current event has been handled.
     */
    private void onItemClick(MediaItem item) {
        final boolean isVideo = item.isVideo();
        final boolean isEmbeded = item.isEmbeded();
        final String link = item.link;
        final String title = item.getTitle() + " * * * " + item.getDetail();
        final LinearLayout ll_ac = (LinearLayout) findViewById(R.id.audio_controller);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Videos hide the audio controller bar and open VideoActivity; audio shows the bar
                // and plays in place.
                if (isVideo) {
                    ll_ac.setVisibility(View.GONE);
                    if (isEmbeded)
                        loadVideoEmbeded(link, title);
                    else
                        loadVideo(link, title);
                } else {
                    ll_ac.setVisibility(View.VISIBLE);
                    loadAudio(link, title);
                }
            }
        });
    }

    private void loadAudio(final String link, final String title) {
        mAudioController.doPlaybackPrep(link, title);
    }

    /**
     * Stops any playing audio so it does not continue under the video; the link reaches
     * VideoActivity under key_video_link.
     */
    private void loadVideo(final String link, final String title) {
        mAudioController.stopPlaybackIfPlaying();
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("key_video_link", link);
        startActivity(intent);
    }

    /**
     * Differs from loadVideo only by also setting key_video_is_embeded to true.
     */
    private void loadVideoEmbeded(final String link, final String title) {
        mAudioController.stopPlaybackIfPlaying();

        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("key_video_link", link);
        intent.putExtra("key_video_is_embeded", true);
        startActivity(intent);
    }


    /**
     * The star reflects whether mLink is bookmarked. For YouTube the icon is replaced and every "
     * (YouTube)" is removed from the text, so "Top Clips (YouTube)" shows as "Top Clips".
     */
    private void initCustomTitlebar() {
        String text = mTitle;
        // must put before set content view...
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.mediafeed);

        // must put after set content view
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_media);

        ImageView imageViewIcon = (ImageView)findViewById(R.id.titlebar_icon);
        imageViewIcon.setImageResource(BookmarkDbAdapter.isBookmarked(this, mLink) ? R.drawable.star_full : R.drawable.star_gray);
        if(mType.equals(ID_TYPE_YOUTUBE)){
            imageViewIcon.setImageResource(R.drawable.youtube);
            text = text.replace(" (YouTube)", "");
        }

        TextView titleText = (TextView)findViewById(R.id.textViewTitle);
        titleText.setText(text);
        titleText.setTextSize(18f);

        // In AmznHelper mode the title bar gets a different background.
        if (AmznHelper.isAmazonMode(this)) {
            findViewById(R.id.titlebar_media).setBackgroundResource(R.drawable.bg_grad_orange);
        }
    }


    /**
     * Runs only for the YouTube type, after the layout is set; the spinner row is made visible
     * only here.
     */
    private void initYoutubeSpinners() {

        LinearLayout llSpinnersYoutube = (LinearLayout)findViewById(R.id.llSpinnersYoutube);
        llSpinnersYoutube.setVisibility(View.VISIBLE);

        initSpinner(R.id.SpinnerYoutubeMode, R.array.array_spinner_youtube_mode, KEY_PREF_SPINNER_YOUTUBE_MODE_INDEX);
        initSpinner(R.id.SpinnerYoutubeTime, R.array.array_spinner_youtube_time, KEY_PREF_SPINNER_YOUTUBE_TIME_INDEX);
    }

    /**
     * Fills a spinner from a string array resource and restores its saved index. When the user
     * picks a different entry, it saves that index under keyPref and reloads the list.
     */
    private void initSpinner(int spinnerId, int arrayResourceId, final String keyPref) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        String[] setList = getResources().getStringArray(arrayResourceId);

        for(String x : setList)
            adapter.add(x);

        final Spinner spinner = (Spinner) findViewById(spinnerId);
        spinner.setAdapter(adapter);


        // restore previous mode and/or time - REMEMBER YOUR LAST SELECTION!
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Example: if the array now has 3 entries but the saved index is 4, the selection falls
        // back to 0.
        int selpos = prefs.getInt(keyPref, 0);
        if (selpos >= adapter.getCount()) // case where array had fewer entires than pref
            spinner.setSelection(0);
        else
            spinner.setSelection(selpos);


        // catch when using selects a new mode or time
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // -1 means no selection callback has arrived yet. The first callback, fired when the
            // spinner lays out with the restored selection, is only recorded, so opening the
            // screen does not start a second load on top of the one from onCreate.
            int mPosLast = -1;

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long rowid) {

                if (mPosLast == -1) {
                    mPosLast = position;
                    return;
                }

                // Same position as last time: nothing to reload.
                if (mPosLast == position) {
                    // no change
                } else {

                    mPosLast = position;

                    // store the new selection
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(keyPref, position);
                    editor.apply();

                    Log.d("@@@", "loading!!!! new position: " + position);

                    // apply() updates the in-memory preferences at once, so the new Feeder's
                    // resolveYoutubePath already reads the index just saved.
                    clearList();
                    loadPage();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

                // not used
            }
        });
    }

    private void installAudioController() {
        mAudioController = new AudioController(this);
    }

    /**
     * Creates the adapter and builds the long-press menu for each row.
     */
    private void installContent() {
        mAdapter = new MediaItemAdapter(this, new ArrayList<MediaItem>());
        setListAdapter(mAdapter);

        final ListView listView = getListView();
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                ViewGroup vg = (ViewGroup)(info.targetView);
                MediaItem item = (MediaItem)(getListAdapter().getItem(info.position));
                final TextView tv1 = (TextView)vg.findViewById(R.id.textViewHeadline);
                menu.setHeaderTitle(tv1.getText());
                // The menu header is the row's headline text; Download is left out for embedded
                // videos, which doContextDownload would refuse anyway.
                if (!(item.bVideo && item.bEmbeded))
                    menu.add(Menu.NONE, ID_ITEM_CONTEXT_DOWNLOAD, Menu.NONE, getString(R.string.context_download));
                menu.add(Menu.NONE, ID_ITEM_CONTEXT_OPEN, Menu.NONE, getString(R.string.context_open));
                menu.add(Menu.NONE, ID_ITEM_CONTEXT_OPEN_WITH, Menu.NONE, getString(R.string.context_open_with));
                menu.add(Menu.NONE, ID_ITEM_CONTEXT_SHARE, Menu.NONE, getString(R.string.context_share));
                menu.add(Menu.NONE, ID_ITEM_CONTEXT_COPY_LINK, Menu.NONE, getString(R.string.context_copy_link));
            }
        });
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final MediaItem mediaItem = (MediaItem)getListAdapter().getItem(info.position);
        switch (item.getItemId()) {
            case ID_ITEM_CONTEXT_DOWNLOAD:
                doContextDownload(mediaItem);
                break;
            case ID_ITEM_CONTEXT_OPEN:
                handlePlayHighlight(getListView(), info.targetView, info.position);
                onItemClick(mediaItem);
                break;
            case ID_ITEM_CONTEXT_OPEN_WITH:
                handlePlayHighlight(getListView(), info.targetView, info.position);
                doContextOpenWith(mediaItem);
                break;
            case ID_ITEM_CONTEXT_SHARE:
                doContextShare(mediaItem);
                break;
            case ID_ITEM_CONTEXT_COPY_LINK:
                doContextCopyLink(mediaItem);
                break;
            default:
                throw new IllegalStateException();
        }
        return super.onContextItemSelected(item);
    }

    private void doContextOpenWith(MediaItem item) {
        if (item.bVideo && item.bEmbeded) {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(item.link)));
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(item.link), item.bVideo ? "video/*" : "audio/*");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.msg_no_app_found));
            }
        }
    }

    /**
     * Sends the title and link as one plain-text message, separated by a newline, through the
     * system chooser.
     */
    private void doContextShare(MediaItem item) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n" + item.link);
        startActivity(Intent.createChooser(intent, getString(R.string.context_share)));
    }

    private void doContextCopyLink(MediaItem item) {
        final String link = item.link;
        // Uses the text-only android.text.ClipboardManager; the copied link is echoed in a short
        // toast.
        final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(link);
        showToastShort(link);
    }

    /**
     * Records the download in DownloadDbAdapter, makes sure the target folder exists, and hands
     * the fetch to startDownloaderCustom.
     */
    private void doContextDownload(MediaItem mediaItem) {
        if (mediaItem.bVideo && mediaItem.bEmbeded) {
            showToast(getString(R.string.msg_download_not_supported));
            return;

        }
        // The local filename is a hash of the link plus the link's file extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(mediaItem.link);
        // Example: a link ending in "/ep1.mp3" gives extension "mp3" and a file named after
        // Hash.getHashString of the link plus ".mp3"; if no extension is found, the name ends in a
        // bare dot.
        String filename = Hash.getHashString(mediaItem.link) + "." + extension;
        // The stored title joins the item title with a "date site-title" string through the
        // __TTSEP__ marker; the last argument is 1 for video and 0 for audio.
        DownloadDbAdapter.open(this).create(mediaItem.getTitle() + "__TTSEP__" + mediaItem.dateFmt + " " + mTitle,
                mediaItem.link, filename, mediaItem.bVideo ? 1 : 0);
        String dirPath = Environment.getExternalStorageDirectory().getPath() + "/PodcastHD";
        Log.d("@@@", "dirPath: " + dirPath);
        // The result of mkdirs is not checked; a folder that already exists is fine.
        new File(dirPath).mkdirs();
        showToast(getString(R.string.msg_download_started) + ":\n" + mediaItem.title);
        startDownloaderCustom(mediaItem.title, mediaItem.link, dirPath, filename);
    }


    /**
     * A variant that goes through the system DownloadManager. The file lands as filename plus
     * "--tmp" in dirPath, and BroadcastReceiverApi9 later copies abc.mp3--tmp to abc.mp3.
     */
    private void startDownloaderApi9(String title, String link, String dirPath, String filename) {
        Log.d("@@@", "startDownloaderApi9(): hello");

        DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
        request.setTitle(title);

        // delete old file and its tmp file
        File f = new File(dirPath, filename);
        File ftmp = new File(dirPath, filename + "--tmp");

        // When a tmp file remains, both it and the final file are deleted before enqueueing; a
        // final file on its own is left in place.
        if (ftmp.exists()) {
            Log.d("@@@", "Old file found.  Deleting: " + filename + " and its'tmp file");
            f.delete();
            ftmp.delete();
        }

        // download to the tmp file first; it is copied to the final name when complete
        request.setDestinationUri(Uri.fromFile(ftmp));
        request.setVisibleInDownloadsUi(true);

        // This id is what ACTION_DOWNLOAD_COMPLETE later carries in EXTRA_DOWNLOAD_ID.
        long idDownload = downloadmanager.enqueue(request);
        Log.d("@@@", "idDownload: " + idDownload);
    }

    private void startDownloaderCustom(final String title, final String link, final String dirPath, final String filename) {
        Log.d("@@@", "startDownloaderCustom(): hello");
        // The network fetch runs off the UI thread. The toast and notification go back to the UI
        // thread once download() returns; a failed download is reported with "(fail)" in front
        // of its title, as BroadcastReceiverApi9 does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // dirPath and filename are joined with "/" into the full destination path.
                final String shown = download(link, dirPath + "/" + filename) ? title : "(fail)" + title;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.msg_download_finished) + ":\n" + shown);
                        showNotification(MediaActivity.this, shown);
                    }
                });
            }
        }).start();

    }

    /**
     * Streams the response body of url into the file named filename, creating or truncating it.
     * Any exception is caught and printed, and false is returned.
     */
    public static boolean download(String url, String filename) {

        try {
            // The body stream is opened before the inner try, so if the output file cannot be
            // created, the finally block still closes it.
            InputStream is = OkUtils.httpGetResponse(url).body().byteStream();
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(filename);
                ByteStreams.copy(is, os);
            } finally {
                // Both streams are closed, even when the copy throws.
                Closeables.closeQuietly(os);
                Closeables.closeQuietly(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Posts a completion notification whose tap opens TabBrowserActivity with force_tab_download
     * set. The id is text.hashCode(), so a second notification with the same text replaces the
     * first, while different titles each get their own entry.
     */
    public static void showNotification(Context context, String text) {
        int iconId;
        // In AmznHelper mode the icon is ipod_blue for the free version and ipod otherwise;
        // outside that mode it is ipod_black.
        if (AmznHelper.isAmazonMode(context)) {
            iconId = AmznHelper.isAmazonFreeVersion(context) ? R.drawable.ipod_blue : R.drawable.ipod;
        } else {
            iconId = R.drawable.ipod_black;
        }
        Intent intent = new Intent(context, TabBrowserActivity.class);
        intent.putExtra("force_tab_download", true);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder b = Utils.getNotificationCompatBuilder(context, "updates_dl", "Download Status", true);
        b.setContentIntent(contentIntent)
                .setSmallIcon(iconId)
                .setContentTitle(context.getString(R.string.msg_download_finished))
                .setContentText(text)
        ;
        Notification notification = b.build();
        // Tapping dismisses it, and it plays the default sound.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;
        NotificationManagerCompat.from(context).notify(text.hashCode(), notification);
    }

    /**
     * Called only from onProgressUpdate, which runs on the UI thread.
     */
    private synchronized void addMediaItem(MediaItem item) {
        mAdapter.add(item);
    }



    /**
     * Each call builds a new Feeder and makes it the current one before starting it.
     */
    private void loadPage() {
        mFeeder = new Feeder();
        mFeeder.execute();
    }
    /**
     * Toggled by Feeder in onPreExecute and onPostExecute; INVISIBLE keeps the bar's space in the
     * layout.
     */
    private void setLoading(boolean loading) {
        findViewById(R.id.progressBarLoad).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Month/day/four-digit year in the default locale and time zone. A fresh formatter per call
     * keeps this usable from the Feeder thread, because a SimpleDateFormat instance is not
     * thread-safe.
     */
    public static String getFormattedDate(Date date) {
        String dateFmt = new SimpleDateFormat("MM/dd/yyyy").format(date);
        return dateFmt;
    }

    public static String stripHtml(String htmlDesc) {
        // Both branches give the legacy HTML conversion: the two-argument form exists only from
        // Android N, so older releases use the one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlDesc, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(htmlDesc).toString();
        }
    }

    public static String getIdFromCollectionUrl(String collectionUrl) {
        // The id is the part after the last "/id" of the URL without its query string.
        String shortUrl = collectionUrl.replaceAll("\\?.*", "");
        String id = "";
        if (shortUrl.contains("/id")) {
            String [] pieces = shortUrl.split("/id");
            id = pieces[pieces.length-1];
            Log.d("@@@", "id: " + id);
        }
        return id;
    }
    
    /**
     * The key under which getFeedUrlFromId caches a feed URL; id 42 maps to "feedUrl-42".
     */
    public static String getFeedUrlCacheKey(String trackId) {
        return "feedUrl-" + trackId;
    }
    
    /**
     * Resolves a collection id to its feed URL through the iTunes lookup endpoint and caches the
     * answer in default SharedPreferences. An empty cached value counts as a miss. Any failure
     * (network, bad JSON, no results, no feedUrl) is printed and null is returned, and Feeder then
     * uses that null as its path.
     */
    private static String getFeedUrlFromId(Context context, String id) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getFeedUrlCacheKey(id);
        String cachedFeedUrl = prefs.getString(key, "");
        if (cachedFeedUrl.length() > 0) {
            Log.d("@@@", "found cache for id " + id + ": " + cachedFeedUrl);
            return cachedFeedUrl;
        }
        Log.d("@@@", "need lookup; no cache for id " + id);

        String url = null;
        String content = null;
        try {
            String strUrl = "https://itunes.apple.com/lookup?id=" + id;
            content = OkUtils.httpGet(strUrl);
            Log.d("@@@", "MediaActivity: httpGet() done for lookup.");


            JSONObject json = new JSONObject(content);
            JSONArray jresults = json.getJSONArray("results");
            // Only the first result is used; an empty results array throws and ends in null.
            JSONObject jresult = jresults.getJSONObject(0);
            url = jresult.getString("feedUrl");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, url);
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Runs one load in the background: it resolves the link, fetches it, parses it according to
     * mType and publishes each MediaItem as soon as it is parsed. doInBackground returns null on
     * success or an "Error|path|stack trace" string for onPostExecute to show.
     */
    private class Feeder extends ValbetorAsyncTask<String, MediaItem, String> {
        @Override
        protected String doInBackground(String[] params) {

            String path = mLink;
            Log.d("@@@", "orig path: " + path);
            // YouTube links are templates, completed from the saved spinner choices.
            if (mType.equals(ID_TYPE_YOUTUBE)) {
                path = resolveYoutubePath(path);
            }

            // Only https links on these two hosts that contain "/id" go through the lookup; any
            // other link is fetched directly as the feed.
            if (
                    (path.startsWith("https://itunes.apple.com/")
                            || path.startsWith("https://podcasts.apple.com/"))
                            && path.contains("/id")
            ) {
                Log.d("@@@", "feedUrl resolution needed for path: " + path);
                path = MediaActivity.getFeedUrlFromId(MediaActivity.this, getIdFromCollectionUrl(path));
                Log.d("@@@", "resolved path: " + path);
            } else {
                Log.d("@@@", "detected as feedUrl for path: " + path);
            }

            String content = null;
            try {
                content = OkUtils.httpGet(path);
                Log.d("@@@", "MediaActivity: httpGet() done for body.");
            } catch (Exception e) {
                e.printStackTrace();
                return "Error|" + path + "|" + Log.getStackTraceString(e);
            }

            Log.d("@@@", "mType: " + mType);

            // Each parser runs on this background thread and hands items over with
            // publishProgress. parseFeed prints its own exceptions, so a broken feed yields fewer
            // rows or none, with no toast.
            if(mType.equals(ID_TYPE_ITUNES)){
                parseFeed(content);
            } else if (mType.equals(ID_TYPE_BADGEEK)){
                parseBadgeekRss(Jsoup.parse(content));
            } else if(mType.equals(ID_TYPE_YOUTUBE)){
                try {
                    parseYoutubeJson(new JSONObject(content));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "Error|" + path + "|" + Log.getStackTraceString(e);
                }
            } else {
                throw new IllegalArgumentException("Unknown type: " + mType);
            }
            return null;
        }

        /**
         * Puts the mode name in place of "XXX" and appends the time and a result count. Example:
         * mode 2 and time 1 give "most_viewed" and the suffix "&time=this_week&max-results=50". An
         * index outside the listed values yields an empty parameter.
         */
        private String resolveYoutubePath(String path) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MediaActivity.this);

            int mode = prefs.getInt(KEY_PREF_SPINNER_YOUTUBE_MODE_INDEX, 0);
            int time = prefs.getInt(KEY_PREF_SPINNER_YOUTUBE_TIME_INDEX, 0);
            
            String modeParam = mode == 4 ? "top_rated" :
                    mode == 3 ? "top_favorites" :
                            mode == 2 ? "most_viewed" :
                                    mode == 1 ? "most_discussed" :
                                            mode == 0 ? "most_popular" : "";

            String timeParam = time == 3 ? "all_time" :
                    time == 2 ? "this_month" :
                            time == 1 ? "this_week" :
                                    time == 0 ? "today" : "";

            path = path.replace("XXX", modeParam);
            path += "&time=" + timeParam;
            path += "&max-results=50";

            return path;
        }

        /**
         * Expects data.items[] entries with an id and a title; each becomes an embedded video
         * whose link is the embed page for that id. A JSON error stops the loop, but items already
         * published stay in the list.
         */
        private void parseYoutubeJson(JSONObject json) {

            try {
                JSONObject data = json.getJSONObject("data");
                JSONArray items = data.getJSONArray("items");
                for(int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    String id = item.getString("id");
                    String title = item.getString("title");
                    String link = "http://www.youtube.com/embed/" + id;
                    MediaItem mitem = new MediaItem(null, title, "detail", link, null, true, true, -1);
                    publishProgress(mitem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException ae) {
                ae.printStackTrace();
            }
        }

        /**
         * Reads RSS with jsoup's HTML parser; an item is skipped unless it has exactly one title
         * and exactly one enclosure.
         */
        private void parseBadgeekRss(Document doc) {

            Elements eitems = doc.select("item");
            Log.d("@@@", "# of items: " + eitems.size());

            for (Element e: eitems) {
                Elements etitles = e.select("title");
                if (etitles.size() != 1) {
                    Log.d("@@@", "# of <title> is not 1; skpping");
                    continue;
                }
                String title = etitles.get(0).text();

                Elements eenclosures = e.select("enclosure");
                if (eenclosures.size() != 1) {
                    Log.d("@@@", "# of <enclosure> is not 1; skpping");
                    continue;
                }
                Element eenclosure = eenclosures.get(0);
                String link = eenclosure.attr("url");
                // Examples: a ".mp3" link is audio; a link ending in "mp4" or "m4v" is a direct
                // video; anything else, such as ".flv", counts as an embedded video. bEmbeded is
                // also true for mp3 links but only matters for videos.
                boolean bVideo = !link.endsWith(".mp3");
                boolean bEmbeded = !(link.endsWith("m4v") || link.endsWith("mp4"));
                MediaItem mitem = new MediaItem(null, title, "detail", link, null, bVideo, bEmbeded, -1);
                publishProgress(mitem);
            }
        }


        /**
         * Scans table rows inside div#cadreclassic. A row needs exactly two cells: the first gives
         * the title, and the second must hold exactly one flashvars param, whose value becomes the
         * link. These items are audio and not embedded.
         */
        private void parseBadgeekHtml(Document doc) {

            Elements elts = doc.select("div#cadreclassic");
            for(Element divelt : elts) {
                Elements eltTrs = divelt.select("tr");
                for (Element eltTr: eltTrs) {
                    Elements eltTds = eltTr.select("td");
                    if (eltTds.size() != 2) {
                        Log.d("@@@", "# of td's is not 2; skpping");
                        continue;
                    }
                    String title = eltTds.get(0).text();
                    Log.d("@@@", "title: " + title);

                    Elements eltParams = eltTds.get(1).select("param[name=flashvars]");
                    if (eltParams.size() != 1) {
                        Log.d("@@@", "# of param's is not 1; skipping");
                        continue;
                    }
                    String link = eltParams.get(0).attr("value");
                    Log.d("@@@", "link: " + link);

                    MediaItem mitem = new MediaItem(null, title, "detail", link, null, false, false, -1);
                    publishProgress(mitem);
                }
            }
        }

        /**
         * Parses RSS or Atom with ROME. The detail line is the formatted publish date, when
         * present, followed by the description with its HTML removed, so "<p>Hi</p>" becomes "Hi"
         * after the date. Entries without an enclosure produce no row. Any exception stops parsing
         * but keeps the rows already published.
         */
        private void parseFeed(String content) {
            try {
                SyndFeedInput input = new SyndFeedInput();
                SyndFeed feed = null;
                StringReader sr = new StringReader(content);
                feed = input.build(sr);

                Log.d("@@@", "feed title: " + feed.getTitle());

                for (SyndEntry entry: feed.getEntries()) {

                    String title = entry.getTitle();

                    Date dateObj = entry.getPublishedDate();
                    String dateFmt = "";
                    if (dateObj != null) {
                        dateFmt = getFormattedDate(dateObj);

                    }
                    String desc = entry.getDescription() != null ? entry.getDescription().getValue() : "";

                    desc = stripHtml(desc);

                    if (dateFmt.length() > 0) {
                        desc = dateFmt + " " + desc;
                    }

                    for (SyndEnclosure se: entry.getEnclosures()) {
                        String link = se.getUrl();
                        String mime = se.getType();
                        // An enclosure without a type counts as audio.
                        boolean isVideo = mime != null && mime.startsWith("video/");
                        MediaItem mitem = new MediaItem(null, title, desc, link,null, isVideo, false, -1);
                        // The date is stored on the item too, because doContextDownload puts it
                        // into the download title.
                        mitem.dateFmt = dateFmt;
                        publishProgress(mitem);
                        // send this link (only first), done!
                        break;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Reads episode rows from an HTML track list, taking the video preview URL when present
         * and the audio one otherwise; spaces in the link are encoded as %20.
         */
        private void parseItunes(Document doc) {

            Elements eltTrs = doc.select("div.tracklist-content-box tr.podcast-episode");
            for (Element eltTr: eltTrs) {
                String link = eltTr.attr("video-preview-url");
                boolean isVideo = !link.equals("");
                if (!isVideo) {
                    link = eltTr.attr("audio-preview-url");
                }
                if (!link.startsWith("http://"))
                    Log.d("@@@", "Relative link found: " + link);
                link = link.replace(" ", "%20");

                // The badge, price and view-in cells are removed before the row text is read, so
                // the title is what remains; this changes the parsed document itself.
                Elements elOnlyBadges = eltTr.select("span.badges");
                elOnlyBadges.remove();
                Elements elOnlyPrice = eltTr.select("td.price");
                elOnlyPrice.remove();
                Elements elOnlyViewIn = eltTr.select("td.view-in-itunes");
                elOnlyViewIn.remove();

                String title = eltTr.text();

                MediaItem mitem = new MediaItem(null, title, "detail", link,null, isVideo, false, -1);
                publishProgress(mitem);
            }
        }

        @Override
        protected void onProgressUpdate(MediaItem... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call passes exactly one item. Items of a load that a newer
            // one replaced are dropped.
            if (this == mFeeder) addMediaItem(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            setLoading(false);
            if (s != null) {
                showToast(s);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }
    }

    /**
     * Handles the DownloadManager broadcasts registered in onCreate. On completion it looks up the
     * download, copies the file from its --tmp name to the final name and removes the manager
     * entry, then shows a toast and a notification, with "(fail)" before the title for a failed
     * status.
     */
    private class BroadcastReceiverApi9 extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                Log.d("@@@", "onReceive(): warning: action is null");
            } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Log.d("@@@", "ACTION_DOWNLOAD_COMPLETE: id: " + id);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);

                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Cursor cursor = manager.query(query);

                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Log.d("@@@", "uri: " + localUri);
                    String fromPath = localUri.replace("file://", "");
                    String toPath = fromPath.replace("--tmp", "");
                    File fromFile = new File(fromPath);
                    File toFile = new File(toPath);
                    try {
                        // remove() (below) would likely delete tmp file, so move off first
                        Log.d("@@@", "com.google.common.io.Files.copy(): starting");
                        Files.copy(fromFile, toFile);
                        Log.d("@@@", "com.google.common.io.Files.copy(): returned");
                    } catch (IOException e) {
                        Log.d("@@@", "com.google.common.io.Files.copy(): failed");
                        e.printStackTrace();
                    }

                    Log.d("@@@", "removing DM item id: " + id);
                    manager.remove(id);
                    // The copy above runs before this check, whatever the status; the status only
                    // changes the title that is shown.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // nothing
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        title = "(fail)" + title;
                    } else {
                        Log.d("@@@", "onReceive(): warning unexpected stat: " + status);
                    }
                    showToast(getString(R.string.msg_download_finished) + ":\n" + title);
                    showNotification(MediaActivity.this, title);

                } else {
                    Log.d("@@@", "onReceive(): warning: cursor: " + cursor);
                    Log.d("@@@", "onReceive(): warning: cursor failed");
                }
                // The cursor is closed on both branches.
                if (cursor != null) cursor.close();

            } else if (action.equals(DownloadManager.ACTION_VIEW_DOWNLOADS)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Log.d("@@@", "ACTION_VIEW_DOWNLOADS: id: " + id);

            } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Log.d("@@@", "ACTION_NOTIFICATION_CLICKED: id: " + id);
            }

        }
    }
}
