package com.taltalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltalia.JobTestSupport;

import org.junit.Test;

public class ServerLoginTest extends JobTestSupport {
    @Test
    public void coachLogsInAndStaysLoggedIn() throws Exception {
        Object coach = login(PASSWORD);
        assertTrue(String.valueOf(coach), coach instanceof CoachInfo);
        assertEquals(11, ((CoachInfo) coach).getCoachId());
        assertEquals(2, CoachManager.getInstance().getGyms(context).size());

        final Object[] checked = new Object[1];
        CoachManager.getInstance().checkLogin(context, new LoginCallback() {
            @Override
            public void onSuccess(CoachInfo coach) {
                checked[0] = coach;
            }

            @Override
            public void onError(ApiResult error) {
                checked[0] = error;
            }
        });
        waitFor(() -> checked[0] != null);
        assertTrue(String.valueOf(checked[0]), checked[0] instanceof CoachInfo);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Object result = login("654321");
        assertTrue(String.valueOf(result), result instanceof ApiResult);
        assertEquals(ApiResult.ResultCode.DAY_DATA_USERNAME_PASSWORD_WRONG, ((ApiResult) result).getCode());
    }
}
