/*
 * Shows one page in a WebView inside an ActionBarSherlock activity. The page comes from the
 * intent's page extra as an asset path, else from the saved WebView state, else from a URL string
 * resource. Two inner clients then route links and report progress: listed hosts load in place,
 * other links with a host open in an outside app, and host-less links load here. The chrome client
 * and the activity share showProgress and refreshMenuItem, so a spinner on the refresh item
 * follows loading even when the menu is built mid-load.
 */
package com.QuariBex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Custompage214442 extends SherlockActivity {
    WebView webView;
	/**
	 * -1 means not yet read; onCreate fills it from ActionBarHelper only in that case, and onStart
	 * hands the same value back to updateNavigation.
	 */
	int navigationMode = -1;
	boolean legacyFlag = true;
	/**
	 * Stays null until onCreateOptionsMenu runs, so progress steps that arrive earlier change
	 * nothing on screen.
	 */
	private MenuItem refreshMenuItem;
	boolean showProgress = false;
	/**
	 * Read in onCreate for the WebView setting and again by the chrome client's permission prompt;
	 * while false, neither the setting nor the grant happens.
	 */
	boolean geolocationEnabled = false;
	/**
	 * One switch for four settings in onCreate: zoom controls, zoom support, overview mode and
	 * wide viewport are all on or all off together.
	 */
	private boolean zoomEnabled = true;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	protected final void showProgressIndicator()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgressIndicator()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}	
	}

	@Override
	public void onBackPressed()
	{
		ActivityLifecycleHook.onBackPressed(this);
		super.onBackPressed();
	}

    private int unusedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.custompage214442);
		if(navigationMode == -1)
		{
			navigationMode = ActionBarHelper.getNavigationMode(this);
		}

		//Get the actionbar
        ActionBar ab = getSupportActionBar();
		if(ab != null)
		{
			ActionBarHelper.setupActionBar(ab, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.setupNavigation(this, ab, navigationMode);
		}

        // Must come before onPause and onResume, whose CookieSyncManager.getInstance calls throw
        // IllegalStateException if no instance exists.
        CookieSyncManager.createInstance(this);
		
        webView=(WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new SherlockWebChromeClient());
		if(geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
                webView.setWebViewClient(new SherlockWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package name of com.QuariBex gives
		// /data/data/com.QuariBex/databases/.
		String dbPath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(dbPath);
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Only the URL is used: the download is handed to whichever app handles ACTION_VIEW for it
        // instead of being fetched by the WebView.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // getStringExtra returns null when the extra is missing, so page may end up null and the
        // test below checks for both null and empty.
        String page = "";
		Intent intent = getIntent();
		if(intent != null)
		{
			page = intent.getStringExtra("com.QuariBex.NAVIGATION_PAGE");
		}

		if((page != null) && (!page.equals("")))
		{
			final String fullPath = "file:///android_asset/Custompage214442" + page;
			webView.loadUrl(fullPath);
		}
		else if (savedInstanceState != null) {
			// The intent keeps its extras across recreation, so this branch is reached only by
			// activities started without a page extra.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Custompage214442_webview_content));
		}

		AdContainer adContainer = AdContainer.NONE;
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentLayout);

		ActivityLifecycleHook.attachToLayout(this, linearLayout, adContainer);
        
        
        ActivityHelper.init(this);
    }

	

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
	        case 0:
		        dialog = AboutDialog.createDialog(this);
		        break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	@Override
    protected void onDestroy() {
		ActivityLifecycleHook.onDestroy(this);
        super.onDestroy();        
    }
    
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back first walks the WebView's own history; only when there is no earlier page does the
	    // key reach the default handling that leads to onBackPressed.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
	    {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; on platform versions
	 * whose WebView lacks the method the lookup fails and the call is skipped, as are access and
	 * invocation errors.
	 */
	private void callWebViewMethod(String name){
		if(webView != null)
		{
		    try {
		        Method method = WebView.class.getMethod(name);
		        method.invoke(webView);
		    } catch (NoSuchMethodException e) {
		        // No such method.
		    } catch (IllegalAccessException e) {
		        // Illegal Access.
		    } catch (InvocationTargetException e) {
		        // Invocation Target Exception.
		    }
		}
	}

	
    @Override
    protected void onPause() {
        ActivityLifecycleHook.onPause(this);
		super.onPause();
        callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
    }
            
    
    @Override    
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);		
    }

    @Override
    protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        ActivityLifecycleHook.onResume(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources inflate into the same menu; findItem returns null when neither holds
        // the refresh id, which the indicator methods tolerate.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu); 
        inflater.inflate(R.menu.default_options_menu, menu);        

		this.refreshMenuItem = menu.findItem(R.id.refresh);
		if(this.showProgress)
		{
			showProgressIndicator();
		}

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    

        // Refresh reloads the current page; any other item goes first to ActionBarHelper and
        // reaches super only if the helper did not handle it.
        switch (item.getItemId()) {            
        case R.id.refresh:
			if(webView != null)
			{
				webView.reload();
			}
            break;
            
        default:
			if (!ActionBarHelper.handleOptionsItem(this, item)) {
				return super.onOptionsItemSelected(item);
			}
        break;
        }

        return true;
    } 
    
    
    @Override   
    protected void onSaveInstanceState(Bundle outState) { 
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHook.onStart(this);
		ActionBarHelper.updateNavigation(getSupportActionBar(), navigationMode);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityLifecycleHook.onStop(this);

	}

    private class SherlockWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri loadUri = Uri.parse(url);
			String host = loadUri.getHost();

			// Whitelisted hosts stay in the WebView
			if((host != null) && WHITELISTED_PAGE_LINKS.contains(loadUri.getHost()))
			{
				return false;
			}

			if(!TextUtils.isEmpty(host))
			{
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, loadUri);
				startActivity(viewIntent);
				return true;
			}

            // Host-less URLs are loaded explicitly and true is returned, so the WebView does not
            // load them a second time.
            view.loadUrl(url);
            return true;
        }


    }
 

  private class SherlockWebChromeClient extends WebChromeClient {
	  @Override
	  public void onProgressChanged(WebView view, int newProgress) {
		  Activity host = (Activity)view.getContext();
		  if(host != null)
		  {
			  // The title is reset to the loading text on every progress step; at 100 the page
			  // title, once received, is put back.
			  host.setTitle(getText(R.string.loading));

			  if(newProgress != 100)
			  {
				  Custompage214442.this.showProgress = true;
				  Custompage214442.this.showProgressIndicator();
			  }
			  else
			  {
				  Custompage214442.this.hideProgressIndicator();
				  Custompage214442.this.showProgress = false;

				  // Until a page has reported a non-empty title, the loading text stays as the
				  // title after the load completes.
				  if(!TextUtils.isEmpty(this.title))
				  {
					  host.setTitle(this.title);
				  }
			  }
		  }
	  }

	  /**
	   * Last non-empty page title; it is never cleared, so a later page without a title shows the
	   * earlier one once loading ends.
	   */
	  String title = "";
	  @Override
	  public void onReceivedTitle(WebView view, String title) {
		  Activity host = (Activity)view.getContext();
		  if(host != null && !TextUtils.isEmpty(title))
		  {

			  // Remember the page title so the loading title does not replace it
			  this.title = title;
			  getSupportActionBar().setTitle(title);
		  }
	  }

	  @Override
	  public void onRequestFocus(WebView view) {
		  Activity host = (Activity)view.getContext();
		  if(host != null)
		  {
			  view.requestFocus();
		  }
	  }


	  @Override
	  public void onReceivedIcon(WebView view, Bitmap icon) {
		  Activity host = (Activity)view.getContext();
		  if(host != null)
		  {
			  getSupportActionBar().setIcon(new BitmapDrawable(getResources(),icon));
		  }
	  }

	  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		  // Grant location access only when geolocation is enabled
		  if(geolocationEnabled){
			  // Allows this origin without retaining the decision, so the prompt comes again on a
			  // later request.
			  callback.invoke(origin, true, false);
		  }
	  }
  }

	/**
	 * Hosts are compared exactly against Uri.getHost, with no subdomain matching.
	 */
	static private final Set<String> WHITELISTED_PAGE_LINKS = new HashSet<String>(
Arrays.asList(new String[] {
"twitter.com",
"facebook.com",
}));

}
