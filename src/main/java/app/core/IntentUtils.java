/*
 * Builds an ACTION_VIEW intent for a local file, typed by the MIME type of its extension.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class IntentUtils {
    // 按扩展名推断类型，生成打开文件的Intent；无法识别时返回null
    public static Intent getOpenFileIntent(String path) {
        // Lowercasing lets "Report.PDF" match pdf; with no dot, lastIndexOf gives -1 and the whole
        // path becomes the extension.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
