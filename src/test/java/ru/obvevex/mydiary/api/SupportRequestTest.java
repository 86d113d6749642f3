/*
 * Drives SupportRequest's retries and error results through a RequestMeeting subclass whose
 * network call replays a fixed script of failures and replies, one per call, while counting the
 * calls. The tests expect a first timeout to start retries that end after six calls, and a connect
 * or unknown-host failure on the first call to give the timeout error at once. Any other IO
 * failure should give a null result, and a 502 reply should become the maintenance error without
 * being parsed.
 */
package ru.obvevex.mydiary.api;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** SupportRequest's retries and its timeout (8234) and maintenance (502) results, through a meetings request. */
@RunWith(RobolectricTestRunner.class)
public class SupportRequestTest {

    /** A meetings request whose network throws the given failures in turn, then gives the reply. */
    private static class Scripted extends RequestMeeting {
        /**
         * Answers are taken from the front, one per call; once the deque is empty, poll gives
         * null, so any further call returns a null response.
         */
        private final Deque<Object> answers;
        /**
         * Number of network calls made so far, read by the tests after execute.
         */
        private int calls;

        Scripted(Object... answers) {
            super(1);
            this.answers = new ArrayDeque<>(Arrays.asList(answers));
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Response<ResponseBody> makeNetworkRequest() throws IOException {
            calls++;
            Object answer = answers.poll();
            // An IOException entry is thrown as the network failure; anything else, null included,
            // is returned as the reply.
            if (answer instanceof IOException) {
                throw (IOException) answer;
            }
            return (Response<ResponseBody>) answer;
        }
    }

    private static Response<ResponseBody> meetings() {
        // A successful reply with an empty meeting list, so a parsed result has zero meetings.
        return Response.success(ResponseBody.create(MediaType.get("application/json"), "{\"success\":true,\"data\":[]}"));
    }

    private static void assertTimeout(Scripted request, int calls) {
        Result result = request.execute();
        assertEquals(SupportRequest.ERROR_CODE_TIMEOUT, result.getError().getErrorCode());
        assertEquals(SupportRequest.ERROR_NAME_TIMEOUT, result.getError().getErrorName());
        assertEquals(calls, request.calls);
    }

    @Test
    public void onlyAFirstTimeoutIsRetriedAndNetworkFailuresGiveTheTimeoutError() {
        // The timeout on the first call starts retries; the connect failure on the second call is
        // retried too, and the third call's reply is parsed.
        Scripted recovered = new Scripted(new SocketTimeoutException(), new ConnectException(), meetings());
        ResultMeeting result = (ResultMeeting) recovered.execute();
        assertNull(result.getError());
        assertEquals(0, result.getMeetings().size());
        assertEquals(3, recovered.calls);

        SocketTimeoutException timeout = new SocketTimeoutException();
        // Six timeouts in a row end in the timeout error after exactly six calls, so the seventh
        // entry, a good reply, is never reached.
        assertTimeout(new Scripted(timeout, timeout, timeout, timeout, timeout, timeout, meetings()), 6);
        // A connect or unknown-host failure on the first call is not retried: one call, then the
        // timeout error.
        assertTimeout(new Scripted(new ConnectException(), meetings()), 1);
        assertTimeout(new Scripted(new UnknownHostException(), meetings()), 1);

        // An IO failure of another kind during the retries gives no result at all, after two
        // calls.
        Scripted broken = new Scripted(new SocketTimeoutException(), new IOException("unexpected end of stream"), meetings());
        assertNull(broken.execute());
        assertEquals(2, broken.calls);
    }

    @Test
    public void maintenanceReplyIsNotParsedAndAMalformedOneGivesNothing() {
        // The 502 reply's HTML body is not parsed; its status becomes the error code, paired with
        // the maintenance name.
        Result maintenance = new Scripted(Response.error(502, ResponseBody.create(null, "<html>Bad gateway</html>"))).execute();
        assertEquals(502, maintenance.getError().getErrorCode());
        assertEquals(SupportRequest.ERROR_NAME_MAINTENANCE, maintenance.getError().getErrorName());
        // The same HTML sent as a success cannot be read as JSON, so execute gives null.
        assertNull(new Scripted(Response.success(ResponseBody.create(null, "<html>Bad gateway</html>"))).execute());
    }
}
