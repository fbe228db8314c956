/*
 * Lets a coach search users by text and add one as a student, returning RESULT_OK to the caller on
 * success and RESULT_CANCELED on back or cancel. onCreate loads gym and coach ids from DataLoader,
 * binds the action bar, search box and list, then wires the back buttons. Typing shows a search
 * button labelled with the query. Tapping it calls CoachStudentRepository.searchStudents, replaces
 * the students list and redraws the adapter. Each row's add button calls addStudent with the coach
 * id and finishes the screen when the server accepts.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachStudentRepository;
import com.taltalia.data.StudentCallback;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

/**
 *  添加学员
 */
public class AddStudentActivity extends CommonFragmentActivity{
    private ImageView backIcon;
    private TextView cancelView;
    private TextView titleView;
    private EditText searchInput;
    private TextView searchButton;

    private StudentAdapter adapter;
    private ListView studentList;
    /**
     * Backs the adapter; it starts empty and each search result replaces it wholesale, never
     * appending to it.
     */
    private ArrayList<User> students;

    private int gymId;
    /**
     * Coach id sent with every addStudent request, read once in initData.
     */
    private int coachId;

    /**
     * 初始化
     */
    private void initData(){
        // DataLoader must already hold gym and coach info here, because both getters are
        // dereferenced directly.
        DataLoader dataLoader = DataLoader.getInstance(getBaseContext(), null);
        gymId = dataLoader.getGymInfo(getBaseContext()).getId();
        coachId  = dataLoader.getCoachInfo(getBaseContext()).getCoachId();

        // Must be set before initViews, because the adapter set up there reads this list for its
        // count.
        students = new ArrayList<>();
    }

    /**
     * 初始化控件
     */
    private void initViews(){
        findActionBarViews();
        findContentViews();
    }
    /**
     *  设置搜索按钮是否显示
     */
    private void setSearchVisibility(int show){
        searchButton.setVisibility(show);
    }

    /**
     *  设置搜索框的内容
     */
    private void setSearchText(String s){
        searchInput.setText(s);
    }

    private void initListeners(){
        // Called after initViews, since the listeners attach to views found there.
        setBackListeners();
    }

    private void findActionBarViews(){
        titleView = (TextView) findViewById(R.id.tv_common_action_bar_title);
        backIcon = (ImageView) findViewById(R.id.common_action_left_icon);
        cancelView = (TextView) findViewById(R.id.tv_common_action_bar_back);
        setTitleText();
    }

    private void findContentViews(){
        findSearchViews();
        findListView();
    }

    private void findSearchViews(){
        searchInput = (EditText) findViewById(R.id.et_add_student_content);
        searchButton = (TextView) findViewById(R.id.tv_click_search);
        setSearchListeners();
    }

    private void findListView(){
        studentList = (ListView) findViewById(R.id.lv_students_detail);
        setupAdapter();
    }

    /**
     *  返回(并且取消)按钮监听器
     */
    private void setBackListeners(){
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon and the cancel text both finish with RESULT_CANCELED, so the
                // caller knows nothing was added.
                setResult(RESULT_CANCELED);
                AddStudentActivity.this.finish();
                Log.d("[AddStudentActivity]","click back");
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                AddStudentActivity.this.finish();
                Log.d("[AddStudentActivity]","click cancel");
            }
        });
    }

    /**
     * 添加学员
     */
    private void setTitleText(){
        titleView.setText(R.string.add_student);
    }

    /**
     *  搜索框动作监视器: 内容变化, 获取焦点, 失去焦点
     */
    private void setSearchListeners(){
        searchInput.addTextChangedListener(new SearchTextWatcher());
        searchInput.setOnFocusChangeListener(new SearchFocusListener());
    }

    private void setupAdapter(){
        adapter = new StudentAdapter();
        studentList.setAdapter(adapter);
    }

    /**
     * Notifies the adapter first, then resizes the list through CommonUtils so the height is
     * computed from the new rows.
     */
    private  void refreshStudents(){
        adapter.notifyDataSetChanged();
        CommonUtils.setListViewHeightByChildren(studentList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_student);

        // Order matters: initData fills the ids and the empty list, initViews finds the views and
        // sets the adapter, and initListeners needs backIcon and cancelView already found.
        initData();
        initViews();
        initListeners();
    }

    private class SearchTextWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty input hides the search button; otherwise the button shows the query, e.g.
            // typing li fills the format slot of R.string.search with li.
            if (searchInput.getText().toString().length() == 0 ){
                setSearchVisibility(View.GONE);
            }else {
                setSearchVisibility(View.VISIBLE);
                searchButton.setText(String.format(getResources().getString(R.string.search),searchInput.getText().toString()));
            }

            // The click listener is replaced on every edit and reads the input at click time, so
            // it always searches the text currently in the box.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoachStudentRepository.getInstance().searchStudents(searchInput.getText().toString(), getBaseContext(), new StudentCallback() {
                        @Override
                        public void onError(ApiResult result) {
                            CommonUtils.showError(AddStudentActivity.this, result);
                        }

                        @Override
                        public void onSuccess(ArrayList<User> fetched) {
                            // Replaces rather than merges the list; clearing the input afterwards
                            // re-runs afterTextChanged with empty text, which hides the button
                            // again.
                            students = fetched;
                            refreshStudents();
                            setSearchVisibility(View.GONE);
                            setSearchText("");
                        }
                    });
                }
            });
        }
    }

    private class SearchFocusListener implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The hint is stashed in the view's tag and blanked while the field has focus; on
            // blur, if no tag was stored, the current hint is kept.
            if(hasFocus){
                String hint = searchInput.getHint().toString();
                searchInput.setTag(hint);
                searchInput.setHint("");
            }else{
                // restore the hint saved when the field gained focus
                Object savedHint = searchInput.getTag();
                String tag = savedHint != null ? savedHint.toString() : searchInput.getHint().toString();
                searchInput.setHint(tag);
            }
        }
    }

    private class StudentAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Equivalent to students.size(), since a size is never negative.
            return students.size() > 0 ?  students.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return  null;
        }

        @Override
        public long getItemId(int position) {
            return  position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (students.size() > 0) {
                // Rows reuse convertView with a ViewHolder stored in its tag, so findViewById runs
                // only when a row view is first inflated.
                ViewHolder viewHolder;
                final User user = students.get(position);
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = View.inflate(getBaseContext(), R.layout.item_student_detail_lv, null);

                    viewHolder.avatar = (CircularImageView) convertView.findViewById(R.id.iv_student_detail_head);
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_student_detail_title);
                    viewHolder.addButton = (RelativeLayout) convertView.findViewById(R.id.rl_student_detail_add);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                final Activity activity = AddStudentActivity.this;
                // The avatar is loaded through ImageCache, with the thumbnail parameter appended
                // to the user's image URL and the local image path passed alongside.
                ImageCache.getInstance().display(user.getImagePath(), user.getImage() + CommonUtils.getThumbnailUrlParam(activity), activity, viewHolder.avatar);
                viewHolder.nameView.setText(user.getNickname());
                // The listener is set anew on every bind, so a recycled row adds the user it now
                // shows, not the one it first displayed.
                viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CoachStudentRepository.getInstance().addStudent(coachId, user.getUserId(), getBaseContext(), new StudentCallback() {

                            @Override
                            public void onError(ApiResult result) {
                                // The already-added code is reported with the message for the
                                // current coach having added the user; all other errors are shown
                                // as returned.
                                if (result.getCode() ==  ApiResult.ResultCode.DAY_DATA_STUDENT_ALREADY_ADD) {
                                    CommonUtils.showError(activity, ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_STUDENT_ALREADY_CURRENT_COACH_ADD));
                                } else {
                                    CommonUtils.showError(activity, result);
                                }
                            }

                            @Override
                            public void onSuccess(ArrayList<User> fetched) {
                                CommonUtils.showToast(activity, R.string.add_student_success);
                                // RESULT_OK tells the caller a student was added; the screen
                                // closes after the first successful add.
                                AddStudentActivity.this.setResult(RESULT_OK);
                                AddStudentActivity.this.finish();
                            }
                        });
                    }
                });

                
                return convertView;
            }
            return null;
        }
    }

    /**
     * Holds a row's avatar, name and add button so recycled rows skip view lookups.
     */
    private class ViewHolder{
        CircularImageView avatar;
        TextView nameView;
        RelativeLayout addButton;
    }


}
