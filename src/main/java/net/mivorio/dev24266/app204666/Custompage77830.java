/*
 * Shows one web page in an ActionBarSherlock activity. onCreate configures the WebView for
 * JavaScript, DOM storage, plugins, zoom and wide viewports, attaches PageClient77830 and
 * PageDownloadListener77830, then restores saved state or loads the URL held in the
 * Custompage77830_webview_content string. The lifecycle callbacks work in pairs: onResume and
 * onPause resume or pause the WebView and cookie syncing, onStart and onStop open and close an
 * Analytics session, and each of these four also notifies PageLifecycleHelper. refreshMenuItem is
 * found when the options menu is built, and the progress indicator methods swap its action view.
 */
package net.mivorio.dev24266.app204666;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage77830  extends SherlockActivity {
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView;

	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void callWebViewMethod(String name) {
	    // Reflection lets the same code run on platform levels whose WebView lacks the named
	    // method. A missing method, an access failure or an exception thrown by the call itself is
	    // swallowed, so callers see no error.
	    if (webView != null) {
	        try {
	            Method method = WebView.class.getMethod(name);
	            method.invoke(webView);
	        }
	        catch (NoSuchMethodException ignored) {
	        }
	        catch (IllegalAccessException ignored) {
	        }
	        catch (InvocationTargetException ignored) {
	        }
	    }
	}

	/**
	 * Null until onCreateOptionsMenu looks up the refresh item, so both progress methods do
	 * nothing before the menu is built.
	 */
	private MenuItem refreshMenuItem;

	protected final void showProgressIndicator() {
	    if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
	}

	protected final void hideProgressIndicator() {
	    if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
	}
	
	/**
	 * The value -1 marks the index as unresolved; onCreate fills it from
	 * ActionBarHelper.getActivityIndex, and onStart selects that entry in the navigation dropdown.
	 */
	int actionBarMode = -1;
	private int unusedCounter = -1;
	boolean unusedFlag = true;
	boolean showProgress = false;

	@Override
	public void onBackPressed() {
		PageLifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	@SuppressLint({ "ValidFragment", "HandlerLeak", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custompage77830);
		
		Analytics.initialize(this);
		
		
		
		

		if (actionBarMode == -1) {
			actionBarMode = ActionBarHelper.getActivityIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupHomeAndTitle(actionBar, false);
			ActionBarHelper.setupNavigationDropdown(actionBar, actionBarMode);
		}

		// Creates the cookie sync singleton that onResume and onPause later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new PageClient77830(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		
		
		// API level 7 and below only has the boolean plugin switch; later levels take a
		// PluginState.
		if (Build.VERSION.SDK_INT <= 7)
			webView.getSettings().setPluginsEnabled(true);
		else
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);

		webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        
        
		webView.setDownloadListener(new PageDownloadListener77830(this));
		
		// A recreated activity gets its page history back from the bundle filled by
		// onSaveInstanceState, instead of reloading the start URL.
		if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage77830_webview_content));
        }
		

		PageLifecycleHelper.setUp(this, (LinearLayout) findViewById(R.id.contentLayout));
		PageSetupHelper.setUp(
	    		this);
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

	    // Only id 0 is built here, by DialogHelper; onPrepareDialog refreshes that same id each
	    // time it is shown.
	    switch(id) {
	    	case 0:
	    		dialog = DialogHelper.createDialog(this);
	    		break;
	    	default:
				dialog = super.onCreateDialog(id);
				break;
	    }
	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        ActionBarHelper.inflateOptionsMenus(inflater, menu);
        
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (showProgress) {
            showProgressIndicator();
        }
        
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean result;
	    // Back steps through the page history first. On the first page, where canGoBack is false,
	    // the key goes to the default activity handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        result = true;
	    }
	    else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    switch (item.getItemId()) {
	
	        case R.id.refresh:
	        	if (webView != null)
	        		webView.reload();
	        	result = true;
	        	break;
	
	        default:
	        	if (ActionBarHelper.handleOptionsItemSelected(this, item)) {
	                result = true;
	            } else {
	                result = super.onOptionsItemSelected(item);
	            }
	            break;
	    }
	
	    return result;
	}
	

	@Override
	protected void onPause() {
	    super.onPause();
	    callWebViewMethod("onPause");

		// Cookie syncing stops while the page is not in the foreground and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();

		PageLifecycleHelper.onPause();
		
		PageLifecycleHelper.suspend();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    switch(id) {
	    
	    	case 0:
	    		DialogHelper.prepareDialog(dialog);
	    		break;
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		PageLifecycleHelper.onResume(this);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

	@Override
	protected void onStart() {
		super.onStart();

		PageLifecycleHelper.onStart();

		ActionBarHelper.setSelectedItem(getSupportActionBar(), actionBarMode);
		// Opened here and closed in onStop, so each visible period of the page counts as one
		// session.
		Analytics.startSession(this, "Custom Page");
	}

	@Override
	protected void onStop() {
		super.onStop();

		PageLifecycleHelper.onStop();

		Analytics.endSession(this);
	}

}
