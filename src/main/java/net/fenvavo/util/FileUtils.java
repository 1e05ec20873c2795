/*
 * Resolves content and document Uris to File objects. getFileFromUri picks a path by provider:
 * external-storage documents build it from the document id, while downloads, media and plain
 * content Uris read the _data column through queryDataColumn, and file Uris use their path. When
 * no path is found, and always for Drive documents, copyToCache copies the bytes into the external
 * storage root under the Uri's display name. resolveExternalFile keeps that name to a single
 * component, and sneakyThrow rethrows copy errors unchecked. Before KitKat, the _data column is
 * read directly.
 */
package net.fenvavo.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils
{
    /**
     * Streams the Uri's content into a file named after getDisplayName in the external storage
     * root and returns that file; any failure reaches the caller unchecked.
     */
    public static File copyToCache(final Context context, final Uri uri) {
        try {
            final InputStream inputStream = context.getContentResolver().openInputStream(uri);
            final int available = inputStream.available();
            final File file;
            try {
                file = resolveExternalFile(getDisplayName(context, uri));
            }
            catch (final IOException e) {
                // Only the input stream is open at this point, so it is closed here before the
                // name error propagates.
                inputStream.close();
                throw e;
            }
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            // Passing false truncates any existing file with the same name instead of appending to
            // it.
            final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file, false));
            final byte[] buffer = new byte[8192];
            int read;
            // Only the bytes actually read are written, because the last chunk can be short: 20000
            // bytes arrive as 8192, 8192 and 3616.
            while ((read = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, read);
            }
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            bufferedInputStream.close();
            return file;
        }
        catch (final Throwable thrown) {
            // This lets a checked IOException escape with its own type even though the method
            // declares no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Does not check the name: "a/b" gives a path inside a subfolder, and resolveExternalFile is
     * the step that restricts it.
     */
    public static File getExternalFile(final String fileName) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
    }

    // Keeps only the last name component and ensures the result lies directly inside external storage.
    private static File resolveExternalFile(final String name) throws IOException {
        // String.valueOf turns a null name into "null", and getName drops directories, so
        // "docs/report.pdf" becomes "report.pdf".
        final File file = getExternalFile(new File(String.valueOf(name)).getName());
        final String basePath = Environment.getExternalStorageDirectory().getCanonicalPath();
        // Appending the separator means the file must lie below the root itself: ".." resolves to
        // the parent and an empty name resolves to the root, so both are rejected.
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    public static File getFileFromUri(final Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String file = null;
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    // A document id such as "primary:DCIM/a.jpg" becomes the storage root plus
                    // "/DCIM/a.jpg"; other volumes leave file null and take the copy path.
                    final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        file = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }
                else if (isDownloadsDocument(uri)) {
                    // The document id is parsed as a number and appended to the public downloads
                    // Uri, so a non-numeric id throws NumberFormatException.
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)));
                    file = queryDataColumn(context, uri, null, null);
                }
                else if (isMediaDocument(uri)) {
                    // An id such as "image:42" gives type "image" and queries the Images table for
                    // _id 42.
                    final String[] split2 = DocumentsContract.getDocumentId(uri).split(":");
                    final String type = split2[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                    else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // Types other than image, video or audio leave contentUri null, so file stays
                    // null and the content is copied instead.
                    if (contentUri != null) {
                        file = queryDataColumn(context, contentUri, "_id=?", new String[] { split2[1] });
                    }
                }
                else if (isGoogleDriveUri(uri)) {
                    final String[] split4 = DocumentsContract.getDocumentId(uri).split(";");
                    final String idPrefix = split4[0];
                    final String idSuffix = split4[1];
                    // Drive documents are never looked up by path; their content is always copied.
                    return copyToCache(context, uri);
                }
            }
            else if ("content".equalsIgnoreCase(uri.getScheme())) {
                file = queryDataColumn(context, uri, null, null);
            }
            else if ("file".equalsIgnoreCase(uri.getScheme())) {
                file = uri.getPath();
            }
            // No data path (other media type, unknown scheme, no row): a copy of the content, as for Drive
            return file != null ? new File(file) : copyToCache(context, uri);
        }
        // Before KitKat, the _data column of the first row is used as the path.
        final Cursor query = context.getContentResolver().query(uri, null, null, null, null);
        query.moveToFirst();
        return new File(query.getString(query.getColumnIndex("_data")));
    }

    /**
     * For content Uris, uses the _display_name column of the first row. Otherwise, or when that
     * column is null, it uses the last path segment, so "/a/b/c.txt" gives "c.txt".
     */
    public static String getDisplayName(final Context context, final Uri uri) {
        String displayName = null;
        if (uri.getScheme().equals("content")) {
            final Cursor query = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (query != null && query.moveToFirst()) {
                    displayName = query.getString(query.getColumnIndex("_display_name"));
                }
            }
            finally {
                // The cursor is closed in finally, so it is released even when reading the column
                // throws.
                if (query != null) {
                    query.close();
                }
            }
        }
        if (displayName == null) {
            displayName = uri.getPath();
            final int lastIndex = displayName.lastIndexOf('/');
            if (lastIndex != -1) {
                displayName = displayName.substring(lastIndex + 1);
            }
        }
        return displayName;
    }

    public static boolean isDownloadsDocument(final Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(final Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Unlike the other three checks, this one compares the authority without regard to case.
     */
    public static boolean isGoogleDriveUri(final Uri uri) {
        return uri.getAuthority().equalsIgnoreCase("com.google.android.apps.docs.storage");
    }

    public static boolean isMediaDocument(final Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the _data value of the first matching row, or null when the query returns no cursor
     * or no rows; getColumnIndexOrThrow throws if the column is missing.
     */
    public static String queryDataColumn(final Context context, final Uri uri, final String selection, final String[] selectionArgs) {
        final String[] projection = { "_data" };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        }
        finally {
            // The finally block closes the cursor on every path, including the early null return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Generic casts are erased, so the cast does no runtime check; the RuntimeException return
        // type lets callers write throw sneakyThrow(e), although the method never returns.
        throw (T) thrown;
    }
}
