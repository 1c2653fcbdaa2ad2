/*
 * Maps IMChatMessageDetail objects to rows of im_message and back, through the shared database of
 * AbstractSQLManager. All reads go through query, which rebuilds a message from every column and
 * parses its user data. Writes go through update, delete or insertIMMessage, which wrap failures
 * in java.sql.SQLException. The bet game keeps its state in the user data JSON of selection and
 * choice rows. The bet methods read the latest row of a type, change its parsed CCPUserData and
 * write the JSON back by _id.
 */
package com.lannovo.alarm.ccp.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lannovo.alarm.ccp.group.model.CCPUserData;
import com.lannovo.alarm.ccp.group.model.IMChatMessageDetail;
import com.lannovo.alarm.util.GsonUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat messages (table im_message), in arrival order (_id). Hidden rows (user data "hide") are kept
 * for the games but left out of the pages shown. "unseen" marks received rows not yet shown in
 * their chat; read_status stays 2 on a voice row until it is played.
 */
public class CCPSqliteManager extends AbstractSQLManager {

    private static final String TABLE = "im_message";
    /**
     * Rows per page in queryPageMessagesDesc.
     */
    private static final int PAGE = 20;

    private static CCPSqliteManager instance;

    private CCPSqliteManager() {
    }

    public static synchronized CCPSqliteManager getInstance() {
        if (instance == null) {
            instance = new CCPSqliteManager();
        }
        return instance;
    }

    @Override
    protected void release() {
        // Only forgets the singleton: the next getInstance builds a new one, and the database
        // helper stays open.
        instance = null;
    }

    /** Inserts, or updates the row with the same message id (its read state kept). */
    public void insertIMMessage(IMChatMessageDetail detail) throws SQLException {
        // A received message is stored as unseen when its state is 3 and its read status is 2.
        insertIMMessage(detail, false);
    }

    public void insertIMMessage(IMChatMessageDetail detail, boolean ownSent) throws SQLException {
        try {
            // Parses the JSON into mUserData if it is not parsed yet; its hide flag fills the hide
            // column.
            CCPUserData data = userData(detail);
            ContentValues values = new ContentValues();
            values.put("session_id", detail.getSessionId());
            values.put("msg_type", detail.getMessageType());
            values.put("sender", detail.getGroupSender());
            values.put("content", detail.getMessageContent());
            values.put("file_path", detail.getFilePath());
            values.put("file_url", detail.getFileUrl());
            values.put("file_ext", detail.getFileExt());
            values.put("user_data", detail.getUserData());
            values.put("date_created", detail.getDateCreated());
            values.put("cur_date", detail.getCurDate());
            values.put("im_state", detail.getImState());
            values.put("hide", data != null && data.hide ? 1 : 0);
            // Tries an update first. An existing row with this message id gets the new content and
            // state, while msg_id, read_status and unseen are added only below, so a repeated
            // delivery does not reset them. A null id always inserts.
            if (detail.getMessageId() != null
                    && sqliteDB().update(TABLE, values, "msg_id=?", new String[] {detail.getMessageId()}) > 0) {
                return;
            }
            values.put("msg_id", detail.getMessageId());
            values.put("read_status", detail.getReadStatus());
            // A received text or voice (state 3, read status 2) that was not sent by this side
            // gives 1. A row added by replaceLastedOthersMsg passes ownSent true and gives 0.
            values.put("unseen", !ownSent && detail.getImState() == 3 && detail.getReadStatus() == 2 ? 1 : 0);
            // insertOrThrow raises on a constraint failure, which is rethrown as SQLException. The
            // new _id is kept on the detail for paging.
            detail.mRowId = String.valueOf(sqliteDB().insertOrThrow(TABLE, null, values));
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public void deleteIMMessageByMessageId(String msgId) throws SQLException {
        delete("msg_id=?", msgId);
    }

    public void deleteIMMessageBySessionId(String sessionId) throws SQLException {
        delete("session_id=?", sessionId);
    }

    /** Game rows sent as system rows (state 3) keep their state. */
    public void updateIMMessageSendStatusByMessageId(String msgId, int imState, String dateCreated) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("im_state", imState);
        if (!TextUtils.isEmpty(dateCreated)) {
            values.put("date_created", dateCreated);
        }
        // The im_state<>3 clause leaves rows already in state 3 untouched.
        update(values, "msg_id=? AND im_state<>3", msgId);
    }

    /** Opening a chat: its rows are seen, and all but unplayed voice rows read. */
    public void updateIMMessageUnreadStatusToReadBySessionId(String sessionId, int readStatus) throws SQLException {
        ContentValues values = new ContentValues();
        // Works in two steps. Every row of the session loses unseen, then only unread rows that
        // are not voice (type 4) take readStatus, so a voice row stays at 2 until it is played.
        values.put("unseen", 0);
        update(values, "session_id=?", sessionId);
        values.clear();
        values.put("read_status", readStatus);
        update(values, "session_id=? AND read_status=2 AND msg_type<>4", sessionId);
    }

    public void updateIMMessageUnreadStatusToRead(ArrayList<IMChatMessageDetail> list, int readStatus) {
        if (list == null) {
            return;
        }
        // Each row is updated on its own, and a failure is logged while the loop continues.
        for (IMChatMessageDetail detail : list) {
            try {
                ContentValues values = new ContentValues();
                values.put("unseen", 0);
                if (detail.getMessageType() != 4) {
                    values.put("read_status", readStatus);
                }
                update(values, "msg_id=?", detail.getMessageId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /** Bet choices kept hidden (read status 3) are shown. */
    public void updateIMMessageCannotReadStatusBySessionId(String sessionId, int readStatus) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("read_status", readStatus);
        // Only rows at read status 3 change; all others keep their status.
        update(values, "session_id=? AND read_status=3", sessionId);
    }

    public void updateIMMessageReadStatusByMsgId(String msgId, int readStatus) {
        try {
            ContentValues values = new ContentValues();
            values.put("read_status", readStatus);
            update(values, "msg_id=?", msgId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int queryMessageCountBySessionId(String sessionId) {
        // Hidden rows are not counted.
        return count("session_id=? AND hide=0", sessionId);
    }

    public int queryNewMessagesCount() {
        // Counts across all sessions; the null arg means the clause has no placeholder.
        return count("unseen=1 AND hide=0", null);
    }

    /** The page of visible rows before beforeRowId (or the latest page), oldest first; null when there are none. */
    public ArrayList<IMChatMessageDetail> queryPageMessages(String sessionId, String beforeRowId) {
        List<IMChatMessageDetail> list = queryPageMessagesDesc(sessionId, beforeRowId);
        ArrayList<IMChatMessageDetail> asc = new ArrayList<IMChatMessageDetail>();
        // Reverses the newest-first page: rows 45 down to 26 become 26 up to 45, and the caller
        // passes 26 to load the page before it.
        for (int i = list.size() - 1; i >= 0; i--) {
            asc.add(list.get(i));
        }
        // Returns null rather than an empty list, so callers must check.
        return asc.isEmpty() ? null : asc;
    }

    /** The page of visible rows before rowId (or the latest page), newest first. */
    public List<IMChatMessageDetail> queryPageMessagesDesc(String sessionId, String rowId) {
        if (TextUtils.isEmpty(rowId)) {
            return query("session_id=? AND hide=0", new String[] {sessionId}, "_id DESC", PAGE);
        }
        // rowId is bound as text, and SQLite applies numeric affinity before comparing it with the
        // integer _id.
        return query("session_id=? AND hide=0 AND _id<?", new String[] {sessionId, rowId}, "_id DESC", PAGE);
    }

    /** The latest visible row of each session, newest session first (the message tab's list). */
    public ArrayList<IMChatMessageDetail> queryLastedMessagesOfSessions() {
        // The subquery picks the highest visible _id of each session. The outer query orders
        // sessions by that row, newest first, with no limit (0).
        return query("_id IN (SELECT MAX(_id) FROM " + TABLE + " WHERE hide=0 GROUP BY session_id)", null,
                "_id DESC", 0);
    }

    public ArrayList<IMChatMessageDetail> queryNewIMMessagesBySessionId(String sessionId) {
        // Ascending _id, so the oldest unseen row comes first.
        return query("session_id=? AND hide=0 AND unseen=1", new String[] {sessionId}, "_id", 0);
    }

    public IMChatMessageDetail queryLastedMessagesByType(String sessionId, int type) {
        // Unlike the paging queries, this includes hidden rows, so bet rows are found even when
        // hidden.
        return first(query("session_id=? AND msg_type=?", new String[] {sessionId, String.valueOf(type)}, "_id DESC", 1));
    }

    public IMChatMessageDetail queryMessageById(String sessionId, String msgId) {
        return first(query("session_id=? AND msg_id=?", new String[] {sessionId, msgId}, null, 1));
    }

    /** Selection rows of earlier bets can no longer be picked. */
    public void disableTheLastBet(String sessionId) {
        // Every selection row of the session with select set is cleared and rewritten, not only
        // the latest one.
        for (IMChatMessageDetail d : query("session_id=? AND msg_type=1001", new String[] {sessionId}, null, 0)) {
            // Rows without user data are skipped.
            if (d.mUserData != null && d.mUserData.select) {
                d.mUserData.select = false;
                saveUserData(d);
            }
        }
    }

    /** Writes this side's choice into the latest selection row. */
    public void updateMyselfBetContent(String sessionId, IMChatMessageDetail detail) {
        // Both rows need parsed user data; otherwise nothing changes.
        IMChatMessageDetail d = queryLastedMessagesByType(sessionId, 1001);
        if (d != null && d.mUserData != null && detail.mUserData != null) {
            d.mUserData.bet = detail.mUserData.bet;
            d.mUserData.select = false;
            saveUserData(d);
        }
    }

    /** The peer's latest choice row stays hidden until this side has chosen. */
    public void updateLastedOthersSelecting(String sessionId) {
        IMChatMessageDetail d = queryLastedMessagesByType(sessionId, 1002);
        if (d != null) {
            // Read status 3 is the value that updateIMMessageCannotReadStatusBySessionId later
            // turns back.
            updateIMMessageReadStatusByMsgId(d.getMessageId(), 3);
        }
    }

    /** Puts the peer's choice into the latest choice row, or adds one. */
    public void replaceLastedOthersMsg(String sessionId, IMChatMessageDetail detail, int readStatus) {
        // Clears the hide flag and reserializes the user data, so both the JSON and the hide
        // column show the row.
        if (detail.mUserData != null) {
            detail.mUserData.hide = false;
            detail.setUserData(GsonUtil.toJson(detail.mUserData));
        }
        detail.setImState(3);
        detail.setReadStatus(readStatus);
        IMChatMessageDetail d = queryLastedMessagesByType(sessionId, 1002);
        try {
            // Reuses the existing choice row. It takes the new message id, sender, user data and
            // read state, but keeps its _id and so its place in the chat order; content, type and
            // dates are not changed.
            if (d != null) {
                ContentValues values = new ContentValues();
                values.put("msg_id", detail.getMessageId());
                values.put("sender", detail.getGroupSender());
                values.put("user_data", detail.getUserData());
                values.put("im_state", 3);
                values.put("hide", 0);
                values.put("read_status", readStatus);
                update(values, "_id=?", d.mRowId);
            } else {
                // ownSent true keeps the new row out of the unseen count.
                insertIMMessage(detail, true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void saveUserData(IMChatMessageDetail d) {
        try {
            ContentValues values = new ContentValues();
            values.put("user_data", GsonUtil.toJson(d.mUserData));
            // Writes back by _id, so mRowId must come from a query or an insert.
            update(values, "_id=?", d.mRowId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static CCPUserData userData(IMChatMessageDetail detail) {
        if (detail.mUserData == null && !TextUtils.isEmpty(detail.getUserData())) {
            // Parsed only once; later calls return the cached object even if the JSON string has
            // since changed.
            detail.mUserData = GsonUtil.fromJson(detail.getUserData(), CCPUserData.class);
        }
        return detail.mUserData;
    }

    private void delete(String where, String arg) throws SQLException {
        try {
            sqliteDB().delete(TABLE, where, new String[] {arg});
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    private void update(ContentValues values, String where, String arg) throws SQLException {
        try {
            sqliteDB().update(TABLE, values, where, new String[] {arg});
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    private int count(String where, String arg) {
        Cursor c = null;
        try {
            // A null arg means the where clause has no placeholder.
            c = sqliteDB().query(TABLE, new String[] {"COUNT(*)"}, where, arg == null ? null : new String[] {arg},
                    null, null, null);
            // COUNT(*) yields one row; any error returns 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static IMChatMessageDetail first(List<IMChatMessageDetail> list) {
        // query never returns null, so only emptiness is checked.
        return list.isEmpty() ? null : list.get(0);
    }

    private ArrayList<IMChatMessageDetail> query(String where, String[] args, String order, int limit) {
        ArrayList<IMChatMessageDetail> list = new ArrayList<IMChatMessageDetail>();
        Cursor c = null;
        try {
            // A limit of 0 means no LIMIT clause.
            c = sqliteDB().query(TABLE, null, where, args, null, null, order, limit > 0 ? String.valueOf(limit) : null);
            while (c.moveToNext()) {
                // getGroupItemMessage stamps new dates, but both are overwritten below with the
                // stored values.
                IMChatMessageDetail d = IMChatMessageDetail.getGroupItemMessage(c.getInt(c.getColumnIndex("msg_type")),
                        c.getInt(c.getColumnIndex("im_state")), c.getString(c.getColumnIndex("session_id")));
                d.mRowId = c.getString(c.getColumnIndex("_id"));
                d.setMessageId(c.getString(c.getColumnIndex("msg_id")));
                d.setGroupSender(c.getString(c.getColumnIndex("sender")));
                d.setMessageContent(c.getString(c.getColumnIndex("content")));
                d.setFilePath(c.getString(c.getColumnIndex("file_path")));
                d.setFileUrl(c.getString(c.getColumnIndex("file_url")));
                d.setFileExt(c.getString(c.getColumnIndex("file_ext")));
                d.setUserData(c.getString(c.getColumnIndex("user_data")));
                d.setDateCreated(c.getString(c.getColumnIndex("date_created")));
                d.setCurDate(c.getString(c.getColumnIndex("cur_date")));
                d.setReadStatus(c.getInt(c.getColumnIndex("read_status")));
                // Parses the stored user data now, so the bet methods can read mUserData directly.
                userData(d);
                list.add(d);
            }
        } catch (Exception e) {
            // Errors are logged, and the rows read so far are still returned; the result is never
            // null.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
}
