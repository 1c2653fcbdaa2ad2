/*
 * Tracks a two-player bet game in static fields and decides whether a "truth" may be started,
 * reading both from the chat message store. initStatus restores each side's latest bet from stored
 * messages, and resetBetStatus sets both back to 3, the value meaning "no bet yet". compareBet
 * reads only those static fields, so one of these two should run for the current peer before
 * comparing. canStartTruth works separately, paging through the stored history for that peer.
 */
package com.lannovo.alarm.ccp.group;

import android.text.TextUtils;

import com.lannovo.alarm.Account;
import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.ccp.group.model.IMChatMessageDetail;
import com.lannovo.alarm.ccp.sqlite.CCPSqliteManager;

import java.util.List;

public final class CcpGameHelper {

    public static int mMyBet = 3;
    public static int mOtherBet = 3;
    private static final int MAX_NOREPLY_TRUTH_COUNT = 5;

    public static void initStatus(String voipId) {
        if (!TextUtils.isEmpty(voipId)) {
            // 1001: own bet message, 1002: other side's bet message
            IMChatMessageDetail d = CCPSqliteManager.getInstance().queryLastedMessagesByType(voipId, 1001);
            if (d != null && d.mUserData != null) {
                mMyBet = d.mUserData.bet;
            }
            d = CCPSqliteManager.getInstance().queryLastedMessagesByType(voipId, 1002);
            if (d != null && d.mUserData != null) {
                mOtherBet = d.mUserData.bet;
            }
        }
    }

    public static void resetBetStatus() {
        mMyBet = 3;
        mOtherBet = 3;
    }

    /**
     * True only when the latest incoming bet message holds a real bet, so a stored value of 3
     * counts as nothing received.
     */
    public static boolean haveReceivedBetContent(String voipId) {
        IMChatMessageDetail d = CCPSqliteManager.getInstance().queryLastedMessagesByType(voipId, 1002);
        return (d != null && d.mUserData != null && d.mUserData.bet != 3);
    }

    public static boolean haveSentBetContent(String voipId) {
        IMChatMessageDetail d = CCPSqliteManager.getInstance().queryLastedMessagesByType(voipId, 1001);
        return (d != null && d.mUserData != null && d.mUserData.bet != 3);
    }

    /**
     * Returns 0 on a tie, 1 or -1 for the two outcomes, and 2 when either side is still 3 or the
     * other bet is outside 0 to 2. For example, other 0 and mine 2 gives 1, while other 0 and mine
     * 1 gives -1.
     */
    public static int compareBet() {
        int ret = -1;
        if (mOtherBet != 3 && mMyBet != 3) {
            if (mOtherBet == mMyBet) {
                ret = 0;
            } else if (mOtherBet == 0) {
                ret = mMyBet == 1 ? -1 : 1;
            } else if (mOtherBet == 1) {
                ret = mMyBet == 0 ? 1 : -1;
            } else if (mOtherBet == 2) {
                ret = mMyBet == 0 ? -1 : 1;
            } else {
                ret = 2;
            }
        } else {
            ret = 2;
        }
        return ret;
    }

    /**
     * Walks the history newest first, counting truth messages not sent by the peer. It returns
     * true on the first message from the peer while fewer than 5 such truths came before it, and
     * false once 5 pile up. An empty history gives true.
     */
    public static boolean canStartTruth(String voipId) {
        String s = Account.getInstance(AlarmApplication.getInstance()).getVoipId();
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(voipId)) {
            return false;
        } else {
            int count = 0;
            List<IMChatMessageDetail> messageList;
            String rowId = null;
            for (messageList = CCPSqliteManager.getInstance().queryPageMessagesDesc(voipId, rowId); messageList != null
                    && !messageList.isEmpty(); messageList = CCPSqliteManager.getInstance().queryPageMessagesDesc(voipId, rowId)) {
                for (IMChatMessageDetail detail : messageList) {
                    if (voipId.equals(detail.getGroupSender())) {
                        if (count < MAX_NOREPLY_TRUTH_COUNT) {
                            return true;
                        }
                    } else if (detail.isTruth()) {
                        count++;
                        if (count >= MAX_NOREPLY_TRUTH_COUNT) {
                            return false;
                        }
                    }
                }
                // The last row id of this page is the cursor for the next, older page; an empty or
                // null page ends the walk.
                rowId = messageList.get(messageList.size() - 1).mRowId;
            }
            return count < MAX_NOREPLY_TRUTH_COUNT;
        }
    }
}
