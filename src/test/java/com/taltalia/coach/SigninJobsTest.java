/*
 * Covers sign-in against the stub server: LoginActivity input checks and lockout, SMS-code
 * verification and password reset, password change and logout from My page in MainActivity, and
 * AppStart's choice of first screen. The helpers type into a screen and wait for either a new
 * toast or the screen finishing. answered polls the ApiClient thread pool so requests can finish
 * without running the main looper. Some tests stop server or replace it mid-test, updating
 * ApiClient.baseUrl to match.
 */
package com.taltalia.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.AppStart;
import com.taltalia.JobTestSupport;
import com.taltalia.coach.components.PasswordChangeValidator;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.data.ApiClient;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.PlanTemplateModule;
import com.taltalia.everyday.coach.jiaheng.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SigninJobsTest extends JobTestSupport {
    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types into the login screen, taps the button and answers the toast shown (null when it moved on). */
    private String logIn(final Activity login, String phone, String password) throws Exception {
        // Taking the toast count before the click means a repeated message with the same text
        // still counts as new.
        final int shown = ShadowToast.shownToastCount();
        ((EditText) login.findViewById(R.id.login_username_input)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown || login.isFinishing());
        // null means the screen finished, so no toast text was needed.
        return login.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        return context.getString(id);
    }

    /**
     * Class name of the first screen AppStart chooses to open.
     */
    private static String launch() throws Exception {
        return AppStart.launch().getComponent().getClassName();
    }

    /**
     * Consumes the next started intent of the activity.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The confirm control is found by its displayed text and the first match is clicked; it throws
     * if nothing shows that text.
     */
    private void tapConfirm(Activity screen) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Waits until every request sent so far has been answered, without running the main looper. */
    private void answered() throws Exception {
        // Every submitted task has ended once the completed count reaches the task count; the loop
        // sleeps 5 ms between checks. The pool must be a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ApiClient.getClient(context).getThreadPool();
        while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
            Thread.sleep(5);
        }
    }

    /** Logs in and opens My page in MainActivity. */
    private MainActivity myPage() throws Exception {
        login(PASSWORD);
        // Page index 2 opens My page.
        Intent intent = new Intent(context, MainActivity.class).putExtra("show_one_level_pager", 2);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startOnFreshInstallOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void passwordLoginLoadsDataAndOpensMain() throws Exception {
        LoginActivity login = loginScreen();
        EditText password = (EditText) login.findViewById(R.id.login_password_input);
        // The eye toggles between plain and masked password text; two taps restore masking.
        login.findViewById(R.id.login_password_eye).performClick();
        assertTrue(!(password.getTransformationMethod() instanceof PasswordTransformationMethod));
        login.findViewById(R.id.login_password_eye).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // The wrong password yields the error toast; the right one finishes the screen, opens
        // MainActivity and loads 4 students, the gym info and 2 templates for 11.
        assertEquals(text(R.string.str_err_username_password_wrong), logIn(login, PHONE, "654321"));
        assertNull(logIn(login, PHONE, PASSWORD));
        assertEquals(MainActivity.class.getName(), started(login));
        DataLoader data = DataLoader.getInstance(context, null);
        assertEquals(4, data.getStudents(context).size());
        assertEquals("泰塔健身中心店", data.getGymInfo(context).getName());
        assertEquals(2, PlanTemplateModule.getInstance().getTemplates(11, context).size());
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.login_username_input)).setText(PHONE);
        login.findViewById(R.id.login_forget_password).performClick();
        IntentForResult verifying = shadowOf(login).getNextStartedActivityForResult();
        VerifyAuthcodeActivity verify = Robolectric.buildActivity(VerifyAuthcodeActivity.class, verifying.intent).setup().get();
        Button resend = (Button) verify.findViewById(R.id.resend_button);
        assertEquals(View.GONE, resend.getVisibility());
        // The resend button stays hidden for 30 one-second steps of the main looper clock.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // Waiting for the resend request lets lastSmsCode return the code just sent.
        answered();

        EditText code = (EditText) verify.findViewById(R.id.auth_code_input);
        // A wrong code is the last code plus one, taken modulo 10000 and padded to four digits:
        // 0420 becomes 0421 and 9999 becomes 0000.
        code.setText(String.format("%04d", (Integer.parseInt(server.lastSmsCode(PHONE)) + 1) % 10000));
        tapConfirm(verify);
        waitFor(() -> text(R.string.str_verify_failed).equals(ShadowToast.getTextOfLatestToast()));
        code.setText(server.lastSmsCode(PHONE));
        tapConfirm(verify);
        waitFor(verify::isFinishing);
        // The verify result carries no intent; the login screen then starts the reset screen.
        shadowOf(login).receiveResult(verifying.intent, shadowOf(verify).getResultCode(), null);

        IntentForResult resetting = shadowOf(login).getNextStartedActivityForResult();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, resetting.intent).setup().get();
        ((EditText) reset.findViewById(R.id.reset_password_new_input)).setText("654321");
        reset.findViewById(R.id.reset_password_confirm).performClick();
        waitFor(reset::isFinishing);
        assertEquals(text(R.string.reset_password_succeed), ShadowToast.getTextOfLatestToast());
        shadowOf(login).receiveResult(resetting.intent, shadowOf(reset).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), started(login));
        // After the reset the old password is refused with an ApiResult and the new one returns a
        // CoachInfo.
        assertTrue(login(PASSWORD) instanceof ApiResult);
        assertTrue(login("654321") instanceof CoachInfo);
    }

    @Test
    public void changePasswordFromMyPage() throws Exception {
        MainActivity main = myPage();
        main.findViewById(R.id.rl_modify_password).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, intent).setup().get();
        EditText old = (EditText) modify.findViewById(R.id.modify_password_old_input);
        ((EditText) modify.findViewById(R.id.modify_password_new_input)).setText("abcdef");
        // A wrong old password is tried first and must produce its own error before the correct
        // one succeeds.
        old.setText("654321");
        modify.findViewById(R.id.modify_password_confirm).performClick();
        waitFor(() -> text(R.string.str_err_old_password_wrong).equals(ShadowToast.getTextOfLatestToast()));
        old.setText(PASSWORD);
        modify.findViewById(R.id.modify_password_confirm).performClick();
        waitFor(modify::isFinishing);
        assertEquals(text(R.string.modify_password_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(login("abcdef") instanceof CoachInfo);
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        MainActivity main = myPage();
        // Logout starts LoginActivity, finishes MainActivity, clears the cookies and the stored
        // coach, so the next launch also goes to login.
        main.findViewById(R.id.rl_log_out).performClick();
        assertEquals(LoginActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());
        assertTrue(ApiClient.getClient(context).hasNoCookies(context));
        assertNull(CoachManager.getInstance().getCoachInfo(context));
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void returningSessionEntersMainUnlessTheServerForgotIt() throws Exception {
        login(PASSWORD);
        assertEquals(MainActivity.class.getName(), launch());
        // A missing avatar file on the server does not stop a stored session from opening
        // MainActivity.
        serverSeed().getJSONObject("coach").put("head", "gone.png");
        assertEquals("avatar fails", MainActivity.class.getName(), launch());
        // With the server down, a stored session still opens MainActivity.
        server.stop();
        assertEquals("network fails", MainActivity.class.getName(), launch());
        // A new server on port 0 takes any free port and has no record of the session, so launch
        // falls back to login.
        server = StubServer.start(0);
        ApiClient.baseUrl = server.url();
        assertEquals("session unknown", LoginActivity.class.getName(), launch());
    }

    @Test
    public void failedLoginCheckAfterGoodCodeHidesProgress() throws Exception {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.login_username_input)).setText(PHONE);
        login.findViewById(R.id.login_forget_password).performClick();
        VerifyAuthcodeActivity verify = Robolectric.buildActivity(VerifyAuthcodeActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        // The first answered waits for the initial code request; the second waits for the code
        // check. The server is stopped after that, so the follow-up step fails with a network
        // error, and the progress area must be hidden afterwards.
        answered();
        ((EditText) verify.findViewById(R.id.auth_code_input)).setText(server.lastSmsCode(PHONE));
        tapConfirm(verify);
        answered();
        server.stop();
        waitFor(() -> text(R.string.str_err_network_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, verify.findViewById(R.id.rl_verify_progress_area).getVisibility());
    }

    @Test
    public void fiveWrongPasswordsLockLogin() throws Exception {
        LoginActivity login = loginScreen();
        // Five wrong attempts lock login: the sixth is refused with the lockout message even with
        // the correct password.
        for (int i = 0; i < 5; i++) {
            assertEquals(text(R.string.str_err_username_password_wrong), logIn(login, PHONE, "654321"));
        }
        assertEquals(text(R.string.text_password_error_many), logIn(login, PHONE, PASSWORD));
    }

    @Test
    public void validatorsMessages() throws Exception {
        LoginActivity login = loginScreen();
        // Empty phone, 10 digits, a leading 2, an empty password and a 5-character password each
        // give their own message; none of these attempts stores a coach.
        String[][] cases = {{"", PASSWORD, text(R.string.reg_name_empty)}, {"1380000000", PASSWORD, text(R.string.reg_name_error_format)},
                {"23800000000", PASSWORD, text(R.string.reg_name_error_format)}, {PHONE, "", text(R.string.password_empty)},
                {PHONE, "12345", text(R.string.reg_password_short)}};
        for (String[] c : cases) {
            assertEquals(c[0] + "/" + c[1], c[2], logIn(login, c[0], c[1]));
        }
        assertNull(CoachManager.getInstance().getCoachInfo(context));

        EditText input = new EditText(context);
        PasswordChangeValidator field = new PasswordChangeValidator(input, new CheckBox(context));
        // Step 1 uses the old-password messages, step 2 the new-password ones, and
        // validatePassword the plain ones; a 6-character input returns 0 for all three.
        int[][] expected = {{R.string.old_password_empty, R.string.new_password_empty, R.string.password_empty},
                {R.string.old_reg_password_short, R.string.new_reg_password_short, R.string.reg_password_short}, {0, 0, 0}};
        String[] inputs = {"", "12345", "123456"};
        for (int i = 0; i < inputs.length; i++) {
            input.setText(inputs[i]);
            assertEquals(inputs[i], expected[i][0], field.validateForStep(1));
            assertEquals(inputs[i], expected[i][1], field.validateForStep(2));
            assertEquals(inputs[i], expected[i][2], field.validatePassword());
        }
    }
}
