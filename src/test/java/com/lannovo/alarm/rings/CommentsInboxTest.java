/*
 * Drives his comment inbox the way a user does: she posts comments on his ring through the API, he
 * signs in and opens CommentsActivity, and each action taps the first comment row and picks an
 * item from the bottom dialog it opens. Because every request is asynchronous, each step then
 * polls the server or the pane until the result shows. The second test checks that a delete acts
 * on the comment it was asked for, even when another row is tapped before the server answers.
 */
package com.lannovo.alarm.rings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.lannovo.alarm.R;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.model.Comment;
import com.lannovo.alarm.ui.activity.CommentsActivity;
import com.lannovo.alarm.ui.fragment.BaseListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommentsInboxTest extends RingsTestBase {

    /**
     * Always acts on the first data row. ShadowDialog.getLatestDialog returns the dialog that this
     * click opened, so the item id must belong to that bottom dialog.
     */
    private static void menu(BaseListFragment pane, int item) {
        clickRow(pane, 0);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /**
     * Returns the raw response text; callers only test whether it contains the black_to marker.
     */
    private String relation(String me, String other) throws Exception {
        return TestHost.request(ApiRequest.getUserLikeRelationRequest(me, other));
    }

    @Test
    public void inboxBlacklistsRepliesAndDeletes() throws Exception {
        signIn("she", "F");
        TestHost.request(ApiRequest.getSendRingComment(mHisRing, "好听", null));
        String me = signIn("he", "M");
        CommentsActivity inbox = open(CommentsActivity.class);
        BaseListFragment pane = pane(inbox);
        Comment comment = (Comment) rows(pane, 1).get(0);
        assertEquals("好听", comment.mContent);
        assertEquals("she", comment.mUser.mNickName);

        // The same item toggles: the first press blacklists her and the second removes it, each
        // confirmed on the server.
        menu(pane, R.id.bottom_dialog_blacklist);
        TestHost.waitFor(() -> relation(me, mHer).contains("black_to"));
        menu(pane, R.id.bottom_dialog_blacklist);
        TestHost.waitFor(() -> !relation(me, mHer).contains("black_to"));
        // Waits for the pane to settle back to its single comment before the next dialog is
        // opened.
        rows(pane, 1);

        menu(pane, R.id.bottom_dialog_re_comment);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.reply_comment_layout).getVisibility());
        ((EditText) inbox.findViewById(R.id.reply_comment_content_et)).setText("谢谢");
        inbox.findViewById(R.id.reply_comment_send_btn).performClick();
        TestHost.waitFor(() -> inbox.findViewById(R.id.reply_comment_layout).getVisibility() == View.GONE);
        // The reply is stored among the ring's comments, with replytoId set to the id of the
        // comment it answers.
        assertTrue(TestHost.request(ApiRequest.getRingDetailCommentListRequest(mHisRing))
                .contains("\"replytoId\":\"" + comment.mCommentId + "\""));

        menu(pane, R.id.bottom_dialog_del_comment);
        TestHost.waitFor(() -> !TestHost.request(ApiRequest.getRingDetailCommentListRequest(mHisRing)).contains("好听"));
        TestHost.waitFor(() -> pane.getListBusiness().getPageDataList().stream()
                .noneMatch(c -> "好听".equals(((Comment) c).mContent)));
    }

    @Test
    public void deleteTakesTheCommentAskedForThoughAnotherIsTappedMeanwhile() throws Exception {
        signIn("she", "F");
        TestHost.request(ApiRequest.getSendRingComment(mHisRing, "好听", null));
        TestHost.request(ApiRequest.getSendRingComment(mHisRing, "不错", null));
        signIn("he", "M");
        BaseListFragment pane = pane(open(CommentsActivity.class));
        rows(pane, 2);
        menu(pane, R.id.bottom_dialog_del_comment); // the newest, 不错
        clickRow(pane, 1); // before the reply comes
        // Only the older comment remains, so the delete used the row chosen through the dialog,
        // not the row tapped later.
        assertEquals("好听", ((Comment) rows(pane, 1).get(0)).mContent);
    }
}
