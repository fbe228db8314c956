/*
 * Shared static helpers for the coach app: dp and color lookups, bitmap subsampling, local-time
 * date parsing and formatting, and a few UI chores such as toasts, error dialogs, list sizing and
 * screen size. Date helpers work in the device's default time zone through Calendar, and the parse
 * and format methods build a new SimpleDateFormat on each call, with parsing returning 0 when text
 * does not match the pattern. showError maps an ApiResult code to a string resource and either
 * toasts it or, for a lost login, shows a blocking dialog that leads into restartApp, which logs
 * out and relaunches the app.
 */
package com.taltalia.coach.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taltalia.data.ApiResult;
import com.taltalia.data.LessonImage;
import com.taltalia.data.UserModule;
import com.taltalia.everyday.coach.jiaheng.R;
import com.luck.picture.lib.tools.PictureFileUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommonUtils {
    /**
     * Patterns for SimpleDateFormat; the non-ASCII characters in them are literal text, so parsed
     * input must contain them exactly.
     */
    private static String shortTimeFormat = "HH:mm";
    private static String dateTimeFormat = "yyyy年M月d日 HH:mm";
    private static String dateFormat = "yyyy年M月d日";
    private static String yearMonthFormat = "yyyy年M月";
    private static String monthDayFormat = "M月d日";
    private static String yearFormat = "yyyy";
    private static String monthFormat = "M";
    private static String dayFormat = "d";
    private static String hourMinuteFormat = "HH:mm";
    /**
     * Seven week-day name resources indexed 0 to 6; getWeekDayName reaches index 0 from
     * Calendar.SUNDAY (1) by subtracting one.
     */
    static int[] weekDayNames = new int[]{
            R.string.str_week_day_1,
            R.string.str_week_day_2,
            R.string.str_week_day_3,
            R.string.str_week_day_4,
            R.string.str_week_day_5,
            R.string.str_week_day_6,
            R.string.str_week_day_7,
    };

    /**
     * Multiplies by the display density, e.g. 38 dp at density 3 gives 114 px; the result stays a
     * float and callers truncate as needed.
     */
    public static float dpToPx(float dp, Context context){
        return dp * getDensity(context);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Maps train type codes 1 to 5 to their label resources; any other code, including 0 or
     * negatives, falls back to body_target_not_set.
     */
    public static int getTrainTypeResId(int type) {
        int id = R.string.body_target_not_set;
        switch (type) {
            case 1:
                id = R.string.multi_function_train;
                break;
            case 2:
                id = R.string.resist_train;
                break;
            case 3:
                id = R.string.recovery_train;
                break;
            case 4:
                id = R.string.HIIT_train;
                break;
            case 5:
                id = R.string.local_moulding_train;
                break;
        }
        return id;
    }

    /**
     * Goes through ContextCompat so the lookup also works on API levels before Context.getColor
     * existed.
     */
    public static int getColor(int colorId, Context context) {
        return android.support.v4.content.ContextCompat.getColor(context, colorId);
    }

    /**
     * Picks a power-of-two decode subsample from options.outHeight and outWidth, so those bounds
     * must already be filled in. Example: 4000 wide by 3000 high with 1000 by 750 requested gives
     * halves 2000 and 1500, which allow 2 and then 4; at 4 the half height gives 1500 / 4 = 375,
     * below 750, so the result is 4. An image already within the requested size keeps 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A requested height of 0 skips scaling and returns 1.
        if (0 == reqHeight || 0 == reqHeight) {
            return inSampleSize;
        }

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        Log.d("UTILS", String.format("inSampleSize is: %d", inSampleSize));

        return inSampleSize;
    }

    /**
     * Parses text in the date-time pattern as local time into epoch milliseconds; text that does
     * not match is logged and yields 0, the same value as the epoch itself.
     */
    public static long parseDateTime(String datetime) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
        Date date = null;
        try {
            date = formatter.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Long ret = 0L;
        if (date != null) {
            ret = date.getTime();
        }
        return ret;
    }

    public static Long currentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Shifts ms back a fixed 24 hours, then indexes weekDayNames with that day's DAY_OF_WEEK
     * unshifted, wrapping Saturday (7) to 0. Traced: ms on a Tuesday gives Monday = 2, entry 2,
     * the same entry getWeekDayName picks for Tuesday (3 - 1).
     */
    public static String getYesterdayWeekDayName(Context context, Long ms) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(ms - (24 * 60 * 60 * 1000));
        int weekDay = currentDate.get(Calendar.DAY_OF_WEEK);
        if (weekDay == 7) {
            weekDay = 0;
        }
        return context.getString(weekDayNames[weekDay]);
    }

    /**
     * Formats ms in the local zone with the date-time pattern, the reverse of parseDateTime down
     * to the minute.
     */
    public static String formatDateTime(Long ms) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(ms);
        SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
        return formatter.format(date.getTime());
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives indexes 0 to 6
     * into weekDayNames.
     */
    public static String getWeekDayName(Long ms, Context context) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(ms);
        int weekDay = currentDate.get(Calendar.DAY_OF_WEEK);
        return context.getString(weekDayNames[weekDay - 1]);
    }

    /**
     * Returns silently for a null result, a null activity or one that is finishing. Each listed
     * code picks a message resource, and any code not listed falls to the network-failure message.
     */
    public static void showError(final Activity activity, ApiResult result) {
        if (result == null || activity == null || activity.isFinishing()) {
            return;
        }
        Log.d("UTILS", "Error is: " + result.getCode());
        int errorStringId = 0;
        switch (result.getCode()) {
            case DAY_DATA_FORMAT_INCORRECT:
                errorStringId = R.string.str_err_data_format_error;
                break;
            case DAY_DATA_USER_DUPLICATE:
                errorStringId = R.string.str_err_duplicate_user;
                break;
            case DAY_DATA_USERNAME_PASSWORD_WRONG:
                errorStringId = R.string.str_err_username_password_wrong;
                break;
            case DAY_DATA_OLD_PASSWORD_WRONG:
                errorStringId = R.string.str_err_old_password_wrong;
                break;
            case DAY_DATA_NOT_LOGIN:
                errorStringId = R.string.str_err_not_login;
                break;
            case DAY_DATA_STUDENT_NOT_EXIST:
                errorStringId = R.string.str_err_student_not_exist;
                break;
            case DAY_DATA_STUDENT_ALREADY_CURRENT_COACH_ADD:
                errorStringId = R.string.str_err_student_current_coach_add;
                break;
            case DAY_DATA_NOT_ROOT_MODIFY:
                errorStringId = R.string.str_err_not_root_modify;
                break;
            case DAY_DATA_BOOK_TIME_ALREADY_HOLDING:
                errorStringId = R.string.text_add_schedule_already_holding;
                break;
            case DAY_DATA_ALREADY_ADD_LESSON:
                errorStringId = R.string.str_err_lesson_record_already_added;
                break;
            case DAY_DATA_SERVER_FAIL:
                errorStringId = R.string.str_err_server_fail;
                break;
            case DAY_DATA_PREVIOUS_LESSON_NOT_CONFIRM:
                errorStringId = R.string.str_err_previous_lesson_not_confirm;
                break;
            case DAY_DATA_IN_SAME_DAY_ALREADY_STORED:
                errorStringId = R.string.str_err_in_same_day_already_stored;
                break;
            case DAY_DATA_PASSWORD_ERROR_MANY:
                errorStringId = R.string.text_password_error_many;
                break;
            // A plain failure gets no message; the branch below shows nothing for it.
            case DAY_DATA_FAIL:
                errorStringId = 0;
                break;
            default:
                errorStringId = R.string.str_err_network_failure;
        }
        // A lost login gets a dialog that back or an outside touch cannot dismiss, and its confirm
        // button runs restartApp to log out and relaunch.
        if (result.getCode() == ApiResult.ResultCode.DAY_DATA_NOT_LOGIN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle("");
            builder.setMessage(R.string.str_err_not_login);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restartApp(activity);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (result.getCode() != ApiResult.ResultCode.DAY_DATA_FAIL) {
            showToast(activity, errorStringId);
        }
    }

    /**
     * Clears the picker's cache directory before a new pick, unless an image still waits for
     * upload (empty url) and needs its copy there.
     */
    public static void clearPickerCache(Context context, List<LessonImage> images) {
        // Any single image with an empty url keeps the cache; an empty list, or one where every
        // image has a url, clears it.
        for (LessonImage image : images) {
            if (image.getUrl().isEmpty()) {
                return;
            }
        }
        PictureFileUtils.deleteCacheDirFile(context);
    }

    /**
     * Ignores a null context and shows the resource text centered for the short duration.
     */
    public static void showToast(Context context, int stringId) {
        if (context == null) {
            return;
        }
        Toast toast = Toast.makeText(context, context.getResources().getText(stringId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Sets the ListView's layout height to the measured height of all its rows plus dividers; with
     * no adapter the height is left as it was.
     */
    public static void setListViewHeightByChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // The width spec is UNSPECIFIED with the list's current width, which is 0 before the list
        // has been laid out.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passes the previous row back as the recycled view, so the adapter may reuse one View
            // for every row and the layout params set on row 0 carry over.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A height spec of 0 means UNSPECIFIED, so each row reports its natural height.
            listItem.measure(width, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Row heights plus one divider between each pair, e.g. 3 rows of 100 with divider 2 give
        // 304, and no rows give 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
    }

    /**
     * Width in pixels of the default display, as reported by its metrics.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Same as parseDateTime but for the date-only pattern, giving local midnight of that day, or 0
     * on a mismatch.
     */
    public static long parseDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date dateNew = null;
        try {
            dateNew = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Long ret = 0L;
        if (dateNew != null) {
            ret = dateNew.getTime();
        }
        return ret;
    }

    /**
     * Local midnight today: the hour is set to 0 and minute, second and millisecond are cleared,
     * e.g. 15:42 becomes 00:00 of the same day.
     */
    public static Long getTodayStart() {
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.clear(Calendar.MINUTE);
        currentDate.clear(Calendar.SECOND);
        currentDate.clear(Calendar.MILLISECOND);
        return currentDate.getTimeInMillis();
    }

    /**
     * Date-only counterpart of formatDateTime, producing the text parseDate reads.
     */
    public static String formatDate(Long ms) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(ms);
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(date.getTime());
    }

    /**
     * Joins the date and the week-day name with two spaces.
     */
    public static String formatDateWithWeekDay(Long ms, Context context) {
        return formatDate(ms) + "  " + getWeekDayName(ms, context);
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Local midnight of the first day of the current month.
     */
    public static Long getMonthStart() {
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.DAY_OF_MONTH, 1);
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.clear(Calendar.MINUTE);
        currentDate.clear(Calendar.SECOND);
        currentDate.clear(Calendar.MILLISECOND);
        return currentDate.getTimeInMillis();
    }

    public static String formatYearMonth(Long ms) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(ms);
        SimpleDateFormat formatter = new SimpleDateFormat(yearMonthFormat);
        return formatter.format(date.getTime());
    }

    /**
     * Start of the current week in local time, using the locale's first day of week; e.g. with
     * Sunday first and today a Wednesday, it returns the previous Sunday at 00:00.
     */
    public static Long getWeekStart() {
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.clear(Calendar.MINUTE);
        currentDate.clear(Calendar.SECOND);
        currentDate.clear(Calendar.MILLISECOND);
        int first = currentDate.getFirstDayOfWeek();
        currentDate.set(Calendar.DAY_OF_WEEK, first);
        return currentDate.getTimeInMillis();
    }

    /**
     * Builds an image URL query asking for a width of 38 dp in pixels, truncated to int; at
     * density 3 it reads ?imageView2/0/w/114.
     */
    public static String getThumbnailUrlParam(Context context) {
        return "?imageView2/0/w/" + (int) dpToPx(38, context);
    }

    public static String formatMonthDay(Long ms) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(ms);
        SimpleDateFormat formatter = new SimpleDateFormat(monthDayFormat);
        return formatter.format(date.getTime());
    }

    public static String formatDay(Long ms) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(ms);
        SimpleDateFormat formatter = new SimpleDateFormat(dayFormat);
        return formatter.format(date.getTime());
    }

    public static String formatTime(Long ms) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(ms);
        SimpleDateFormat formatter = new SimpleDateFormat(hourMinuteFormat);
        return formatter.format(time.getTime());
    }

    /**
     * Logs out, schedules the app's launch intent through AlarmManager 100 ms ahead, then finishes
     * this activity and those below it with the same affinity, so the launch activity opens fresh.
     * The context is cast to Activity, so it must be one; any exception is only logged.
     */
    private static void restartApp(Context context) {
        final String startDebugMessage = "Was not able to restart application";

        try {
            UserModule.getInstance().logout(context);

            if (context == null) {
                Log.e("UTILS", startDebugMessage + ", Context null");
                return;
            }

            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                Log.e("UTILS", startDebugMessage + ", PM null");
                return;
            }

            Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
            if (mStartActivity == null) {
                Log.e("UTILS", startDebugMessage + ", mStartActivity null");
                return;
            }

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A fixed request code with FLAG_CANCEL_CURRENT means a later call replaces any
            // scheduled restart that has not yet fired.
            int mPendingIntentId = 123457;
            PendingIntent mPendingIntent = PendingIntent.getActivity(
                    context, mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC,
                    System.currentTimeMillis() + 100, mPendingIntent);

            android.support.v4.app.ActivityCompat.finishAffinity((Activity) context);
        } catch (Exception ex) {
            Log.e("UTILS", startDebugMessage);
        }
    }

    /**
     * Moves back one month before setting day 1, so a long month end cannot skip a month: 31 March
     * steps to the end of February, then to 1 February 00:00.
     */
    public static Long getPreviousMonthStart(Long ms) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(ms);
        currentDate.add(Calendar.MONTH, -1);
        currentDate.set(Calendar.DAY_OF_MONTH, 1);
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.clear(Calendar.MINUTE);
        currentDate.clear(Calendar.SECOND);
        currentDate.clear(Calendar.MILLISECOND);
        return currentDate.getTimeInMillis();
    }

    /**
     * Same steps forward: 31 January becomes the end of February, then 1 February 00:00.
     */
    public static Long getNextMonthStart(Long ms) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(ms);
        currentDate.add(Calendar.MONTH, 1);
        currentDate.set(Calendar.DAY_OF_MONTH, 1);
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.clear(Calendar.MINUTE);
        currentDate.clear(Calendar.SECOND);
        currentDate.clear(Calendar.MILLISECOND);
        return currentDate.getTimeInMillis();
    }

}
