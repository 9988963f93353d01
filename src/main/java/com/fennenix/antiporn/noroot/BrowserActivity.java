/*
 * A WebView browser screen that filters what it shows using a whitelist and keyword lists.
 * onCreate configures the WebView, loads either the launching intent's URL or a start page chosen
 * from AppSettings, then installs WebClient, ChromeClient and DownloadStartListener and wires the
 * omnibox. WebClient can replace requests for non-whitelisted URLs with a plain-text notice, and
 * it hands non-http schemes to other apps. When a non-whitelisted page reaches 100% progress,
 * ChromeClient extracts its title and visible text through JavaScript, scores them against keyword
 * lists, and overwrites the page with a block notice if a threshold is met. Pending file-chooser
 * callbacks and the fullscreen view live in activity fields that onActivityResult, onBackPressed
 * and onHideCustomView later consume.
 */
package com.fennenix.antiporn.noroot;

import app.core.AppSettings;
import app.core.BlockKeywords;
import app.core.FilterRules;
import app.core.HistoryEntry;
import app.core.HistoryStore;
import app.core.IntentUtils;
import app.core.SuggestionAdapter;
import app.core.UrlFormatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class BrowserActivity extends Activity implements MyWebView.CustomScrollListener {
    /**
     * Asks the user to confirm each download. On OK it enqueues the URL with DownloadManager into
     * the public Downloads directory and registers a completion receiver for that download's id.
     * Either button then navigates the WebView back.
     */
    private class DownloadStartListener implements DownloadListener {
        DownloadStartListener() {
        }

        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
            // The guessed name is used both in the dialog text and as the destination file name,
            // so the user sees the name that will be written.
            final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            builder.setMessage(String.format(getString(R.string.download_filename), fileName)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DownloadManager downloadManager = (DownloadManager) getActivityContext().getSystemService("download");
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    // The id returned by enqueue is the value the completion receiver compares
                    // against, so broadcasts for other downloads are ignored.
                    long downloadId = downloadManager.enqueue(request);
                    registerDownloadReceiver(downloadId);
                    webView.goBack();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    webView.goBack();
                }
            }).show();
        }
    }

    private class WebClient extends WebViewClient {
        /**
         * The context argument is not stored or used.
         */
        public WebClient(final Context context) {
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The omnibox is updated when navigation starts, before content arrives, so the bar
            // already shows the new address while the page loads.
            updateOmniboxText(url);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Leaves the certificate decision to the user. The handler is resolved only from the
         * dialog buttons, with proceed to continue or cancel to abort.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setPositiveButton(R.string.continue1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();
                }
            });
            builder.create().show();
        }

        @SuppressLint("NewApi")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (FilterRules.onlyWhitelist && !FilterRules.isWhitelisted(url)) {
                String text = String.format(BrowserActivity.this.getString(R.string.url_not_in_the_whitelist), url);
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(text.getBytes()));
            }

            return super.shouldInterceptRequest(view, url);
        }

        @SuppressLint("NewApi")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.equals("about:blank")) {
                return true;
            }
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }
            if (url.startsWith("intent://")) {
                Intent intent;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                return true;
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        private Context context;
        /**
         * One full-screen parameter set is shared by the black container and the custom view
         * placed inside it.
         */
        FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        public ChromeClient(Context context) {
            this.context = context;
        }

        @SuppressLint("NewApi")
        private void checkPageForBlockedContent(WebView view) {
            view.evaluateJavascript("function getText(n) {" +
                    "  var strings = [];" +
                    "  getStrings(n, strings);" +
                    "  return strings.join(\"\");" +
                    "  function getStrings(n, strings) {" +
                    "\t if (n.tagName == \"STYLE\" || n.tagName == \"SCRIPT\") {return}" +
                    "\t if (n.nodeType == 3)" +
                    "\t\tstrings.push(n.data);" +
                    "\t else if (n.nodeType == 1) {" +
                    "\t\tfor(var m = n.firstChild; m != null; m = m.nextSibling) {" +
                    "\t\t\tgetStrings(m, strings);" +
                    "\t\t}" +
                    "\t }" +
                    "  }" +
                    "}" +
                    "document.title.toLowerCase()+\"@@@@@@@@\"+getText(document.body).toLowerCase()", new ValueCallback<String>() {
                // A comma-separated list of hits that builds up across countKeywords calls. It
                // must be non-null before the first call, so onReceiveValue resets it to an empty
                // string before each pass.
                String matchedKeywords;

                // Counts how many keywords occur at least once as substrings; repeats don't add.
                // For example, source "free xxx videos xxx" with keywords {"XXX","videos","abc"}
                // gives 2. Keywords are lowercased here because the source was lowercased in the
                // script. The array is compared by reference, so hits from chineseTopicWords are
                // counted but never added to matchedKeywords.
                private int countKeywords(String source, String[] keywords) {
                    int count = 0;
                    for (int i = 0; i < keywords.length; i++) {
                        if (source.indexOf(keywords[i].toLowerCase()) != -1) {
                            count++;
                            if (keywords != BlockKeywords.chineseTopicWords) {
                                matchedKeywords = matchedKeywords.equals("") ? keywords[i] : matchedKeywords + "," + keywords[i];
                            }
                        }
                    }
                    return count;
                }

                // Replaces the whole document with a centred notice and appends matchedKeywords
                // through JSONObject.quote, so quotes or backslashes in a keyword cannot end the
                // JavaScript string early. It then calls clearInterval for ids 1 to 999 to stop
                // repeating timers the page started in that range. The notice's title,
                // "Anti-Porn", lowercases to the value that onReceiveValue skips.
                private void showBlockPage() {
                    String injectedJS = "document.documentElement.innerHTML = '<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>Anti-Porn</title>'+" +
                            "'<style type=\"text/css\">p{" +
                            "\ttext-align:center;" +
                            "\tfont-size:12px;" +
                            "\tpadding:10 0px;" +
                            "\tmargin:0 10px}#mid{position:absolute;top:50%;left:50%}'+" +
                            "'#box{width:360px;position:relative;top:-50%;left:-50%}.b1,.b2,.b3,.b4{display:block;overflow:hidden;height:1px}'+" +
                            "'.b2,.b3,.b4,.b5{border:solid #aaa;border-width:0 1px}.b1{margin:0 5px;background:#aaa}.b2{margin:0 3px;border-width:0 2px}'+" +
                            "'.b3{margin:0 2px}.b4{margin:0 1px;height:2px}</style></head><body>'+" +
                            "'<div id=\"mid\">" +
                            "  <div id=\"box\"><b class=\"b1\"></b><b class=\"b2\"></b><b class=\"b3\"></b><b class=\"b4\"></b>'+" +
                            "'<div class=\"b5\">       <p id =\"reason\">The page you requested has been blocked because:<br></p>'+" +
                            "'</div>    <b class=\"b4\"></b><b class=\"b3\"></b><b class=\"b2\"></b><b class=\"b1\"></b></div></div></body>';" +
                            "document.getElementById(\"reason\").innerHTML += " + JSONObject.quote(matchedKeywords) + ";" +
                            "for(var i = 1; i < 1000; i++) {" +
                            "  clearInterval(i);" +
                            "}";
                    view.evaluateJavascript(injectedJS, null);
                }

                public void onReceiveValue(String value) {
                    String title = "";
                    // For a value like "\"sex videos@@@@@@@@body...\"", the substring starts at 1
                    // to drop the JSON opening quote, which yields "sex videos". If the separator
                    // is missing, for example because the script returned null, the title stays
                    // empty and scores nothing.
                    if (value.indexOf("@@@@@@@@") != -1) {
                        title = value.substring(1, value.indexOf("@@@@@@@@"));
                    }
                    // Pages titled like the block notice are not scored again.
                    if (title.equals("anti-porn")) {
                        return;
                    }
                    matchedKeywords = "";
                    int score = 0;
                    score += countKeywords(title, FilterRules.keywords);
                    score += countKeywords(title, BlockKeywords.englishBlockWords);
                    score += countKeywords(title, BlockKeywords.chineseBlockWords);
                    // In the title, a single hit from the custom keywords or either block list is
                    // enough to block. Topic words are not consulted for the title.
                    if (score >= 1) {
                        matchedKeywords = "Detected: " + matchedKeywords + " in the title of the document." ;
                        showBlockPage();
                        return;
                    }
                    // The regex removes literal backslash-n, backslash-t and backslash-r escape
                    // pairs left in the JSON text. The result still contains the title and
                    // separator, but the title scored zero to get here.
                    String page = value.replaceAll("\\\\n|\\\\t|\\\\r", "");
                    matchedKeywords = "";
                    // custom keywords in the body weigh 100 times more than the built-in lists
                    score = countKeywords(page, FilterRules.keywords) * 100;
                    score += countKeywords(page, BlockKeywords.englishBlockWords);
                    score += countKeywords(page, BlockKeywords.chineseBlockWords);
                    score -= countKeywords(page, BlockKeywords.chineseTopicWords);
                    // Body threshold, worked through. One custom keyword scores 100 and blocks.
                    // Three English block words plus one Chinese block word score 4 and block.
                    // Five block words minus two topic words score 3 and do not block. Topic words
                    // only lower the body score.
                    if (score >= 4) {
                        matchedKeywords = "Detected: " + matchedKeywords + " in the body of the document." ;
                        showBlockPage();
                    }
                }
            });
        }

        /**
         * The icon tells the user what the refresh button will do. Its click handler uses the
         * WebView's progress to choose between reload and stop.
         */
        private void setRefreshIcon(boolean running) {
            if (running) {
                //webView was loading
                refreshButton.setImageDrawable(context.getResources().getDrawable(R.drawable.cl_selector_dark));
            } else {
                refreshButton.setImageDrawable(context.getResources().getDrawable(R.drawable.refresh_selector));
            }
        }

        /**
         * invoke is called with retain set to false, so the decision is not remembered and the
         * origin is asked again on its next request.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(context).setMessage(String.format(getString(R.string.location_request), origin))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    }).show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        /**
         * Undoes onShowCustomView. It removes and drops the custom view and its container, tells
         * the page the view was hidden, and restores mainLayout as the content view. Clearing
         * fullscreenContainer is what onBackPressed and onKeyDown check to know fullscreen has
         * ended. When no custom view is shown, nothing happens.
         */
        public void onHideCustomView() {
            if (BrowserActivity.this.customView != null) {
                BrowserActivity.this.customView.setVisibility(View.GONE);
                BrowserActivity.this.fullscreenContainer.removeView(BrowserActivity.this.customView);
                BrowserActivity.this.customView = null;
                BrowserActivity.this.fullscreenContainer.setVisibility(View.GONE);
                BrowserActivity.this.fullscreenContainer = null;
                customViewCallback.onCustomViewHidden();
                BrowserActivity.this.mainLayout.setVisibility(View.VISIBLE);
                BrowserActivity.this.setContentView(BrowserActivity.this.mainLayout);
            }
        }

        /**
         * At 100 the page is checked for blocked content unless its URL is whitelisted, the bar is
         * hidden, the icon is reset, and webView.saveToHistory is called. Below 100 the bar and
         * loading icon are switched on only when the bar was GONE, so each load flips them once
         * and then just updates the progress value.
         */
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                //Page loading finished
                if (!FilterRules.isWhitelisted(view.getUrl())) {
                    checkPageForBlockedContent(view);
                }
                progressBar.setVisibility(View.GONE);
                setRefreshIcon(false);
                webView.saveToHistory();
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    setRefreshIcon(true);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        /**
         * Only one custom view is allowed at a time; a second request is refused by hiding it
         * through its callback at once. mainLayout is fetched here and is what onHideCustomView
         * later restores, so hiding relies on this method having run first.
         */
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mainLayout = (LinearLayout) findViewById(R.id.activity_browser);
            mainLayout.setVisibility(View.GONE);
            fullscreenContainer = new FrameLayout(BrowserActivity.this);
            fullscreenContainer.setLayoutParams(fullscreenParams);
            fullscreenContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(fullscreenParams);
            fullscreenContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            fullscreenContainer.setVisibility(View.VISIBLE);
            BrowserActivity.this.setContentView(fullscreenContainer);
        }

        /**
         * Returning true means this activity will answer filePathCallback. The answer comes later
         * through onActivityResult and handleFileChooserResult, with request code 10000.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            BrowserActivity.this.filePathCallback = filePathCallback;
            launchFileChooser();
            return true;
        }

        /**
         * Each openFileChooser overload stores the single-URI callback that onActivityResult
         * answers. acceptType and capture are ignored, and every variant opens the same any-type
         * chooser.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            fileUploadCallback = uploadMsg;
            launchFileChooser();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileUploadCallback = uploadMsg;
            launchFileChooser();
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            fileUploadCallback = uploadMsg;
            launchFileChooser();
        }
    }

    private LinearLayout mainLayout;
    /**
     * Non-null exactly while a custom view is shown full screen. Back handling treats it as the
     * fullscreen flag.
     */
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    MyWebView webView;
    /**
     * At most one callback of each kind is pending. Each is set to null after it receives a value.
     */
    private ValueCallback<Uri> fileUploadCallback;
    private ValueCallback<Uri[]> filePathCallback;

    private RelativeLayout omniboxLayout;
    private ImageButton refreshButton;
    private AutoCompleteTextView omniboxInput;
    private ProgressBar progressBar;
    /**
     * Holds the receiver from the most recent registerDownloadReceiver call. onDestroy unregisters
     * it.
     */
    private BroadcastReceiver downloadReceiver = null;

    /**
     * Kept so that onBackPressed can leave fullscreen through onHideCustomView.
     */
    private ChromeClient chromeClient = null;

    /**
     * Focus is cleared first so the field stops editing, then the soft keyboard is hidden for that
     * view's window. "input_method" is the input method service name.
     */
    private void hideKeyboard(View parent) {
        parent.clearFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
        imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
    }

    /**
     * Must run after setContentView and after webView is assigned, because the listeners use both.
     * onCreate calls it last. The editor action passes the typed text to loadUrl unchanged and
     * returns false, so default editor handling still runs.
     */
    private void initViews() {
        omniboxLayout = (RelativeLayout) findViewById(R.id.main_omnibox);
        omniboxInput = (AutoCompleteTextView) findViewById(R.id.main_omnibox_input);
        refreshButton = (ImageButton) findViewById(R.id.main_omnibox_refresh);
        progressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
        omniboxInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                String urlStr = omniboxInput.getText().toString();
                webView.loadUrl(urlStr);
                hideKeyboard(omniboxInput);
                return false;
            }
        });

        // Runs after omniboxInput is looked up, since refreshSuggestions sets the adapter on it.
        refreshSuggestions();
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A progress of 100 or more means the page is idle, so the button reloads.
                // Otherwise it stops the current load, matching the icon set by setRefreshIcon.
                if (webView.getProgress() >= 100) {
                    webView.reload();
                } else {
                    webView.stopLoading();
                }
            }
        });
    }

    /**
     * Listens for DOWNLOAD_COMPLETE broadcasts and acts only on the one whose id matches. It
     * queries DownloadManager for that row and reads local_filename. If IntentUtils returns an
     * intent for the file, it opens the file, then shows a toast with the id and path. The cursor
     * is closed whether or not a row was found.
     */
    private void registerDownloadReceiver(final long downloadId) {
        IntentFilter intentFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        downloadReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent in) {
                long completedId = in.getLongExtra("extra_download_id", -1);
                if (completedId == downloadId) {
                    Intent intent;
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService("download");
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        String filePath = cursor.getString(cursor.getColumnIndex("local_filename"));
                        if (filePath != null) {
                            intent = IntentUtils.getOpenFileIntent(filePath);
                            if (intent != null) {
                                BrowserActivity.this.startActivity(intent);
                            }
                            Toast.makeText(BrowserActivity.this.getApplicationContext(), String.format(BrowserActivity.this.getString(R.string.download_complete), downloadId, filePath), Toast.LENGTH_LONG).show();
                        }
                    }
                    cursor.close();
                }
            }
        };
        registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Request code 10000 matches launchFileChooser. Multi-select ClipData fills the array, but a
     * non-null data string then replaces it with a single URI; if a picker supplies both, only
     * that one URI is delivered. On cancel or without an intent, the callback gets null.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 10000 && this.filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            this.filePathCallback.onReceiveValue(results);
            this.filePathCallback = null;
        }
    }

    /**
     * Opens a system chooser for any openable content type, with request code 10000, which
     * onActivityResult matches.
     */
    private void launchFileChooser() {
        Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory("android.intent.category.OPENABLE");
        i.setType("*/*");
        BrowserActivity.this.startActivityForResult(Intent.createChooser(i, String.format(getString(R.string.select_file))), 10000);
    }

    @Override
    public void onScrollChanged(int l, int t, boolean clampedX, boolean clampedY) {
        if (clampedY) {
            if (t == 0) {
                this.omniboxLayout.setVisibility(View.VISIBLE);
            }
        } else if (t > this.omniboxLayout.getHeight() && this.omniboxLayout.getVisibility() == View.VISIBLE) {
            this.omniboxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * When both callbacks are pending, the multi-URI filePathCallback takes precedence. The
     * single-URI path gets the intent's data, or null when the result is not OK or there is no
     * intent.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 10000 && (this.fileUploadCallback != null || this.filePathCallback != null)) {
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
            if (this.filePathCallback != null) {
                handleFileChooserResult(requestCode, resultCode, intent);
            } else if (this.fileUploadCallback != null) {
                this.fileUploadCallback.onReceiveValue(result);
                this.fileUploadCallback = null;
            }
        }
    }

    /**
     * Order matters: leaving fullscreen comes first, then WebView history, and only then the
     * default back behaviour that finishes the activity.
     */
    public void onBackPressed() {
        if (fullscreenContainer != null) {
            chromeClient.onHideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * setContentView must come before findViewById. The launching intent's data URL takes priority
     * over every homepage setting.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        webView = (MyWebView) findViewById(R.id.myWebView);
        webView.setOnCustomScroolChangeListener(this);

        webView.setBrowserController(this);
        WebSettings settings = webView.getSettings();
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getCacheDir().toString());
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setLoadsImagesAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Mixed-content control exists only on API 21 and later. On those versions, HTTP
        // subresources are refused on HTTPS pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(getFilesDir().toString());
        settings.setSupportMultipleWindows(false);
        settings.setSaveFormData(true);
        if (AppSettings.homepage.equals("etiantian")) {
        }
        if (getIntent() != null && getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        } else if (AppSettings.homepage.equals("etiantian")) {
            webView.loadUrl("file:///android_asset/etiantian.html");
        } else if (AppSettings.homepage.equals("blank")) {
            // For a "zh" locale, preferBlankPage chooses between about:blank and a search page.
            // Every other language gets a different search page whatever preferBlankPage says.
            String language = getResources().getConfiguration().locale.getLanguage();
            if (language.equals("zh")) {
                if (AppSettings.preferBlankPage) {
                    webView.loadUrl("about:blank");
                } else {
                    webView.loadUrl("https://www.baidu.com");
                }
            } else {
                webView.loadUrl("https://www.google.com");
            }
        } else {
            webView.loadUrl("file:///android_asset/index.html");
        }

        webView.setWebViewClient(new WebClient(this));
        chromeClient = new ChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(new DownloadStartListener());
        initViews();
    }

    /**
     * Receivers are unregistered before the WebView is emptied and cleared. The WebView is
     * detached from its parent before destroy is called. The process then ends through
     * System.exit(0).
     */
    public void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        System.exit(0);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles BACK only when not in fullscreen and the WebView has history. Every other case
        // goes to the default handling, which leads to onBackPressed for the back key.
        if (keyCode != KeyEvent.KEYCODE_BACK || fullscreenContainer != null || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    protected void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers affects all WebViews in the process; onResume undoes it with resumeTimers.
        webView.pauseTimers();
    }

    protected void onResume() {
        // Rules are reloaded on every resume, so changes made elsewhere apply to the next request
        // or page check.
        FilterRules.load(this);

        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }

    /**
     * After confirmation the store is opened, cleared and closed, and then refreshSuggestions
     * rebuilds the dropdown so cleared entries disappear from it.
     */
    public void showClearHistoryDialog() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.clear_history);
        alertDialog.setMessage(R.string.confirm_clear_history);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(BrowserActivity.this.getApplicationContext(), R.string.history_cleared, Toast.LENGTH_SHORT).show();
                HistoryStore historyStore = new HistoryStore(BrowserActivity.this);
                historyStore.open(false);
                historyStore.clear();
                historyStore.close();
                BrowserActivity.this.refreshSuggestions();
                dialog.cancel();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Lets the nested listener classes get the activity as a Context, since this inside them
     * refers to the listener.
     */
    public Context getActivityContext() {
        return this;
    }

    public void refreshSuggestions() {
        HistoryStore historyStore = new HistoryStore(this);
        historyStore.open(false);
        List<HistoryEntry> items = new ArrayList<HistoryEntry>();
        items.add(new HistoryEntry(String.format(getString(R.string.clear_history)), "browser://clear-history", System.currentTimeMillis()));
        items.addAll(historyStore.loadRecent());

        historyStore.close();

        SuggestionAdapter adapter = new SuggestionAdapter(this, R.layout.complete_item, items);
        omniboxInput.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            omniboxInput.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.layout_height_6dp));
        }

        // The dropdown is set to the full screen width in pixels.
        omniboxInput.setDropDownWidth(getResources().getDisplayMetrics().widthPixels);
        omniboxInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URL is read from the row's complete_item_url view, not from the adapter. The
                // cursor is placed at the raw URL's length before the URL is loaded.
                String urlStr = ((TextView) view.findViewById(R.id.complete_item_url)).getText().toString();
                omniboxInput.setText(Html.fromHtml(UrlFormatter.formatUrl(urlStr)), TextView.BufferType.SPANNABLE);
                omniboxInput.setSelection(urlStr.length());
                webView.loadUrl(urlStr);
                hideKeyboard(omniboxInput);
            }
        });
    }

    public void updateOmniboxText(String url) {
        if (url == null || url.contains("file:///")) {
            omniboxInput.setText(null);
        } else {
            omniboxInput.setText(Html.fromHtml(UrlFormatter.formatUrl(url)), TextView.BufferType.SPANNABLE);
        }
        omniboxInput.clearFocus();
    }
}
