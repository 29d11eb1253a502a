/*
 * Reads the first account that has a non-empty login from another app's content provider, using
 * the accounts path under that provider's authority. Any failure while building the URI or
 * querying yields null.
 */
package ru.yandex;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public class AccountReader
{
    public static AccountInfo readAccount(ContentResolver resolver, ProviderInfo pi)
    {
        Uri uri;

        try {
            uri = Uri.parse("content://" + pi.authority + "/accounts");
        }
        catch (Exception e) {
            return null;
        }

        Cursor c = null;

        try {
            c = resolver.query(uri, null, null, null, null);

            if (c != null) {
                // Rows with a null or empty login are skipped; the token may be null.
                while (c.moveToNext()) {
                    String login = c.getString(c.getColumnIndex("login"));
                    String token = c.getString(c.getColumnIndex("oauth_token"));

                    if ((login != null) && (login.length() > 0))
                        return new AccountInfo(login, token);
                }
            }
        }
        catch (Exception e) {
            // provider could not be read: no account
        }
        finally {
            // Also runs on the early return inside the loop, so the cursor is closed on every
            // path.
            if (c != null)
                c.close();
        }

        return null;
    }
}
