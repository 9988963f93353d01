package com.fennenix.antiporn.noroot;

import app.core.HistoryEntry;
import app.core.HistoryStore;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {
    public interface CustomScrollListener {
        void onScrollChanged(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    private BrowserActivity controller;
    private CustomScrollListener scrollListener;

    public MyWebView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    private boolean isPageValid(){
        String title = getTitle();
        String url = getUrl();
        return  (title != null && !title.isEmpty() && url != null && !url.isEmpty() && !url.startsWith("about:") && !url.startsWith("mailto:") && !url.startsWith("intent://"));
    }


    public void saveToHistory(){
        if (isPageValid()){
            HistoryStore store = new HistoryStore(controller);
            store.open(true);

            // A URL already stored is updated with the current timestamp instead of being added
            // twice.
            if (store.contains(getUrl())){
                store.update(new HistoryEntry(getTitle(), getUrl(), System.currentTimeMillis()));
            }else{
                store.add(new HistoryEntry(getTitle(), getUrl(), System.currentTimeMillis()));
            }

            store.close();

            // The controller refreshes its suggestions after the store is closed, so the saved
            // entry can appear.
            controller.refreshSuggestions();
        }
    }

    @Override
    public void loadUrl(String url) {
        // The match ignores case. The dialog replaces navigation, so super.loadUrl is not reached
        // for this address.
        if (url.toLowerCase().equals("browser://clear-history")){
            stopLoading();
            controller.showClearHistoryDialog();
            return;
        }
        if (!url.contains("://") && !url.startsWith("about:")){
            url = "https://" + url;
        }
        super.loadUrl(url);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        scrollListener.onScrollChanged(scrollX,scrollY,clampedX,clampedY);
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public void setBrowserController(BrowserActivity controller){
        this.controller = controller;
    }

    public void setOnCustomScroolChangeListener(CustomScrollListener listener){
        scrollListener = listener;
    }
}
