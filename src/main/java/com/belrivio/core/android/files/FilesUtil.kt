/*
 * Turns Android content and document URIs into file-system paths or display names by querying
 * content providers. getPathFromContentURI first rewrites document URIs from the external storage,
 * downloads and media providers into a direct path or into a provider query with a row selection.
 * It then reads the data column for content URIs and returns the path for file URIs. Otherwise it
 * falls back to the URI string. getFilenameFromContentUri reads the openable display name instead.
 * The authority checks compare against fixed provider names.
 */
package com.belrivio.core.android.files

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns

object FilesUtil {

    fun getPathFromContentURI(
        context: Context,
        uri: Uri
    ): String? {
        var contentUri = uri
        var res: String? = null
        var selection: String? = null
        var selectionArgs: Array<String?>? = null

        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context.applicationContext, contentUri)) {
            if (isExternalStorageDocument(contentUri)) {
                val docId = DocumentsContract.getDocumentId(contentUri)
                // An id such as primary:Download/a.bin splits into primary and Download/a.bin,
                // which gives the external storage root plus /Download/a.bin. Another volume, or
                // an id with no path part, returns the URI string.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (split.size < 2 || !"primary".equals(split[0], ignoreCase = true)) {
                    return contentUri.toString()
                }
                return (Environment.getExternalStorageDirectory().toString() + "/" + split[1])
            } else if (isDownloadsDocument(contentUri)) {
                val id = DocumentsContract.getDocumentId(contentUri)
                // The downloads document id is parsed as a numeric row id and appended to the
                // public downloads URI; a non-numeric id returns the URI string.
                val rowId = id.toLongOrNull() ?: return contentUri.toString()
                contentUri =
                    ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), rowId)
            } else if (isMediaDocument(contentUri)) {
                val docId = DocumentsContract.getDocumentId(contentUri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // An id like image:42 picks the images table with selection _id=42. Any other type
                // keeps the document URI as the query target but still applies the _id selection.
                val type = split[0]
                when (type) {
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                selection = "_id=?"
                selectionArgs = arrayOf(split[1])
            }
        }

        // Downloads and media URIs arrive here rewritten and other URIs arrive unchanged. A URI
        // with no scheme makes the non-null assertion throw.
        if (ContentResolver.SCHEME_CONTENT.equals(contentUri.scheme!!, ignoreCase = true)) {
            if (isGooglePhotosUri(contentUri)) {
                return contentUri.getLastPathSegment()
            }

            // The non-null assertion throws if the provider gives no cursor. The finally block
            // closes the cursor even when reading fails.
            val cursor =
                context.contentResolver.query(contentUri, arrayOf(MediaStore.Images.ImageColumns.DATA), selection, selectionArgs, null)!!
            try {
                val columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    res = cursor.getString(columnIndex)
                }
            } finally {
                cursor.close()
            }
            // A missing data column, an empty cursor or a null value leaves res null, so control
            // falls through to returning the URI string.
            if (res != null) {
                return res
            }
        } else if (ContentResolver.SCHEME_FILE.equals(contentUri.scheme!!, ignoreCase = true)) {
            return contentUri.getPath()
        }

        return contentUri.toString()
    }

    fun getFilenameFromContentUri(
        context: Context,
        uri: Uri
    ): String? {
        var res: String? = null
        var cursor: Cursor? = null
        try {
            val proj = arrayOf<String>(OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME)
            cursor = context.contentResolver.query(uri, proj, null, null, null)
            // A null cursor, a missing column, no rows or a null name all fall back to the last
            // path segment.
            if (cursor == null) return uri.lastPathSegment
            val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                res = cursor.getString(columnIndex)
            }
        } finally {
            cursor?.close()
        }

        return res ?: uri.lastPathSegment
    }


    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }
}
