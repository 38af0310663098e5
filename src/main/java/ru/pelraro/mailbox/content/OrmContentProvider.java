package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.utils.SelectionArgs;

/**
 * A ContentProvider over the ORMLite helper made by {@link #initHelper()}.
 *
 * <p>The default query/insert/update/delete serve routes of the form
 * {@code /<account>/<collection>[/<id>[/...]]}: the table is the last part of the route's
 * {@link #getType(Uri)} (so an unknown route is refused by getType), every route is limited to
 * the account in segment 0, an item route to the row whose {@link #COL_ID} is segment 2, and a
 * directory route with a third segment to the rows whose column named by segment 1 holds it
 * (e.g. {@code /<account>/folder/<folderId>} lists that folder's mails). The uri clause comes
 * before the caller's selection, and its arguments before the caller's.
 */
public abstract class OrmContentProvider extends ContentProvider {

    public static final String COL_ACCOUNT = "account";

    public static final String COL_ID = "id";

    private static final String ITEM_TYPE_PREFIX = "vnd.android.cursor.item/";

    private OrmLiteSqliteOpenHelper mHelper;

    public abstract OrmLiteSqliteOpenHelper initHelper();

    @Override
    public boolean onCreate() {
        return true;
    }

    public synchronized OrmLiteSqliteOpenHelper getDataBaseHelper() {
        if (mHelper == null) {
            mHelper = initHelper();
        }
        return mHelper;
    }

    /**
     * The helper of the provider registered under the authority, found through the content
     * resolver so it works before anything has touched the provider.
     */
    public static OrmLiteSqliteOpenHelper getDataBaseHelper(Context context, String authority) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(authority);
        if (client == null) {
            throw new IllegalArgumentException("No provider for " + authority);
        }
        try {
            ContentProvider provider = client.getLocalContentProvider();
            if (!(provider instanceof OrmContentProvider)) {
                throw new IllegalArgumentException("No ORM provider for " + authority);
            }
            return ((OrmContentProvider) provider).getDataBaseHelper();
        } finally {
            client.close();
        }
    }

    private static String getTable(String type) {
        return type.substring(type.lastIndexOf('.') + 1);
    }

    private static boolean isItem(String type) {
        return type.startsWith(ITEM_TYPE_PREFIX);
    }

    /**
     * Column and value pairs that the uri names, in placeholder order.
     */
    private static List<String[]> getUriColumns(Uri uri, String type) {
        List<String> segments = uri.getPathSegments();
        List<String[]> columns = new ArrayList<>();
        columns.add(new String[] { COL_ACCOUNT, segments.get(0) });
        if (segments.size() > 2) {
            columns.add(new String[] { isItem(type) ? COL_ID : segments.get(1), segments.get(2) });
        }
        return columns;
    }

    private static String getUriSelection(List<String[]> columns, String selection) {
        StringBuilder sql = new StringBuilder();
        for (String[] column : columns) {
            sql.append(sql.length() == 0 ? "" : " AND ").append(column[0]).append(" = ?");
        }
        return TextUtils.isEmpty(selection) ? sql.toString() : sql + " AND (" + selection + ")";
    }

    private static String[] getUriArgs(List<String[]> columns, String[] selectionArgs) {
        String[] args = new String[columns.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = columns.get(i)[1];
        }
        return SelectionArgs.join(selectionArgs, args);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String type = getType(uri);
        List<String[]> columns = getUriColumns(uri, type);
        SQLiteDatabase db = getDataBaseHelper().getReadableDatabase();
        Cursor cursor = db.query(getTable(type), projection, getUriSelection(columns, selection),
                getUriArgs(columns, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Only directory routes take inserts; the uri's columns are written into the new row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String type = getType(uri);
        if (isItem(type)) {
            throw new IllegalArgumentException("Cant insert to the uri " + uri);
        }
        values = values == null ? new ContentValues() : new ContentValues(values);
        for (String[] column : getUriColumns(uri, type)) {
            values.put(column[0], column[1]);
        }
        long id = getDataBaseHelper().getWritableDatabase().insert(getTable(type), null, values);
        if (id < 0) {
            throw new SQLException("Error while inserting " + uri + " with content values " + values);
        }
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String type = getType(uri);
        List<String[]> columns = getUriColumns(uri, type);
        int updated = getDataBaseHelper().getWritableDatabase().update(getTable(type), values,
                getUriSelection(columns, selection), getUriArgs(columns, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return updated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String type = getType(uri);
        List<String[]> columns = getUriColumns(uri, type);
        int deleted = getDataBaseHelper().getWritableDatabase().delete(getTable(type),
                getUriSelection(columns, selection), getUriArgs(columns, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public void shutdown() {
        if (mHelper != null) {
            mHelper.close();
        }
        super.shutdown();
    }
}
