/*
 * The base for the data managers, giving them one shared writable database that follows the
 * current account. Each call of sqliteDB checks the user id and the application context. When
 * either has changed, it closes the old helper and opens a file named after the new user, creating
 * the three tables on first open. All of this runs under the class lock, so managers on different
 * threads share one helper.
 */
package com.lannovo.alarm.ccp.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;

/**
 * Opens the message database of the logged-in user (one file per user, so the next account does not
 * see the previous one's chats, comments and notices).
 */
public abstract class AbstractSQLManager {

    protected static final String TAG = "AbstractSQLManager";
    private static final int VERSION = 1;

    private static SQLiteOpenHelper sHelper;
    private static String sUser;
    private static Context sContext;

    protected AbstractSQLManager() {
    }

    protected SQLiteDatabase sqliteDB() {
        synchronized (AbstractSQLManager.class) {
            Context context = AlarmApplication.getInstance();
            String uid = Account.getInstance(context).getUid();
            // An empty uid uses "0", so the file is message_0.db.
            uid = TextUtils.isEmpty(uid) ? "0" : uid;
            // The context is compared by identity, so a different context object also reopens the
            // database.
            if (sHelper == null || !uid.equals(sUser) || context != sContext) {
                if (sHelper != null) {
                    sHelper.close();
                }
                sUser = uid;
                sContext = context;
                sHelper = new SQLiteOpenHelper(context, "message_" + uid + ".db", null, VERSION) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        db.execSQL("CREATE TABLE user_comments (_id INTEGER PRIMARY KEY AUTOINCREMENT, comment_id INTEGER,"
                                + " comment_data TEXT, user_id TEXT, read_status INTEGER, im_ext1 TEXT, im_ext2 TEXT, im_ext3 TEXT)");
                        db.execSQL("CREATE TABLE user_notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, notice_id INTEGER,"
                                + " notice_data TEXT, user_id TEXT, play_status INTEGER, im_ext1 TEXT, im_ext2 TEXT, im_ext3 TEXT)");
                        // msg_id is UNIQUE, which insertIMMessage relies on by trying an update
                        // before inserting. SQLite still allows several rows with a NULL msg_id.
                        db.execSQL("CREATE TABLE im_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT UNIQUE,"
                                + " session_id TEXT, msg_type INTEGER, sender TEXT, content TEXT, file_path TEXT, file_url TEXT,"
                                + " file_ext TEXT, user_data TEXT, date_created TEXT, cur_date TEXT, im_state INTEGER,"
                                + " read_status INTEGER, hide INTEGER, unseen INTEGER)");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                };
            }
            // Called on every access; the open helper hands back its cached database while it
            // stays open.
            return sHelper.getWritableDatabase();
        }
    }

    protected void release() {
    }
}
