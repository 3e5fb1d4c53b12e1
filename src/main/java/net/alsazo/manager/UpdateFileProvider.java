/*
 * Serves the one downloaded update APK, read-only, to the package installer under the authority
 * net.alsazo.manager.updates. Nothing else is served, and nothing is written through it.
 */
package net.alsazo.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Each entry point below compares the incoming Uri with uri(getContext()) by full equality, so a
 * Uri that differs in path, query or authority gets no type and cannot be opened; query answers
 * null and insert, update and delete always throw.
 */
public class UpdateFileProvider extends ContentProvider {
    private static final String TYPE = "application/vnd.android.package-archive";

    /**
     * In app-private storage; UpdateManager writes download.part beside it.
     */
    static File apk(Context context) { return new File(new File(context.getFilesDir(), "updates"), "update.apk"); }

    /**
     * Rebuilt the same way on every call, with the authority derived from the package name plus
     * ".updates", so served() can compare by plain equality and a caller holding this Uri gets the
     * same value.
     */
    static Uri uri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates").path("update.apk").build();
    }

    private boolean served(Uri uri) { return uri.equals(uri(getContext())); }

    @Override public boolean onCreate() { return true; }
    /**
     * A null type for any other Uri goes with openFile refusing it, so nothing but the one APK is
     * described or opened.
     */
    @Override public String getType(Uri uri) { return served(uri) ? TYPE : null; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" passes; "w", "rw" or even "rt" throw FileNotFoundException. If the APK has
        // not been written yet, ParcelFileDescriptor.open also throws FileNotFoundException.
        if (!served(uri) || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
