package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content URI look-ups.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * The string in the given column of the first row the provider returns for uri (for example
     * OpenableColumns.DISPLAY_NAME), or null when the query fails, is empty or lacks the column.
     */
    public static String getColumnString(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst())
                return null;
            final int index = cursor.getColumnIndex(column);
            return index < 0 ? null : cursor.getString(index);
        } catch (Exception e) {
            return null;
        }
    }
}
