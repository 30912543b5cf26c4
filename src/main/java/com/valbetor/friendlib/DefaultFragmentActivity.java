/*
 * Base activity for the library's apps, bundling custom title-bar setup, list-activity style
 * helpers, dialog-fragment and toast helpers, and ways to launch another app or its store page.
 * onCreate calls the abstract initFrame, which subclasses implement, often through the static
 * initFrame that must request the custom title before the content view is set. A launch counter
 * and a rating-done flag live in the default SharedPreferences and are shared between
 * checkIfAskRatingPrepare and the rating dialog's buttons. Static builders create about, confirm,
 * alert and rating dialogs and look up the package's version and label.
 */
package com.valbetor.friendlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbetor.friendlib.dialog.RatingDialogFragment;
import com.valbetor.friendlib.ui.AmznHelper;
import com.valbetor.friendlib.ui.ValbetorAdsHelper;

abstract public class DefaultFragmentActivity extends FragmentActivity {
    
	/**
	 * Counts calls to checkIfAskRatingPrepare, which subclasses make once per launch.
	 */
	private static final String KEY_SP_LAUNCH_COUNTER = "key_sp_launch_counter";
	/**
	 * Set when the user accepts the rating prompt; once true, no further prompt is shown.
	 */
	private static final String KEY_SP_RATING_DONE = "key_sp_rating_done";

	/**
	 * Request code used when the rating dialog starts the store activity for a result.
	 */
	protected static final int REQUEST_MARKET = 0;
	
	private ListView mListView;
	private ListAdapter mListAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initFrame();
    }
	
	protected static void initFrame(Activity actv, int layoutid, int layoutBarId) {
			// configure layout with titlebar
			actv.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			actv.setContentView(layoutid);
			// The custom title layout can only be installed after the content view exists.
			actv.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, layoutBarId);
	}
	
	/**
	 * Subclasses must set the content view here, because getListView and the configTitle methods
	 * look views up by id in that layout.
	 */
	abstract protected void initFrame();
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		boolean ret = super.onPrepareOptionsMenu(menu);
		return ret;
	}
	
	@Override
	public void openOptionsMenu() {
	    Configuration config = getResources().getConfiguration();
	    // temporarily report a large screen so the menu opens on xlarge screens
	    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        // The shared resource configuration is restored right away so that other code still
	        // sees the real screen size.
	        config.screenLayout = originalScreenLayout;
	    } else {
	        super.openOptionsMenu();
	    }
	}
	
	public void openOptionsMenuCompat() {
		this.openOptionsMenu();
	}
	
	protected void configTitleBackground(int bgid) {
		View titlebar = findViewById(R.id.titlebar);
		// In Amazon mode the orange gradient replaces whatever background the caller passed.
		titlebar.setBackgroundResource(AmznHelper.isAmazonMode(this) ? R.drawable.bg_grad_orange : bgid);
	}
	
	protected void configTitleText(String text, View.OnClickListener ocl) {
		TextView textview = (TextView) findViewById(R.id.textViewTitle);
		// With no listener the text is plain; with one, it is underlined over its full length to
		// show it can be clicked.
		if (ocl == null) {
			textview.setText(text);
		}
		else {
			SpannableString content = new SpannableString(text);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			textview.setText(content);
			textview.setOnClickListener(ocl);
		}
	}
	
	protected void configTitleText(String text) {
		configTitleText(text, null);
	}
	
	protected void configTitleIcon(int resid) {
		ImageView imageview = (ImageView) findViewById(R.id.titlebar_icon);
		imageview.setImageResource(resid);
	}
	
	// ---- below are from list activity
	
    /**
     * This method will be called when an item in the list is selected.
     * Subclasses should override. Subclasses can call getListView().getItemAtPosition(position)
     * if they need to access the data associated with the selected item.
     *
     * @param l        The ListView where the click happened
     * @param v        The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id       The row id of the item that was clicked
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
	
    /**
     * Ensures the list view has been created before Returning it to the caller.
     *
     * @return The ListView for this activity.
     */
    public final ListView getListView() {
        // The layout must contain a view with android.R.id.list; the lookup is done once and
        // cached.
        if (mListView == null) {
        	mListView = (ListView) findViewById(android.R.id.list);
        }
        return mListView;
    }
    
    /**
    * Get the activity's list adapter
    *
    * @see android.widget.ListAdapter
    * @see #setListAdapter
    */
   public final ListAdapter getListAdapter() {
       return mListAdapter;
   }
   
   /**
    * Provide the adapter for the list view.
    * 
    * @param adapter the adapter to be used for the list view
    */
   public final void setListAdapter(ListAdapter adapter) {
       mListAdapter = adapter;
       ListView lv = getListView();
       lv.setAdapter(adapter);
       // Routes clicks to onListItemClick; the parent can be cast to ListView because this
       // listener is only set on the list view.
       lv.setOnItemClickListener(new OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view,
                                   int position, long id) {
               onListItemClick((ListView)parent, view, position, id);
           }
       });
   }
   
    public void showDialogFragment(DialogFragment dialog, String tag){
	    FragmentManager fm = getSupportFragmentManager();
	    // The tag is what dismissDialogFragment uses later to find this dialog.
	    dialog.show(fm, tag);
	}
    
    protected void dismissDialogFragment(String tag){
    	FragmentManager fm = getSupportFragmentManager();
    	// An unknown tag gives null, and the call then does nothing.
    	DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
    	if(dialog != null){
    		dialog.dismiss();
    	}
    }
	
   public final void showToast(String msg) {
		// The application context keeps the toast from being tied to this activity.
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
   }
   
   public final void showToastShort(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
  }
   
   /**
    * Returns a launcher intent aimed at the given package and activity class, or null when that
    * activity is not installed.
    */
   public static Intent checkPackageInstalled(Context context, String pkgName, String majorName){
	    PackageManager pm = context.getPackageManager();
	    
	    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	    ComponentName cm = new ComponentName(pkgName, majorName);
	    try {
	        // getActivityInfo throws NameNotFoundException when the package or the activity is
	        // missing, which leads to the null result.
	        pm.getActivityInfo(cm, PackageManager.GET_META_DATA);
	        intent.setComponent(cm);
	    } catch (NameNotFoundException e) {
	        intent = null;
	    }
	    return intent;
	}
   
   	/**
   	 * Launches the app when installed; otherwise opens its store page, and shows a short toast if
   	 * no store app can handle the link.
   	 */
   	protected static void __marketOrLaunch(Context context, String package_name, String major_name){
		Intent intent = checkPackageInstalled(context, package_name, major_name);
		
		if(intent != null){
			context.startActivity(intent);
		}
		else{
		
			String link_uri = "market://details?id=" + package_name;
			Intent run_market = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link_uri));

		    try{
		    	context.startActivity(run_market);
		    }
		    catch (ActivityNotFoundException anfe){
		        Toast.makeText(context, context.getString(R.string.flib_jump_toast_no_market), Toast.LENGTH_SHORT).show();
		    }
		    
		}
   }

	/**
	 * The counter is read before it is incremented, so the first call sees 0; with at_launch 3,
	 * the prompt comes on the fourth call. Only an exact match returns true, so each install is
	 * prompted at most once, and the counter keeps rising even after rating is done.
	 */
	protected boolean checkIfAskRatingPrepare(int at_launch) {

		boolean ret = false;

		// get Shared Preference
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// read and record counter
		int counter = sharedPref.getInt(KEY_SP_LAUNCH_COUNTER, 0);
		Editor editor = sharedPref.edit();
		editor.putInt(KEY_SP_LAUNCH_COUNTER, counter+1);
		// apply writes asynchronously, but later reads through this same preferences object
		// already see the new count.
		editor.apply();

		// decide if ask for rating
		if (!sharedPref.getBoolean(KEY_SP_RATING_DONE, false)) {
			if (counter == at_launch) {
				ret = true;
			}
		}

		return ret;
	}

	protected boolean checkIfAskRating(int at_launch, DialogFragment dialog) {

		if (checkIfAskRatingPrepare(at_launch)) {
			// ask
			showDialogFragment(dialog, "fg_rating");
			return true;
		}

		return false;
	}

	protected boolean checkIfAskRating(int at_launch) {
		// Uses the library's own RatingDialogFragment when the caller gives none.
		return checkIfAskRating(at_launch, new RatingDialogFragment());
	}
	
	/**
	 * The context must be an Activity, since the positive button casts it to start the store for a
	 * result.
	 */
	public static AlertDialog.Builder createRatingDialogBuilder(final Context context, String message, final String uri){
    	return new AlertDialog.Builder(context)
        .setCancelable(false)
        .setMessage(message)
        .setPositiveButton(context.getString(R.string.flib_dialog_rating_positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	Log.d("@@@", "uri: " + uri);
            		Intent run_market = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));

            		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            		SharedPreferences.Editor editor = sharedPref.edit();
            		// The done flag is set before the store opens and reset below if no store app
            		// exists, so a failed attempt can still be prompted for again.
            		editor.putBoolean(KEY_SP_RATING_DONE, true);
            		editor.apply();
            		
            		
            	    try {
            	    	((Activity) context).startActivityForResult(run_market, REQUEST_MARKET);
            	    } catch (android.content.ActivityNotFoundException anfe) {
            			Toast.makeText(context, context.getString(R.string.flib_rating_toast_no_market), Toast.LENGTH_SHORT).show();
            			editor.putBoolean(KEY_SP_RATING_DONE, false);
            			editor.apply();
            	    }
            	    
            	    dialog.dismiss();
                }
        })
        .setNegativeButton(context.getString(R.string.flib_dialog_rating_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Declining leaves the flag unset, but the counter has already passed at_launch,
                // so the prompt does not come again.
                dialog.cancel();
            }
        });
	}
	
	public static Dialog createRatingDialog(Context context) {
		
		// The __TITLE_APP__ placeholder in the template is replaced with the app's label.
		String msg = context.getString(R.string.flib_dialog_rating_message_template).replace("__TITLE_APP__",
				getAppName(context));
		// Points the rating dialog at this app's own store page.
		String uri = "market://details?id=" + context.getPackageName();
    	
    	return createRatingDialogBuilder(context, msg, uri).create();

    }
	
	public static enum RootApp{
		PODCAST, BASEBALL, SOCCER, GEINOU, INVESTOR, NEWSHD, AH
	}

	static final int[] ROOT_APP_SWITCH_MAP = new int[RootApp.values().length];
	
	public static void marketOrLaunch(Context context, RootApp app){
		switch (app){
		default:
			Log.d("@@@", "warning: no App matches found...");
		}
	}
	
	/**
	 * Falls back to "(unknown)" when the package manager cannot find this package.
	 */
	public static String getSoftwareVersion(Context context){
		String ret;
		try {
			ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Log.e("getSoftwareVersion()", "Package name not found", e);
			ret = "(unknown)";
		}
		return ret;
	}
	
	public static String getAppName(Context context){
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			// The label is cast from CharSequence to String.
			return (String) pm.getApplicationLabel(ai);
		} catch (NameNotFoundException e) {
			return "(unknown)";
		}
	}
	
	/**
	 * Returns -1 when the package cannot be found, so callers can tell this apart from a real
	 * version code.
	 */
	public static int getSoftwareVersionCode(Context context){
		int ret;
		try {
			ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			Log.d("getSoftwareVersionCode", "Package name not found", e);
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * The joined text is parsed as HTML, so markup in the arguments is interpreted; a null
	 * infoEmail leaves out the inquiry line with the mailto link.
	 */
	public static Spanned createAboutText(Context context, String yearstr, String authorName, String infoEmail){
		
		String msg = "<p>v" + getSoftwareVersion(context) + "</p>"
				+ "<p>(C) " + yearstr + " " + authorName + "</p>";

		if (infoEmail != null){
			msg += "<p>" + context.getString(R.string.flib_dialog_info_inquiry) + ": <a href=\"mailto:" + infoEmail + "\">" + infoEmail + "</a></p>";
		}

		Spanned message = Html.fromHtml(msg);
	
		return message;
	
	}
	
	public static Dialog createAboutDialog(Context context){
		TextView textview = new TextView(context);
		textview.setText(createAboutText(context, "2017", "Sample Studio", "support@studio.example"));
		// LinkMovementMethod makes the mailto link in the text respond to taps.
		textview.setMovementMethod(LinkMovementMethod.getInstance());

		// The dialog has an OK button, which is needed because createAlertDialog makes it
		// non-cancelable.
		return createAlertDialog(context, getAppName(context), textview, true);

	}
	
	public static Dialog createGenericAboutDialog(Context context, View view){
		// With no OK button and no way to cancel, the given view or calling code must dismiss this
		// dialog.
		return createAlertDialog(context, getAppName(context), view, false);
	}
	
	public static AlertDialog createConfirmDialog(Context context, String title, View view,
			OnClickListener confirmListener, OnClickListener denyListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null title falls back to the library's default confirm title.
		builder.setTitle(title != null ? title : context.getString(R.string.flib_dialog_confirm_title))
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.flib_dialog_confirm_yes), confirmListener)
				.setNegativeButton(context.getString(R.string.flib_dialog_confirm_no), denyListener);
		return builder.create();
	}
	
	public static AlertDialog createAlertDialog(Context context, String title, View view, boolean okButton){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// setCancelable(false) stops the back key from closing the dialog, so only a button or
		// code can dismiss it.
		builder.setTitle(title).setView(view).setCancelable(false);
		
		if(okButton){
			builder.setPositiveButton(context.getString(R.string.flib_dialog_info_positive), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}
		
		return builder.create();
	}
	
	protected static void installAds(Context ctx){
		// Builds a helper for this context and installs its ads.
		new ValbetorAdsHelper(ctx).installAds();
	}

	protected static void installAdsNendOnly(Context ctx){
		ValbetorAdsHelper.installNendOnly(ctx);
	}

}
