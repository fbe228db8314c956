/*
 * Shows one student's diet record for a chosen day. A seven-day calendar strip sits above four
 * meal sections for breakfast, lunch, snack and dinner. onCreateView reads the student and the
 * current week, loads the selected day's four meal records from DietRecordApi, builds the calendar
 * and the meal sections, then wires the week arrows. The four record fields are shared state: each
 * day pick, week change or completed week fetch goes through refreshMeals, which reloads them and
 * rebinds every section, and the adapters read them again on every getCount. Meal types are 1
 * breakfast, 2 lunch, 3 dinner and 4 snack throughout.
 */
package com.taltalia.coach;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachSchedule;
import com.taltalia.data.DietRecordApi;
import com.taltalia.data.DietRecordCallback;
import com.taltalia.data.ImageItem;
import com.taltalia.data.ItemQuantity;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

public class DietRecordFragment extends BaseFragment {

    /**
     * Tapping these moves the visible week back or forward by seven days, within the limits
     * checked in setListeners.
     */
    private RelativeLayout prevWeekArea, nextWeekArea;
    private TextView dateLabel;
    private GridView calendarGrid;

    private LinearLayout detailArea;
    private LinearLayout breakfastLayout, lunchLayout, dinnerLayout, snackLayout;
    private ListView breakfastFoodList, breakfastPhotoList;
    private ListView lunchFoodList, lunchPhotoList;
    private ListView snackFoodList, snackPhotoList;
    private ListView dinnerFoodList, dinnerPhotoList;
    private TextView breakfastCalories, lunchCalories, snackCalories, dinnerCalories;
    /**
     * Each meal has one food adapter and one photo adapter; each adapter reads its items from the
     * record field chosen by its meal type.
     */
    private PhotoAdapter breakfastPhotoAdapter, lunchPhotoAdapter, snackPhotoAdapter, dinnerPhotoAdapter;
    private FoodAdapter breakfastFoodAdapter, lunchFoodAdapter, snackFoodAdapter, dinnerFoodAdapter;

    private CalendarAdapter calendarAdapter;

    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;

    private User student;
    /**
     * Start of the visible week. endDate is seven days later and exclusive, so the calendar's day
     * count, (endDate - startDate) divided by one day, is 7.
     */
    private long startDate;
    private long endDate;
    /**
     * Start of the day whose meals are shown; every writer sets it to startDate plus
     * selectedOffset days.
     */
    private long selectedDate;
    /**
     * Index 0 to 6 of the selected day within the visible week; CalendarAdapter highlights the
     * cell at this position.
     */
    private int selectedOffset;
    /**
     * Records of the selected day for each meal, replaced by loadMealRecords. The adapters and
     * bindMealSection treat a null record as an empty meal.
     */
    private CoachSchedule breakfastRecord, lunchRecord, snackRecord, dinnerRecord;

    public DietRecordFragment() {
        super();
    }

    /**
     * Must run before loadData, because fetchWeekRecords starts this animation through
     * showLoading.
     */
    private void initLoadingAnimation() {
        this.loadingImage = (ImageView)rootView.findViewById(R.id.iv_animation_loading);
        this.loadingAnimation = (AnimationDrawable)loadingImage.getDrawable();
    }

    /**
     * Each divider is hidden first and shown only when the record has food items (line2) or photos
     * (line3), so a divider left from a previously shown day does not linger on an empty meal. The
     * two lists always get the given visibility.
     */
    private void setSectionVisibility(LinearLayout layout, CoachSchedule record, ListView foodList, ListView photoList, int visibility) {
        layout.findViewById(R.id.line2).setVisibility(View.GONE);
        if (record != null && record.getItems().size() > 0) {
            layout.findViewById(R.id.line2).setVisibility(visibility);
        }
        layout.findViewById(com.yalantis.ucrop.R.id.line3).setVisibility(View.GONE);
        if (record != null && record.getPhotos().size() > 0) {
            layout.findViewById(com.yalantis.ucrop.R.id.line3).setVisibility(visibility);
        }
        foodList.setVisibility(visibility);
        photoList.setVisibility(visibility);
    }

    /**
     * Refreshes one meal section for the current record: calorie total, both adapters, list
     * heights and divider visibility.
     */
    private void bindMealSection(final CoachSchedule coachSchedule, TextView mealCaloriesView,
            final FoodAdapter mealAdapter, final PhotoAdapter mealPhotoAdapter, ListView foodList, ListView photoList,
            LinearLayout detailItem, final int mealType) {
        // Calories are the sum of getItemCalories over all items. For example, items worth 120 and
        // 250 show 370.
        int calories = 0;
        // A null or empty record gives a total of 0.
        if (coachSchedule != null && coachSchedule.getItems().size() > 0) {
            for (ItemQuantity item : coachSchedule.getItems()) {
                calories += item.getItemCalories(getContext());
            }
        }
        mealCaloriesView.setText(String.format(getResources().getString(R.string.food_calories),
                Integer.toString(calories)));

        // The adapter re-reads its list from the record field in getCount, so setting the type and
        // notifying is enough to show the new day's foods.
        mealAdapter.setMealType(mealType);
        mealAdapter.notifyDataSetChanged();

        // photo adapter
        mealPhotoAdapter.setMealType(mealType);
        mealPhotoAdapter.notifyDataSetChanged();

        // Runs after both notifyDataSetChanged calls, so the heights follow the adapters' new
        // contents.
        CommonUtils.setListViewHeightByChildren(foodList);
        CommonUtils.setListViewHeightByChildren(photoList);

        setSectionVisibility(detailItem, coachSchedule, foodList, photoList, View.VISIBLE);
    }

    /**
     * Reads the four records for the given day start. If the activity is gone or finishing, it
     * returns early and leaves the previous records in place. The meal type numbers follow the
     * mapping the adapters switch on, with snack as 4 and dinner as 3.
     */
    private void loadMealRecords(Long timestamp) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        int studentId = student.getUserId();
        breakfastRecord = DietRecordApi.getInstance().getDietRecord(
                studentId, 1, timestamp, activity);
        lunchRecord = DietRecordApi.getInstance().getDietRecord(
                studentId, 2, timestamp, activity);
        snackRecord = DietRecordApi.getInstance().getDietRecord(
                studentId, 4, timestamp, activity);
        dinnerRecord = DietRecordApi.getInstance().getDietRecord(
                studentId, 3, timestamp, activity);
    }

    /**
     * Runs before initViews so the records are already set when the setup methods bind each meal
     * section.
     */
    private void loadData() {
        readStudentAndDates();
        loadMealRecords(selectedDate);
        fetchWeekRecords();
    }

    private void initViews() {
        findDateViews();
        setupMealSections();
    }

    /**
     * Each arrow moves both bounds by seven days and resets the selected day. It then redraws the
     * calendar, month label and meals and starts a fetch for the new week.
     */
    private void setListeners() {
        prevWeekArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back is allowed while startDate is later than ten weeks before the current
                // week's start. From the current week that permits ten presses; they end at a week
                // starting exactly 70 days back, where the test fails.
                if (startDate > CommonUtils.getWeekStart() - 70L * 24L *
                        60L * 60L * 1000L) {
                    startDate -= 7L * 24L * 60L * 60L * 1000L;
                    endDate -= 7L * 24L * 60L * 60L * 1000L;
                    // Going back selects the last day of the earlier week.
                    selectedOffset = 6;
                    calendarAdapter.notifyDataSetChanged();
                    // notifyDataSetChanged was called above, but the grid cells only read
                    // startDate and selectedOffset, which are both already set.
                    selectedDate = startDate + (long) selectedOffset * 24L * 60L * 60L * 1000L;
                    dateLabel.setText(CommonUtils.formatYearMonth(startDate));
                    refreshMeals();
                    fetchWeekRecords();
                }
            }
        });
        nextWeekArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going forward is allowed only while the visible week ends before the end of the
                // current week, so the view never moves past the week containing today.
                if (endDate < CommonUtils.getWeekStart() + 7L * 24L * 60L * 60L * 1000L) {
                    startDate += 7L * 24L * 60L * 60L * 1000L;
                    endDate += 7L * 24L * 60L * 60L * 1000L;
                    // A past week opens on its first day; the current week opens on today instead.
                    selectedOffset = 0;
                    if (startDate == CommonUtils.getWeekStart()) {
                        // Counts whole days from the week start to today, truncated; a today start
                        // two days after the week start gives offset 2.
                        selectedOffset = (int) ((CommonUtils.getTodayStart() -
                                CommonUtils.getWeekStart()) / (24L * 60L * 60L * 1000L));
                    }
                    selectedDate = startDate + (long) selectedOffset * 24L * 60L * 60L * 1000L;
                    calendarAdapter.notifyDataSetChanged();
                    dateLabel.setText(CommonUtils.formatYearMonth(startDate));
                    refreshMeals();
                    fetchWeekRecords();
                }
            }
        });
    }

    /**
     * Starts on the current week with today selected. The student comes from the hosting
     * StudentsActivity, so the fragment must be hosted by that activity.
     */
    private void readStudentAndDates() {
        this.student = ((StudentsActivity)(getActivity())).getStudent();
        this.startDate = CommonUtils.getWeekStart();
        this.endDate = startDate + 7L * (24L * 60L * 60L * 1000L);
        // For example, if today begins three days after the week start, three days of milliseconds
        // divided by one day gives offset 3.
        this.selectedOffset = (int) ((CommonUtils.getTodayStart() -
                CommonUtils.getWeekStart()) / (24L * 60L * 60L * 1000L));
        this.selectedDate = CommonUtils.getTodayStart();
    }

    /**
     * Asks for the visible week's records and shows the loading animation meanwhile. On success
     * the returned list is not read; refreshMeals reloads the selected day through getDietRecord
     * instead.
     */
    private void fetchWeekRecords() {
        showLoading();
        DietRecordApi.getInstance().listDietRecords(
                student.getUserId(), startDate, 30, getContext(), new DietRecordCallback() {
                    @Override
                    public void onSuccess(ArrayList<CoachSchedule> diets) {
                        // Hidden before the isAdded check so the animation stops even when the
                        // page is gone.
                        hideLoading();
                        // A page left before the reply has no context to draw the meals with.
                        if (!isAdded()) {
                            return;
                        }
                        refreshMeals();
                    }

                    @Override
                    public void onFailure(ApiResult error) {
                        // On failure the meal sections keep whatever they showed before.
                        CommonUtils.showError(getActivity(), error);
                        hideLoading();
                    }
                });
    }

    private void findDateViews() {
        this.prevWeekArea = (RelativeLayout)rootView.findViewById(R.id.rl_left_student_diet_record_date);
        this.dateLabel = (TextView)rootView.findViewById(R.id.tv_student_diet_record_date);
        this.nextWeekArea = (RelativeLayout)rootView.findViewById(R.id.rl_right_student_diet_record_date);
        this.calendarGrid = (GridView)rootView.findViewById(R.id.gv_student_diet_record_calendar);
        setupCalendar();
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
     * Needs startDate, so it depends on readStudentAndDates having run in loadData.
     */
    private void setupCalendar() {
        dateLabel.setText(CommonUtils.formatYearMonth(startDate));
        calendarAdapter = new CalendarAdapter();
        calendarGrid.setAdapter(calendarAdapter);
    }

    /**
     * Grid of the seven days of the visible week.
     */
    private class CalendarAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Always 7, because the two bounds are only ever moved together by seven days.
            return (int)((endDate - startDate) / (24L * 60L * 60L * 1000L));
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call instead of reusing convertView, so a cell
            // never keeps the highlight of a previously selected day.
            View view = View.inflate(getContext(), R.layout.item_student_diet_date_gv, null);
            TextView dateView = (TextView)view.findViewById(R.id.tv_my_coach_date);
            ImageView dateIndicator = (ImageView)view.findViewById(R.id.my_coach_record_wed_one_circle);
            // The cell at position p shows the day startDate + p days; for example, position 3 is
            // the fourth day of the week.
            dateView.setText(CommonUtils.formatDay(startDate + position * (24L * 60L * 60L * 1000L)));
            if (selectedOffset == position) {
                dateIndicator.setImageResource(R.drawable.free_try_button_background_selector);
                dateView.setTextColor(CommonUtils.getColor(com.luck.picture.lib.R.color.white, getContext()));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a cell only changes the day within the same week, so no fetch is
                    // started; only the new day's records are reloaded.
                    selectedOffset = position;
                    selectedDate = startDate + position * (24L * 60L * 60L * 1000L);
                    calendarAdapter.notifyDataSetChanged();
                    refreshMeals();
                }
            });

            return view;
        }
    }

    /**
     * The four sections are added to detailArea in this fixed order: breakfast, lunch, snack,
     * dinner.
     */
    private void setupMealSections() {
        detailArea = (LinearLayout)rootView.findViewById(R.id.student_diet_record_detail_item_area);
        setupBreakfast();
        setupLunch();
        setupSnack();
        setupDinner();
    }

    private void setupBreakfast() {
        // All four meals inflate the same child_view_food_record layout. The other meals reuse its
        // breakfast-named view ids and swap only the icon, title text and title color.
        breakfastLayout = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.child_view_food_record, null);
        breakfastFoodList = (ListView)breakfastLayout.findViewById(R.id.lv_breakfast_food);
        breakfastPhotoList = (ListView)breakfastLayout.findViewById(R.id.lv_breakfast_food_photo);

        breakfastCalories = (TextView)breakfastLayout.findViewById(R.id.tv_breakfast_calories);

        // food adapter
        breakfastFoodAdapter = new FoodAdapter();
        breakfastFoodList.setAdapter(breakfastFoodAdapter);

        // photo adapter
        breakfastPhotoAdapter = new PhotoAdapter();
        breakfastPhotoList.setAdapter(breakfastPhotoAdapter);
        detailArea.addView(breakfastLayout);
        // Binds right away with the record read in loadData, so the section shows the selected day
        // before any fetch returns.
        bindMealSection(breakfastRecord, breakfastCalories, breakfastFoodAdapter, breakfastPhotoAdapter, breakfastFoodList, breakfastPhotoList, breakfastLayout, 1);
    }

    private void setupLunch() {
        lunchLayout = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.child_view_food_record, null);
        ((ImageView)lunchLayout.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_lunch);
        ((TextView)lunchLayout.findViewById(R.id.tv_breakfast_name)).setText(R.string.lunch_intake);
        ((TextView)lunchLayout.findViewById(R.id.tv_breakfast_name)).setTextColor(
                CommonUtils.getColor(R.color.main_color_yellow, getContext()));
        lunchFoodList = (ListView)lunchLayout.findViewById(R.id.lv_breakfast_food);
        lunchPhotoList = (ListView)lunchLayout.findViewById(R.id.lv_breakfast_food_photo);

        lunchCalories = (TextView)lunchLayout.findViewById(R.id.tv_breakfast_calories);

        // food adapter
        lunchFoodAdapter = new FoodAdapter();
        lunchFoodList.setAdapter(lunchFoodAdapter);

        // photo adapter
        lunchPhotoAdapter = new PhotoAdapter();
        lunchPhotoList.setAdapter(lunchPhotoAdapter);

        detailArea.addView(lunchLayout);
        bindMealSection(lunchRecord, lunchCalories, lunchFoodAdapter, lunchPhotoAdapter, lunchFoodList, lunchPhotoList, lunchLayout, 2);
    }

    private void setupSnack() {
        snackLayout = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.child_view_food_record, null);
        ((ImageView)snackLayout.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_snack);
        ((TextView)snackLayout.findViewById(R.id.tv_breakfast_name)).setText(R.string.add_food_intake);
        ((TextView)snackLayout.findViewById(R.id.tv_breakfast_name)).setTextColor(
                CommonUtils.getColor(R.color.per_day_water_count, getContext()));
        snackFoodList = (ListView)snackLayout.findViewById(R.id.lv_breakfast_food);
        snackPhotoList = (ListView)snackLayout.findViewById(R.id.lv_breakfast_food_photo);

        snackCalories = (TextView)snackLayout.findViewById(R.id.tv_breakfast_calories);

        // food adapter
        snackFoodAdapter = new FoodAdapter();
        snackFoodList.setAdapter(snackFoodAdapter);

        // photo adapter
        snackPhotoAdapter = new PhotoAdapter();
        snackPhotoList.setAdapter(snackPhotoAdapter);

        detailArea.addView(snackLayout);
        // Snack uses meal type 4, matching the snack branch in both adapters.
        bindMealSection(snackRecord, snackCalories, snackFoodAdapter, snackPhotoAdapter, snackFoodList, snackPhotoList, snackLayout, 4);
    }

    private void setupDinner() {
        dinnerLayout = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.child_view_food_record, null);
        ((ImageView)dinnerLayout.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_dinner);
        ((TextView)dinnerLayout.findViewById(R.id.tv_breakfast_name)).setText(R.string.dinner_intake);
        ((TextView)dinnerLayout.findViewById(R.id.tv_breakfast_name)).setTextColor(
                CommonUtils.getColor(R.color.per_day_step_count, getContext()));
        dinnerFoodList = (ListView)dinnerLayout.findViewById(R.id.lv_breakfast_food);
        dinnerPhotoList = (ListView)dinnerLayout.findViewById(R.id.lv_breakfast_food_photo);

        dinnerCalories = (TextView)dinnerLayout.findViewById(R.id.tv_breakfast_calories);

        // food adapter
        dinnerFoodAdapter = new FoodAdapter();
        dinnerFoodList.setAdapter(dinnerFoodAdapter);

        // photo adapter
        dinnerPhotoAdapter = new PhotoAdapter();
        dinnerPhotoList.setAdapter(dinnerPhotoAdapter);

        detailArea.addView(dinnerLayout);
        // Dinner uses meal type 3, matching the dinner branch in both adapters.
        bindMealSection(dinnerRecord, dinnerCalories, dinnerFoodAdapter, dinnerPhotoAdapter, dinnerFoodList, dinnerPhotoList, dinnerLayout, 3);
    }

    /**
     * Reloads the selected day's four records and rebinds every section. It runs after a day pick,
     * a week change and a successful fetch.
     */
    private void refreshMeals() {
        loadMealRecords(selectedDate);

        bindMealSection(breakfastRecord, breakfastCalories, breakfastFoodAdapter,
                breakfastPhotoAdapter, breakfastFoodList, breakfastPhotoList, breakfastLayout, 1);
        bindMealSection(lunchRecord, lunchCalories, lunchFoodAdapter,
                lunchPhotoAdapter, lunchFoodList, lunchPhotoList, lunchLayout, 2);
        bindMealSection(snackRecord, snackCalories, snackFoodAdapter,
                snackPhotoAdapter, snackFoodList, snackPhotoList, snackLayout, 4);
        bindMealSection(dinnerRecord, dinnerCalories, dinnerFoodAdapter,
                dinnerPhotoAdapter, dinnerFoodList, dinnerPhotoList, dinnerLayout, 3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. The loading views must exist before loadData starts a fetch,
        // loadData must set the dates and records before initViews builds the calendar and binds
        // sections, and setListeners needs the arrow views that initViews finds.
        this.rootView = (ViewGroup)inflater.inflate(R.layout.fragment_student_diet_record, container, false);

        initLoadingAnimation();

        loadData();

        initViews();

        setListeners();

        return rootView;
    }

    /**
     * View holder for a food row, kept in the row's tag so recycled rows skip the view lookups.
     */
    private class TextHolder {
        TextView name;
        TextView value;
        TextView unitCount;
    }

    private class PhotoHolder {
        ImageView photo;
    }

    /**
     * Lists the food items of one meal, picked by mealType from the fragment's record fields.
     */
    private class FoodAdapter extends BaseAdapter {

        ArrayList<ItemQuantity> foods;
        int mealType;

        void setMealType(int type) {
            mealType = type;
        }

        @Override
        public int getCount() {
            // foods is replaced on every getCount call, and getView indexes into it, so getView
            // sees the list chosen by the latest count.
            foods = new ArrayList<>();
            switch (mealType) {
                case 1:
                    if (breakfastRecord == null) {
                        return 0;
                    }
                    foods = breakfastRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    break;
                case 2:
                    if (lunchRecord == null) {
                        return 0;
                    }
                    foods = lunchRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    break;
                case 3:
                    if (dinnerRecord == null) {
                        return 0;
                    }
                    foods = dinnerRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    break;
                case 4:
                    if (snackRecord == null) {
                        return 0;
                    }
                    foods = snackRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    break;
                // Any type outside 1 to 4 shows nothing.
                default:
                    return 0;
            }

            return foods.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemQuantity item = foods.get(position);
            final String foodQuantity = Integer.toString(item.getQuantity());
            final String foodName = item.getItemName(getContext());
            final int kcal = item.getItemCalories(getContext());
            // Shows the quantity plus the item's unit, or grams when the unit is null or empty;
            // for example, quantity 150 with no unit shows "150g".
            final String value = item.getItemUnit(getContext()) != null &&
                    !item.getItemUnit(getContext()).isEmpty() ?
                    foodQuantity + item.getItemUnit(getContext()) :
                    foodQuantity + "g";

            View view;
            TextHolder holder;
            // A row is built and its holder stored only when nothing is recycled. The arrow is
            // hidden there once and stays hidden on reuse.
            if (convertView == null) {
                holder = new TextHolder();
                view = View.inflate(getContext(), R.layout.item_breakfast_lv, null);
                holder.name = (TextView)view.findViewById(R.id.tv_breakfast_item_name);
                holder.value = (TextView)view.findViewById(R.id.tv_breakfast_item_value);
                holder.unitCount = (TextView)view.findViewById(R.id.tv_breakfast_item_unit_count);
                view.findViewById(R.id.iv_arrow_right).setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TextHolder)view.getTag();
            }

            holder.name.setText(foodName);
            holder.value.setText(value);
            holder.unitCount.setText(String.format(getResources().getString(R.string.food_calories),
                    Integer.toString(kcal)));

            return view;
        }
    }

    /**
     * Uses the same lookup as FoodAdapter, but for the meal's photos; tapping a photo opens
     * DietPhotoDetail.
     */
    private class PhotoAdapter extends BaseAdapter {

        ArrayList<ImageItem> photos;
        int mealType;
        Long recordTime;

        void setMealType(int type) {
            mealType = type;
        }

        @Override
        public int getCount() {
            photos = new ArrayList<>();
            switch (mealType) {
                case 1:
                    if (breakfastRecord == null) {
                        return 0;
                    }
                    photos = breakfastRecord.getPhotos();
                    recordTime = breakfastRecord.getTimestamp();
                    if (photos.size() == 0) {
                        return 0;
                    }
                    break;
                case 2:
                    if (lunchRecord == null) {
                        return 0;
                    }
                    photos = lunchRecord.getPhotos();
                    recordTime = lunchRecord.getTimestamp();
                    if (photos.size() == 0) {
                        return 0;
                    }
                    break;
                case 3:
                    if (dinnerRecord == null) {
                        return 0;
                    }
                    photos = dinnerRecord.getPhotos();
                    recordTime = dinnerRecord.getTimestamp();
                    if (photos.size() == 0) {
                        return 0;
                    }
                    break;
                case 4:
                    if (snackRecord == null) {
                        return 0;
                    }
                    photos = snackRecord.getPhotos();
                    recordTime = snackRecord.getTimestamp();
                    if (photos.size() == 0) {
                        return 0;
                    }
                    break;
                default:
                    return 0;
            }

            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            PhotoHolder holder;
            final ImageItem item = photos.get(position);
            if (convertView == null) {
                holder = new PhotoHolder();
                view = View.inflate(getContext(), R.layout.item_breakfast_photo_lv, null);
                holder.photo = (ImageView)view.findViewById(R.id.iv_breakfast_item_photo);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (PhotoHolder)view.getTag();
            }

            // Passes both the item's path and its URL to the cache.
            ImageCache.getInstance().display(item.getPath(), item.getUrl(), getActivity(), holder.photo);

            // The listener is set on every call, so a recycled row opens the photo now bound to
            // it, not the one it showed earlier.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), DietPhotoDetail.class);
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_PATH, item.getPath());
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_URI, item.getUrl());
                    startActivity(intent);
                }
            });

            return view;
        }
    }
}
