/*
 * Base for the chat tests: each test gets a local server, user A logged in through Account with
 * the chat service started, and user B, registered over HTTP and driven as a second CCP device
 * that sends messages the way the app does. setUpChat must finish in order: storage and permission
 * shadows, server, CCP REST address, login, service, then waiting for the device, before B is
 * created. await and pause keep the Robolectric main looper running in step with the wall clock
 * while tests wait. tearDownChat shuts the chat layer down before the server, so nothing
 * reconnects to a stopped host.
 */
package com.lannovo.alarm.ccp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hisun.phone.core.voice.CCPCall;
import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.DeviceListener;
import com.hisun.phone.core.voice.listener.OnIMListener;
import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.DownloadInfo;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.lannovo.alarm.Account;
import com.lannovo.alarm.TestHost;
import com.lannovo.alarm.R;
import com.lannovo.alarm.ccp.group.GroupChatActivity;
import com.lannovo.alarm.ccp.group.model.CCPUserData;
import com.lannovo.alarm.ccp.model.CreateSubAccount;
import com.lannovo.alarm.ccp.tools.CCPConfig;
import com.lannovo.alarm.ccp.tools.CCPUtil;
import com.lannovo.alarm.ccp.tools.CcpChatController;
import com.lannovo.alarm.model.User;
import com.lannovo.alarm.ui.activity.TaUserInfoActivity;
import com.lannovo.alarm.util.Base64Utils;
import com.lannovo.alarm.util.GsonUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host part of the chat tests: the replacement server, user A logged in through Account with the
 * chat service running, and user B as a second CCP device that sends what the app sends.
 */
public abstract class ChatHost {
    protected Application mApp;
    /**
     * Port part of TestHost's address, used for the CCP REST config, B's device and the raw posts.
     */
    protected String mPort;
    protected Peer mPeer;
    protected User mPeerUser;
    /**
     * A's voip account; everything B sends goes to it.
     */
    protected String mMyVoip;
    /** The chat screen openChat started. */
    protected ActivityController<GroupChatActivity> mChatController;

    @Before
    public void setUpChat() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        resetSingletons();
        // Mounted external storage with registered space stats, so code that checks for storage or
        // free space sees both.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String host = TestHost.start();
        // The host string ends in ":port"; everything after the last colon is the port.
        mPort = host.substring(host.lastIndexOf(':') + 1);
        // Points the chat SDK's REST calls at the local server before login starts the service.
        CCPConfig.REST_SERVER_ADDRESS = "127.0.0.1";
        CCPConfig.REST_SERVER_PORT = mPort;
        TestHost.login("小明");
        mMyVoip = Account.getInstance(mApp).getVoipId();
        // Login started the chat service through an intent; Robolectric does not run it, so the
        // test takes that intent and starts the service itself.
        Intent service = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(CcpDaemonService.class, service).create().startCommand(0, 1);
        // The chat layer is ready only once CCPHelper holds a device.
        await(() -> CCPHelper.getInstance().getDevice() != null);

        // B is registered over HTTP; the reply's ccpAccount gives the voip credentials for B's
        // device.
        JsonObject b = JsonParser.parseString(registry("qq-b", "小红")).getAsJsonObject();
        mPeer = new Peer(b.getAsJsonObject("ccpAccount"), b.get("userId").getAsString(), "小红");
        mPeer.mSpssid = b.get("SPSSID").getAsString();
        // A User for B whose sub-account voip matches B's device, so code that looks up the peer
        // by voip finds it.
        mPeerUser = new User();
        mPeerUser.mUserId = mPeer.mUid;
        mPeerUser.mNickName = mPeer.mName;
        mPeerUser.mSubAccount = new CreateSubAccount.SubAccount();
        mPeerUser.mSubAccount.voipAccount = mPeer.mVoip;
    }

    @After
    public void tearDownChat() {
        // Runs before the server stops, so the chat layer is not left reconnecting to a stopped
        // host.
        CCPUtil.exitCCPDemo();
        TestHost.stop();
    }

    /** Statics that hold the previous test's chat state (TestAlarmApplication forgets the rest). */
    private static void resetSingletons() {
        CcpChatController.mChatStatus = "";
        CcpChatController.mErrorTip = "";
    }

    /** Opens the chat with B from B's profile, by its message button. */
    protected GroupChatActivity openChat() {
        Intent intent = new Intent(mApp, TaUserInfoActivity.class).putExtra("extra_id", mPeer.mUid);
        Activity profile = Robolectric.buildActivity(TaUserInfoActivity.class, intent).setup().get();
        // The profile fills in the nickname from the server; clicking before that could act on a
        // profile that has not loaded.
        await(() -> {
            TextView nick = (TextView) profile.findViewById(R.id.nick_txt);
            return nick != null && "小红".equals(nick.getText().toString());
        });
        profile.findViewById(R.id.btn_sixin).performClick();
        Intent[] started = new Intent[1];
        // Takes started intents one by one until one targets GroupChatActivity; intents for other
        // screens are consumed and dropped. The array lets the lambda hand the match out.
        await(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null
                && GroupChatActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // The controller is kept so tests can drive the chat screen's lifecycle later.
        mChatController = Robolectric.buildActivity(GroupChatActivity.class, started[0]).setup();
        return mChatController.get();
    }

    /** Runs the main looper, its clock kept with the wall clock, until the condition holds (20 s at most). */
    protected static void await(Callable<Boolean> condition) {
        long last = System.currentTimeMillis();
        long end = last + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits by running the looper rather than sleeping, so timers and callbacks keep firing during
     * the pause.
     */
    protected static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Registers a user with thirdType 2 and returns the reply's "res" object as JSON text; only
     * the nickname is URL-encoded.
     */
    protected String registry(String thirdId, String name) throws Exception {
        String body = post("/s/api?cmd=User.registry", "thirdType=2&thirdId=" + thirdId + "&nickName="
                + URLEncoder.encode(name, "UTF-8"));
        return JsonParser.parseString(body).getAsJsonObject().get("res").toString();
    }

    /** A call to the server as user B (its session). */
    protected String postAsPeer(String cmd, String form) throws Exception {
        // Puts B's ownerUserId and SPSSID before the given form, so the call acts as B.
        return post("/s/api?cmd=" + cmd, "ownerUserId=" + mPeer.mUid + "&SPSSID=" + mPeer.mSpssid + "&" + form);
    }

    private String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Reads the whole reply and decodes it as UTF-8.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** User B: a CCP device of its own; it sends as the app does (Base64 text, CCPUserData JSON). */
    protected class Peer implements DeviceListener, OnIMListener {
        final String mVoip;
        final String mUid;
        final String mName;
        String mSpssid;
        final Device mDevice;
        /**
         * Copy-on-write lists, so the test thread can read them while the device's callbacks add
         * to them.
         */
        final List<InstanceMsg> mReceived = new CopyOnWriteArrayList<InstanceMsg>();
        final List<String> mDownloaded = new CopyOnWriteArrayList<String>();
        final List<Integer> mSent = new CopyOnWriteArrayList<Integer>();

        Peer(JsonObject ccp, String uid, String name) throws Exception {
            mVoip = ccp.get("voipAccount").getAsString();
            mUid = uid;
            mName = name;
            Map<String, String> map = new HashMap<String, String>();
            // Connection settings for B's device: the local server's address and port and B's voip
            // id and password.
            map.put("ccp_key_ip", "127.0.0.1");
            map.put("ccp_key_port", mPort);
            map.put("ccp_key_sid", mVoip);
            map.put("ccp_key_pwd", ccp.get("voipPwd").getAsString());
            mDevice = CCPCall.createDevice(this, map);
            mDevice.setOnIMListener(this);
        }

        CCPUserData userData(int type) {
            CCPUserData data = new CCPUserData();
            data.uid = mUid;
            data.name = mName;
            data.type = type;
            return data;
        }

        String sendText(String text, CCPUserData data) throws Exception {
            // An empty text goes out as it is, for messages that carry only user data; any other
            // text is Base64-encoded from the default-charset bytes, which lastText decodes with
            // the same charset.
            return mDevice.sendInstanceMessage(mMyVoip, text.isEmpty() ? text : Base64Utils.encodeToString(text.getBytes()),
                    null, GsonUtil.toJson(data));
        }

        String sendFile(File file, int type) throws Exception {
            // A file message has no text, only the file path and user data of the given type.
            return mDevice.sendInstanceMessage(mMyVoip, null, file.getAbsolutePath(), GsonUtil.toJson(userData(type)));
        }

        /** The last text B received, decoded, with its user data. */
        String lastText(int type) {
            // Scans from the newest message back and returns the first text whose user data has
            // the wanted type; attachments are skipped, and null means none has arrived.
            for (int i = mReceived.size() - 1; i >= 0; i--) {
                if (mReceived.get(i) instanceof IMTextMsg) {
                    IMTextMsg m = (IMTextMsg) mReceived.get(i);
                    if (GsonUtil.fromJson(m.getUserData(), CCPUserData.class).type == type) {
                        return new String(Base64Utils.decode(m.getMessage()));
                    }
                }
            }
            return null;
        }

        IMAttachedMsg lastFile() {
            for (int i = mReceived.size() - 1; i >= 0; i--) {
                if (mReceived.get(i) instanceof IMAttachedMsg) {
                    return (IMAttachedMsg) mReceived.get(i);
                }
            }
            return null;
        }

        File download(IMAttachedMsg msg, File dir) {
            // Saved as messageId.extension in dir; the same absolute path is what
            // onDownloadAttached reports, which the wait below matches.
            File file = new File(dir, msg.getMsgId() + "." + msg.getExt());
            ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
            list.add(new DownloadInfo(msg.getFileUrl(), file.getAbsolutePath(), false));
            mDevice.downloadAttached(list);
            await(() -> mDownloaded.contains(file.getAbsolutePath()));
            return file;
        }

        @Override
        public void onReceiveInstanceMessage(InstanceMsg msg) {
            mReceived.add(msg);
        }

        @Override
        public void onDownloadAttached(CloopenReason reason, String fileName) {
            mDownloaded.add(fileName);
        }

        @Override
        public void onSendInstanceMessage(CloopenReason reason, InstanceMsg data) {
            mSent.add(reason.getReasonCode());
        }

        @Override
        public void onConfirmIntanceMessage(CloopenReason reason) {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnect(Reason reason) {
        }

        @Override
        public void onFirewallPolicyEnabled() {
        }

        @Override
        public void onReceiveEvents(CCPEvents events) {
        }

        @Override
        public void onFinishedPlaying() {
        }

        @Override
        public void onRecordingAmplitude(double amplitude) {
        }

        @Override
        public void onRecordingTimeOut(long mills) {
        }
    }
}
