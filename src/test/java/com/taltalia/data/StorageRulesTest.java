/*
 * Checks what logging in stores about the coach's gyms: two gyms and the named one selected by
 * default, and that selectGym changes the selection, with an id that matches no gym leaving no gym
 * selected.
 */
package com.taltalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taltalia.JobTestSupport;

import org.junit.Test;

public class StorageRulesTest extends JobTestSupport {
    private void login() throws Exception {
        assertTrue(login(PASSWORD) instanceof CoachInfo);
    }

    @Test
    public void loginKeepsTheCoachsGymsAndTheSelectedOne() throws Exception {
        login();
        // A second login must not add the gyms again, so there are still two.
        login();
        CoachManager manager = CoachManager.getInstance();
        assertEquals(2, manager.getGyms(context).size());
        assertEquals("泰塔健身中心店", manager.getSelectedGym(context).getDisplayName());

        manager.selectGym(2, context);
        assertEquals(2, manager.getSelectedGymId(context));
        assertEquals(2, manager.getSelectedGym(context).getGymId());
        manager.selectGym(9, context);
        assertNull(manager.getSelectedGym(context));
    }
}
