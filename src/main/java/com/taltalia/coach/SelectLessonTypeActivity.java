/*
 * Lets the user pick a lesson type from a list fetched from the server and returns the chosen
 * OnlineAccount as the activity result. onCreate finds the views, reads the preselected id from
 * the intent and binds confirm. onResume calls loadLessonTypes, which shows the progress area,
 * fetches, then fills lessonTypes or shows an error text. The adapter reads lessonTypes and
 * selectedLessonTypeId directly, so a row tap only changes the id and calls refreshList. Confirm
 * puts null as the extra when no listed type has the chosen id.
 */
package com.taltalia.coach;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachGym;
import com.taltalia.data.CoachBookApi;
import com.taltalia.data.CoachManager;
import com.taltalia.data.LessonTypeCallback;
import com.taltalia.data.OnlineAccount;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

public class SelectLessonTypeActivity extends CommonFragmentActivity
{
    private TextView gymName;
    private Button confirmButton;
    private ListView lessonList;
    private RelativeLayout progressArea;
    private TextView errorView;

    /**
     * Defaults to -1 when the intent has no id, and then a row is marked only if a type has id -1.
     */
    private int selectedLessonTypeId;

    private ArrayList<OnlineAccount> lessonTypes;

    private LessonTypeAdapter adapter;

    private void loadLessonTypes()
    {
        showProgress();
        CoachBookApi coachBookApi = CoachBookApi.getInstance();
        coachBookApi.getLessonTypes(this, new LessonTypeCallback()
        {
            @Override
            public void onSuccess(ArrayList<OnlineAccount> result)
            {
                // Progress is hidden first in both outcomes so the spinner never stays up over the
                // result.
                hideProgress();
                lessonTypes = result;
                // A null or empty result shows the "not set" message; a non-empty one hides any
                // earlier error.
                if (lessonTypes == null || lessonTypes.size() == 0)
                    showError(R.string.lesson_type_not_set);
                else
                    errorView.setVisibility(View.GONE);
                // Called in both branches so the adapter is created, or shows the new list, even
                // when it is empty.
                refreshList();
            }

            @Override
            public void onFailure(ApiResult error)
            {
                hideProgress();
                // lessonTypes keeps its earlier value and the list is not redrawn, so rows from an
                // earlier successful load stay visible under the error.
                showError(R.string.get_lesson_type_error);
            }
        });
    }

    private void showGymName()
    {
        CoachManager coachManager = CoachManager.getInstance();
        CoachGym gym = coachManager.getSelectedGym(this);
        gymName.setText(gym.getDisplayName());
    }

    private void showError(int resId)
    {
        errorView.setText(resId);
        errorView.setVisibility(View.VISIBLE);
    }

    private void showProgress()
    {
        // findViewById returns null when the layout has no progress area, and then neither method
        // shows anything.
        if (progressArea != null)
            progressArea.setVisibility(View.VISIBLE);
    }

    private void hideProgress()
    {
        if (progressArea != null)
            progressArea.setVisibility(View.GONE);
    }

    private void refreshList()
    {
        if (adapter == null)
        {
            adapter = new LessonTypeAdapter();
            lessonList.setAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();
    }

    private void bindConfirm()
    {
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Confirm does nothing until a load has succeeded and set lessonTypes.
                if (lessonTypes == null)
                    return;
                OnlineAccount selectedLessonType = null;
                // The loop goes on after a match, so with duplicate ids the last matching type is
                // returned.
                for (OnlineAccount lessonType : lessonTypes)
                {
                    if (selectedLessonTypeId == lessonType.getId())
                        selectedLessonType = lessonType;
                }
                Intent intent = new Intent();
                // putExtra only compiles here because OnlineAccount fits one of the Serializable
                // or Parcelable overloads.
                intent.putExtra("selected_lesson_type", selectedLessonType);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private class LessonTypeAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            if (lessonTypes != null)
                return lessonTypes.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int i)
        {
            if (lessonTypes != null && i < lessonTypes.size())
                return lessonTypes.get(i);
            else
                return null;
        }

        @Override
        public long getItemId(int i)
        {
            // The row id is the lesson type's own id, read through getItem.
            return ((OnlineAccount) getItem(i)).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final OnlineAccount lessonType = lessonTypes.get(i);
            // A recycled view is reused as is; its name, mark and listener are all set again
            // below.
            if (view == null)
                view = View.inflate(getBaseContext(), R.layout.item_select_lesson_type, null);

            TextView nameTextView = (TextView)view.findViewById(R.id.tv_lesson_type_name);
            nameTextView.setText(lessonType.getOnlineName());

            ImageView selectView = (ImageView)view.findViewById(R.id.iv_lesson_type_is_select);
            if (selectedLessonTypeId == lessonType.getId())
                selectView.setBackgroundResource(R.mipmap.selected_mark);
            else
                selectView.setBackgroundResource(R.drawable.gray_circle_1px);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The redraw moves the mark to this row and clears it from the one chosen
                    // before.
                    selectedLessonTypeId = lessonType.getId();
                    refreshList();
                }
            });

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lesson_type);

        setTitle(R.string.text_select_lesson_type);
        gymName = (TextView) findViewById(R.id.gym_name_title);
        lessonList = (ListView) findViewById(R.id.lv_select_lesson_type);
        confirmButton = (Button) findViewById(R.id.btn_confirm_select_lesson_type);
        progressArea = (RelativeLayout) findViewById(R.id.common_progress_area);
        errorView = (TextView) findViewById(R.id.lesson_type_error_notification);

        Intent intent = getIntent();
        // The caller passes the id of the type chosen earlier so that row starts marked.
        selectedLessonTypeId = intent.getIntExtra("selected_lesson_type_id", -1);

        // Lesson types are not loaded here but in onResume, so they are fetched again each time
        // the screen comes back.
        bindConfirm();
        showGymName();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume starts a new request; while it runs, confirm acts on whatever list the last
        // successful load left.
        loadLessonTypes();
    }
}
