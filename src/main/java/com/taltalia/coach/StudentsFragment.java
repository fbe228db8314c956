/*
 * Lists the current coach's students, searchable and indexed by letter. The student list is read
 * from the local repository into studentslist. showStudents turns it into sorted IndexedContact
 * rows and hands them to StudentAdapter, which draws section headers, visit and remaining-day
 * flags, and opens a student on tap. Typing runs a literal search over studentslist and redraws
 * only the matches. Resume and activate read the local list again, and activate and a successful
 * add also fetch from the server, which rereads the local list on success. The side bar jumps the
 * list to the first row of a touched letter.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.components.IndexedContact;
import com.taltalia.coach.components.PinyinUtil;
import com.taltalia.coach.components.SideBar;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachStudentRepository;
import com.taltalia.data.StudentCallback;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudentsFragment extends CoachPageFragment implements SideBar.OnTouchingLetterChangedListener {
    private ListView lvContacts;
    private StudentAdapter studentAdapter;
    private EditText searchEdittext;
    private TextView contactsum;
    private RelativeLayout addStudentButton;
    /**
     * Full list as last read by loadStudents. It is the source for both the display and the
     * search, and it is null until the first read.
     */
    private ArrayList<User> studentslist;     //存放数据库的学生数据的ArrayList
    private ArrayList<IndexedContact> displayedSlist;    //存放显示的的ArayList数据
    /**
     * Result of the latest search. It is rebuilt on every keystroke.
     */
    private ArrayList<User> filteredStudents;
    private int coachId;
    private ImageView defaultImage;

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        /**
         * Quotes the input, so characters like '.' or '*' match literally. The match is
         * case-sensitive and finds the text anywhere in the name. An empty box matches every
         * student, so clearing the search shows the full list again.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String input = searchEdittext.getText().toString();
            filteredStudents = new ArrayList<User>();
            Pattern pattern = Pattern.compile(Pattern.quote(input));
            for (int i = 0; i < studentslist.size(); i++) {
                User tempUser = studentslist.get(i);
                // A student's one display name is searched: the nickname, else the name.
                Matcher matcher = pattern.matcher(tempUser.getNickname());
                if (matcher.find()) {
                    filteredStudents.add(tempUser);
                }
            }

            showStudents(filteredStudents);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }    //监听输入框

    //设置还剩多少天的文本
    private void setRemainDays(TextView textTv, int days) {
        // Fewer than 30 days turns the text red. For example, 29 is red and 30 keeps the normal
        // menu color.
        int color = R.color.my_menu_text;
        if (days < 30) {
            color = R.color.flag_red;
        }
        textTv.setTextColor(CommonUtils.getColor(color, getContext()));
        textTv.setText(String.format(getString(R.string.remain_day_flag), days));
    }

    //设置最后到店日期的文本
    private void setLastArriveFlag(TextView textTv, Long lastArrive) {
        // Sorts the last visit into bands by age: none recorded (zero or less), under 3 days
        // green, under 7 yellow, under 30 red, older gray. For example, a visit 5 days ago fails
        // the 3-day test and passes the 7-day one, so it shows yellow with the in-7-days text.
        Long today = CommonUtils.currentTimeMillis();
        int color = com.luck.picture.lib.R.color.black;
        int stringId = R.string.last_arrive_flag_no_record;
        if (lastArrive <= 0) {
            // 没有记录，不做任何特殊处理
        } else if (today - lastArrive < 3 * 24 * 3600 * 1000) {
            color = R.color.flag_green;
            stringId = R.string.last_arrive_flag_in_3_day;
        } else if (today - lastArrive < 7 * 24 * 3600 * 1000) {
            color = R.color.main_color_yellow;
            stringId = R.string.last_arrive_flag_in_7_day;
        } else if (today - lastArrive < 30 * 24 * 3600 * 1000L) {
            color = R.color.flag_red;
            stringId = R.string.last_arrive_flag_in_30_day;
        } else {
            color = R.color.flag_gray;
            stringId = R.string.last_arrive_flag_more_than_30_day;
        }

        textTv.setTextColor(CommonUtils.getColor(color, getContext()));
        textTv.setText(stringId);
    }

    //在Fragment上显示学生信息的方法
    private void showStudents(ArrayList<User> students) {
        // Null leaves the current display untouched, while an empty list hides the list and the
        // count and shows the empty-state image.
        if (students == null) {
            return;
        }

        if (students.size() > 0) {
            lvContacts.setVisibility(View.VISIBLE);
            contactsum.setVisibility(View.VISIBLE);
            setEmptyVisibility(View.GONE);
            displayedSlist = new ArrayList<IndexedContact>();
            for (int i = 0; i < students.size(); i++) {
                IndexedContact indexedContact = new IndexedContact();
                // The head image URL with the thumbnail parameter appended, loaded later by the
                // adapter.
                indexedContact.setSubtitle(students.get(i).getImage() + CommonUtils.getThumbnailUrlParam(getContext()));
                indexedContact.setId(students.get(i).getUserId());
                // Both branches show the student's one display name (the nickname, else the name),
                // and the index letter comes from it.
                if (!students.get(i).getNickname().equals("")) {
                    indexedContact.setName(students.get(i).getNickname());
                    indexedContact.setSortKey(PinyinUtil.getFirstLetter(students.get(i).getNickname()));
                } else {
                    indexedContact.setName(students.get(i).getNickname());
                    indexedContact.setSortKey(PinyinUtil.getFirstLetter(students.get(i).getNickname()));
                }
                indexedContact.setTimeValue(students.get(i).getLastArrive());
                indexedContact.setCount(students.get(i).getRemainDays());
                displayedSlist.add(indexedContact);
            }
            // The count reflects the rows shown, so during a search it is the number of matches.
            contactsum.setText(String.format(getResources().getString(R.string.sum_students), Integer.toString(displayedSlist.size())));
            // The constructor sorts the first list itself; later lists are sorted here before
            // being handed over. A list view made again with the page's view gets a new adapter.
            if (studentAdapter == null || lvContacts.getAdapter() == null) {
                studentAdapter = new StudentAdapter(lvContacts, displayedSlist);
                lvContacts.setAdapter(studentAdapter);
            } else {
                Collections.sort(displayedSlist);
                // The adapter's own list is replaced too, so section lookup and headers work on
                // the new sorted rows.
                studentAdapter.slist = displayedSlist;
                studentAdapter.a(displayedSlist);
            }
            // Runs after the adapter holds the new rows, so its measurement covers them.
            CommonUtils.setListViewHeightByChildren(lvContacts);
        } else {
            lvContacts.setVisibility(View.GONE);
            contactsum.setVisibility(View.GONE);
            setEmptyVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the empty-state image. It is also called from the adapter's constructor.
     */
    private void setEmptyVisibility(int v) {
        defaultImage.setVisibility(v);
    }

    private void initList() {
        loadCoachId();
    }

    private void initViews() {
        initActionBar();
        initSearch();
    }


    private void bindAddButton() {
        addStudentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[STUDENTS]", "click add student button");
                startActivityForResult(new Intent(getContext(), AddStudentActivity.class), 101);
            }
        });
    }

    /**
     * Reads the coach id from the loader's cached coach info. It must run before loadStudents or
     * fetchStudents, which both send it.
     */
    private void loadCoachId() {
        coachId = DataLoader.getInstance(getContext(), null).getCoachInfo(getContext()).getCoachId();
    }

    /**
     * Skipped when the page has no activity or it is finishing, which leaves studentslist as it
     * was.
     */
    private void loadStudents() {
        FragmentActivity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {
            studentslist = new ArrayList<User>();
            studentslist = CoachStudentRepository.getInstance().loadStudents(coachId, activity);
        }
    }

    /**
     * A success does not use the students argument. The list is read back through loadStudents and
     * drawn from that. A failure only shows the error.
     */
    private void fetchStudents() {
        CoachStudentRepository.getInstance().fetchAllStudents(coachId, getContext(), new StudentCallback() {
            @Override
            public void onError(ApiResult msg) {
                Log.d("[STUDENTS]", "download students data fail");
                CommonUtils.showError(getActivity(), msg);
            }

            @Override
            public void onSuccess(ArrayList<User> students) {
                Log.d("[STUDENTS]", "download students data success");
                // A page left before the reply has nothing to draw the list on.
                if (!isAdded()) {
                    return;
                }
                loadStudents();
                showStudents(studentslist);
            }
        });
    }

    /**
     * Sets addStudentButton, so bindAddButton has to run after this.
     */
    private void initActionBar() {
        rootView.findViewById(R.id.common_action_left_icon).setVisibility(View.GONE);
        rootView.findViewById(R.id.tv_common_action_bar_back).setVisibility(View.GONE);
        TextView title = (TextView) rootView.findViewById(R.id.tv_common_action_bar_title);
        title.setText(R.string.student_manager);
        ImageView save = (ImageView) rootView.findViewById(R.id.iv_common_actionbar_save);
        save.setVisibility(View.VISIBLE);
        save.setImageResource(R.mipmap.add_blue);
        addStudentButton = (RelativeLayout) rootView.findViewById(R.id.rl_common_actionbar_save);
    }

    /**
     * The view fields assigned here are the ones showStudents and the search listeners use. On a
     * fresh page studentslist is still null, so the showStudents call changes nothing until a
     * refresh.
     */
    private void initSearch() {
        searchEdittext = (EditText) rootView.findViewById(R.id.et_students_content);
        lvContacts = (ListView) rootView.findViewById(R.id.lv_students_list);
        contactsum = (TextView) rootView.findViewById(R.id.tv_contact_sum);
        TextView tvMyDialog = (TextView) rootView.findViewById(R.id.students_list_dialog);
        SideBar sideBar = (SideBar) rootView.findViewById(R.id.students_list_sidebar);
        defaultImage = (ImageView) rootView.findViewById(R.id.iv_default_lv);
        searchEdittext.setOnFocusChangeListener(new SearchFocusListener());
        searchEdittext.addTextChangedListener(new SearchTextWatcher());

        sideBar.setTextView(tvMyDialog);
        sideBar.setOnTouchingLetterChangedListener(this);

        showStudents(studentslist);
    }

    /**
     * Local-only reload: coach id, then the stored list, then the display. It makes no network
     * request.
     */
    private void refresh() {
        loadCoachId();
        loadStudents();
        showStudents(studentslist);
    }

    /**
     * Shows the stored list at once, then asks the server for a newer one.
     */
    @Override
    public void activate() {
        super.activate();
        refresh();
        fetchStudents();
    }

    /**
     * Holds the sorted rows the list shows. slist is kept the same as the shown rows so section
     * headers and letter lookups match what is drawn.
     */
    class StudentAdapter extends org.b.a.d.b_2<IndexedContact> implements SectionIndexer {
        private
        org.b.a.a_2 imageLoader = new org.b.a.a_2();
        private ArrayList<IndexedContact> slist;

        /**
         * A null list becomes empty and shows the empty-state image. Any list is sorted here, so
         * callers passing a list for the first time don't sort it.
         */
        StudentAdapter(AbsListView view, ArrayList<IndexedContact> slist) {
            super(view, slist, R.layout.item_list_contact);
            this.slist = slist;
            if (this.slist == null) {
                this.slist = new ArrayList<IndexedContact>();
                setEmptyVisibility(View.VISIBLE);
            } else {
                setEmptyVisibility(View.GONE);
            }
            Collections.sort(this.slist);
        }

        @Override
        public void a(org.b.a.d.a_2 helper,
                IndexedContact item,
                boolean autoLoad) {
        }

        @Override
        public void a(org.b.a.d.a_2 helper,
                final IndexedContact item,
                boolean autoLoad,
                final int position) {
            helper.a(R.id.contact_title, item.getName());
            TextView lastArrive = (TextView) helper.a(R.id.last_arrive_flag);
            setLastArriveFlag(lastArrive, item.getTimeValue());
            TextView remainDays = (TextView) helper.a(R.id.remain_day_flag);
            setRemainDays(remainDays, item.getCount());
            CircularImageView imageView = (CircularImageView) helper.a(R.id.contact_head);
            // Every bind first sets a fixed image on the head view before the loader call, so a
            // recycled row starts from the same image.
            imageView.setImageResource(R.mipmap.mei_splash);
            if (autoLoad) {
                imageLoader.a(imageView, item.getSubtitle(), R.drawable.default_head_rect);
            } else {
                imageLoader.b(imageView, item.getSubtitle(), R.drawable.default_head_rect);
            }
            TextView catalog = (TextView) helper.a(R.id.contact_catalog);
            TextView line = (TextView) helper.a(R.id.contact_line);
            RelativeLayout click = (RelativeLayout) helper.a(R.id.contact_content);
            //----------让相同检索名的人归为一类，即在名字前显示一个大写检索名的字母分割行------------
            if (position == 0) {
                catalog.setVisibility(View.VISIBLE);
                IndexedContact one = slist.get(position);
                catalog.setText(Character.toString(one.getIndexLetter()));
                line.setVisibility(View.VISIBLE);
            } else {
                IndexedContact one = slist.get(position - 1);
                if (item.getIndexLetter() == one.getIndexLetter()) {
                    catalog.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                } else {
                    catalog.setVisibility(View.VISIBLE);
                    catalog.setText(Character.toString(item.getIndexLetter()));
                    line.setVisibility(View.VISIBLE);
                }
            }
            // Reads the tapped row's id through the adapter at click time and opens the student
            // with request code 100.
            click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), StudentsActivity.class);
                    Log.d("[STUDENTS]", "onClick: " + ((IndexedContact) studentAdapter.getItem(position)).getName() + ((IndexedContact) studentAdapter.getItem(position)).getId());
                    intent.putExtra("student_uid", ((IndexedContact) studentAdapter.getItem(position)).getId());
                    startActivityForResult(intent, 100);
                }
            });
        }

        @Override
        public int getPositionForSection(int sectionIndex) {//根据分类第一个字母的Ascii得到其第一次出现的位置
            for (int i = 0; i < getCount(); i++) {
                if (slist.get(i).getIndexLetter() == sectionIndex) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return slist.get(position).getIndexLetter();
        }

        @Override
        public Object[] getSections() {
            return null;
        }
    }

    /**
     * Moves the hint into the view's tag while the box has focus, so the hint disappears while
     * typing. On losing focus it is put back from the tag, or the current hint is kept if no tag
     * was stored.
     */
    private class SearchFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String hintString;
            if (hasFocus) {           //当获取到焦点的时候
                hintString = searchEdittext.getHint().toString();
                searchEdittext.setTag(hintString);
                searchEdittext.setHint("");
            } else {
                Object savedHint = searchEdittext.getTag();
                hintString = savedHint != null ? savedHint.toString() : searchEdittext.getHint().toString();
                searchEdittext.setHint(hintString);
            }
        }
    }

    @Override
    public void onLetterChanged(String letter) {
        // Without an adapter the position stays 0, so the list jumps to the top. A letter with no
        // rows gives -1 and leaves the list where it is, except "#", which goes to the top.
        int position = 0;
        if (studentAdapter != null) {
            position = studentAdapter.getPositionForSection(letter.charAt(0));
        }
        if (position != -1) {
            lvContacts.setSelection(position);
        } else {
            if (letter.contains("#")) {
                lvContacts.setSelection(0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed add-student screen, request 101 with RESULT_OK, triggers a server
        // fetch. Other results are left to onResume's local refresh.
        if (requestCode == 101
                && resultCode == Activity.RESULT_OK) {
            fetchStudents();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_students, container, false);

        // The order matters: the coach id first, then the views, including addStudentButton from
        // initActionBar, then the click binding that needs that button.
        initList();
        initViews();
        bindAddButton();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }
}
