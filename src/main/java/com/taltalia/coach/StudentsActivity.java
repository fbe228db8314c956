/*
 * Shows one student's detail pages in a ViewPager, under a header with the avatar, the name and a
 * line giving age, height and latest weight. The student is found by the student_uid intent extra
 * among the students that DataLoader returns, and the latest health record comes from
 * HealthRecordManager. onCreate finishes at once if no student matches. Otherwise it finds the
 * views, fills the header, sets the pager adapter and binds the back, left and right arrow, and
 * page-change listeners, which keep the title in step with the page. Pages can reach the student
 * through getStudent and switch pages through selectPage.
 */
package com.taltalia.coach;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.HealthRecord;
import com.taltalia.data.HealthRecordManager;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

public class StudentsActivity extends AppCompatActivity {
    private StudentPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    private ImageView backIcon;
    private TextView titleText, backText;

    private RelativeLayout leftSelector, rightSelector;
    private CircularImageView studentAvatar;
    private TextView nameText, detailText;
    /**
     * Stays null until loadStudent finds a match; onCreate stops if it is still null.
     */
    public User student;
    /**
     * The last element of the student's record list, or null if the list is empty. Only its weight
     * item is shown.
     */
    private HealthRecord latestRecord;

    private void readExtras() {
        // A missing extra gives uid 0, which matches only a student whose id is 0.
        int uid = getIntent().getIntExtra("student_uid", 0);
        loadStudent(uid);
        loadRecordData(uid);
    }

    private void loadStudent(int uid) {
        ArrayList<User> students = DataLoader.getInstance(getBaseContext(), null).getStudents(getBaseContext());
        // A linear scan that stops at the first student with a matching id, so with duplicate ids
        // the earliest one wins.
        for (int i = 0; i < students.size(); i++) {
            if (uid == students.get(i).getUserId()) {
                student = students.get(i);
                break;
            }
        }
    }

    private void setupViews() {
        findTopViews();
        setupPager();
    }

    private void loadRecordData(int studentId) {
        queryLatestRecord(studentId);
    }

    private void bindListeners() {
        bindBackListeners();
        bindSideListeners();
        bindPageListener();
    }

    private void queryLatestRecord(int studentId) {
        ArrayList<HealthRecord> allRecords = HealthRecordManager.getInstance().getAllRecords(studentId, getBaseContext());
        // The last element is taken as the latest record. An empty list leaves latestRecord null,
        // which bindStudentInfo handles.
        if (allRecords.size() > 0) {
            latestRecord = allRecords.get(allRecords.size() - 1);
        }
    }

    private void findTopViews() {
        findPagerViews();
        findSideViews();
    }

    private void setupPager() {
        pagerAdapter = new StudentPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
    }

    private void findPagerViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        titleText = (TextView) findViewById(R.id.tv_common_action_bar_title);
        backIcon = (ImageView) findViewById(R.id.common_action_left_icon);
        backText = (TextView) findViewById(R.id.tv_common_action_bar_back);
        // titleText must be found just above, because this sets the title for page 0.
        showDefaultTitle();
    }

    private void findSideViews() {
        leftSelector = (RelativeLayout) findViewById(R.id.rl_select_left);
        studentAvatar = (CircularImageView) findViewById(R.id.civ_student_image);
        nameText = (TextView) findViewById(R.id.tv_student_name);
        detailText = (TextView) findViewById(R.id.tv_student_detail);
        rightSelector = (RelativeLayout) findViewById(R.id.rl_select_right);

        // Runs during view lookup, so readExtras must already have loaded student and
        // latestRecord.
        bindStudentInfo();
    }

    private void bindBackListeners() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Log.d("[StudentsActivity]", "click back");
            }
        });
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Log.d("[StudentsActivity]", "click cancel");
            }
        });
    }

    private void bindSideListeners() {
        leftSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[StudentsActivity]", "click select left");
                int currentItem = viewPager.getCurrentItem();
                // Stops at page 0 and never moves to a negative index.
                if (currentItem > 0) {
                    viewPager.setCurrentItem(currentItem - 1);
                }
            }
        });
        rightSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[StudentsActivity]", "click select right");
                int currentItem = viewPager.getCurrentItem();
                // Moves right while the current page is below 6, so 6 is the highest index the
                // arrow asks for. ViewPager clamps the index to its adapter's last page.
                if (currentItem < 6) {
                    viewPager.setCurrentItem(currentItem + 1);
                }
            }
        });
    }

    private void bindPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pages 0 to 5 each set their own title. Any other position keeps the previous
                // title.
                switch (position) {
                    case 0:
                        titleText.setText(R.string.student_detail);
                        break;
                    case 1:
                        titleText.setText(R.string.student_body_detail);
                        break;
                    case 2:
                        titleText.setText(R.string.student_lesson);
                        break;
                    case 3:
                        titleText.setText(R.string.student_workout_record);
                        break;
                    case 4:
                        titleText.setText(R.string.student_per_week_achievement);
                        break;
                    case 5:
                        titleText.setText(R.string.student_diet_record);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void showDefaultTitle() {
        titleText.setText(R.string.student_detail);
    }

    private void bindStudentInfo() {
        // The CommonUtils thumbnail parameter is appended to the avatar URL before loading.
        ImageCache.getInstance().display(student.getImagePath(), student.getImage() + CommonUtils.getThumbnailUrlParam(this), this, studentAvatar);
        nameText.setText(student.getNickname());
        // Age and height are turned into strings for the format. Without a record the weight slot
        // shows the not-set text; otherwise it shows the record's weight item value.
        if (latestRecord == null) {
            detailText.setText(String.format(getResources().getString(R.string.text_student_detail), Integer.toString(student.getAge()), Integer.toString(student.getHeight()), getString(R.string.no_set)));
        } else {
            detailText.setText(String.format(getResources().getString(R.string.text_student_detail), Integer.toString(student.getAge()), Integer.toString(student.getHeight()), latestRecord.getItemValue("weight")));
        }
    }

    public User getStudent() {
        return student;
    }

    /**
     * The page-change listener bound in bindPageListener updates the title for the new page.
     */
    public void selectPage(int index) {
        viewPager.setCurrentItem(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_students);
        // Loads the student and the latest record before any view is bound.
        readExtras();
        // Every page shows the student, so without one there is nothing to show.
        if (student == null) {
            finish();
            return;
        }
        setupViews();
        bindListeners();
    }
}
