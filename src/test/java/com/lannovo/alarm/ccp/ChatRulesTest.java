/*
 * Checks rules kept by the CCPSqliteManager message store and by CcpGameHelper's game checks on
 * rows inserted straight into the store for one peer id. The first test covers duplicate and
 * hidden rows, unread counts, and read states after marking a session read. The second covers when
 * a truth game may start and how compareBet ranks two bets. The store is a singleton.
 */
package com.lannovo.alarm.ccp;

import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.ccp.group.CcpGameHelper;
import com.lannovo.alarm.ccp.group.model.IMChatMessageDetail;
import com.lannovo.alarm.ccp.sqlite.CCPSqliteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The message store's and the games' rules. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    private static final String PEER = "80000009";
    private final CCPSqliteManager mDb = CCPSqliteManager.getInstance();

    /**
     * Builds a received group message with the peer as session and sender, sets its user data and
     * stores it.
     */
    private IMChatMessageDetail received(String id, int type, String userData) throws Exception {
        IMChatMessageDetail d = IMChatMessageDetail.getGroupItemMessageReceived(id, type, PEER, PEER);
        d.setUserData(userData);
        mDb.insertIMMessage(d);
        return d;
    }

    @Test
    public void storeCountsUnseenRowsOnceAndKeepsVoiceUnplayed() throws Exception {
        received("a", 1, "{\"type\":1}");
        // The duplicate id "a" must count once: with "v", that gives 2 unseen rows. The 1002 row
        // marked hide is neither counted nor listed.
        received("a", 1, "{\"type\":1}");
        received("v", 4, "{\"type\":4}");
        received("h", 1002, "{\"type\":1002,\"hide\":true}");
        assertEquals(2, mDb.queryNewMessagesCount());
        assertEquals(2, mDb.queryPageMessages(PEER, null).size());

        mDb.updateIMMessageUnreadStatusToReadBySessionId(PEER, 1);
        assertEquals(0, mDb.queryNewMessagesCount());
        // After the session is marked read with status 1, the voice row gets read status 2 while
        // the text row gets 1.
        assertEquals(2, mDb.queryMessageById(PEER, "v").getReadStatus());
        assertEquals(1, mDb.queryMessageById(PEER, "a").getReadStatus());

        IMChatMessageDetail system = IMChatMessageDetail.getGroupItemMessage(5, 3, PEER);
        system.setMessageId("t");
        // Stored with state 3; updating its send status to 1 must leave that state unchanged.
        mDb.insertIMMessage(system, true);
        mDb.updateIMMessageSendStatusByMessageId("t", 1, null);
        assertEquals(3, mDb.queryMessageById(PEER, "t").getImState());
    }

    @Test
    public void truthWaitsForAnAnswerAndBetsCompareCyclically() throws Exception {
        // A logged-in account is in place before canStartTruth runs.
        TestHost.start();
        TestHost.login("rules");
        for (int i = 0; i < 5; i++) {
            IMChatMessageDetail truth = IMChatMessageDetail.getGroupItemMessage(5, 3, PEER);
            truth.setMessageId("t" + i);
            truth.setGroupSender("system");
            mDb.insertIMMessage(truth, true);
        }
        // Five truth rows from "system" with no reply block a new one; one received answer lets it
        // start again.
        assertFalse(CcpGameHelper.canStartTruth(PEER));
        received("answer", 1, "{\"type\":1}");
        assertTrue(CcpGameHelper.canStartTruth(PEER));

        CcpGameHelper.mMyBet = 0;
        CcpGameHelper.mOtherBet = 1;
        // Traced: 0 against 1 gives 1, 0 against 2 gives -1, equal bets give 0, and after
        // resetBetStatus the result is 2.
        assertEquals(1, CcpGameHelper.compareBet());
        CcpGameHelper.mOtherBet = 2;
        assertEquals(-1, CcpGameHelper.compareBet());
        CcpGameHelper.mOtherBet = 0;
        assertEquals(0, CcpGameHelper.compareBet());
        CcpGameHelper.resetBetStatus();
        assertEquals(2, CcpGameHelper.compareBet());
    }
}
