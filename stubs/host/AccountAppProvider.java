// Plain stand-in for the account app's provider (another app, a sign-in service: not rebuilt).
// getUserProfile answers the signed-in user that the run names with the system properties
// account.nickName and account.avatar (none: a row of empty fields); genTokenForSdk answers a fresh
// token. The run registers it when its script installs com.mivarex.bsaccount.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.UUID;

public class AccountAppProvider extends ContentProvider {
    public static final String PACKAGE = "com.mivarex.bsaccount";
    public static final String AUTHORITY = "com.mivarex.bsaccount.sdk.comm.provider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("getUserProfile".equals(uri.getLastPathSegment())) {
            MatrixCursor profile = new MatrixCursor(new String[]{"nickName", "avatar"});
            profile.addRow(new Object[]{System.getProperty("account.nickName", ""), System.getProperty("account.avatar", "")});
            return profile;
        }
        if ("genTokenForSdk".equals(uri.getLastPathSegment())) {
            MatrixCursor token = new MatrixCursor(new String[]{"token"});
            token.addRow(new Object[]{UUID.randomUUID().toString()});
            return token;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
