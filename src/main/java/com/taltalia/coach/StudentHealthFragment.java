/*
 * Shows a student's activity level and a table of body-detail rows built from the newest stored
 * health record. onCreateView finds the loading views, reads the student and the newest stored
 * record, and starts a fetch of records after it. It then sets the activity indicator and renders
 * the table; a successful fetch rereads the stored records and renders again. Clicking a row
 * toggles its own detail area, with at most one row open at a time, and the scroll view moves when
 * an opened row would end below the screen.
 */
package com.taltalia.coach;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taltalia.coach.health.BodyDetailItem;
import com.taltalia.coach.health.HealthItemFactory;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.HealthRecord;
import com.taltalia.data.HealthRecordCallback;
import com.taltalia.data.HealthRecordManager;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StudentHealthFragment extends BaseFragment {

    /**
     * Latest HealthRecord that has been fetched from storage/server.
     */
    private HealthRecord latestRecord;

    private int studentId;

    private User student;

    private ImageView stateIndicator;

    private TextView stateValue;

    /**
     * Weak references to the rows currently in the table, replaced on each render; clearSelection
     * walks them to close every open row.
     */
    ArrayList<WeakReference<View>> rowViews;

    private TableLayout healthTable;

    private ScrollView healthScroll;

    private ImageView defaultBgImage;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;

    public StudentHealthFragment() {
        super();
    }

    private void initAll() {
        loadStudent();
        loadLatest();
        loadRecords();
    }

    private void setDefaultBgVisibility(int visibility) {
        this.defaultBgImage.setVisibility(visibility);
    }

    private void loadStudent() {
        this.student = ((StudentsActivity)getActivity()).getStudent();
        this.studentId = student.getUserId();
    }

    private void loadLatest() {
        loadLatestRecord();
    }

    private void loadRecords() {
        fetchRecords();
    }

    private void loadLatestRecord() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The last element of the list is taken as the newest record. An empty list leaves
        // latestRecord unchanged and shows the default background.
        ArrayList<HealthRecord> records =
                HealthRecordManager.getInstance().getAllRecords(this.studentId, activity);
        if (records.size() > 0) {
            setDefaultBgVisibility(View.GONE);
            this.latestRecord = records.get(records.size() - 1);
        } else {
            setDefaultBgVisibility(View.VISIBLE);
        }
    }

    private void fetchRecords() {
        showLoading();

        // The fetch starts 1000 past the newest stored record's timestamp, or at 0 when none is
        // stored.
        Long startTime = (this.latestRecord == null) ? 0L :
                this.latestRecord.getTimestamp() + 1000L;

        HealthRecordManager.getInstance().fetchRecords(studentId, startTime, 30,
                getContext(), new HealthRecordCallback() {
            @Override
            public void onSuccess(ArrayList<HealthRecord> records) {
                // Hidden before the isAdded check so the animation stops even when the page is
                // gone.
                hideLoading();
                // A page left before the reply has no context to draw the rows with.
                if (!isAdded()) {
                    return;
                }
                refresh();
            }

            @Override
            public void onFailure(ApiResult error) {
                hideLoading();
                CommonUtils.showError(getActivity(), error);
                // The default background stays only while there is still no record to show.
                setDefaultBgVisibility(latestRecord == null ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void findIndicator() {
        stateIndicator = (ImageView)rootView.findViewById(R.id.workout_state_indicator);
        stateValue = (TextView)rootView.findViewById(R.id.workout_state_value);
        updateStateIcon();
    }

    private void findTable() {
        healthTable = (TableLayout)rootView.findViewById(R.id.body_detail_table);
        healthScroll = (ScrollView)rootView.findViewById(R.id.body_detail_scroll);
        renderLatest();
    }

    private void findLoadingViews() {
        this.defaultBgImage = (ImageView)rootView.findViewById(R.id.iv_default_bg);
        this.loadingImage = (ImageView)rootView.findViewById(R.id.iv_animation_loading);
        this.loadingAnimation = (AnimationDrawable)loadingImage.getDrawable();
    }

    private void showLoading() {
        loadingAnimation.start();
        loadingImage.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingImage.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    /**
     * Targets 1 and 2 show an unhappy face, and 3 and 4 a happy face; any other value leaves the
     * layout's default text and image.
     */
    private void updateStateIcon() {
        switch (student.getTarget()) {
            case 1:
                stateValue.setText(R.string.no_sport);
                stateIndicator.setImageResource(R.mipmap.unhappy_face);
                break;
            case 2:
                stateValue.setText(R.string.little_sport);
                stateIndicator.setImageResource(R.mipmap.unhappy_face);
                break;
            case 3:
                stateValue.setText(R.string.many_sport);
                stateIndicator.setImageResource(R.mipmap.happy_face);
                break;
            case 4:
                stateValue.setText(R.string.professional_sport);
                stateIndicator.setImageResource(R.mipmap.happy_face);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the table and the row list first, so a null record leaves an empty table rather than
     * stale rows.
     */
    private void renderRecords(HealthRecord rec) {
        healthTable.removeAllViews();
        rowViews = new ArrayList<>();

        if (rec == null) {
            return;
        }

        // get list of items
        ArrayList<BodyDetailItem> detailItems =
                HealthItemFactory.from(rec).buildItems(this.student);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (BodyDetailItem detailItem : detailItems) {
            TableRow row = new BodyDetailItemView(inflater,
                    detailItem, getContext()).getRootRow();
            addRow(row);
        }
        healthTable.requestLayout();
    }

    private void renderLatest() {
        if (this.latestRecord != null) {
            renderRecords(this.latestRecord);
        }
    }

    /**
     * Rows whose reference has been cleared are skipped.
     */
    private void clearSelection() {
        for(WeakReference<View> rowWeakRef : rowViews) {
            View rowView = rowWeakRef.get();
            if (rowView != null) {
                hideDetail(rowWeakRef.get());
                rowView.setSelected(false);
            }
        }
    }

    private void refresh() {
        loadLatest();
        renderLatest();
    }

    /**
     * Row click listener - shows/hides details and scrolls to proper position
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Tapping an open row closes it. Tapping another row first closes all the others, so
            // at most one detail area is shown.
            if(view.isSelected()) {
                view.setSelected(false);
                hideDetail(view);
            } else {
                clearSelection();
                showDetail(view);
                view.setSelected(true);
                // Posted so the positions are read later, once the shown detail can affect the
                // row's bottom. For example, row bottom 900, scroll top 200 and 75dp at 150 px
                // give 1250. On a 1200 px screen that is too low, so the view scrolls to row
                // bottom minus the scroll view's height, which puts the row's bottom at the
                // viewport's bottom.
                healthScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        int viewBottom = (int)(view.getBottom() + healthScroll.getTop() +
                                CommonUtils.dpToPx(75.0F, getContext()));
                        int scrollHeight = healthScroll.getBottom() - healthScroll.getTop();
                        if (viewBottom > CommonUtils.getScreenHeight(getContext())) {
                            healthScroll.scrollTo(0, view.getBottom() - scrollHeight);
                        }
                    }
                });
            }
        }
    };

    private void showDetail(View view) {
        view.findViewById(R.id.body_detail_element_detail_area).setVisibility(View.VISIBLE);
    }

    private void hideDetail(View view) {
        view.findViewById(R.id.body_detail_element_detail_area).setVisibility(View.GONE);
    }

    /**
     * Every row gets the shared click listener and is tracked weakly for clearSelection;
     * renderRecords must create rowViews first.
     */
    public void addRow(TableRow row) {
        healthTable.addView(row);
        row.setOnClickListener(rowClickListener);
        rowViews.add(new WeakReference<View>(row));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // findLoadingViews must come before initAll, because reading the latest record toggles the
        // default background and the fetch starts the animation. initIndicators comes last so
        // findTable can render the record that initAll loaded.
        rootView = (ViewGroup)inflater.inflate(
                R.layout.fragment_student_health, container, false);

        findLoadingViews();

        initAll();

        initIndicators();

        return rootView;
    }

    private void initIndicators() {
        findIndicator();
        findTable();
    }
}
