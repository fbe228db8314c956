/*
 * Shows one booked group lesson and lets the coach change its roster and its lesson record.
 * onCreate binds the views, then loadBookData reads the BookRecord from the intent, fills the
 * header and attaches the student adapter, then bindListeners wires the actions. The booking field
 * is the shared state that the adapter and every API callback read. Adding a student goes through
 * SelectBookActivity (request code 101) and then bookStudent, and removing one goes through a
 * confirm dialog. Both calls reply with the full student list, which replaces the lesson's list
 * before refreshStudentList redraws. The switch mirrors the booking's add-lesson flag, and the
 * add-lesson row flips it through the server.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.components.ConfirmLessonDialog;
import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.BookRecord;
import com.taltalia.data.GeTuiCallback;
import com.taltalia.data.GroupLesson;
import com.taltalia.data.GroupLessonApi;
import com.taltalia.data.StudentCallback;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;

public class GroupLessonAddActivity extends CommonFragmentActivity {

    private TextView timeView;
    private TextView lessonTypeView;
    private TextView studentCountView;
    private TextView minCountView;
    private Button addStudentButton;
    private ListView studentListView;
    private View addLessonView;
    private SwitchButton lessonSwitch;

    /**
     * The booking passed in by the launcher. Its GroupLesson holds the student list that the
     * adapter draws, and successful API replies replace that list in place, so the adapter sees
     * the change without being rebuilt.
     */
    private BookRecord booking;

    /**
     * Created in bindViews and attached to the list only in loadBookData, so a booking that fails
     * the checks there leaves the list with no adapter.
     */
    private StudentAdapter adapter;

    /**
     * Looks up the header, list and switch views and must run before loadBookData, which writes
     * into them. The adapter is created only if absent, so a repeat call keeps the same instance.
     */
    private void bindViews() {
        timeView = (TextView) findViewById(R.id.tv_group_schedule_time);
        lessonTypeView = (TextView) findViewById(R.id.tv_group_schedule_lesson_type);
        studentCountView = (TextView) findViewById(R.id.tv_group_schedule_student_count);
        minCountView = (TextView) findViewById(R.id.tv_group_schedule_min_count);
        addStudentButton = (Button) findViewById(R.id.btn_group_schedule_add_student);
        studentListView = (ListView) findViewById(R.id.lv_group_students_detail);
        addLessonView = findViewById(R.id.v_group_add_lesson);
        lessonSwitch = (SwitchButton) findViewById(R.id.sb_group_add_lesson);
        if (adapter == null) {
            adapter = new StudentAdapter();
        }
    }

    /**
     * Caches one row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class StudentViewHolder {
        CircularImageView avatar;
        TextView nameView;
        Button deleteButton;
    }

    /**
     * Reads the student list straight from booking rather than from a copy, so replacing that list
     * and calling notifyDataSetChanged is enough to redraw the rows.
     */
    private class StudentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null GroupLesson or a null or empty student list gives zero rows. This reads
            // booking, which is always set when the adapter is attached in loadBookData.
            GroupLesson lesson = booking.getGroupLesson();
            if (lesson != null && lesson.getStudents() != null && lesson.getStudents().size() > 0) {
                return lesson.getStudents().size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {
            // No item objects are exposed; getView looks students up by position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            GroupLesson lesson = booking.getGroupLesson();
            // A missing lesson or student list, or a position past the list's end, yields no row
            // view.
            if (lesson == null || lesson.getStudents() == null ||
                    position >= lesson.getStudents().size()) {
                return null;
            }
            final User student = lesson.getStudents().get(position);
            StudentViewHolder holder;
            // Child views are inflated and looked up only for a new row; a recycled row reuses the
            // holder stored in its tag.
            if (view == null) {
                holder = new StudentViewHolder();
                view = View.inflate(getBaseContext(), R.layout.item_group_lesson_student_detail_lv,
                        null);
                holder.avatar = (CircularImageView) view.findViewById(R.id.iv_group_lesson_student_head);
                holder.nameView = (TextView) view.findViewById(R.id.tv_group_lesson_student_name);
                holder.deleteButton =
                        (Button) view.findViewById(R.id.btn_group_lesson_delete_student);
                view.setTag(holder);
            } else {
                holder = (StudentViewHolder) view.getTag();
            }

            // The cache gets both the student's local image path and the remote image URL with the
            // thumbnail parameter appended.
            ImageCache.getInstance().display(student.getImagePath(),
                    student.getImage() + CommonUtils.getThumbnailUrlParam(
                            GroupLessonAddActivity.this), GroupLessonAddActivity.this,
                    holder.avatar);
            holder.nameView.setText(student.getNickname());
            // The listener is replaced on every bind, so a recycled row deletes the student it now
            // shows, not the one it was first built for.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteStudentDialog(student);
                }
            });

            return view;
        }
    }

    /**
     * Asks the coach to confirm, then asks the server to remove the student from this lesson. The
     * dialog stays open until the server answers. On success, the returned list replaces the
     * lesson's students and the list and count are redrawn.
     */
    private void showDeleteStudentDialog(final User student) {
        final ConfirmLessonDialog dialog = new ConfirmLessonDialog(this,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        // On API 21 and later the dialog is created explicitly before show(); show() itself
        // creates the dialog when that has not happened yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }

        dialog.show();
        dialog.setTimeText(R.string.text_confirm_delete_student);
        dialog.getWindow().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.radius_13dp_dialog_bg_white));

        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lesson is read at confirm time rather than when the dialog opened, so it
                // reflects any roster change made in between.
                GroupLesson lesson = booking.getGroupLesson();
                GroupLessonApi.getInstance()
                        .deleteStudentFromGroupLesson(lesson.getId(), student.getUserId(),
                                lesson.getGymId(), GroupLessonAddActivity.this,
                                new StudentCallback() {
                                    @Override
                                    public void onError(ApiResult apiResult) {
                                        dialog.dismiss();
                                        // Two result codes get their own toasts, and every other
                                        // code goes to the generic showError display.
                                        switch (apiResult.getCode()) {
                                            case DAY_DATA_MODIFY_TIME_OUT_OF_RANGE:
                                                CommonUtils.showToast(GroupLessonAddActivity.this,
                                                        R.string.text_not_delete_book_before);
                                                break;
                                            case DAY_DATA_EMPTY_USER:
                                                CommonUtils.showToast(GroupLessonAddActivity.this,
                                                        R.string.str_err_student_not_exist);
                                                break;
                                            default:
                                                CommonUtils.showError(GroupLessonAddActivity.this,
                                                        apiResult);
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onSuccess(ArrayList<User> students) {
                                        dialog.dismiss();
                                        // The server's list replaces the local one wholesale
                                        // rather than having just this student removed, which
                                        // keeps the rows and the count in step with the server.
                                        booking.getGroupLesson()
                                                .setStudents(students);
                                        refreshStudentList();
                                    }
                                });
            }
        });
    }

    /**
     * Reads the booking under the key group_schedule__book and fills the header. A missing booking
     * or a status of 0 returns early, leaving the header blank and the adapter unattached, so the
     * list shows nothing.
     */
    private void loadBookData() {
        booking = (BookRecord) getIntent().getSerializableExtra("group_schedule__book");
        if (booking == null || booking.getStatus() == 0) {
            return;
        }
        GroupLesson groupLesson = booking.getGroupLesson();
        // The time text is formatDateTime of the start, then " ~ ", then only formatTime of the
        // end.
        String time = CommonUtils.formatDateTime(groupLesson.getStartTime()) + " ~ " + CommonUtils.formatTime(groupLesson.getEndTime());
        timeView.setText(time);
        lessonTypeView.setText(groupLesson.getLessonTypeOnlineName());
        // The count is shown as booked over maximum; for example, 3 booked with a maximum of 8
        // gives "3/8", which is then placed into the group_student_count format string.
        String studentCount = groupLesson.getStudentCount() + "/" + groupLesson.getMaxBook();
        studentCountView.setText(String.format(getResources().getString(R.string.group_student_count), studentCount));
        // Appending an empty string turns the int minimum into text for the format string.
        String minCount = groupLesson.getMinBook() + "";
        minCountView.setText(String.format(getResources().getString(R.string.group_min_student), minCount));
        // The switch is on when the lesson record has already been added (add-lesson flag greater
        // than zero).
        if (booking.getAddLesson() > 0) {
            lessonSwitch.setChecked(true);
        } else {
            lessonSwitch.setChecked(false);
        }
        // The adapter is attached only after the booking has been checked, which is what lets
        // getCount and getView read booking without a null check.
        studentListView.setAdapter(adapter);
    }

    /**
     * Asks the server to add the chosen student to this lesson, with no confirm dialog. Errors
     * become code-specific toasts. On success, the returned roster replaces the lesson's list and
     * refreshStudentList redraws the rows and the count.
     */
    private void bookStudent(final User student) {
        GroupLesson lesson = booking.getGroupLesson();
        GroupLessonApi.getInstance()
                .addStudentToGroupLesson(lesson.getId(), student.getUserId(), lesson.getGymId(),
                        this, new StudentCallback() {
                            @Override
                            public void onError(ApiResult apiResult) {
                                // Each listed code gets its own message, and any other code falls
                                // to showError.
                                switch (apiResult.getCode()) {
                                    case DAY_DATA_EMPTY_USER:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.str_err_student_not_exist);
                                        break;
                                    case DAY_DATA_USER_DUPLICATE:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.book_student_duplicate);
                                        break;
                                    case DAY_DATA_LESSON_TIMES_INSUFFICIENT:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.lesson_type_can_not_pay);
                                        break;
                                    case DAY_DATA_BOOK_TIME_TOO_MANY:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.str_err_book_time_too_many);
                                        break;
                                    case DAY_DATA_BOOK_TIME_ALREADY_HOLDING:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.group_lesson_book_over);
                                        break;
                                    case DAY_DATA_MODIFY_TIME_OUT_OF_RANGE:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.text_not_book_before_time);
                                        break;
                                    default:
                                        CommonUtils.showError(GroupLessonAddActivity.this,
                                                apiResult);
                                }
                            }

                            @Override
                            public void onSuccess(ArrayList<User> students) {
                                booking.getGroupLesson()
                                        .setStudents(students);
                                refreshStudentList();
                            }
                        });
    }

    /**
     * Wires the two actions. The add-student button opens SelectBookActivity with request code
     * 101, and onActivityResult turns its result into a bookStudent call.
     */
    private void bindListeners() {
        addStudentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GroupLessonAddActivity.this, SelectBookActivity.class);
                startActivityForResult(intent, 101);
            }
        });

        // One row serves both directions: the switch's current state picks the dialog text and, on
        // confirm, whether the record is removed or added. This handler never flips the switch;
        // only the success callbacks in addLesson and removeLesson toggle it.
        addLessonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ConfirmLessonDialog dialog = new ConfirmLessonDialog(
                        GroupLessonAddActivity.this,
                        android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.create();
                }

                dialog.show();
                if (lessonSwitch.isChecked()) {
                    dialog.setTimeText(R.string.text_confirm_delete_lesson);
                } else {
                    dialog.setTimeText(R.string.confirm_button_test);
                }
                dialog.getWindow().setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.radius_13dp_dialog_bg_white));

                dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog closes before the request is sent, so any failure is reported
                        // only by a toast.
                        dialog.dismiss();
                        if (lessonSwitch.isChecked()) {
                            removeLesson();
                        } else {
                            addLesson();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server to add the lesson record for this group lesson. On success, the booking's
     * add-lesson flag becomes 1 and the switch is toggled from unchecked to checked. This matches
     * loadBookData's rule that a flag above 0 means checked.
     */
    private void addLesson() {
        GroupLesson lesson = booking.getGroupLesson();
        GroupLessonApi.getInstance()
                .addGroupLessonRecord(lesson.getId(), lesson.getGymId(), this,
                        new GeTuiCallback() {
                            @Override
                            public void onFailure(ApiResult apiResult) {
                                // Result codes for an already-added record, a missing booking, a
                                // time outside the allowed window, insufficient lesson times and
                                // missing record rights each get a specific toast; any other code
                                // goes to showError.
                                switch (apiResult.getCode()) {
                                    case DAY_DATA_ALREADY_ADD_LESSON:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.group_lesson_already_added);
                                        break;
                                    case DAY_DATA_NOT_BOOK:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.str_err_student_not_exist);
                                        break;
                                    case DAY_DATA_MODIFY_TIME_OUT_OF_RANGE:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.time_can_not_add_record);
                                        break;
                                    case DAY_DATA_LESSON_TIMES_INSUFFICIENT:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.group_lesson_student_can_not_pay);
                                        break;
                                    case DAY_DATA_NO_RIGHTS_RECORD_LESSON:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.group_lesson_not_reach_min_book);
                                        break;
                                    default:
                                        CommonUtils
                                                .showError(GroupLessonAddActivity.this, apiResult);
                                }
                            }

                            @Override
                            public void onSuccess(String s) {
                                booking.setAddLesson(1);
                                // toggle() rather than setChecked(true) relies on the switch still
                                // being unchecked, as it was when the dialog read it.
                                lessonSwitch.toggle();
                            }
                        });
    }

    /**
     * The mirror of addLesson: it asks the server to delete the lesson record, and on success sets
     * the flag to 0 and toggles the switch from checked back to unchecked.
     */
    private void removeLesson() {
        GroupLesson lesson = booking.getGroupLesson();
        GroupLessonApi.getInstance()
                .deleteGroupLessonRecord(lesson.getId(), lesson.getGymId(), this,
                        new GeTuiCallback() {
                            @Override
                            public void onFailure(ApiResult apiResult) {
                                switch (apiResult.getCode()) {
                                    case DAY_DATA_NO_LESSON:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.text_lesson_not_exist);
                                        break;
                                    case DAY_DATA_MODIFY_TIME_OUT_OF_RANGE:
                                        CommonUtils.showToast(GroupLessonAddActivity.this,
                                                R.string.text_schedule_not_modify);
                                        break;
                                    default:
                                        CommonUtils
                                                .showError(GroupLessonAddActivity.this, apiResult);
                                        break;
                                }
                            }

                            @Override
                            public void onSuccess(String s) {
                                booking.setAddLesson(0);
                                lessonSwitch.toggle();
                            }
                        });
    }

    /**
     * Redraws the rows and recounts from the returned list's size rather than from
     * getStudentCount, which loadBookData uses. For example, 4 returned students with a maximum of
     * 8 shows "4/8".
     */
    private void refreshStudentList() {
        GroupLesson lesson = booking.getGroupLesson();
        adapter.notifyDataSetChanged();
        String studentCount = lesson.getStudents().size() + "/" + lesson.getMaxBook();
        studentCountView.setText(String.format(getResources().getString(R.string.group_student_count), studentCount));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before the request code is checked.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        // Only request 101 with a non-null student under select_book_student_result_profile leads
        // to a booking call.
        if (requestCode == 101) {
            User student =
                    (User) data.getSerializableExtra("select_book_student_result_profile");
            if (student == null) {
                return;
            }
            bookStudent(student);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_lesson_add);
        setTitle(R.string.text_schedule_detail);
        // Order matters: bindViews must come before loadBookData, which writes into the views and
        // attaches the adapter, and bindListeners comes last.
        bindViews();
        loadBookData();
        bindListeners();
    }
}
