/*
 * Stores comments and notices in two SQLite tables, user_comments and user_notice, keeping each
 * record's full JSON next to its id, user id and one status column. Batch inserts look each id up
 * first and turn a repeated id into an update of the stored row. The status column is the source
 * of truth: page queries copy it into the decoded object and rewrite the JSON when the two differ,
 * and a status of -1 on the model tells the update methods to leave the column alone. Write
 * methods rethrow failures as SQLException, while delete and query methods print the error and
 * return an empty or zero result. One shared instance comes from getInstance() until release()
 * clears it.
 */
package com.lannovo.alarm.ccp.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.model.Notice;
import com.lannovo.alarm.util.GsonUtil;
import com.hisun.phone.core.voice.util.Log4Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** ***************************************** 提供了录音信息表，消息（文本）的插入，更新和查询 ***************************************** */
public class MessageSqliteManager extends AbstractSQLManager {

    /**
     * Column names of the user_notice table, whose rows are matched by notice_id.
     */
    interface NoticeColumn extends BaseColumns {

        public static final String NOTICE_ID = "notice_id";

        public static final String NOTICE_DATA = "notice_data";

        public static final String USER_ID = "user_id";

        public static final String IM_EXT1 = "im_ext1";

        public static final String IM_EXT2 = "im_ext2";

        public static final String IM_EXT3 = "im_ext3";

        /**
         * Holds 0 for a newly inserted notice and 1 after updateNoticePlayStatus; updateNotice
         * writes the notice's own value unless it is -1.
         */
        public static final String PLAY_STATUS = "play_status";
    }

    /**
     * Column names of the user_comments table, whose rows are matched by comment_id.
     */
    interface CommentColumn extends BaseColumns {

        public static final String COMMENT_ID = "comment_id";

        public static final String COMMENT_DATA = "comment_data";

        public static final String USER_ID = "user_id";

        public static final String IM_EXT1 = "im_ext1";

        public static final String IM_EXT2 = "im_ext2";

        public static final String IM_EXT3 = "im_ext3";

        /**
         * Written from the comment on insert, set to 4 by updateCommentsReadStatus, and left
         * unchanged by the update methods when the comment carries -1.
         */
        public static final String READ_STATUS = "read_status";
    }

    /**
     * Creates the shared manager on the first call, or on the first call after release() has
     * cleared it, and otherwise returns the same object.
     */
    public static MessageSqliteManager getInstance() {
        Log4Util.d(TAG, "instance :" + instance);
        if (instance == null) {
            instance = new MessageSqliteManager();
        }
        return instance;
    }

    /**
     * Shared instance handed out by getInstance(); null until first use and again after release().
     */
    private static MessageSqliteManager instance;

    private MessageSqliteManager() {

    }

    @Override
    protected void release() {
        // Dropping the static reference makes the next getInstance() build a fresh manager.
        instance = null;
    }

    /**
     * 插入评论信息集合
     *
     * @param comments
     * @throws SQLException
     */
    public void insertComments(List<Comment> comments) throws SQLException {
        // A null or empty list returns before any transaction is opened.
        if (comments == null || comments.isEmpty()) {
            return;
        }
        // One ContentValues is reused for every row and cleared before each insert, so no column
        // from the previous comment carries over.
        ContentValues values = new ContentValues();
        try {
            // All lookups, inserts and updates below share this transaction; if any of them
            // throws, endTransaction in the finally block runs without setTransactionSuccessful
            // and the whole batch is rolled back.
            sqliteDB().beginTransaction();
            for (Comment comment : comments) {
                if (comment == null) continue;
                // Looks the id up first, so a repeated id, even one repeated inside this same
                // list, becomes an update of the stored row instead of a second insert.
                Cursor query =
                        sqliteDB().query(
                                "user_comments",
                                new String[] {CommentColumn.COMMENT_ID},
                                CommentColumn.COMMENT_ID + "=?",
                                new String[] {comment.mId}, null, null, null);
                // The cursor is closed right after the count so that no loop pass leaves a cursor
                // open.
                boolean exists = query != null && query.getCount() > 0;
                if (query != null) {
                    query.close();
                }
                if (exists) {
                    // 已存在则只更新内容，保留原有的阅读状态
                    comment.mReadStatus = -1;
                    // Runs inside this method's transaction, so a failure here also undoes the
                    // comments already inserted in this batch.
                    updateComment(comment);
                    continue;
                }
                values.clear();
                values.put(CommentColumn.COMMENT_ID, comment.mId);
                // The whole comment is kept as JSON; only id, user id and read status have their
                // own columns for filtering.
                values.put(CommentColumn.COMMENT_DATA, GsonUtil.toJson(comment));
                values.put(CommentColumn.USER_ID, comment.mUserId);
                values.put(CommentColumn.READ_STATUS, comment.mReadStatus);
                sqliteDB().insert("user_comments", null, values);
            }
            // Reached only when every comment was handled, which marks the transaction for commit.
            sqliteDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            // Ends the transaction on both paths: it commits after success and rolls back when an
            // exception was turned into SQLException above.
            sqliteDB().endTransaction();
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * 更新评论信息
     * 
     * @param comment
     * @throws SQLException
     */
    public void updateComment(Comment comment) throws SQLException {
        // Without an id there is no row to match, so the call does nothing.
        if (comment == null || TextUtils.isEmpty(comment.mId)) {
            return;
        }
        ContentValues values = new ContentValues();
        try {
            // -1 means keep the stored read status; the column is then left out and only the JSON
            // and user id change.
            if (comment.mReadStatus != -1) {
                values.put(CommentColumn.READ_STATUS, comment.mReadStatus);
            }
            values.put(CommentColumn.USER_ID, comment.mUserId);
            values.put(CommentColumn.COMMENT_DATA, GsonUtil.toJson(comment));
            // Changes only an existing row; an unknown id updates nothing and no row is inserted.
            sqliteDB().update("user_comments", values, CommentColumn.COMMENT_ID + "=?",
                    new String[] {
                        String.valueOf(comment.mId)
                    });
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            if (values != null) {
                values.clear();
            }
        }

    }

    /**
     * Batch form of updateComment that runs all updates in one transaction, so they commit
     * together or not at all; a null element throws inside the loop, which rolls the batch back
     * and surfaces as SQLException.
     */
    public void updateComment(List<Comment> comments) throws SQLException {
        if (comments == null || comments.isEmpty()) {
            return;
        }
        sqliteDB().beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (Comment comment : comments) {
                if (comment.mReadStatus != -1) {
                    values.put(CommentColumn.READ_STATUS, comment.mReadStatus);
                }
                values.put(CommentColumn.USER_ID, comment.mUserId);
                values.put(CommentColumn.COMMENT_DATA, GsonUtil.toJson(comment));
                sqliteDB().update("user_comments", values,
                        CommentColumn.COMMENT_ID + "=?", new String[] {
                            String.valueOf(comment.mId)
                        });
                // Clearing after each row keeps one comment's read status from being written onto
                // a later comment that carries -1.
                values.clear();
            }
            sqliteDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            sqliteDB().endTransaction();
        }
    }

    /**
     * 根据评论ID删除评论
     * 
     * @param commentId
     */
    public void deleteCommentById(String commentId) {
        // A null or empty id deletes nothing; a failed delete is printed, not thrown.
        if (!TextUtils.isEmpty(commentId)) {
            try {
                sqliteDB().delete("user_comments", CommentColumn.COMMENT_ID + "=?",
                        new String[] {
                            String.valueOf(commentId)
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据用户ID删除对应评论
     * 
     * @param userId
     */
    public void deleteCommentByUserId(String userId) {
        // Removes every comment stored under this user id; errors are printed and swallowed.
        if (!TextUtils.isEmpty(userId)) {
            try {
                sqliteDB().delete("user_comments", CommentColumn.USER_ID + "=?",
                        new String[] {
                            userId
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets read status 4 on each comment whose status is not already 4, so only rows that change
     * are touched.
     */
    public void updateCommentsReadStatus() {
        ContentValues values = new ContentValues();
        try {
            values.put(CommentColumn.READ_STATUS, 4);
            sqliteDB().update("user_comments", values,
                    CommentColumn.READ_STATUS + "<>?", new String[] {
                        String.valueOf(4)
                    });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Returns the total number of stored comments, or 0 when the query fails; the aggregate yields
     * a single row, so the ordering and limit of 1 do not change the result.
     */
    public int queryCommentCount() {
        Cursor cursor = null;
        try {
            cursor = sqliteDB().query(
                    "user_comments",                        // 表名
                    new String[] {
                        "count(*)"
                    },                                      // 查询的字段
                    null,
                    null,                                   // 参数
                    null, null, CommentColumn.COMMENT_ID + " desc",
                    "1");

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns the comment_id that comes first in descending order, or an empty string for an empty
     * table or a failed query.
     */
    public String queryTheLastedCommentId() {
        Cursor cursor = null;
        try {
            cursor = sqliteDB().query(
                    "user_comments", // 表名
                    new String[] {
                        CommentColumn.COMMENT_ID
                    }, // 查询的字段
                    null,
                    null, null, null,
                    CommentColumn.COMMENT_ID + " desc", String.valueOf(1));

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty string rather than null, so the result can go straight to queryPageComments,
        // which treats it as a request for the first page.
        return "";
    }

    /**
     * 分页查询评论列表信息
     * 
     * @param num
     * @param offsetId
     * @return
     */
    public ArrayList<Comment> queryPageComments(int num, String offsetId) {
        ArrayList<Comment> commetList = new ArrayList<Comment>();
        Cursor cursor = null;
        try {
            String selection = null;
            // Paging is keyed on ids rather than offsets: with ids 5,4,3,2,1 and num 2, an empty
            // offsetId returns 5 and 4, and offsetId "4" returns 3 and 2, because only ids below
            // the offset are selected.
            if (!TextUtils.isEmpty(offsetId)) selection = CommentColumn.COMMENT_ID + "<?";
            // All columns are selected so the loop can read each row's JSON, read status and user
            // id; num becomes the LIMIT, so 0 yields an empty list.
            cursor = sqliteDB().query(
                    "user_comments",                                       // 表名
                    null,
                    selection,
                    selection != null ? new String[] {
                        offsetId
                    } : null,                            // 参数
                    null,
                    null,                                                  // 对查询的结果进行分组
                    CommentColumn.COMMENT_ID + " desc",
                    String.valueOf(num));

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Rows whose JSON column is null are skipped rather than returned as empty
                    // comments.
                    String json = cursor.getString(cursor.getColumnIndex(CommentColumn.COMMENT_DATA));
                    if (json != null) {
                        Comment comment = GsonUtil.fromJson(json, Comment.class);
                        if (comment != null) {
                            int currentReadStatus = cursor.getInt(cursor.getColumnIndex(CommentColumn.READ_STATUS));
                            // The column wins over the JSON copy: when they disagree the object
                            // takes the column's value and updateComment rewrites the JSON so both
                            // agree next time; an update failure ends the loop and the comments
                            // gathered so far are returned.
                            if (currentReadStatus != comment.mReadStatus) {
                                comment.mReadStatus = currentReadStatus;
                                updateComment(comment);
                            }
                            // The user id is also taken from its column, replacing whatever the
                            // JSON held.
                            comment.mUserId = cursor.getString(cursor.getColumnIndex(CommentColumn.USER_ID));
                            commetList.add(comment);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only printed; the caller gets whatever list was built before the failure,
            // possibly empty.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return commetList;
    }

    /**
     * Same check-then-insert flow as insertComments, inside one transaction that is rolled back if
     * any notice fails.
     */
    public void insertNotices(List<Notice> notices) throws SQLException {
        if (notices == null || notices.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        try {
            sqliteDB().beginTransaction();
            for (Notice notice : notices) {
                if (notice == null) continue;
                Cursor query =
                        sqliteDB().query(
                                "user_notice",
                                new String[] {NoticeColumn.NOTICE_ID},
                                NoticeColumn.NOTICE_ID + "=?",
                                new String[] {notice.mId}, null, null, null);
                boolean exists = query != null && query.getCount() > 0;
                if (query != null) {
                    query.close();
                }
                if (exists) {
                    // 已存在则只更新内容，保留原有的播放状态
                    notice.mPlayStatus = -1;
                    // Runs inside the open transaction; with play status -1 only the JSON and user
                    // id are rewritten.
                    updateNotice(notice);
                    continue;
                }
                values.clear();
                values.put(NoticeColumn.NOTICE_ID, notice.mId);
                values.put(NoticeColumn.NOTICE_DATA, GsonUtil.toJson(notice));
                // New notices start with play status 0 whatever mPlayStatus the notice carries,
                // while the JSON keeps the notice's own value until queryPageNotices reconciles
                // the two.
                values.put(NoticeColumn.PLAY_STATUS, 0);
                values.put(NoticeColumn.USER_ID, notice.mUserId);
                sqliteDB().insert("user_notice", null, values);
            }
            sqliteDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            sqliteDB().endTransaction();
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Matches on notice_id, so an unknown id changes nothing; a play status of -1 leaves that
     * column as stored, and failures are rethrown as SQLException.
     */
    public void updateNotice(Notice notice) throws SQLException {
        if (notice == null || TextUtils.isEmpty(notice.mId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(NoticeColumn.NOTICE_DATA, GsonUtil.toJson(notice));
        if (notice.mPlayStatus != -1) {
            values.put(NoticeColumn.PLAY_STATUS, notice.mPlayStatus);
        }
        values.put(NoticeColumn.USER_ID, notice.mUserId);
        try {
            sqliteDB().update("user_notice",
                    values, NoticeColumn.NOTICE_ID + "=?", new String[] {
                        notice.mId
                    });

        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Applies the same per-notice update as updateNotice to each item in one transaction, so a
     * failure rolls back the earlier updates and surfaces as SQLException.
     */
    public void updateNotice(List<Notice> notices) throws SQLException {
        if (notices == null || notices.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        sqliteDB().beginTransaction();
        try {
            for (Notice notice : notices) {
                values.put(NoticeColumn.NOTICE_DATA, GsonUtil.toJson(notice));
                if (notice.mPlayStatus != -1) {
                    values.put(NoticeColumn.PLAY_STATUS, notice.mPlayStatus);
                }
                values.put(NoticeColumn.USER_ID, notice.mUserId);
                sqliteDB().update("user_notice", values, NoticeColumn.NOTICE_ID + "=?",
                        new String[] {
                            notice.mId
                        });
                // Cleared per row so one notice's play status is not written onto a later notice
                // that carries -1.
                values.clear();
            }
            sqliteDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            sqliteDB().endTransaction();
        }
    }

    /**
     * Total number of stored notices from one aggregate row, or 0 on failure.
     */
    public int queryNoticeCount() {
        Cursor cursor = null;
        try {
            cursor = sqliteDB().query(
                    "user_notice",                          // 表名
                    new String[] {
                        "count(*)"
                    },                                      // 查询的字段
                    null,
                    null,                                   // 参数
                    null, null,
                    NoticeColumn.NOTICE_ID + " desc", "1");

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Top notice_id in descending order, or an empty string for an empty table or a failed query,
     * which queryPageNotices treats as the first page.
     */
    public String queryTheLastedNoticesId() {
        Cursor cursor = null;
        try {
            cursor = sqliteDB().query(
                    "user_notice",                 // 表名
                    new String[] {
                        NoticeColumn.NOTICE_ID
                    }, // 查询的字段
                    null,
                    null, null, null,
                    NoticeColumn.NOTICE_ID + " desc", String.valueOf(1));

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Pages notices like queryPageComments: up to num rows with notice_id below offsetId in
     * descending id order, or the top rows when offsetId is empty.
     */
    public ArrayList<Notice> queryPageNotices(int num, String offsetId) {
        ArrayList<Notice> notices = new ArrayList<Notice>();
        Cursor cursor = null;
        try {
            String selection = null;
            if (!TextUtils.isEmpty(offsetId)) selection = NoticeColumn.NOTICE_ID + "<?";
            cursor = sqliteDB().query(
                    "user_notice",                                         // 表名
                    null,
                    selection,
                    selection != null ? new String[] {
                        offsetId
                    } : null,                            // 参数
                    null, null,
                    NoticeColumn.NOTICE_ID + " desc",
                    String.valueOf(num));

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String json = cursor.getString(cursor.getColumnIndex(NoticeColumn.NOTICE_DATA));
                    // Both null and empty JSON are skipped here.
                    if (!TextUtils.isEmpty(json)) {
                        Notice notice = GsonUtil.fromJson(json, Notice.class);
                        if (notice != null) {
                            // The play status column overrides the JSON value, and a notice that
                            // differs is written back so its stored JSON matches; the user id
                            // likewise comes from its column.
                            int currentPlayStatus = cursor.getInt(cursor.getColumnIndex(NoticeColumn.PLAY_STATUS));
                            if (currentPlayStatus != notice.mPlayStatus) {
                                notice.mPlayStatus = currentPlayStatus;
                                updateNotice(notice);
                            }
                            notice.mUserId = cursor.getString(cursor.getColumnIndex(NoticeColumn.USER_ID));
                            notices.add(notice);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are printed and the partial list is returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notices;
    }

    /**
     * 根据通知ID删除对应数据
     * 
     * @param noticeId
     */
    public void deleteNoticeById(String noticeId) {
        // Deletes the row with this notice id; nothing happens for a null or empty id, and errors
        // are printed, not thrown.
        if (!TextUtils.isEmpty(noticeId)) {
            try {
                sqliteDB().delete("user_notice", NoticeColumn.NOTICE_ID + "=?",
                        new String[] {
                            noticeId
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据用户ID删除对应数据
     * 
     * @param userId
     */
    public void deleteNoticeByUserId(String userId) {
        // Removes every notice stored under this user id; nothing happens for an empty id.
        if (!TextUtils.isEmpty(userId)) {
            try {
                sqliteDB().delete("user_notice", NoticeColumn.USER_ID + "=?",
                        new String[] {
                            userId
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves each notice with play status 0 to 1; rows holding any other value, including values
     * set through updateNotice, are left as they are.
     */
    public void updateNoticePlayStatus() {
        ContentValues values = new ContentValues();
        try {
            values.put(NoticeColumn.PLAY_STATUS, 1);
            sqliteDB().update("user_notice", values,
                    NoticeColumn.PLAY_STATUS + "=?", new String[] {
                        String.valueOf(0)
                    });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }
}
