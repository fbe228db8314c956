/*
 * Builds one table row of a body-detail screen from a BodyDetailItem. The constructor inflates the
 * row layout, bindViews fills in the icon, title, value, the three range-start labels and the
 * description, and applyPositionIndicator then picks the marker image and horizontal offset for
 * the item's range stage. Binding must run before positioning, because positioning uses the marker
 * view that bindViews looks up. Callers place the finished row through getRootRow.
 */
package com.taltalia.coach;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taltalia.coach.health.BodyDetailItem;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

public class BodyDetailItemView {
    private BodyDetailItem item;
    private TableRow rootRow;

    private ImageView indicatorView;
    private TextView titleView;
    private TextView valueView;
    private TextView normalBeginView;
    private TextView highBeginView;
    private TextView veryHighBeginView;
    private ImageView positionIndicatorView;
    private TextView descriptionView;


    /**
     * Construct one detail item from a item, with a layout inflater.
     */
    public BodyDetailItemView(LayoutInflater inflater, BodyDetailItem item, Context context) {
        // Inflated with no parent, so the row stays detached until a caller adds the result of
        // getRootRow to a table.
        rootRow = (TableRow)inflater.inflate(R.layout.body_detail_element, null);
        this.item = item;
        bindViews(context);
        applyPositionIndicator(context);
    }


    private void bindViews(Context context) {
        indicatorView = (ImageView)rootRow.findViewById(R.id.body_detail_item_indicator);
        indicatorView.setImageResource(item.getIcon());

        titleView = (TextView)rootRow.findViewById(R.id.body_detail_item_title);
        titleView.setText(item.getTitle());

        valueView = (TextView)rootRow.findViewById(R.id.body_detail_item_value);
        valueView.setText(item.getValueText(context));

        // bind range indicator
        normalBeginView = (TextView)rootRow.findViewById(R.id.body_detail_element_range_normal_begin);
        highBeginView = (TextView)rootRow.findViewById(R.id.body_detail_element_range_high_begin);
        veryHighBeginView = (TextView)rootRow.findViewById(R.id.body_detail_element_range_very_high_begin);
        positionIndicatorView = (ImageView)rootRow.findViewById(R.id.body_detail_element_indicator_position);

        // A null list means the item has no range scale, so the whole indicator area is hidden.
        // Otherwise the list needs at least three entries, because indexes 0 to 2 are read and get
        // throws on a shorter ArrayList.
        ArrayList<String> rangeBeginStrings = item.getRangeBeginLabels(context);
        if (rangeBeginStrings == null) {
            View areaView = rootRow.findViewById(R.id.body_detail_element_indicator_area);
            if (areaView != null) {
                areaView.setVisibility(View.GONE);
            }
        } else {
            normalBeginView.setText(rangeBeginStrings.get(0));
            highBeginView.setText(rangeBeginStrings.get(1));
            veryHighBeginView.setText(rangeBeginStrings.get(2));
        }

        descriptionView = (TextView)rootRow.findViewById(R.id.body_detail_element_description);
        descriptionView.setText(item.getDescription());
    }

    /**
     * This is to apply position indicator properly at appropriate position in range indication area
     * by first apply the appropriate image resource and them move it to appropriate position.
     */
    private void applyPositionIndicator(Context context) {
        // Starts from the marker's current layout params so that only the start margin is changed.
        RelativeLayout.LayoutParams newLayoutParams =
                new RelativeLayout.LayoutParams(positionIndicatorView.getLayoutParams());
        float positionX;

        // The four stages map to growing offsets of 35, 120, 205 and 294 dp, so the marker moves
        // from the start edge toward the end as the stage rises. For RANGE_STAGE_HIGH, the marker
        // gets the high image and a start margin of 205 dp after conversion.
        switch(item.getRangeStage()) {
            case RANGE_STAGE_LOW: {
                positionIndicatorView.setImageResource(R.mipmap.body_detail_position_indicator_low);
                positionX = 35;
                break;
            }
            case RANGE_STAGE_NORMAL: {
                positionIndicatorView.setImageResource(R.mipmap.body_detail_position_indicator_normal);
                positionX = 120;
                break;
            }
            case RANGE_STAGE_HIGH: {
                positionIndicatorView.setImageResource(R.mipmap.body_detail_position_indicator_high);
                positionX = 205;
                break;
            }
            case RANGE_STAGE_VERY_HIGH: {
                positionIndicatorView.setImageResource(R.mipmap.body_detail_position_indicator_very_high);
                positionX = 294;
                break;
            }
            // Any other stage leaves the marker with the image and placement from the layout; this
            // step runs even when the indicator area was hidden above.
            default:
                // Do nothing
                return;
        }
        // here the positionX is by dp (which is device independent pixels),
        // need to convert to pixel
        positionX = CommonUtils.dpToPx(positionX, context);
        // Margins take whole pixels, so the int cast truncates the converted value toward zero.
        newLayoutParams.setMarginStart((int) positionX);
        positionIndicatorView.setLayoutParams(newLayoutParams);
    }

    public TableRow getRootRow() {
        return this.rootRow;
    }

}
