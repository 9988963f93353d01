/*
 * Builds HTML for a URL by wrapping a recognised scheme prefix in a color font tag and leaving the
 * rest as it is.
 */
package app.core;

public class UrlFormatter {
    // 处理链接字符串，green https:// gray http:// gray browser://
    public static String formatUrl(String url) {
        if(url == null)
            return null;
        if(url.startsWith("https://"))
            return "<font color='#4CAF50'>{content}</font>".replace("{content}", "https://") + url.substring(8);
        else if(url.startsWith("http://"))
            return "<font color='#9E9E9E'>{content}</font>".replace("{content}", "http://") + url.substring(7);
        else if(url.startsWith("browser://"))
            return "<font color='#9E9E9E'>{content}</font>".replace("{content}", "browser://") + url.substring(10);
        else
            return url;
    }
}
