package com.taltalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {
    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        server = StubServer.start(0);
        ApiClient.baseUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the callback on the main looper; the result is a CoachInfo or an ApiResult. */
    static Object await(AtomicReference<Object> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private Object login(String password) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        CoachManager.getInstance().loginByPassword("13800000000", password, context, callback(result));
        return await(result);
    }

    private static LoginCallback callback(final AtomicReference<Object> result) {
        return new LoginCallback() {
            @Override
            public void onSuccess(CoachInfo coach) {
                result.set(coach);
            }

            @Override
            public void onError(ApiResult error) {
                result.set(error);
            }
        };
    }

    @Test
    public void coachLogsInAndStaysLoggedIn() throws InterruptedException {
        Object coach = login("123456");
        assertTrue(String.valueOf(coach), coach instanceof CoachInfo);
        assertEquals(11, ((CoachInfo) coach).getCoachId());
        assertEquals(2, CoachManager.getInstance().getGyms(context).size());

        AtomicReference<Object> checked = new AtomicReference<>();
        CoachManager.getInstance().checkLogin(context, callback(checked));
        Object again = await(checked);
        assertTrue(String.valueOf(again), again instanceof CoachInfo);
    }

    @Test
    public void wrongPasswordIsRefused() throws InterruptedException {
        Object result = login("654321");
        assertTrue(String.valueOf(result), result instanceof ApiResult);
        assertEquals(ApiResult.ResultCode.DAY_DATA_USERNAME_PASSWORD_WRONG, ((ApiResult) result).getCode());
    }
}
