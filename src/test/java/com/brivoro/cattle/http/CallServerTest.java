/*
 * Sends requests through CallServer's queue to a fresh backend from Driver: a login, a device list
 * without a token, the same list after the login's token is stored, and a request to a closed
 * port. Each request carries an HttpListener that appends to a local list. The test waits through
 * Driver.waitFor until that list is non-empty, so results are read only after a callback has run.
 * The @After hook calls Driver.forgetProcess before the next test.
 */
package com.brivoro.cattle.http;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.utils.token.PassWord;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** CallServer's rule: the stored token goes with each call to the backend; every reply reaches onSucceed, only transport errors onFailed. */
@RunWith(RobolectricTestRunner.class)
public class CallServerTest {

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void sendsTheStoredTokenAndRoutesRepliesAndFailures() {
        Driver.freshBackend();
        // The password goes out already hashed by PassWord.getPassword, in the form the login
        // expects.
        Response<String> login = call(HttpServer.Login(), RequestMethod.POST,
                "{\"username\":\"user\",\"password\":\"" + PassWord.getPassword("user", "user123") + "\"}");
        assertEquals(200, login.getHeaders().getResponseCode());

        // without a stored token the backend refuses, and the refusal is still a reply
        assertEquals(403, call(HttpServer.DeviceList(), RequestMethod.GET, null).getHeaders().getResponseCode());

        // The token is copied from the login reply's X-Druid-Authentication header into the app's
        // stored values; the next call passes only if CallServer picks it up from there.
        CamelApp.mInstance.saveSP("X01000A", "_1000_10001", login.getHeaders().getValues("X-Druid-Authentication").get(0));
        Response<String> devices = call(HttpServer.DeviceList(), RequestMethod.GET, null);
        assertEquals(200, devices.getHeaders().getResponseCode());
        // The count header is read as text, so it is compared with the string "3".
        assertEquals("3", devices.getHeaders().getValues("X-Result-Count").get(0));

        // nothing listens on port 1: a transport error
        final List<Boolean> failed = new ArrayList<>();
        // The request is built directly rather than through HttpServer, so it targets loopback
        // port 1 instead of the backend.
        Request<String> request = NoHttp.createStringRequest("http://127.0.0.1:1/v1/device/", RequestMethod.GET);
        CallServer.getRequestInstance().add(null, 0, request, new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                // Recording false here means a reply routed to onSucceed still ends the wait, and
                // the assert then fails instead of the test hanging.
                failed.add(false);
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                failed.add(true);
            }
        }, false, false);
        Driver.waitFor("the failure", () -> !failed.isEmpty());
        assertEquals(true, failed.get(0));
    }

    /**
     * Sends one request and returns its reply; any transport error fails the test from inside the
     * callback.
     */
    private static Response<String> call(String url, RequestMethod method, String json) {
        // The list carries the reply out of the anonymous listener, which can only capture
        // effectively final locals.
        final List<Response<String>> got = new ArrayList<>();
        Request<String> request = NoHttp.createStringRequest(url, method);
        if (json != null) {
            request.setDefineRequestBodyForJson(json);
        }
        CallServer.getRequestInstance().add(null, 0, request, new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                got.add(response);
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                fail("transport error for " + url);
            }
        }, false, false);
        Driver.waitFor("a reply from " + url, () -> !got.isEmpty());
        // Only the first reply delivered is returned.
        return got.get(0);
    }
}
