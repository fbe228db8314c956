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

/**
 * Process-wide holder for coach, gym, student and template data read through local managers.
 * loadAll refreshes this data from the network.
 */
public class DataLoader {

    private static DataLoader instance = null;

    /**
     * database must load before entries and records, which read its coach id. With a null context
     * nothing is loaded and every field stays null. savedInstanceState is not used.
     */
    public static DataLoader getInstance(Context context, Bundle savedInstanceState) {
        if (instance == null) {
            Log.d("RUNNING_DATA", "start data loading");
            instance = new DataLoader();
            if (context != null) {
                instance.loadConfig(context);
                instance.loadDatabase(context);
                instance.loadEntries(context);
                instance.loadRecords(context);
            }
            Log.d("RUNNING_DATA", "end data loading");
        }
        return instance;
    }

    public static void invalidate() {
        Log.d("RUNNING_DATA", "invalid all runtime data");
        instance = null;
    }

    private GymInfo config;
    private ArrayList<User> entries;
    private CoachInfo database;
    private ArrayList<WorkoutPlanTemplate> records;

    private final Object lock = new Object();

    private ArrayList<Integer> pendingIds = new ArrayList<>();

    private DataLoader() {

    }

    private void loadConfig(Context context) {
        config = GymManager.getInstance().getCachedGymInfo(context);
    }

    public GymInfo getConfig(Context context) {
        if (config == null)
            loadConfig(context);
        return config;
    }

    /**
     * Each of the three fetches reports its own id on success and on error alike, so callback runs
     * once all three have answered. Only the student list is stored here. database must already be
     * loaded.
     */
    public void loadAll(Context context, Runnable callback) {
        int gymId = GymManager.getInstance().getCurrentGymId(context);
        CoachStudentRepository.getInstance().fetchAllStudents(database.getCoachId(), context, new StudentCallback() {
            @Override
            public void onSuccess(ArrayList<User> students) {
                entries = students;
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

    private void loadEntries(Context context) {
        entries = CoachStudentRepository.getInstance().loadStudents(database.getCoachId(), context);
    }

    /**
     * Always rereads from the repository, unlike getConfig and getDatabase, which load only when
     * their field is null.
     */
    public ArrayList<User> getEntries(Context context) {
        loadEntries(context);
        return entries;
    }

    /**
     * Limited to the gym currently selected in CoachManager, and reread on every call.
     */
    public ArrayList<User> queryEntries(Context context) {
        int selectedGymId = CoachManager.getInstance().getSelectedGymId(context);
        return CoachStudentRepository.getInstance().loadStudentsInGroup(database.getCoachId(), selectedGymId, context);
    }

    /**
     * Returns null when no student in the selected gym has userId.
     */
    public User findEntry(int userId, Context context) {
        for (User entry: queryEntries(context)) {
            if (entry.getUserId() == userId) {
                return entry;
            }
        }
        return null;
    }

    public CoachInfo getDatabase(Context context) {
        if (database == null)
            loadDatabase(context);
        return database;
    }

    public void loadDatabase(Context context) {
        database = CoachManager.getInstance().getCoachInfo(context);
    }

    public void reloadDatabase(Context context) {
        loadDatabase(context);
    }

    private void loadRecords(Context context) {
        int coachId = database.getCoachId();
        records = PlanTemplateModule.getInstance().getTemplates(coachId, context);
    }

    /**
     * Ids 1 to 3 act as a set, so a repeated report does not count twice. Reaching three clears
     * the set before callback runs, which runs while lock is held. The set is shared, so reports
     * from overlapping loadAll calls count together.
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
