/*
 * Holds the coach app's runtime data in one shared instance: gym info, coach info, students and
 * plan templates, read from the repository singletons. getInstance fills the fields on first use,
 * and invalidate drops the instance so that the next getInstance rereads everything. loadAll
 * starts three fetches and joins their replies through onTaskDone, which counts distinct task ids
 * under a lock and runs the caller's callback once all three have answered. The student and
 * template reads depend on coachInfo having been loaded first.
 */
package com.taltalia.coach.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.CoachStudentRepository;
import com.taltalia.data.GymInfo;
import com.taltalia.data.GymInfoCallback;
import com.taltalia.data.GymManager;
import com.taltalia.data.PlanTemplateModule;
import com.taltalia.data.StudentCallback;
import com.taltalia.data.User;
import com.taltalia.data.WorkoutPlanTemplate;
import com.taltalia.data.WorkoutTemplatesCallback;

import java.util.ArrayList;

public class DataLoader {

    /**
     * Shared by every caller until invalidate clears it.
     */
    private static DataLoader instance = null;

    /**
     * coachInfo must load before students and templates, which read its coach id. With a null context
     * nothing is loaded and every field stays null. savedInstanceState is not used.
     */
    public static DataLoader getInstance(Context context, Bundle savedInstanceState) {
        if (instance == null) {
            Log.d("RUNNING_DATA", "start data loading");
            instance = new DataLoader();
            if (context != null) {
                instance.loadGymInfo(context);
                instance.loadCoachInfo(context);
                instance.loadStudents(context);
                instance.loadTemplates(context);
            }
            Log.d("RUNNING_DATA", "end data loading");
        }
        return instance;
    }

    /**
     * Only the reference is dropped. Objects already returned to callers keep their data.
     */
    public static void invalidate() {
        Log.d("RUNNING_DATA", "invalid all runtime data");
        instance = null;
    }

    private GymInfo gymInfo;
    private ArrayList<User> students;
    private CoachInfo coachInfo;
    private ArrayList<WorkoutPlanTemplate> templates;

    private final Object lock = new Object();

    /**
     * Ids of the loadAll fetches that have answered since the callback last ran. Every loadAll
     * call on this instance shares the list, and it is replaced with an empty list when the
     * callback runs.
     */
    private ArrayList<Integer> pendingIds = new ArrayList<>();

    private DataLoader() {

    }

    private void loadGymInfo(Context context) {
        gymInfo = GymManager.getInstance().getCachedGymInfo(context);
    }

    /**
     * Loads from GymManager's cache only while the field is null. Later changes there are not seen
     * until invalidate.
     */
    public GymInfo getGymInfo(Context context) {
        if (gymInfo == null)
            loadGymInfo(context);
        return gymInfo;
    }

    /**
     * Each of the three fetches reports its own id on success and on error alike, so callback runs
     * once all three have answered. Only the student list is stored here. coachInfo must already be
     * loaded.
     */
    public void loadAll(Context context, Runnable callback) {
        int gymId = GymManager.getInstance().getCurrentGymId(context);
        CoachStudentRepository.getInstance().fetchAllStudents(coachInfo.getCoachId(), context, new StudentCallback() {
            @Override
            public void onSuccess(ArrayList<User> fetchedStudents) {
                students = fetchedStudents;
                onTaskDone(1, callback);
            }

            @Override
            public void onError(ApiResult error) {
                onTaskDone(1, callback);
            }
        });
        GymManager.getInstance().fetchGymInfo(gymId, context, new GymInfoCallback() {
            @Override
            public void onSuccess(GymInfo info) {
                onTaskDone(2, callback);
            }

            @Override
            public void onFailure(ApiResult error) {
                onTaskDone(2, callback);
            }
        });
        PlanTemplateModule.getInstance().fetchTemplates(context, new WorkoutTemplatesCallback() {
            @Override
            public void onSuccess(ArrayList<WorkoutPlanTemplate> templates) {
                onTaskDone(3, callback);
            }

            @Override
            public void onError(ApiResult error) {
                onTaskDone(3, callback);
            }
        });
    }

    private void loadStudents(Context context) {
        students = CoachStudentRepository.getInstance().loadStudents(coachInfo.getCoachId(), context);
    }

    /**
     * Always rereads from the repository, unlike getGymInfo and getCoachInfo, which load only when
     * their field is null.
     */
    public ArrayList<User> getStudents(Context context) {
        loadStudents(context);
        return students;
    }

    /**
     * Asks the repository on each call for the coach's students in the gym that CoachManager
     * reports as selected. The result follows a change of selection and leaves the students field
     * unchanged.
     */
    public ArrayList<User> getSelectedGymStudents(Context context) {
        int selectedGymId = CoachManager.getInstance().getSelectedGymId(context);
        return CoachStudentRepository.getInstance().loadStudentsInGroup(coachInfo.getCoachId(), selectedGymId, context);
    }

    /**
     * Linear search over the selected gym's students only. A student in another gym, or an unknown
     * id, gives null.
     */
    public User findStudent(int userId, Context context) {
        for (User student: getSelectedGymStudents(context)) {
            if (student.getUserId() == userId) {
                return student;
            }
        }
        return null;
    }

    public CoachInfo getCoachInfo(Context context) {
        if (coachInfo == null)
            loadCoachInfo(context);
        return coachInfo;
    }

    public void loadCoachInfo(Context context) {
        coachInfo = CoachManager.getInstance().getCoachInfo(context);
    }

    /**
     * Unlike getCoachInfo, always rereads coach info, even when the field is already set.
     */
    public void reloadCoachInfo(Context context) {
        loadCoachInfo(context);
    }

    /**
     * Needs coachInfo to be set, since its coach id selects the templates.
     */
    private void loadTemplates(Context context) {
        int coachId = coachInfo.getCoachId();
        templates = PlanTemplateModule.getInstance().getTemplates(coachId, context);
    }

    /**
     * A repeated id is not added again, so it cannot complete the set. With replies 1, 3, 3, 2 the
     * list grows to [1], then [1, 3], stays [1, 3], then reaches [1, 3, 2] with size 3. It is then
     * reset, and the callback runs inside the lock on the thread that delivered the last reply.
     */
    private void onTaskDone(int taskId, Runnable callback) {
        synchronized (lock) {
            if (!pendingIds.contains(taskId))
                pendingIds.add(taskId);
            if (pendingIds.size() >= 3) {
                pendingIds = new ArrayList<>();
                callback.run();
            }
        }
    }
}
