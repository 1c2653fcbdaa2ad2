package com.lannovo.alarm.server;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Rules of the replacement server that the app's screens do not reach: sessions, paging of ranked lists, notices. */
public class ServerTest {

    private Server mServer;

    @Before
    public void setUp() {
        mServer = Server.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void sessionMustMatchRegistry() throws Exception {
        String a = login("a", "M");
        assertEquals("err.auth.invalid", call("cmd=User.getCount&ownerUserId=1&SPSSID=x").get("err").getAsString());
        assertEquals(0, call("cmd=User.getCount&" + a).getAsJsonObject("res").get("my_subject_count").getAsInt());
        // a new login replaces the session
        String again = login("a", "M");
        assertEquals("err.auth.invalid", call("cmd=User.getCount&" + a).get("err").getAsString());
        assertEquals("ok", call("cmd=User.getCount&" + again).get("err").getAsString());
    }

    @Test
    public void rankedListPagesAfterTheLastItemAndLikesMakeNotices() throws Exception {
        String a = login("a", "M");
        String b = login("b", "F");
        String sign = upload(a);
        for (String title : new String[] {"一", "二", "三"}) {
            call("cmd=Subject.publish&type=S&title=" + URLEncoder.encode(title, "UTF-8") + "&mediaSign=" + sign + "&" + a);
        }
        String newest = ids(call("cmd=Subject.getRecordList&userId=1&" + a)).split(",")[0];
        call("cmd=SubjectLike.add&subjectId=" + newest + "&" + b);
        String first = ids(call("cmd=Subject.getTopList&sex=M&limit=2&idCompare=%3C2147483648"));
        assertEquals(newest, first.split(",")[0]);
        String next = ids(call("cmd=Subject.getTopList&sex=M&limit=2&idCompare=%3C" + first.split(",")[1]));
        assertEquals(1, next.split(",").length);
        assertEquals("", ids(call("cmd=Subject.getTopList&sex=M&limit=2&idCompare=%3C" + next)));

        JsonObject notices = call("cmd=SubjectMessage.getListByOwnerUserId&" + a);
        JsonObject notice = notices.getAsJsonObject("res").getAsJsonArray("datas").get(0).getAsJsonObject();
        assertEquals("like", notice.get("type").getAsString());
        assertEquals("b", notices.getAsJsonObject("ext").getAsJsonObject("user").getAsJsonObject("2").get("nickName").getAsString());
        assertEquals(0, call("cmd=SubjectMessage.getCountByOwnerUserId&idCompare=%3E" + notice.get("id").getAsString() + "&" + a)
                .get("res").getAsInt());
    }

    private String login(String third, String sex) throws Exception {
        JsonObject res = call("cmd=User.registry&thirdType=QQ&thirdId=" + third + "&nickName=" + third + "&sex=" + sex)
                .getAsJsonObject("res");
        return "ownerUserId=" + res.get("userId").getAsString() + "&SPSSID=" + res.get("SPSSID").getAsString();
    }

    private static String ids(JsonObject reply) {
        StringBuilder sb = new StringBuilder();
        for (Object o : reply.getAsJsonObject("res").getAsJsonArray("datas")) {
            sb.append(sb.length() > 0 ? "," : "").append(((JsonObject) o).get("id").getAsString());
        }
        return sb.toString();
    }

    private String upload(String auth) throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"media\"; filename=\"r.amr\"\r\n\r\n#!AMR\n\r\n--b--\r\n";
        return post("/s/upload/media?" + auth, body, "multipart/form-data; boundary=b")
                .getAsJsonObject("res").get("mediaSign").getAsString();
    }

    private JsonObject call(String form) throws Exception {
        return post("/s/api", form, "application/x-www-form-urlencoded");
    }

    private JsonObject post(String path, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + mServer.port() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(data);
        }
        return JsonParser.parseString(data.toString("UTF-8")).getAsJsonObject();
    }
}
