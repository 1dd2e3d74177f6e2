package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bundled documents out of the assets and opens them in a viewer app.
 */
public final class DocumentOpener {
    public static final String TAG = "DocumentOpener";
    public static final String PROVIDER_SUFFIX = ".provider";

    /**
     * Copies the asset into the app's external files folder; an existing copy is kept unless
     * overwrite is set.
     */
    public static void extractAsset(Context context, String asset, boolean overwrite) {
        File target = new File(context.getExternalFilesDir(null), asset);
        // Without overwrite, any existing file is reused as it is, whatever its content.
        if (target.exists() && !overwrite) {
            return;
        }
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Failures are only logged; the caller is not told.
            Log.e(TAG, "Could not extract asset " + asset, e);
        }
    }

    /**
     * Opens the PDF file through the app's FileProvider; the context may be the application's.
     */
    public static void openDocument(Context context, String path) {
        // The authority must match the FileProvider declared as package name plus ".provider", and
        // the file must lie under a path it shares, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + PROVIDER_SUFFIX, new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // NEW_TASK lets a non-activity context such as the application start the viewer; the read
        // grant lets it open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
