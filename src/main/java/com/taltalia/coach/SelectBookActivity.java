/*
 * Lets a coach choose who a booking is for: the coach, or one student of the selected gym. The
 * students appear in a searchable list sorted by pinyin initial. onCreate finds the views, reads
 * the preselected uid from the intent, loads the coach and the cached students from DataLoader,
 * then binds the listeners. onResume starts a download of all students and, on success, rebuilds
 * the list from DataLoader. The field selectedUid holds the choice, with -1 meaning the coach, and
 * each tap updates it and redraws both the coach row and the list; confirm returns the matching
 * User as the result.
 */
package com.taltalia.coach;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.components.PinyinUtil;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachGym;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.CoachStudentRepository;
import com.taltalia.data.StudentCallback;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectBookActivity extends CommonFragmentActivity
{

    private TextView gymName;
    private RelativeLayout coachArea;
    private CircularImageView coachHead;
    private TextView coachName;
    private ImageView selectMark;
    private Button confirmButton;

    private ListView studentList;
    private EditText searchEdit;

    private DataLoader dataManager;

    /**
     * Filtered and sorted rows that the adapter reads by position; refreshStudents replaces the
     * whole list rather than editing it.
     */
    private ArrayList<StudentItem> students;
    private CoachInfo coach;
    /**
     * Current choice: -1 marks the coach row, any other value is compared with each StudentItem
     * uid when rows are drawn.
     */
    private int selectedUid;

    private StudentAdapter adapter;

    private void initViews()
    {
        setTitle(R.string.select_student);
        gymName = (TextView) findViewById(R.id.gym_name_title);
        coachArea = (RelativeLayout) findViewById(R.id.rl_select_book_coach_area);
        coachHead = (CircularImageView) findViewById(R.id.civ_select_book_coach_head);
        coachName = (TextView) findViewById(R.id.tv_select_book_coach_name);
        selectMark = (ImageView) findViewById(R.id.iv_coach_book_is_select);

        studentList = (ListView) findViewById(R.id.lv_select_book_student_area);
        confirmButton = (Button) findViewById(R.id.btn_confirm_select_book);
        // Called here rather than in initData because it needs gymName, which is only found a line
        // earlier.
        showGymName();

        searchEdit = (EditText) findViewById(R.id.et_students_content);
    }

    /**
     * Order matters: readArguments sets dataManager and selectedUid, which loadCoach and
     * refreshStudents use, and refreshStudents reads searchEdit, so initViews must have run first.
     */
    private void initData()
    {
        readArguments();
        loadCoach();
        refreshStudents();
    }

    private void bindListeners()
    {
        setupCoachClick();
        setupConfirm();
        searchEdit.setOnFocusChangeListener(new SearchFocusListener());
        // The watcher calls refreshStudents on each text change, which depends on dataManager from
        // initData.
        searchEdit.addTextChangedListener(new SearchTextWatcher());
    }

    private void readArguments()
    {
        dataManager = DataLoader.getInstance(this.getBaseContext(), null);
        selectedUid = -1;
        Intent intent = getIntent();
        // -1 is both the default and the coach choice, so an intent without this extra opens with
        // the coach row marked.
        selectedUid = intent.getIntExtra("select_book_uid_or_coach", -1);
    }

    private void loadCoach()
    {
        // coach can be null; refreshCoachView and downloadStudents then do nothing with it.
        coach = dataManager.getCoachInfo(this.getBaseContext());
        refreshCoachView();
    }

    private void showGymName()
    {
        CoachManager coachManager = CoachManager.getInstance();
        CoachGym gym = coachManager.getSelectedGym(this);
        gymName.setText(gym.getDisplayName());
    }

    private void refreshStudents()
    {
        // Each call rereads the gym's students from DataLoader and reapplies the current search
        // text, then creates or notifies the adapter.
        students = filterStudents(dataManager.getSelectedGymStudents(this.getBaseContext()));
        refreshList();
    }

    /*
    筛选并重新排序搜索数据
     */
    private ArrayList<StudentItem> filterStudents(ArrayList<User>studentList)
    {
        // The new list is built locally and only returned at the end, so the students field stays
        // unchanged until the caller assigns the result.
        synchronized (this)
        {
            ArrayList<StudentItem> newStudents = new ArrayList<>();

            // studentList here is the parameter, which hides the ListView field of the same name.
            for (User user : studentList)
            {
                // Invalid users are dropped. An empty search box keeps every valid user, since any
                // string contains the empty string.
                if (user.getValid() && new StudentItem(user).matchesSearch())
                    newStudents.add(new StudentItem(user));
            }

            // Sorts by the first letter of the pinyin only, e.g. 'a' (97) - 'c' (99) = -2. Chars
            // fit in 0..65535, so the subtraction cannot overflow. Collections.sort is stable, so
            // students with the same initial keep the order getSelectedGymStudents returned.
            Collections.sort(newStudents, new Comparator()
            {
                @Override
                public int compare(Object o1, Object o2)
                {
                    int init1 = ((StudentItem) o1).getInitial();
                    int init2 = ((StudentItem) o2).getInitial();
                    return init1 - init2;
                }
            });

            return newStudents;
        }
    }

    private void setupCoachClick()
    {
        coachArea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectedUid = -1;
                refreshCoachView();
                refreshList();
            }
        });
    }

    private void downloadStudents()
    {
        // Without a coach there is no id to fetch by, so the list keeps showing the cached
        // students.
        if (coach == null)
            return;
        //获取学员数据
        CoachStudentRepository studentRepo = CoachStudentRepository.getInstance();
        studentRepo.fetchAllStudents(coach.getCoachId(), this, new StudentCallback()
        {
            @Override
            public void onSuccess(ArrayList<User> studentsData)
            {
                Log.d("SelectBookActivity:", "download students data success");
                // The callback may arrive after the user has left; returning then keeps it from
                // redrawing a closing activity. studentsData itself is not used, as
                // refreshStudents rereads DataLoader.
                if (isFinishing())
                    return;
                refreshStudents();
            }

            @Override
            public void onError(ApiResult error)
            {
                Log.d("SelectBookActivity:", "download students data fail");
                // The activity is passed as the context in which the error is shown.
                CommonUtils.showError(SelectBookActivity.this, error);
            }
        });
    }

    private void setupConfirm()
    {
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // When the coach row is selected, selectedUid is -1 and that value goes to
                // findStudent as is.
                User result = dataManager.findStudent(selectedUid, SelectBookActivity.this);
                Intent intent = new Intent();
                // putExtra only compiles here because User fits one of the Serializable or
                // Parcelable overloads.
                intent.putExtra("select_book_student_result_profile", result);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void refreshCoachView()
    {
        // With no coach, the coach row is left as the layout defines it.
        if (coach != null)
        {
            ImageCache.getInstance().display(
                    coach.getHeadPath(), coach.getHeadUrl(), this, coachHead);
            coachName.setText(coach.getName());
            updateCoachSelectMark();
        }
    }

    private void refreshList()
    {
        // The first call attaches the adapter; later calls only notify it, which is enough because
        // the adapter reads the students field directly and so sees the new list.
        if (adapter == null)
        {
            adapter = new StudentAdapter();
            studentList.setAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();
    }

    private void updateCoachSelectMark()
    {
        // The coach row shows the mark only while selectedUid is -1; student rows use the same two
        // images when their uid equals selectedUid.
        if (selectedUid == -1)
            selectMark.setBackgroundResource(R.mipmap.selected_mark);
        else
            selectMark.setBackgroundResource(R.drawable.gray_circle_1px);
    }

    /**
     * Copies the User fields a row needs and computes the nickname's pinyin once, so sorting and
     * search reuse it.
     */
    private class StudentItem
    {
        int uid;
        String imagePath;
        String avatarUrl;
        String nickname;
        String pinyin;

        public StudentItem(User user)
        {
            this.uid = user.getUserId();
            this.imagePath = user.getImagePath();
            this.avatarUrl = user.getImage();
            this.nickname = user.getNickname();
            this.pinyin = PinyinUtil.toPinyin(nickname);
        }

        public int getUid()
        {
            return uid;
        }

        public String getImagePath()
        {
            return imagePath;
        }

        public String getAvatarUrl()
        {
            return avatarUrl;
        }

        public String getNickname()
        {
            return nickname;
        }

        public char getInitial()
        {
            // An empty name has no initial and sorts as '#', before the letters.
            return pinyin.isEmpty() ? '#' : pinyin.toLowerCase().charAt(0);
        }

        /**
         * Case-insensitive substring test on both nickname and pinyin, e.g. typing "Li" matches a
         * nickname "lily" as well as any name whose pinyin contains "li".
         */
        public boolean matchesSearch()
        {
            String search = searchEdit.getText().toString();
            return nickname.toLowerCase().contains(search.toLowerCase())
                    || pinyin.toLowerCase().contains(search.toLowerCase());
        }
    }

    /**
     * Kept in the row's tag so a recycled row finds its three child views without calling
     * findViewById again.
     */
    private class StudentViewHolder
    {
        CircularImageView avatarView;
        TextView nameView;
        ImageView selectView;

        StudentViewHolder(View view)
        {
            avatarView = (CircularImageView) view.findViewById(R.id.civ_select_book_student_head);
            nameView = (TextView) view.findViewById(R.id.tv_select_book_student_name);
            selectView = (ImageView) view.findViewById(R.id.iv_student_book_is_select);
        }
    }

    private class StudentAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Equals students.size(); students is always set by refreshStudents before the adapter
            // is first created.
            if (students.size() > 0)
                return students.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final StudentItem item = students.get(i);
            StudentViewHolder holder;
            // A null view means a new row is inflated and its holder stored; otherwise the holder
            // from the recycled row is reused and every field is rebound below.
            if (view == null)
            {
                view = View.inflate(
                        SelectBookActivity.this.getBaseContext(),
                        R.layout.item_select_book_lv, null);
                holder = new StudentViewHolder(view);
                view.setTag(holder);
            }
            else
                holder = (StudentViewHolder) view.getTag();
            //设置头像
            holder.avatarView.setImageResource(R.mipmap.mei_splash);
            // The placeholder is set before the cache call so a recycled row does not keep the
            // previous student's picture.
            ImageCache.getInstance().display(
                    item.getImagePath(), item.getAvatarUrl(),
                    SelectBookActivity.this, holder.avatarView);
            //设置姓名
            holder.nameView.setText(item.getNickname());
            //选中图标
            if (selectedUid == item.getUid())
                holder.selectView.setBackgroundResource(R.mipmap.selected_mark);
            else
                holder.selectView.setBackgroundResource(R.drawable.gray_circle_1px);
            //设置点击事件
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The listener is set again on each bind, so a recycled row selects the
                    // student it now shows; the coach view is redrawn to drop its mark.
                    selectedUid = item.getUid();
                    refreshCoachView();
                    refreshList();
                }
            });

            return view;
        }
    }

    /**
     * Hides the hint while the box has focus by stashing it in the view's tag.
     */
    private class SearchFocusListener implements View.OnFocusChangeListener
    {

        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            if (hasFocus)
            {
                String hint = searchEdit.getHint().toString();
                searchEdit.setTag(hint);
                searchEdit.setHint("");
            }
            else
            {
                // restore the hint saved when focus was gained
                Object hint = searchEdit.getTag();
                // The tag is null if focus has never been gained, and then the hint is left as it
                // is.
                if (hint != null)
                    searchEdit.setHint(hint.toString());
            }
        }
    }

    private class SearchTextWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
            // Each change refilters and re-sorts the whole list; the text is read through
            // matchesSearch, not from the charSequence argument.
            refreshStudents();
        }

        @Override
        public void afterTextChanged(Editable editable)
        {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_book);

        initViews();
        initData();
        bindListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, including right after onCreate, so the list first shows cached
        // students and is rebuilt when the download succeeds.
        downloadStudents();
    }
}
