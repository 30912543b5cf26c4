/*
 * Shows one article in a WebView, either as HTML trimmed by a named parser's select and remove
 * rules or, in failsafe mode, by loading the link directly. onCreate reads title, link and parser
 * id from the intent, picks a layout with scroll buttons for parse_tch_thread, and starts Feeder,
 * whose doInBackground fetches and parses and whose onPostExecute loads the result and keeps it in
 * mContent. The WebViewClient counts followed links in mLinkDepth, so BACK steps back through them
 * and reloads mContent at the top level. createLinkActionDialog offers share, copy and open
 * actions backed by this activity.
 */
package com.valbetor.friendlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valbetor.friendlib.dialog.LinkActionDialogFragment;
import com.valbetor.friendlib.http.ValbetorHttpClient;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseReaderActivity extends DefaultFragmentActivity {
	public static final String KEY_ITEM_TITLE  = "key_item_title";
	public static final String KEY_ITEM_LINK   = "key_item_link";
	public static final String KEY_ITEM_PARSER = "key_item_parser";
	public static final String DEFAULT_PARSER_NAME = "default";

	// number of links followed inside the webview, so that BACK can walk back through them.
	private int mLinkDepth = 0;

	private WebView webViewArticle;
	private String mItemTitle;
	private String mItemLink;
	private String mItemParser;
	private boolean mUseButtons;	
	
	/**
	 * The HTML last shown, or the link itself in failsafe mode; BACK reloads it when returning to
	 * the top level.
	 */
	private String mContent = "";
	
	protected String getItemTitle() { return mItemTitle; }
	protected String getItemLink()  { return mItemLink; }
	protected String getItemParser() { return mItemParser; }
	
	/**
	 * Copied from Feeder's flag in onPostExecute; when true, BACK at the top level relies on
	 * goBack alone, because mContent then holds a URL, not HTML.
	 */
	private boolean mIsFailsafeMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();		
		
		mItemTitle  = bundle.getString(KEY_ITEM_TITLE);
		mItemLink   = bundle.getString(KEY_ITEM_LINK);
		mItemParser = bundle.getString(KEY_ITEM_PARSER);
		
		// From here on mItemParser is never null, which Feeder's doInBackground relies on.
		if (mItemParser == null) {
            Log.d("@@@", "BaseReaderActivity.parse(): warning: parserId == null.  Using default");
            mItemParser = DEFAULT_PARSER_NAME; // avoid null pointer exception
        }		
		
		// tch threads get the scroll buttons
		mUseButtons = mItemParser.equals("parse_tch_thread");
		
		// must be before initReaderPane()
		super.onCreate(savedInstanceState);
		
		// initFrame reads mUseButtons to choose the layout, which is why the flag is set before
		// super.onCreate; the views looked up from here on must exist in that layout.
		initReaderPane();
		
		if (mUseButtons) {
			initReaderButtons();
		}
		
		new Feeder().execute(mItemLink, mItemParser);

		configTitleText(mItemTitle, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialogFragment(new LinkActionDialogFragment(), "fg_link_action");
			}			
		});
	}
	
	@Override
	protected void configTitleText(String title, View.OnClickListener listener) {
		super.configTitleText(title, listener);
		
    	TextView titleText = (TextView) findViewById(R.id.textViewTitle);
    	
    	titleText.setTextSize(18);
    	
    	titleText.setPadding(5, 0, 0, 0);		
	}
	
	@Override
	protected void initFrame() {
		DefaultFragmentActivity.initFrame(
				this,
				mUseButtons ? R.layout.flib_reader_activity_with_buttons : R.layout.flib_reader_activity,
				R.layout.flib_titlebar
				);
	}	
	
	/**
	 * Static, so a dialog fragment can build it from a Context, which must be a BaseReaderActivity
	 * because each item casts it. Item order fixes the action: 0 share, 1 copy, 2 open; any other
	 * index throws IllegalStateException.
	 */
	public static Dialog createLinkActionDialog(final Context context) {
		CharSequence cs[] = new CharSequence[] {
				context.getString(R.string.flib_dialog_link_action_share),
				context.getString(R.string.flib_dialog_link_action_copy),
				context.getString(R.string.flib_dialog_link_action_open)
				};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(context.getString(R.string.flib_dialog_link_action_title));
		
		builder.setItems(cs, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: 
					((BaseReaderActivity) context).doShareLink();
					break;
				case 1: 
					((BaseReaderActivity) context).doCopyLink();
					break;
				case 2: 
					((BaseReaderActivity) context).doOpenLink();
					break;
				default:
					throw new IllegalStateException();
				}
				
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(context.getString(R.string.flib_dialog_link_action_negative), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
	
	/**
	 * Sends title and link as plain text through a chooser: for title T and link L the text is T,
	 * a newline, then L.
	 */
	private void doShareLink() {
		Intent intent = new Intent();
		
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String text = mItemTitle + "\n" + mItemLink;
		
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		startActivity(Intent.createChooser(intent, getString(R.string.flib_dialog_link_action_share)));		
	}
	
	private void doCopyLink() {
		ClipboardManager clipMan;
		String link = mItemLink;
		
		clipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		
		clipMan.setText(link);
		
        Toast.makeText(this, link, Toast.LENGTH_SHORT).show();
	}
	
	private void doOpenLink() {
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mItemLink)));
	}
	
    private void initReaderPane() {
        webViewArticle = (WebView) findViewById(R.id.webViewReaderArticle);
        
        webViewArticle.setWebViewClient(new WebViewClient() {
       		View progress = findViewById(R.id.progressBarLoad);

    		@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			// Every navigation is loaded into this same WebView. URLs containing any of these
    			// host substrings are loaded without raising mLinkDepth; all others add one, which
    			// BACK later undoes.
    			if (url.contains("rd.yahoo.co.jp") ||
    				url.contains("rdsig.yahoo.co.jp") ||	    				
    				url.contains("headlines.yahoo.co.jp") ||
    				url.contains("baseball.yahoo.co.jp") ||
    				url.contains("soccer.yahoo.co.jp") ||
    				url.contains("m.sports.yahoo.co.jp")) {
                    Log.d("@@@", "mLinkDepth no count with: " + url);
    			} else {
    				Log.d("@@@", "mLinkDepth++ with: " + url);
    				mLinkDepth++;
    			}

                Log.d("@@@", "shouldOverrideUrlLoading(): url: " + url);
                view.loadUrl(url);
                
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	progress.setVisibility(View.INVISIBLE);
            	super.onPageFinished(view, url);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	progress.setVisibility(View.VISIBLE);
            	super.onPageStarted(view, url, favicon);
            }
            
            @Override
            public void onLoadResource(WebView view, String url) {
            	     
            }
        });
        
        webViewArticle.getSettings().setJavaScriptEnabled(true);
    }
    
	// initial fling velocity needed to travel the given distance under the given deceleration
	private int getFlingScrollVelocity(float gravity, int height) {
		// From v² = 2gd: gravity 1000 and height 500 give sqrt(2·1000·500) = 1000; the int cast
		// drops any fraction.
		return (int) (float) (Math.sqrt(2 * gravity * (height)));
	}	
	
	// fling deceleration in pixels per second squared
	private float getGravity() {
        float density, friction;

		density = getResources().getDisplayMetrics().density;
		friction = ViewConfiguration.getScrollFriction();
		
		// density × 160 is pixels per inch and 386.0878 is standard gravity in inches per second
		// squared, so density 2 and friction 0.015 give about 1853 pixels per second squared.
		return density * 160.0f * 386.0878f * friction; // 9.80665 * 39.37
	}	    
    
    private void initReaderButtons() { // for tch thread
    	Button buttonTop = (Button) findViewById(R.id.button_top);
    	
    	buttonTop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showToastShort(getString(R.string.reader_toast_top));
				webViewArticle.scrollTo(0, 0);
			}
		});
    	
    	Button buttonBottom = (Button) findViewById(R.id.button_bottom);
    	
    	buttonBottom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showToastShort(getString(R.string.reader_toast_bottom));
				
				// Content height is unscaled, so it is multiplied by the zoom; subtracting the
				// view height puts the last screen at the bottom. With scale 2, content 1500 and
				// view 800, y = 3000 - 800 = 2200.
				float scaledHeight = webViewArticle.getScale() * webViewArticle.getContentHeight();
				
				float visibleHeight = webViewArticle.getHeight();
				
				float y = scaledHeight - visibleHeight;
				
				webViewArticle.scrollTo(0, (int) y); // scrolls to end position!
			}
			
		});
    	
    	final float gravity = getGravity();

    	Button buttonDown = (Button) findViewById(R.id.button_down);
    	
    	buttonDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is the velocity that comes to rest after about one view height, so each
				// press pages down by roughly a screen; the up button flings the same amount with
				// the sign flipped.
				int y = getFlingScrollVelocity(gravity, webViewArticle.getHeight());

				webViewArticle.flingScroll(0, y);
			}
			
		});

    	Button buttonUp = (Button) findViewById(R.id.button_up);
    	
    	buttonUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int y = getFlingScrollVelocity(gravity, webViewArticle.getHeight());

				webViewArticle.flingScroll(0, -y);
			}
			
		});    	
    }
    
    /**
     * BACK with a followed link pending undoes one step: the count drops, the WebView goes back
     * and the key is consumed. With no pending links, or for any other key, the superclass
     * decides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {                    
		// see declaration of mLinkDepth for details.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mLinkDepth > 0) {
            Log.d("@@@", "mLinkDepth-- with: [back]");
        	mLinkDepth--;
            Log.d("@@@", ".goBack(): mLinkDepth: " + mLinkDepth);        	
        	webViewArticle.goBack();

        	// back at the top level: show the original content again.
        	if (!mIsFailsafeMode && mLinkDepth <= 0) {
        		// The top-level page is rebuilt from mContent with a cleared cache and no base
        		// URL. This is skipped in failsafe mode, where mContent is only the URL that the
        		// history already holds.
        		webViewArticle.clearCache(true);
        		webViewArticle.loadDataWithBaseURL(null, mContent, "text/html", "UTF-8", null);
        	}
        	
            return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }
    }    
    
    /**
     * Returns the href of the first base element, or "" when there is none; jsoup's attr also
     * yields "" when that element has no href.
     */
    public static String getBaseHref(Document doc) {
    	String base = "";
    	
    	Elements elements = doc.select("base");
    	
    	// some sites don't have any base elements
    	if (elements.size() > 0) {
    		base = elements.first().attr("href");
    	}
    	
		return base;
    }
    
    /**
     * Joins prefix and link with one slash added only when the prefix lacks it: "a/b" + "c" and
     * "a/b/" + "c" both give "a/b/c". The link is appended as given.
     */
    private static String applyPrefixToLink(String link, String prefix) {
    	String revised_link;
    	
    	if (!prefix.startsWith("http://")) {
        	Log.d("@@@", "resolve_relative_link_generic(): WARNING: prefix not start with http://"); 		
    	}
    	
    	if (prefix.endsWith("/")) {
    		revised_link = prefix + link;
    	} else {
    		revised_link = prefix + "/" + link;
    	}
    	
    	return revised_link;
    }    
    
    // whenever a base href is found, use it; otherwise fall back to the given prefix.
    public static String resolveRelativeLinkGeneric(String link, String prefix, String base_href) {
		// base_href must not be null; an empty one means no base element was found, and the prefix
		// is used instead.
		if (base_href.equals("")) {
			Log.d("@@@", "warning: base element not found for naked URL: " + link);
		}
		
    	return applyPrefixToLink(link, !base_href.equals("") ? base_href : prefix);
    }
    
    /**
     * Returns the content unchanged for a null parser id or for any id other than the two thread
     * parsers; for those two it cleans links and wraps the page.
     */
    protected String reviseContent(String content, String parserId, String link) {
		Log.d("@@@", "BaseReaderActivity::reviseContent(): parserId: " + parserId);
		
		if (parserId == null) {
			return content;
		}

		// clean garbage content: mailto, ../ links, ime.nu etc...		
		if (parserId.equals("parse_tch_thread") ||
			parserId.equals("parse_tch_machi_thread")) {
			// mailto hrefs are dropped, "../" links are made absolute with the part of the link
			// before its first "test", and two redirector prefixes are cut out. These are regular
			// expressions, so "." matches any character. For a link of the form X + "test/...",
			// "../" becomes X.
			content = content
					.replaceAll("href=\"mailto:[^\"]+\"", "")
					.replaceAll("href=\"../", "href=\"" + link.split("test")[0])
					.replaceAll("ime.nu/", "")
					.replaceAll("jump.2ch.net/\\?", "")
					;
			// Drops the last path segment after the final slash, so ".../b/1/l50" becomes
			// ".../b/1/", while a link ending in "/" is unchanged. That labeled link is placed
			// above and below the content, followed by six line breaks.
			String waste = "<a href=\"" + link.replaceAll("\\/[^\\/]+$", "\\/") + "\">全部表示</a>";
			content = waste + "<hr>" + content + "<hr>" + waste + "<br><br><br><br><br><br>";
		}
		
		return content;
	}    
    
    /**
     * Takes the link and parser id, publishes error strings as progress, and returns trimmed HTML,
     * the link itself for failsafe loading, or null after a reported network error.
     */
    private class Feeder extends ValbetorAsyncTask<String, String, String> {
    	private boolean mUseFailsafe;
    	
        @Override
		protected String doInBackground(String... params) {
    		String link = params[0];
    		String parserId = params[1];

    		// Both failsafe ids skip the network; the second check needs no null guard because
    		// onCreate replaced a null id with the default name.
    		if (parserId != null && parserId.equals("fail_safe")) {
    			mUseFailsafe = true;
    			return link;
    		}
    		
    		if (parserId.equals(DEFAULT_PARSER_NAME)) {
    			mUseFailsafe = true;
    			return link;
    		}
    		
            String html = "";            
            // Starts at 1, so there is one attempt: a timeout or socket error takes it to 0,
            // reports a slow connection and returns null.
            int trialCount = 1;

            while (trialCount > 0) {
            	try {
            		html = ValbetorHttpClient.rawTextFetch(link);
            		
            		trialCount = 0;
            		
                } catch (SocketTimeoutException e) {
                	if (--trialCount == 0) {
                		publishProgress(getString(R.string.flib_newsreader_error_connection_slow));
                		return null;
                	} 
                } catch (SocketException e) {
                	if (--trialCount == 0) {
                		publishProgress(getString(R.string.flib_newsreader_error_connection_slow));
                		return null;
                	} 
                } catch (UnknownHostException e) {
                	publishProgress(getString(R.string.flib_newsreader_error_connection_problem));
                	return null;
    			} catch (IOException e) {
    				// fallback to Failsafe Mode.
    				Log.d("@@@", "..........");
        			// Any other IOException switches to failsafe and returns the link; this catch
        			// must stay last because the three above catch its subclasses.
        			mUseFailsafe = true;        			
        			return link;
    			}	    
            }	    		
                    
            return parse(Jsoup.parse(html), parserId);            
		}
        
        /**
         * Chooses an XML resource by package and parser id, finds the parse entry whose id
         * matches, and applies its select and remove steps in order. The expected shape is reader,
         * then parse with an id, holding select and remove tags whose value is a CSS query, closed
         * by the parse end tag. For example, select "div.body" then remove "script" returns those
         * divs' inner HTML without scripts.
         */
        private String parse(Document doc, String parserId) {
            XmlResourceParser xpp; 
            
            if (parserId == null) {
            	parserId = DEFAULT_PARSER_NAME;
            }
            
            String packageName = getPackageName();
            
            // tchnews apps use the default parser instead of the yahoo one.
            if (packageName.contains("tchnews")) {
                if (parserId.equals("yahoo")) {
                    Log.d("@@@", "kludge: (parserId) yahoo -> default");
                    parserId = DEFAULT_PARSER_NAME;
                }
            }
            
            int r_id;
            
            // Packages containing "investor" always use the reader resource; others use
            // reader_default for the default id. getIdentifier returns 0 when the resource is
            // absent, and getXml then throws.
            if (packageName.contains("investor")) {
            	r_id = getApplicationContext().getResources().getIdentifier("reader", "xml", packageName);
            } else {
            	r_id = getApplicationContext().getResources().getIdentifier(
            			parserId.equals(DEFAULT_PARSER_NAME) ? "reader_default" : "reader", "xml", packageName);
            }
            
            xpp = getResources().getXml(r_id);
            
            Log.d("@@@", "BaseReaderActivity: parserId :" + parserId);
            
            // Starts as the document's children, the single html element, so an unmatched parser
            // returns its whole inner HTML.
            Elements elements = doc.children(); 
            
            try {
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                	if (xpp.getEventType() == XmlPullParser.START_TAG) {
                		if (xpp.getName().equals("reader")) {
                                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                                    //search the relevant extracter.
                                    String targetValue = "parse";

                                    // getName() is null on text and END_DOCUMENT events; without a
                                    // matching parse tag the scan stops at END_DOCUMENT, and the
                                    // check below keeps the whole page.
                                    do {
                                        xpp.next();                                        
                                    } while (xpp.getEventType() != XmlPullParser.END_DOCUMENT
                                            && (!targetValue.equals(xpp.getName()) ||
                                            xpp.getAttributeValue(null, "id") == null ||
                                            !xpp.getAttributeValue(null, "id").equals(parserId)));

                                    if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
									    break;
								    }

                                    xpp.next(); // move past the parse start tag
                                    
                                    Log.d("@@@", "parser found: " + parserId);
                                    
                                    while (true) { // select/remove until END_TAG "parse" comes  
                                        if (xpp.getName().equals("select") && xpp.getEventType() == XmlPullParser.START_TAG) {
                                            Log.d("@@@", "select: " + xpp.getAttributeValue(null, "value"));	                                        	                                        	
                                            // Replaces the set with matches found inside the
                                            // current one, so later selects narrow it further; no
                                            // match leaves an empty set and an empty result.
                                            elements = elements.select(xpp.getAttributeValue(null, "value"));
                                        }
                                        
                                        if (xpp.getName().equals("remove") && xpp.getEventType() == XmlPullParser.START_TAG) {
                                            Log.d("@@@", "remove: " + xpp.getAttributeValue(null, "value"));
                                            // Detaches the matching nodes from the document
                                            // itself, so their markup disappears from what
                                            // elements.html() returns.
                                            elements.select(xpp.getAttributeValue(null, "value")).remove();
                                        }

                                        xpp.next();
                                        
                                        if (xpp.getName().equals("parse") && xpp.getEventType() == XmlPullParser.END_TAG) {
                                            break;
                                        }
                                    }
                                }
                            }
                	}                        
                        
                    xpp.next();
                }
            } catch (XmlPullParserException e) {
                // Malformed XML or a read error ends the scan but keeps whatever selection was
                // reached; finally closes the parser in every case.
                Log.d("@@@", "warning: file is ill-format");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("@@@", "warning: Unknown exception");
                e.printStackTrace();
            } finally {
                xpp.close();
            }
            
            return elements.html();
        }
        
        private void setLoading(boolean isLoading) {
        	findViewById(R.id.progressBarLoad).setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        }
        
        @Override
        protected void onProgressUpdate(String... progress) {
        	super.onProgressUpdate(progress);
        	
			showToast(progress[0]);
        }
        
        @Override
        protected void onPostExecute(String html) {
        	super.onPostExecute(html);
        	
        	setLoading(false);
        	
        	// null means the error was already shown as a toast; the view and mContent stay as
        	// they were.
        	if (html == null) {
        		// doInBackground() was terminated with NULL.  
        		return;
        	}
        	
        	// In failsafe mode, html holds the link and is loaded as a URL. Otherwise it is
        	// revised with the activity's parser id and link and loaded as data with no base URL.
        	// Either way, mContent keeps what was loaded.
        	mIsFailsafeMode = mUseFailsafe;
        	
        	if (mUseFailsafe) {
        		webViewArticle.loadUrl(html);
        	} else {
        		html = reviseContent(html, mItemParser, mItemLink);
        		
        		webViewArticle.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        	}
        	
        	mContent = html;
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	
        	setLoading(true);
        }
    }  

}
