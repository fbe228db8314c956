/*
 * Base for the job tests: before each test it clears the app's static singletons, starts a fresh
 * test server and points ApiClient at it, and after each test it stops the server. Subclasses use
 * login and signIn to get a logged-in coach with data loaded, serverSeed to read or change what
 * the server holds, and waitFor to pump the main looper while HTTP answers arrive on other
 * threads.
 */
package com.taltalia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.loader.ImageCache;
import com.taltalia.data.ApiClient;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.LoginCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Starts the stand-in server for each test and clears the app's process-wide state between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {
    protected static final String PHONE = "13800000000";
    protected static final String PASSWORD = "123456";
    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Nulls every static, non-final field of reference type other than String in these
        // classes, so each test starts without cached instances; data2.DatabaseHelper.instance
        // becomes null while its databasePath string and newVersion int keep their values.
        for (Class<?> type : new Class<?>[]{ApiClient.class,
                com.taltalia.data.DatabaseHelper.class, com.taltalia.data2.DatabaseHelper.class}) {
            for (Field field : type.getDeclaredFields()) {
                int mods = field.getModifiers();
                if (Modifier.isStatic(mods) && !Modifier.isFinal(mods) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        DataLoader.invalidate();
        ImageCache.invalidate();
        context = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        // baseUrl is a String the loop skipped, so it is set here to the new server.
        ApiClient.baseUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs the seeded coach in through CoachManager; answers the CoachInfo or the ApiResult. */
    protected Object login(String password) throws Exception {
        // A one-element array lets the anonymous callback store its answer; whichever callback
        // fires fills it and ends the wait.
        final Object[] result = new Object[1];
        CoachManager.getInstance().loginByPassword(PHONE, password, context, new LoginCallback() {
            @Override
            public void onSuccess(CoachInfo coach) {
                result[0] = coach;
            }

            @Override
            public void onError(ApiResult error) {
                result[0] = error;
            }
        });
        waitFor(() -> result[0] != null);
        // Callers must check the type: CoachInfo on success, ApiResult on failure.
        return result[0];
    }

    /** The stand-in server's state, to change or check what it holds. */
    protected JSONObject serverSeed() throws Exception {
        Field seed = StubServer.class.getDeclaredField("seed");
        seed.setAccessible(true);
        // Returns the server's own object, not a copy, so a put on it changes what later requests
        // see.
        return (JSONObject) seed.get(server);
    }

    protected JSONArray serverList(String name) throws Exception {
        return serverSeed().getJSONArray(name);
    }

    /** Logs in and loads the coach's data, as LoginActivity does before it opens MainActivity. */
    protected void signIn() throws Exception {
        // The login result is not checked; only the loadAll completion is waited on.
        login(PASSWORD);
        final boolean[] loaded = {false};
        DataLoader.getInstance(context, null).loadAll(context, () -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }

    /** Runs the main looper until the condition holds (the HTTP answers arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep, about ten seconds; the condition is checked right
        // after each idle, so one already true returns without sleeping.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // An AssertionError makes a timeout count as a test failure.
        throw new AssertionError("timed out");
    }
}
