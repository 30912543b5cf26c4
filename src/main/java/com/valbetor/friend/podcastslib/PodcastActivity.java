/*
 * Shows a list of podcast entries loaded from one source, described by the launching intent's
 * extras: a link pattern, a source type, a CSS selector and a parser name. onCreate copies the
 * extras into fields, builds the title bar, starts a Feeder task for page 1, and sets up the list
 * and its context menu. Feeder fetches the page in the background and picks a parser by type. Each
 * parsed PodcastItem is published on its own and appended to the shared PodcastItemAdapter, while
 * the progress bar is shown and hidden around the task. Tapping a row or choosing Open starts
 * MediaActivity; the other context actions bookmark, share or copy the link.
 */
package com.valbetor.friend.podcastslib;

import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetor.friend.podcastslib.data.PodcastItem;
import com.valbetor.friendlib.ValbetorAsyncTask;
import com.valbetor.friendlib.http.OkUtils;
import com.valbetor.friendlib.ui.AmznHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PodcastActivity extends DefaultFragmentActivity {

	/**
	 * Keys of the intent extras that loadData reads; the value under ID_ARG_LINK is a
	 * String.format pattern that receives the page number.
	 */
	public static final String ID_ARG_TITLE = "podcast-activity-title";
	public static final String ID_ARG_LINK = "podcast-activity-link";
	public static final String ID_ARG_TYPE = "podcast-activity-type";
	public static final String ID_ARG_SELECTOR = "podcast-activity-selector";
	public static final String ID_ARG_PARSER = "podcast-activity-parser";
	
	/* type */
	public static final String ID_TYPE_RSS = "rss";
	/**
	 * Feeder matches these type values, together with ID_TYPE_RSS above, ignoring case, and throws
	 * IllegalArgumentException for any other value.
	 */
	public static final String ID_TYPE_HTML = "html";
	public static final String ID_TYPE_ITUNES_TOP = "itunes-podcast-top";
	public static final String ID_TYPE_ITUNES_SEARCH = "itunes-podcast-search";
	public static final String ID_TYPE_BADGEEK = "badgeek";
	
	/* context menu item */
	private final static int ID_ITEM_CONTEXT_OPEN = 0;
	/**
	 * Menu item ids 0 to 3, added in installContent and dispatched in onContextItemSelected.
	 */
	private final static int ID_ITEM_CONTEXT_BOOKMARK = ID_ITEM_CONTEXT_OPEN + 1;
	private final static int ID_ITEM_CONTEXT_SHARE = ID_ITEM_CONTEXT_OPEN + 2;
	private final static int ID_ITEM_CONTEXT_COPY_LINK = ID_ITEM_CONTEXT_OPEN + 3;

	private String mTitle;
	private String mLink;
	private String mType;
	private String mSelector;
	private String mParser;
	
	private int totalPage = 1, currentPage = 10;
	
	private PodcastItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// loadData must come first because the title bar reads mTitle and mType and loadPage
		// formats mLink; initCustomTitlebar sets the content view that holds the progress bar and
		// the list.
		loadData();
		initCustomTitlebar();
		loadPage(1);
		installAdsForHD();
		installContent();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		final PodcastItem item = adapter.getItem(position);
		onItemClick(item);
	}
	
	private void onItemClick(final PodcastItem item) {
		Intent i = new Intent(PodcastActivity.this, MediaActivity.class);
		final String title = item.title;
		final String link = item.link;
		// MediaActivity always receives type "itunes", whatever source type this activity was
		// opened with.
		i.putExtra("media-site-title", title);
		i.putExtra("media-site-link", link);
		i.putExtra("media-site-type", "itunes");
		startActivity(i);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		PodcastItem itemSelected = (PodcastItem) getListAdapter().getItem(info.position);

		switch (item.getItemId()) {
		case ID_ITEM_CONTEXT_OPEN:
			onItemClick(itemSelected);
			break;
		case ID_ITEM_CONTEXT_BOOKMARK:
			// The row's star button is passed so that its icon and tag change together with the
			// database.
			doContextBookmark(itemSelected, (ImageButton) ((ViewGroup) info.targetView)
					.findViewById(R.id.imageButtonInternet));
			break;
		case ID_ITEM_CONTEXT_SHARE:
			doContextShare(itemSelected);
			break;
		case ID_ITEM_CONTEXT_COPY_LINK:
			doContextCopyLink(itemSelected);
			break;
		default:
			// Only the four ids added in installContent are expected here.
			throw new IllegalStateException();
		}

		return super.onContextItemSelected(item);
	}
	
	private void doContextBookmark(PodcastItem item, ImageButton toImageButton) {
		// The current state is read from the database, not from the button tag, and the opposite
		// action is applied.
		final boolean bookmarked = BookmarkDbAdapter.isBookmarked(
				PodcastActivity.this, item.link);
		if (bookmarked) { // then cancel
			adapter.toggleBookmark(false, item.title, item.link);
			if (toImageButton != null) {
				toImageButton.setImageResource(R.drawable.star_gray);
				// Tags follow PodcastItemAdapter's rule, 0 for not bookmarked and 1 for
				// bookmarked; a null button only skips the view update.
				toImageButton.setTag(0);
			}
		} else { // add
			adapter.toggleBookmark(true, item.title, item.link);
			if (toImageButton != null) {
				toImageButton.setImageResource(R.drawable.star_full);
				toImageButton.setTag(1);
			}
		}
	}
	
	private void doContextShare(PodcastItem item) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		final String title = item.title;
		final String link = item.link;
		// The shared text is the title, a newline, then the link.
		sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + link);
		startActivity(Intent.createChooser(sendIntent, "Share"));
	}
	
	private void doContextCopyLink(PodcastItem item) {
		final String link = item.link;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(link);
		showToastShort(link);
	}
	
	private void loadData() {
		// Bundle.getString gives null for a key that is absent, so any missing argument leaves its
		// field null.
		mTitle = getIntent().getExtras().getString(ID_ARG_TITLE);
		mLink = getIntent().getExtras().getString(ID_ARG_LINK);
		mType = getIntent().getExtras().getString(ID_ARG_TYPE);
		mSelector = getIntent().getExtras().getString(ID_ARG_SELECTOR);
		mParser = getIntent().getExtras().getString(ID_ARG_PARSER);
	}
	
	private void initCustomTitlebar() {
		// requestWindowFeature has to run before setContentView, and the custom title layout is
		// applied right after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.newsfeed);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		final TextView tvTitle = (TextView) findViewById(R.id.textViewTitle);
		tvTitle.setText(mTitle);
		tvTitle.setTextSize(18.0f);
		
		if (AmznHelper.isAmazonMode(this)) {
			findViewById(R.id.titlebar).setBackgroundResource(R.drawable.bg_grad_orange);
		}
		
		final ImageView ivIcon = (ImageView) findViewById(R.id.titlebar_icon);
		int resId = R.drawable.wireless;
		// The match is case-sensitive: only ID_TYPE_ITUNES_SEARCH gets the search icon, and every
		// other type, the top list included, keeps the wireless icon.
		if (mType.equals(ID_TYPE_ITUNES_SEARCH)) {
			resId = R.drawable.syssearch;
		} else if (mType.equals(ID_TYPE_ITUNES_TOP)) {
			resId = R.drawable.wireless;
		}
		ivIcon.setImageResource(resId);
	}
	
	private void installContent() {
		getListView().setOnCreateContextMenuListener(
				new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						// The header title is the row's visible headline, and the icon shows
						// whether that item's link is bookmarked at this moment.
						menu.setHeaderTitle(((TextView) ((ViewGroup) info.targetView)
													.findViewById(R.id.textViewHeadline))
											.getText());
						
			            PodcastItem item = (PodcastItem) getListAdapter().getItem(info.position);
			            
			            final boolean bookmarked = BookmarkDbAdapter.isBookmarked(
	                            PodcastActivity.this, item.link);
	                    if (bookmarked) {
	                        menu.setHeaderIcon(R.drawable.star_full);
	                    } else {
	                        menu.setHeaderIcon(R.drawable.star_gray);
	                    }

						menu.add(0, ID_ITEM_CONTEXT_OPEN, 0, getString(R.string.context_open));
						menu.add(0, ID_ITEM_CONTEXT_BOOKMARK, 0, getString(R.string.context_bookmark));
						
						// Share and copy-link entries are left out when AmznHelper.isAmazonMode is
						// true, so only open and bookmark can be chosen then.
						if (!AmznHelper.isAmazonMode(PodcastActivity.this)) {
							menu.add(0, ID_ITEM_CONTEXT_SHARE, 0, getString(R.string.context_share));
							menu.add(0, ID_ITEM_CONTEXT_COPY_LINK, 0,  getString(R.string.context_copy_link));
						}
					}
				});
		
		// The list starts empty, and Feeder appends rows through addPodcastItem as it parses.
		adapter = new PodcastItemAdapter(PodcastActivity.this, R.layout.podcast_item, R.id.textViewHeadline, new ArrayList<PodcastItem>());
		setListAdapter(adapter);
	}

	/**
	 * Synchronized on the activity, so appends go through one at a time.
	 */
	private synchronized void addPodcastItem(PodcastItem pi) {
		adapter.add(pi);
	}
	
	private void loadPage(int page) {
		// get link
		final String pageLink = String.format(mLink, page);
		// The argument order must match what doInBackground unpacks: link, type, selector, parser.
		new Feeder().execute(pageLink, mType, mSelector, mParser);
	}
	
	private void setLoading(boolean loading) {
		View pb = findViewById(R.id.progressBarLoad);
		pb.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The result is null on success, or an error message that onPostExecute shows as a toast;
	 * parsed items reach the list one per progress update.
	 */
	private class Feeder extends ValbetorAsyncTask<String, PodcastItem, String> {
		@Override
		protected String doInBackground(String... args) {
			String pageLink = args[0];
			String type = args[1];
			String selector = args[2];
			String parser = args[3];
			
			Log.d("URL", pageLink + " ");
			String ret = "";
			for (int i=0; i<2; i++) {
				// A fetch failure returns the error message at once, and no parser runs.
				if (!pageLink.startsWith("OVERRIDE")) {
					try {
						ret = OkUtils.httpGet(pageLink);
						Log.d("@@@", "PodcastActivity: httpGet() done.");
						break;
					} catch (Exception e) {
						e.printStackTrace();
						return "Error : Unknown Error";
					}
				} else {
					// "OVERRIDE<title>|<link>" builds a single anchor instead of fetching
					String tmp = pageLink.replace("OVERRIDE", "");
					// Trace: "OVERRIDEShow|ep.mp3" becomes "Show|ep.mp3", and then the anchor with
					// href "ep.mp3" and text "Show". Jsoup wraps it in a full HTML document that
					// the selector-based parsers can match. The title cannot contain "|".
					String title = tmp.split("\\|")[0];
					String link = tmp.split("\\|")[1];
					String tmp2 = "<a href=\"" + link + "\">" + title + "</a>";
					final Document doc = Jsoup.parse(tmp2);
					ret = doc.html();
					break;
				}
			}

			// ID_TYPE_ITUNES_TOP pages go through the same selector-based parseHTML as
			// ID_TYPE_HTML.
			if (type.equalsIgnoreCase(ID_TYPE_RSS)) {
				final Document doc = Jsoup.parse(ret);
				parseRSS(doc);
			} else if (type.equalsIgnoreCase(ID_TYPE_BADGEEK)) {
				final Document doc = Jsoup.parse(ret);
				parseBadgeek(doc, selector);
			} else if (type.equalsIgnoreCase(ID_TYPE_HTML)) {
				final Document doc = Jsoup.parse(ret);
				parseHTML(doc, selector);
			} else if (type.equalsIgnoreCase(ID_TYPE_ITUNES_SEARCH)) {
				try {
					// Malformed JSON returns the error message, while JSON errors inside the
					// parser are only logged.
					final JSONObject json = new JSONObject(ret);
					parseItunesPodcastSearchJson(json);
				} catch (JSONException e) {
					e.printStackTrace();
					return "Error : Unknown Error";
				}
			} else if (type.equalsIgnoreCase(ID_TYPE_ITUNES_TOP)) {
				final Document doc = Jsoup.parse(ret);
				parseHTML(doc, selector);
			} else {
				throw new IllegalArgumentException("Unknown type: " + type);
			}
			
			return null;
		}
		
		private void parseItunesPodcastSearchJson(JSONObject json) {
			try {
	            // A missing "results" array, or a JSONException from collectionName or
	            // collectionViewUrl, ends the loop; items already published stay in the list.
	            JSONArray jsonResult = json.getJSONArray("results");
	            for (int i=0; i<jsonResult.length(); i++) {
	            	final JSONObject jo = jsonResult.getJSONObject(i);
	            	final String name = jo.getString("collectionName");
	            	
	            	// check feed
	            	try {
	            		// Only the presence of feedUrl is checked; entries without it are skipped,
	            		// and its value is not used.
	            		jo.getString("feedUrl");
	            	} catch (JSONException e) {
	            		// ignore this
	            		continue;
	            	}
	            	
	            	// use collectionViewUrl
	        		final String itunesFeedUrl = jo.getString("collectionViewUrl").replaceAll("\\?.*", "");
	            	
	            	// The query string is cut from collectionViewUrl, so "podcast/id42?uo=4"
	            	// becomes "podcast/id42"; "detail" fills the slot where parseRSS passes the
	            	// description.
	            	PodcastItem pi = new PodcastItem(null, name, "detail", itunesFeedUrl, null, -1);
	            	publishProgress(pi);
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		private void parseHTML(Document doc, String selector) {
			Elements es = doc.select(selector);
			// Keys are the hrefs seen so far: the first anchor with a given href wins, and later
			// duplicates, repeated empty hrefs included, are dropped.
			Map<String, String> uniq = new HashMap<String, String>();
			for (Element e : es) {
				String link = e.attr("href");
				String title = e.text();
				// Relative links are only logged and are kept as they are.
				if (!link.startsWith("http://") && !link.startsWith("https://")) {
					Log.d("debug", "Relative link found: " + link);
				}
				if (!uniq.containsKey(link)) {
					uniq.put(link, "1");
					PodcastItem pi = new PodcastItem(null, title, "detail", link, null, -1);
					publishProgress(pi);
				}
			}
		}
		
		private void parseBadgeek(Document doc, String selector) {
			Elements es = doc.select(selector);
			for (Element e : es) {
				String link = e.attr("href");
				if (!link.startsWith("http://") && !link.startsWith("https://")) {
					Log.d("debug", "Relative link found: " + link);
				}
				final String badgeekTitle = e.attr("title");
				// http://www.badgeek.fr/emissions-c20-technologie.html  ===>
				// http://www.badgeek.fr/rssemissions.php?idcate=20
				// c20 ---> 20
				final String idcate = link.split("-c")[1].replace(".html", "").split("-")[0];
				// Trace: "emissions-c20-technologie.html" splits on "-c" into "emissions" and
				// "20-technologie.html"; dropping ".html" and cutting at the first "-" leaves
				// "20". The href must contain "-c" followed by the id. Unlike parseHTML,
				// duplicates are kept, and the title comes from the title attribute.
				link = "http://www.badgeek.fr/rssemissions.php?idcate=" + idcate;
				PodcastItem pi = new PodcastItem(null, badgeekTitle, "detail", link, null, -1);
				publishProgress(pi);
			}
		}
		
		private void parseRSS(Document doc) {
			Elements es = doc.select("item");
			// Title, description and the other child tags are removed first. The HTML parser
			// closes <link> at once, so the link is the item's own text, outside any child tag.
			for (Element e : es) {
				String title = e.getElementsByTag("title").remove().text();
				String desc = e.getElementsByTag("description").remove().text();
				e.getElementsByTag("pubDate").remove();
				e.getElementsByTag("enclosure").remove();
				e.getElementsByTag("guid").remove();
				// trim drops the whitespace left around the removed child tags.
				String link = e.ownText().trim();
				
				// remove unwanted CDATA tag
				title = title.replace("<![CDATA[", "").replace("]]>", "");
				desc = desc.replace("<![CDATA[", "").replace("]]>", "");
				link = link.replace("<![CDATA[", "").replace("]]>", "");
				PodcastItem pi = new PodcastItem(null, title, desc, link, null, -1);
				publishProgress(pi);
			}			
		}
		
		@Override
		protected void onProgressUpdate(PodcastItem... items) {
			super.onProgressUpdate(items);
			// Each publishProgress call passes exactly one item, so only items[0] is read.
			addPodcastItem(items[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setLoading(false);
			// null means success; otherwise the returned error text is shown.
			if (result != null) {
				showToast(result);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}
	}
}
