/*
 * Builds the site tab from two raw XML resources, one listing nations and one listing categories,
 * each parsed once into a jsoup document. The nation spinner saves the chosen symbol and rebuilds
 * the category spinner, with titles in that nation's translation locale. The category spinner
 * saves its index and rebuilds the list from that category's subcategories for the nation it was
 * built with. Tapping a row, or a row in the top dialog, starts PodcastActivity, or MediaActivity
 * for "youtube" items. Parallel symbol lists and mSiteMenuList map spinner and row positions back
 * to symbols and items.
 */
package com.valbetor.friend.podcastslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valbetor.friend.podcastslib.data.SiteMenuItem;
import com.valbetor.friend.podcastslib.dialog.SearchDialogFragment;
import com.valbetor.friend.podcastslib.dialog.TopDialogFragment;
import com.valbetor.friendlib.ui.AmznHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SiteActivity extends DefaultFragmentActivity {
    // constants
    private final static String KEY_PREF_SPINNER_NATION_SYMBOL = "spinner_nation_symbol_key";
    /**
     * A single category index is shared by all nations, so after a nation change updateSpinnerCat
     * shows position 0 when the saved index is not below the new category count.
     */
    private final static String KEY_PREF_SPINNER_INDEX = "spinner_index_key";
    // variables
    private ArrayList<String> mAlCatSymbol; // for spinner cats
    /**
     * Holds nation symbols in the same order as the nation spinner items, so a spinner position
     * indexes straight into it; initSpinnerNation fills it.
     */
    private ArrayList<String> mAlNationSymbol; // symbols for nations
    private Spinner mSpinner, mSpinnerNation; // keep the ref during the process
    /**
     * Both documents are parsed in onCreate and only read afterwards; mDocXmlCats must be set
     * before initSpinnerNation, because that call reaches updateSpinnerCat at once.
     */
    private Document mDocXmlNations, mDocXmlCats;
    /**
     * Holds the items behind the current list adapter, so onListItemClick can turn a row position
     * into its item; installContent replaces the list and the adapter together.
     */
    private ArrayList<SiteMenuItem> mSiteMenuList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabUtils.setTabView(this, R.layout.site_activity, R.id.sitetab);
        // load xml data
        mDocXmlNations = parseRawXml(R.raw.nations, this);
        mDocXmlCats = parseRawXml(R.raw.cats, this);
        installAdsForHD();
        initSpinnerNation();  // update spinner cat if needed from here
        // init content for "us" / "arts"
        installContent(buildFromXml("us", "arts"));
        initInfoButton();
        initSearchButton();
        initTopButton();
    }

    private void testVolley() {
        StringRequest request = new StringRequest(Request.Method.GET, "http://httpbin.org/html", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("@@@", response.substring(0, 100));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("@@@", "Something went wrong!");
                error.printStackTrace();
            }
        });
        Log.d("@@@", "adding a volley request...");
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(request);
    }

    private void initInfoButton() {
        Button btn = (Button) findViewById(R.id.button_info);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenuCompat();  // launch appropriate menu
            }
        });
    }

    private void initSearchButton() {
        Button btn = (Button) findViewById(R.id.button_search);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nation is read from preferences at click time, so the fragment gets the
                // symbol the nation spinner saved last, or "us" if none was ever saved.
                SearchDialogFragment fg = new SearchDialogFragment();
                Bundle args = new Bundle();
                String nationSymbol = readNationSymbol();
                args.putString("key_nation_symbol", nationSymbol);
                fg.setArguments(args);
                showDialogFragment(fg, "fg_search");
            }
        });
    }

    private void initTopButton() {
        Button btn = (Button) findViewById(R.id.button_top);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-off as the search button: the saved nation symbol goes to the fragment
                // under "key_nation_symbol".
                TopDialogFragment fg = new TopDialogFragment();
                Bundle args = new Bundle();
                String nationSymbol = readNationSymbol();
                args.putString("key_nation_symbol", nationSymbol);
                fg.setArguments(args);
                showDialogFragment(fg, "fg_top");
            }
        });
    }

    // -1 if the symbol is unknown
    private int indexFromCatSymbol(String symbol) {
        int index = mAlCatSymbol.indexOf(symbol);
        return index;
    }

    // if error, fallback to "arts"
    private String indexToCatSymbol(int numIndex) {
        // Any failure is caught here and yields "arts", for example the -1 that
        // getSelectedItemPosition returns when nothing is selected, an index past the end, or
        // mAlCatSymbol still being null.
        String cat = "arts";  // default
        try {
            cat = mAlCatSymbol.get(numIndex);
        } catch (Exception e) {
            Log.d("@@@", "index: " + numIndex + " Caught exception. fallback to " + cat);
            e.printStackTrace();
        }
        return cat;
    }

    // -1 if the symbol is unknown
    private int indexFromNationSymbol(String symbol) {
        // indexOf compares with equals, so a saved symbol that the noamzn filter removed from the
        // list also gives -1.
        int index = mAlNationSymbol.indexOf(symbol);
        return index;
    }

    // if error, fallback to "us"
    private String indexToNationSymbol(int nIndex) {
        // An index such as -1 or one past the end throws inside get and is caught, so callers
        // always get a symbol, "us" at worst.
        String nation = "us";
        try {
            nation = mAlNationSymbol.get(nIndex);
        } catch (Exception e) {
            Log.d("@@@", "index: " + nIndex + " Caught exception. fallback to " + nation);
            e.printStackTrace();
        }
        return nation;
    }

    private String readNationSymbol() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "us" covers the first run, before the nation listener has saved anything.
        String nationSymbol = sPref.getString(KEY_PREF_SPINNER_NATION_SYMBOL, "us"); // str, defVal
        return nationSymbol;
    }

    private void writeNationSymbol(String nationSymbol) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(KEY_PREF_SPINNER_NATION_SYMBOL, nationSymbol);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a readNationSymbol call right after this sees the new symbol.
        editor.apply();
    }

    // list of top charts, one item per cat carrying a top10 attribute
    public static Dialog createTopDialog(Context context, Document docXml, String nationSymbol) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ArrayList<SiteMenuItem> topItemMapList = new ArrayList<SiteMenuItem>();
        // select all non-empty-top10-attr's
        Elements topCats = docXml.select("cat");
        for (Element topCat : topCats) {
            // jsoup's attr returns "" for a missing attribute, so the check below drops cats whose
            // top10 is absent as well as empty ones; each remaining cat yields one dialog row.
            String cLink = topCat.attr("top10");
            if (cLink.equals("")) {  // skip if no top10 attr found
                continue;
            }
            // we got the link. get the title based on resolved::sym locale
            String cTrans = resolveSymForTrans(nationSymbol);
            // The descendant selector can also reach trans elements inside nested subs, and first
            // takes the earliest in document order. If no translation matches, the title falls
            // back to the "us" one and then to an empty string; for nationSymbol "ch" the locale
            // tried first is "de".
            Element candidate = topCat.select("ctitle trans[locale=" + cTrans + "]").first();
            if (candidate == null) {  // if still not found, forget the resolved name and pick "us" name
                candidate = topCat.select("ctitle trans[locale=us]").first();
            }
            String cTitle = (candidate == null) ? "" : candidate.text();
            // append SiteMenuItem to the item list
            String link = "https://www.apple.com/euro/itunes/charts/podcasts/" + cLink;
            String selector = "ol a[href^=https://itunes.apple.com/" + nationSymbol + "/podcast/]:not(:has(img))";
            String type = "itunes-podcast-top";
            SiteMenuItem item = new SiteMenuItem(null, cTitle, link, type, selector, null);
            topItemMapList.add(item);
        }
        final SiteItemAdapter adapter = new SiteItemAdapter(context, topItemMapList);
        // construct dialog list - simple if it's just to fire Intent
        ListView lv = new ListView(context);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setVerticalFadingEdgeEnabled(false);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SiteMenuItem menuItem = adapter.getItem(position);
                // fire an Intent
                Intent intent = new Intent(context, PodcastActivity.class);
                intent.putExtra("podcast-activity-title", menuItem.title);
                intent.putExtra("podcast-activity-link", menuItem.link);
                intent.putExtra("podcast-activity-type", menuItem.type);  // used to determine the type
                intent.putExtra("podcast-activity-selector", menuItem.selector);  // used to select contents
                intent.putExtra("podcast-activity-parser", menuItem.parser);  // used to parse contents further
                context.startActivity(intent);
            }
        });
        builder.setTitle(context.getString(R.string.dialog_top_title) + " (" + nationSymbol + ")")
                .setIcon(R.drawable.wireless)
                .setView(lv)
                .setCancelable(true)
                .setNegativeButton(context.getString(R.string.dialog_top_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    public static Document parseRawXml(int resId, Context context) {
        Resources res = context.getResources();
        InputStream aRawInps = res.openRawResource(resId);
        // Returns null when jsoup throws IOException while reading. The empty base URI means
        // relative URLs in the resource are not resolved against any location.
        Document document = null;
        try {
            document = Jsoup.parse(aRawInps, "UTF-8", "");
            aRawInps.close();  // "close" the supplied InputStream
        } catch (IOException e) {
            e.printStackTrace();
        }
        return document;
    }

    public static Dialog createSearchDialog(final Context context, String nationSymbol) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The EditText is the whole dialog body. ocl is shared by the positive button and the
        // Enter key, so both paths clean the terms and start the same search.
        final EditText et = new EditText(context);
        final String sym = nationSymbol;
        final DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String terms = et.getText().toString();
                // Control characters are removed first, then each ASCII and full-width space
                // becomes "+": "news  today" turns into "news++today". Because spaces already
                // turned into "+", the empty check below only catches input that was empty or held
                // nothing but control characters.
                terms = terms.replaceAll("\\p{Cntrl}", "");
                terms = terms.replaceAll(" ", "+");
                terms = terms.replaceAll("　", "+");
                if (terms.equals("")) {
                    String message = context.getString(R.string.msg_canceled);
                    showToastShort(context, message);
                    return;
                }
                // start constructing URL and activity
                String url = "https://itunes.apple.com/";
                // For terms "tech+news" and sym "jp", the query part is
                // search?term=tech+news&country=jp&entity=podcast&limit=200. The same cleaned
                // terms also become the activity title.
                url += "search?term=" + terms + "&country=" + sym + "&entity=podcast&limit=200";
                Intent intent = new Intent(context, PodcastActivity.class);
                intent.putExtra("podcast-activity-title", terms);
                intent.putExtra("podcast-activity-link", url);  // used to connect
                intent.putExtra("podcast-activity-type", "itunes-podcast-search");  // used to determine the type
                intent.putExtra("podcast-activity-selector", "");  // used to select contents
                intent.putExtra("podcast-activity-parser", "");  // used to parse contents further
                context.startActivity(intent);
            }
        };
        builder.setTitle(context.getString(R.string.dialog_search_title) + " (" + nationSymbol + ")")
                .setIcon(R.drawable.syssearch)
                .setView(et)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.dialog_search_positive), ocl)
                .setNegativeButton(context.getString(R.string.dialog_search_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // enter key starts the search
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter runs the search directly with a null dialog, which ocl never
                            // reads, and nothing dismisses the dialog on this path. Returning true
                            // consumes the key-down so no newline reaches the field; key-up events
                            // fall through to false.
                            ocl.onClick(null, 0);
                            return true;
                    }
                }
                return false;
            }
        });
        // show keyboard when the dialog appears
        final Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Requests the soft keyboard once the dialog is on screen, so typing can start
                // without first tapping the field.
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, 0);
            }
        });
        return dialog;
    }

    // maps a nation symbol to the locale used for translated titles
    private static String resolveSymForTrans(String sym) {
        String resolved = sym;
        // Five symbols collapse to "us", two to "nl", three to "fr" and two to "de". Any other
        // symbol, "us" itself included, comes back unchanged, so "jp" stays "jp".
        if (resolved.equals("gb") || resolved.equals("au") || resolved.equals("ca") || resolved.equals("ie") || resolved.equals("nz")) {
            resolved = "us";
        } else if (resolved.equals("be") || resolved.equals("be-nl")) {
            resolved = "nl";
        } else if (resolved.equals("be-fr") || resolved.equals("lu") || resolved.equals("ch-fr")) {
            resolved = "fr";
        } else if (resolved.equals("ch") || resolved.equals("ch-de")) {
            resolved = "de";
        }
        return resolved;
    }

    private ArrayList<SiteMenuItem> buildFromXml(String nationSymbol, String catSymbol) {
        ArrayList<SiteMenuItem> siteMenuList = new ArrayList<SiteMenuItem>();
        // For catSymbol "arts" this is "cat#arts > subs sub": every sub under the subs child of
        // that cat. An unknown catSymbol matches nothing and yields an empty list.
        String selector = "cat#" + catSymbol + " > subs sub";
        Elements subCats = mDocXmlCats.select(selector);
        // The locale is resolved once per build. Each title tries it, then "us", and stays "--"
        // when neither translation exists.
        String tr = resolveSymForTrans(nationSymbol);
        // The flag starts true and is cleared on the first pass, so only the first subcategory
        // keeps its bare title.
        boolean caughtFirstItem = true;
        for (Element subCat : subCats) {
            String id = subCat.attr("id");
            String title = "--";
            Element candidate = subCat.select("ctitle trans[locale=" + tr + "]").first();
            if (candidate == null) {
                Log.d("@@@", "id: " + id + " sym: " + nationSymbol + " -> no trans (and resolve-fallback) found; trying harder with \"us\" locale...");
                // now try harder: with "us" locale and forget the current one
                candidate = subCat.select("ctitle trans[locale=us]").first();
                if (candidate == null) {
                    Log.d("@@", "woops: no \"us\" locale found for id: " + id);
                } else {
                    title = candidate.text();
                }
            } else {
                title = candidate.text();
            }
            // add ":: " for every menu item but the first
            if (caughtFirstItem) {
                caughtFirstItem = false;
            } else {
                title = ":: " + title;
            }
            // construct Site Map Item(s)
            String link = "https://podcasts.apple.com/" + nationSymbol + "/genre/" + id;
            String type = "html";
            String selectorPdc = "div#selectedcontent a";  // default
            String parser = "parse_podcast";
            SiteMenuItem item = new SiteMenuItem(null, title, link, type, selectorPdc, parser);
            // Every sub id must contain "/id", otherwise index 1 of the split does not exist and
            // this throws. Any text after a second "/id" is dropped from the genre.
            item.setGenre(id.split("/id")[1]);
            item.setNation(nationSymbol);  // mark the item
            siteMenuList.add(item);
        }
        return siteMenuList;
    }

    private void updateSpinnerCat(String nationSymbol) {
        mAlCatSymbol = new ArrayList<String>();
        ArrayList<String> alCatTitle = new ArrayList<String>();
        // The cat with id "all" is skipped. Symbols and titles are appended in the same pass, so
        // position i of the spinner matches mAlCatSymbol.get(i).
        Elements cats = mDocXmlCats.select("cat:not(#all)");
        for (Element cat : cats) {
            String eCatId = cat.attr("id");
            String eCatTitle = "--";
            // get title and store symbol simultaneously
            mAlCatSymbol.add(eCatId);
            String eCTrans = resolveSymForTrans(nationSymbol);
            // The leading ">" limits the match to the cat's own ctitle and not the titles of its
            // nested subs. The lookup tries the resolved locale, then "us", and otherwise leaves
            // "--".
            Element candidate = cat.select("> ctitle trans[locale=" + eCTrans + "]").first();
            if (candidate == null) {
                candidate = cat.select("> ctitle trans[locale=us]").first();
                if (candidate == null) {
                    Log.d("@@", "woops: no \"us\" locale found for eCatId: " + eCatId);
                } else {
                    eCatTitle = candidate.text();
                }
            } else {
                eCatTitle = candidate.text();
            }
            alCatTitle.add(eCatTitle); // add title
        }
        // adapter for Cat spinner
        String[] strArray = new String[alCatTitle.size()];
        strArray = alCatTitle.toArray(strArray);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner = (Spinner) findViewById(R.id.SiteSpinner);
        mSpinner.setAdapter(adapter);
        // set last selected
        final SharedPreferences spFin = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored index was saved under whatever nation was active then, so it can exceed a
        // shorter category list; only non-negative positions are ever written.
        int storedIndex = spFin.getInt(KEY_PREF_SPINNER_INDEX, 0); // index to default value 0
        if (storedIndex >= adapter.getCount()) {
            // reset to 0 (avoid crash)
            mSpinner.setSelection(0);
        } else {
            // set the previous index
            mSpinner.setSelection(storedIndex);
        }
        adapter.notifyDataSetChanged();
        // set listener
        final String nationSymForFin = nationSymbol;
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner = (Spinner) parent;
                // store the index in sp
                SharedPreferences.Editor editor = spFin.edit();
                editor.putInt(KEY_PREF_SPINNER_INDEX, position);
                editor.apply();
                // convert numIndex to Symbol (can be fallback)
                String catSymbol = indexToCatSymbol(spinner.getSelectedItemPosition());
                installContent(buildFromXml(nationSymForFin, catSymbol));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSpinnerNation() {
        String selector = "item";
        // When AmznHelper.isAmazonMode is true, items with class noamzn are left out of both the
        // names and the symbols, so the two lists stay aligned.
        if (AmznHelper.isAmazonMode(this)) {
            selector += ":not(.noamzn)"; // exclude item if class="noamzn"
        }
        Elements nations = mDocXmlNations.select(selector);
        mAlNationSymbol = new ArrayList<String>();
        ArrayList<String> alNationName = new ArrayList<String>();
        for (Element nation : nations) {
            String symbol = nation.attr("symbol");
            mAlNationSymbol.add(symbol);
            String title = nation.text();
            alNationName.add(title);
        }
        // define adapter and make spinner for nation
        String[] strArray = new String[alNationName.size()];
        strArray = alNationName.toArray(strArray);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // set adapter and install listener
        mSpinnerNation = (Spinner) findViewById(R.id.SiteSpinnerNation);
        mSpinnerNation.setAdapter(adapter);
        // restore the stored nation; the first entry always for Amazon-free
        mSpinnerNation.setSelection(indexFromNationSymbol(readNationSymbol()));
        // Here the saved symbol is overridden: the first nation is always used and the user cannot
        // change it.
        if (AmznHelper.isAmazonFreeVersion(this)) {
            mSpinnerNation.setSelection(0);
            mSpinnerNation.setVisibility(View.GONE);
        }
        // The category spinner is built once here, before the nation listener exists. A selected
        // position with no symbol resolves to "us".
        updateSpinnerCat(indexToNationSymbol(mSpinnerNation.getSelectedItemPosition()));
        mSpinnerNation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The symbol is saved first, so readNationSymbol in the button handlers and in
                // installContent sees the new nation.
                String symbol = indexToNationSymbol(position);
                writeNationSymbol(symbol);
                updateSpinnerCat(symbol);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // generate an Intent to start PodcastActivity.java with passing URL parameter
        SiteMenuItem menuItem = mSiteMenuList.get(position);
        // "youtube" items pass only title, link and type; selector and parser go to
        // PodcastActivity alone.
        if (menuItem.type.equals("youtube")) {
            // fire MediaActivity if youtube
            Intent intent = new Intent(this, MediaActivity.class);
            intent.putExtra("media-site-title", menuItem.title);
            intent.putExtra("media-site-link", menuItem.link);
            intent.putExtra("media-site-type", menuItem.type);  // used to determine the type
            startActivity(intent);
        } else {
            // fire an Intent (default: podcast)
            Intent intent = new Intent(this, PodcastActivity.class);
            intent.putExtra("podcast-activity-title", menuItem.title);
            intent.putExtra("podcast-activity-link", menuItem.link);
            intent.putExtra("podcast-activity-type", menuItem.type);  // used to determine the type
            intent.putExtra("podcast-activity-selector", menuItem.selector);  // used to select contents
            intent.putExtra("podcast-activity-parser", menuItem.parser);  // used to parse contents further
            startActivity(intent);
        }
    }

    private void installContent(ArrayList<SiteMenuItem> siteMenuList) {
        // save as member variable
        mSiteMenuList = siteMenuList;
        // A new adapter replaces the previous one, so the list redraws from the new items.
        SiteItemAdapter adapter = new SiteItemAdapter(this, siteMenuList);
        setListAdapter(adapter);
        // top10 button is hidden in every case
        Button btn = (Button) findViewById(R.id.button_top);
        if (readNationSymbol().equals("kr")) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }
}
