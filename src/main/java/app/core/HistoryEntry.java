/*
 * Mutable holder for one history record: title, URL and visit timestamp. The no-argument
 * constructor starts with null strings and time 0, and HistoryStore fills it field by field from a
 * cursor row.
 */
package app.core;

// 历史记录条目类
public class HistoryEntry {
    private String title; // 标题
    private String url; // 地址
    private long time; // 访问时间戳
    public HistoryEntry() {
        this.title = null;
        this.url = null;
        this.time = 0;
    }
    public HistoryEntry(String title, String url, long time) {
        this.title = title;
        this.url = url;
        this.time = time;
    }
    public long getTime() {
        return time;
    }
    public String getTitle() {
        return title;
    }
    public String getUrl() {
        return url;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setUrl(String url) {
        this.url = url;
    }
}
