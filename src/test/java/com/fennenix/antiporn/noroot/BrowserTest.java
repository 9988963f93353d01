/*
 * Exercises the whitelist screen, the keyword screen and the browser activity under Robolectric,
 * driving real views and listeners and then checking stored rows, FilterRules and the web view's
 * shadow. Rows are either typed through AddActivity or written straight into WhitelistDbHelper's
 * database by insert. FilterRules keeps its rules in static fields, so tests call FilterRules.load
 * after changing data outside the browser. Requests and evaluated scripts are read back through
 * ShadowWebView, and finishPage stands in for a page that finishes loading and answers the
 * page-text script.
 */
package com.fennenix.antiporn.noroot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import app.core.FilterRules;
import app.core.HistoryEntry;
import app.core.HistoryStore;
import app.core.IntentUtils;
import app.core.WhitelistDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private Context context;

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so databases and preferences start
        // empty.
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes one column of one row directly, then closes the helper so an activity started
     * afterwards reads the row from the database.
     */
    private void insert(String table, String column, String value) {
        WhitelistDbHelper helper = new WhitelistDbHelper(context);
        ContentValues values = new ContentValues();
        values.put(column, value);
        helper.getWritableDatabase().insert(table, null, values);
        helper.close();
    }

    /**
     * Robolectric's main looper keeps posted tasks, such as filter results and dialog callbacks,
     * until it is idled here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AddActivity saveInAddActivity(Intent intent, String text) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the text is entered.
        AddActivity add = Robolectric.buildActivity(AddActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.url_editTxt)).setText(text);
        add.findViewById(R.id.save_btn).performClick();
        return add;
    }

    /**
     * Builds a fresh row view from the adapter, with no recycled view, and reads one TextView, so
     * rows are checked without laying out the list.
     */
    private String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Long-presses the first row, checks the prompt's title and confirms the delete. */
    private void confirmDeleteFirstRow(ListView list, String title) {
        // The long-click listener is called directly with no view and id 0; position 0 picks the
        // first row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the delete and its list refresh finish before counts are checked.
        idle();
    }

    @Test
    public void whitelistAddEditDelete() {
        ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class).setup();
        DisplayActivity display = controller.get();
        ListView list = display.findViewById(R.id.List);

        shadowOf(display).clickMenuItem(0);
        Intent addIntent = shadowOf(display).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), addIntent.getComponent().getClassName());
        // The spaces around the entry are stripped before saving, and isFinishing shows
        // AddActivity closed itself after a valid save.
        assertTrue(saveInAddActivity(addIntent, " example.org ").isFinishing());
        // Pausing and resuming makes DisplayActivity reload the list from the database.
        controller.pause().resume();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("example.org", row(list, 0, R.id.txt_url));

        // Tapping a row opens AddActivity for editing with the entry in the URL extra; saving
        // there replaces the row, so the count stays 1.
        list.performItemClick(null, 0, 0);
        Intent edit = shadowOf(display).getNextStartedActivity();
        assertEquals("example.org", edit.getStringExtra("URL"));
        saveInAddActivity(edit, "example.net");
        controller.pause().resume();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("example.net", row(list, 0, R.id.txt_url));

        // The confirm title and the toast both format the deleted entry into their strings.
        confirmDeleteFirstRow(list, String.format(display.getString(R.string.delete), "example.net"));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(String.format(display.getString(R.string.deleted), "example.net"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankEntryIsRejected() {
        // update false marks a new entry; text of only spaces gets an "Invalid Data" dialog,
        // AddActivity stays open, and no host at all is whitelisted afterwards.
        Intent intent = new Intent(context, AddActivity.class).putExtra("update", false);
        AddActivity add = saveInAddActivity(intent, "   ");
        assertEquals("Invalid Data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(add.isFinishing());
        FilterRules.load(context);
        assertFalse(FilterRules.isWhitelisted("https://anything/"));
    }

    @Test
    public void upgradeFromVersionOneKeepsEntries() {
        // Builds a version 1 "userdata" database by hand with one whitelist row and one keyword;
        // loading through the helper upgrades it, and both rows must survive.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("userdata"), null);
        old.execSQL("CREATE TABLE whitelist (id INTEGER PRIMARY KEY, url TEXT)");
        old.execSQL("CREATE TABLE keywords (id INTEGER PRIMARY KEY, keyword TEXT)");
        old.execSQL("INSERT INTO whitelist (url) VALUES ('example.org')");
        old.execSQL("INSERT INTO keywords (keyword) VALUES ('casino')");
        old.setVersion(1);
        old.close();
        FilterRules.load(context);
        assertTrue(FilterRules.isWhitelisted("https://example.org/"));
        assertArrayEquals(new String[] {"casino"}, FilterRules.keywords);
    }

    @Test
    public void onlyWhitelistBoxIsReadByFilterRules() {
        // The checkbox starts unchecked and stores its state under "onlywhite", the same key
        // FilterRules.load reads into onlyWhitelist.
        DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        CheckBox box = display.findViewById(R.id.OnlyWhite);
        assertFalse(box.isChecked());
        box.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onlywhite", false));
        FilterRules.load(context);
        assertTrue(FilterRules.onlyWhitelist);
    }

    @Test
    public void keywordsAddAndDelete() {
        ActivityController<KeywordsActivity> controller = Robolectric.buildActivity(KeywordsActivity.class).setup();
        KeywordsActivity keywords = controller.get();
        ListView list = keywords.findViewById(R.id.KeywordList);
        shadowOf(keywords).clickMenuItem(0);
        Intent addIntent = shadowOf(keywords).getNextStartedActivity();
        // Menu item 0 opens AddActivity with the keywords flag set, so the save goes to the
        // keyword table.
        assertTrue(addIntent.getBooleanExtra("keywords", false));
        saveInAddActivity(addIntent, "Casino");
        controller.pause().resume();
        // The list shows the keyword as typed, while FilterRules holds it lowercased: "Casino"
        // becomes "casino".
        assertEquals("Casino", row(list, 0, R.id.txt_url));
        FilterRules.load(context);
        assertArrayEquals(new String[] {"casino"}, FilterRules.keywords);

        confirmDeleteFirstRow(list, String.format(keywords.getString(R.string.delete), "Casino"));
        assertEquals(0, list.getAdapter().getCount());
    }

    private BrowserActivity startBrowser() {
        return Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    /**
     * A null response means the web view loads the request normally; otherwise the replacement
     * page body is read and decoded as UTF-8.
     */
    private String interceptedText(BrowserActivity browser, String url) throws Exception {
        WebResourceResponse response = shadowOf(browser.webView).getWebViewClient().shouldInterceptRequest(browser.webView, url);
        if (response == null) {
            return null;
        }
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    @Config(qualifiers = "zh")
    public void typedAddressLoadsOverHttps() {
        BrowserActivity browser = startBrowser();
        assertEquals("about:blank", shadowOf(browser.webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, browser.webView.getSettings().getMixedContentMode());
        AutoCompleteTextView omnibox = browser.findViewById(R.id.main_omnibox_input);
        omnibox.setText("example.com");
        omnibox.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.com", shadowOf(browser.webView).getLastLoadedUrl());
        omnibox.setText("about:blank");
        omnibox.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("about:blank", shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void onlyWhitelistAnswersUnlistedUrls() throws Exception {
        insert("whitelist", "url", "Example.org");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("onlywhite", true).commit();
        BrowserActivity browser = startBrowser();
        assertEquals(String.format(browser.getString(R.string.url_not_in_the_whitelist), "https://bad.test/"),
                interceptedText(browser, "https://bad.test/"));
        assertNull(interceptedText(browser, "http://www.EXAMPLE.org/page"));
        assertNotNull(interceptedText(browser, "https://bad.test/?q=example.org"));

        // The browser is already running, and reloading FilterRules after switching the preference
        // off is enough for it to stop answering unlisted URLs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("onlywhite", false).commit();
        FilterRules.load(context);
        assertNull(interceptedText(browser, "https://bad.test/"));
    }

    /** Lets the page finish loading and answers the page-text script; returns the script that follows, if any. */
    private String finishPage(BrowserActivity browser, String title, String body) {
        // Progress 100 makes the browser ask the page for its text; the answer is given as a JSON
        // string of title and body joined by the eight-@ marker.
        ShadowWebView web = shadowOf(browser.webView);
        web.getWebChromeClient().onProgressChanged(browser.webView, 100);
        String check = web.getLastEvaluatedJavascript();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + title + "@@@@@@@@" + body + "\"");
        String last = web.getLastEvaluatedJavascript();
        // If no new script was evaluated after the answer, the page was not blocked and null comes
        // back.
        return last.equals(check) ? null : last;
    }

    @Test
    public void finishedPageIsScoredAndBlocked() {
        // Two stored keywords, one capitalised and one with an apostrophe, are checked alongside
        // words the browser detects with no stored keyword at all.
        insert("keywords", "keyword", "Casino");
        insert("keywords", "keyword", "Kid's");
        BrowserActivity browser = startBrowser();
        browser.webView.loadUrl("https://site.test/");

        // One such word in the title blocks the page, and so does a stored keyword there.
        assertTrue(finishPage(browser, "free dildo", "").contains("Detected: dildo in the title"));
        assertTrue(finishPage(browser, "casino night", "").contains("Detected: casino in the title"));
        // In the body three of those words still pass while a fourth blocks; adding a Chinese word
        // to the same four lets the page pass again.
        assertNull(finishPage(browser, "news", "bikini bondage dildo"));
        assertTrue(finishPage(browser, "news", "bikini bondage dildo busty").contains("in the body of the document"));
        assertNull(finishPage(browser, "news", "bikini bondage dildo busty 新闻"));
        // A stored keyword in the body blocks on its own.
        assertNotNull(finishPage(browser, "news", "welcome to the casino"));
        // The block message capitalises the detected word, and the apostrophe keyword appears
        // unescaped inside the double-quoted script string.
        assertTrue(finishPage(browser, "bisexual", "").contains("Detected: Bisexual"));
        assertTrue(finishPage(browser, "kid's club", "").contains("innerHTML += \"Detected: kid's in the title of the document.\";"));
    }

    @Test
    public void whitelistedPageIsNotScored() {
        // With the page's host whitelisted, finishing the load evaluates no script at all.
        insert("whitelist", "url", "site.test");
        BrowserActivity browser = startBrowser();
        browser.webView.loadUrl("https://site.test/");
        String before = shadowOf(browser.webView).getLastEvaluatedJavascript();
        shadowOf(browser.webView).getWebChromeClient().onProgressChanged(browser.webView, 100);
        assertEquals(before, shadowOf(browser.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void loadedPagesGoToHistoryAndSuggestions() {
        BrowserActivity browser = startBrowser();
        browser.webView.loadUrl("https://site.test/a");
        WebChromeClient chrome = shadowOf(browser.webView).getWebChromeClient();
        // Two finished loads of the same URL count as two visits but make one history row.
        chrome.onProgressChanged(browser.webView, 100);
        chrome.onProgressChanged(browser.webView, 100);
        HistoryStore store = new HistoryStore(context);
        store.open(false);
        assertEquals(2, store.getVisitCount("https://site.test/a"));
        assertEquals(1, store.loadRecent().size());
        store.close();

        // Omnibox suggestions come from history; filtering on the host yields one entry once the
        // looper runs.
        AutoCompleteTextView omnibox = browser.findViewById(R.id.main_omnibox_input);
        ((Filterable) omnibox.getAdapter()).getFilter().filter("site.test");
        idle();
        assertEquals(1, omnibox.getAdapter().getCount());

        browser.webView.loadUrl("browser://clear-history");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(browser.getString(R.string.history_cleared), ShadowToast.getTextOfLatestToast());
        store.open(false);
        assertEquals(0, store.getVisitCount("https://site.test/a"));
        store.close();
    }

    @Test
    public void locationIsGivenOnlyWhenTheUserAllows() {
        BrowserActivity browser = startBrowser();
        List<Boolean> answers = new ArrayList<>();
        // The lambda records each allow answer in order.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        WebChromeClient chrome = shadowOf(browser.webView).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://site.test", callback);
        // Nothing is answered before the user picks a button; deny gives false and allow gives
        // true.
        assertTrue(answers.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        chrome.onGeolocationPermissionsShowPrompt("https://site.test", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(false, true), answers);
    }

    @Test
    public void refreshButtonStopsALoadingPage() {
        BrowserActivity browser = startBrowser();
        // Right after start the page counts as loading, so refresh does not reload and the reload
        // count stays 0.
        browser.findViewById(R.id.main_omnibox_refresh).performClick();
        assertEquals(0, shadowOf(browser.webView).getReloadInvocations());
    }

    @Test
    public void historyKeepsTheMostVisitedWhenFull() {
        HistoryStore store = new HistoryStore(context);
        // open(true) opens the store for writing.
        store.open(true);
        for (int i = 0; i < 2000; i++) {
            store.add(new HistoryEntry("t" + i, "https://h/" + i, i));
        }
        store.update(new HistoryEntry("t7", "https://h/7", 1));
        List<HistoryEntry> recent = store.loadRecent();
        assertEquals(200, recent.size());
        assertEquals("https://h/7", recent.get(0).getUrl());
        store.close();
    }

    @Test
    public void downloadIsQueuedAndReported() {
        // reset clears requests left in the shadow DownloadManager by earlier tests.
        ShadowDownloadManager.reset();
        BrowserActivity browser = startBrowser();
        shadowOf(browser.webView).getDownloadListener()
                .onDownloadStart("https://site.test/file.pdf", "agent", null, "application/pdf", 10);
        // The download is queued only after the confirm dialog's positive button, giving exactly
        // one request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // "extra_download_id" is the value of DownloadManager.EXTRA_DOWNLOAD_ID; the completion
        // toast begins with download_complete filled with id 0 and an empty name.
        browser.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra("extra_download_id", 0L));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(String.format(browser.getString(R.string.download_complete), 0, "")));
    }

    @Test
    public void downloadedFileOpensByItsType() {
        // Robolectric's MimeTypeMap starts empty, so pdf is registered first.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        Intent open = IntentUtils.getOpenFileIntent("/sdcard/Download/Report.PDF");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The upper-case extension still maps to application/pdf while the data URI keeps the
        // path's case; a path with no dot gives null.
        assertEquals("application/pdf", open.getType());
        assertEquals("file:///sdcard/Download/Report.PDF", open.getDataString());
        assertNull(IntentUtils.getOpenFileIntent("/sdcard/Download/noextension"));
    }

    @Test
    public void backGoesBackInPageHistory() {
        BrowserActivity browser = startBrowser();
        shadowOf(browser.webView).setCanGoBack(true);
        // With page history to go back to, Back calls goBack and the activity stays open.
        browser.onBackPressed();
        assertEquals(1, shadowOf(browser.webView).getGoBackInvocations());
        assertFalse(browser.isFinishing());

        List<View> hidden = new ArrayList<>();
        View video = new View(browser);
        // While a full-screen custom view is shown, a Back key press hides it through its callback
        // instead of going back again, so goBack stays at 1.
        shadowOf(browser.webView).getWebChromeClient().onShowCustomView(video, () -> hidden.add(video));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(Arrays.asList(video), hidden);
        assertEquals(1, shadowOf(browser.webView).getGoBackInvocations());
    }
}
