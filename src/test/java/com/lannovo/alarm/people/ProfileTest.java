/*
 * Tests TaUserInfoActivity, opened with the other user's id in extra_id. Each test seeds state as
 * the other user (a photo, a like, a blacklist entry) and switches the sign-in back to the viewer.
 * It then waits for the screen's replies to fill its views. Server-side effects are checked last
 * by signing in as the other user and sending requests.
 */
package com.lannovo.alarm.people;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.api.ApiRequest;
import com.lannovo.alarm.api.ApiResponse;
import com.lannovo.alarm.model.UserPhoto;
import com.lannovo.alarm.ui.activity.LoginActivity;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.ui.activity.UserGalleryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Another user's profile and the like button on it. */
public class ProfileTest extends PeopleTestBase {

    /**
     * Reads a TextView's current text; used inside waitFor lambdas, so it is polled until the
     * replies arrive.
     */
    private String text(TaUserInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsInfoPhotosRingsAndOpensTheHead() throws Exception {
        String me = login("alice");
        String ta = login("bob");
        // bob is still signed in, so the photo goes to bob's album and the gallery count reads 1.
        addPhoto();
        // Signing in as alice again makes her the viewer of bob's profile.
        login("alice");
        final TaUserInfoActivity activity = start(TaUserInfoActivity.class, new Intent().putExtra("extra_id", ta));
        waitFor(() -> "bob".equals(text(activity, R.id.nick_txt)) && "相册(1)".equals(text(activity, R.id.gallery_count_txt)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_root).getVisibility());
        // bob has no rings, so the empty view shows, matching the zero ring count checked next.
        waitFor(() -> activity.findViewById(R.id.empty_root).getVisibility() == View.VISIBLE);
        assertEquals("TA的铃声(0)", text(activity, R.id.ring_count_txt));

        activity.findViewById(R.id.head_image).performClick();
        // The head tap passes the photo list as a serializable extra; its single entry is the
        // photo added above.
        List<UserPhoto> photos = (List<UserPhoto>) started(activity, UserGalleryActivity.class).getSerializableExtra("extra_data");
        assertEquals(1, photos.size());

        // Opening the profile stored a visit on the other user's side.
        login("bob");
        // Read as bob: a count of 1 means the one profile open was counted once.
        assertEquals(1, ApiResponse.getUserCountResponse(send(ApiRequest.getUserCountRequest())).result.mVisitCount);
    }

    @Test
    public void likeButtonFollowsTheRelation() throws Exception {
        String me = login("alice");
        String ta = login("bob");
        // Sent while bob is signed in, with bob first and alice second, so alice opens the profile
        // with a one-way like from bob.
        send(ApiRequest.getUserLikeAddRequest(ta, me));
        login("alice");
        final TaUserInfoActivity activity = start(TaUserInfoActivity.class, new Intent().putExtra("extra_id", ta));
        final TextView like = (TextView) activity.findViewById(R.id.btn_like);
        // The relation icon appears once the relation reply is applied, so the first click acts on
        // a known state.
        waitFor(() -> activity.findViewById(R.id.like_type_image).getVisibility() == View.VISIBLE);

        // Alice likes back, so the relation becomes mutual and the server reports both.
        like.performClick();
        waitFor(() -> "相互心动".equals(like.getText().toString()));
        assertEquals("both", ApiResponse.getUserLikeRelationResponse(send(ApiRequest.getUserLikeRelationRequest(me, ta))).result);
        // A second click removes alice's like, leaving only bob's, which the server reports as by.
        like.performClick();
        waitFor(() -> "心动".equals(like.getText().toString()));
        assertEquals("by", ApiResponse.getUserLikeRelationResponse(send(ApiRequest.getUserLikeRelationRequest(me, ta))).result);

        // Blocked by the other user: only a toast, nothing is sent.
        login("bob");
        // bob blacklists alice.
        send(ApiRequest.getBlacklistAddRequest(me));
        login("alice");
        final TaUserInfoActivity blocked = start(TaUserInfoActivity.class, new Intent().putExtra("extra_id", ta));
        waitFor(() -> blocked.findViewById(R.id.like_type_image).getVisibility() == View.GONE && "bob".equals(text(blocked, R.id.nick_txt)));
        // A tap does nothing until the relation has arrived.
        waitFor(() -> {
            blocked.findViewById(R.id.btn_like).performClick();
            return "你已经被TA加入黑名单，无法心动TA".equals(ShadowToast.getTextOfLatestToast());
        });

        // Signed out, the button asks for a login.
        com.lannovo.alarm.Account.getInstance(mApp).logout();
        // After logout, the same screen's button starts LoginActivity instead of showing the
        // toast.
        blocked.findViewById(R.id.btn_like).performClick();
        started(blocked, LoginActivity.class);
    }
}
