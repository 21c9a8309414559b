/*
 * Feeds a ListView with channel rows built from maps whose "name" and "live_status" entries fill
 * each row's label and live badge. The first constructor gives a plain list; the second, with
 * hasBack true, moves every channel down one row and puts a header at row 0 that shows the given
 * account text and an image. getCount, getItem and getView all apply the same one-row offset, so
 * they must change together if the header rule changes. Each row's layout is pinned to 40dp high.
 */
package tv.ixtavik.publisher.customviews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import tv.ixtavik.publisher.R;
import tv.ixtavik.publisher.data.UserInformationDataAccessor;
import tv.ixtavik.publisher.tools.Tools;

public class ChannelAdapter extends BaseAdapter {

    private Context context;
    private int resourceId;
    /**
     * Chooses between the two row layouts in getView and adds the header row to the count; the
     * first constructor sets it to false, and nothing changes it later.
     */
    private Boolean hasBack;
    /**
     * Text for the header row; only the second constructor sets it, so it stays null in the plain
     * list.
     */
    private String currentAccount;
    /**
     * The caller's list itself is kept, not a copy, and rows are read from it on each getView
     * call.
     */
    private ArrayList<Map<String,Object>> arrayList;
    private LayoutInflater layoutInflater;

    public ChannelAdapter(Context context,int resourceid,ArrayList<Map<String,Object>> map){
        this.resourceId = resourceid;
        this.context = context;
        this.arrayList = map;
        this.layoutInflater = LayoutInflater.from(context);
        this.hasBack = false;
    }

    public ChannelAdapter(Context context, int resourceid, String currentAccount, ArrayList<Map<String,Object>> map, Boolean hasBack){
        this.resourceId = resourceid;
        this.context = context;
        this.currentAccount = currentAccount;
        this.arrayList = map;
        this.layoutInflater = LayoutInflater.from(context);
        this.hasBack = hasBack;
    }

    @Override
    public int getCount() {
        // Example: three channels give four rows with the header, three without.
        if (hasBack) {
            return arrayList.size() + 1;
        } else {
            return this.arrayList.size();
        }
    }

    @Nullable
    @Override
    public Map<String,Object> getItem(int position) {
        // With hasBack, row 0 is the header, which holds no channel.
        if (hasBack) {
            return position == 0 ? null : this.arrayList.get(position - 1);
        }
        return this.arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position,@Nullable View convertView, @NonNull ViewGroup parent) {
        // Plain mode looks views up on every call and keeps no holder; only header mode stores a
        // ViewHolder in the view's tag.
        if (!hasBack) {
            View view;
            if (convertView == null) {
                view = this.layoutInflater.inflate(this.resourceId,null);
            } else {
                view = convertView;
            }
            ConstraintLayout constraintLayout = view.findViewById(R.id.pushscreamlistviewitem_constraint);
            // Setting min and max to the same value fixes the row height at 40dp whatever the
            // content.
            constraintLayout.setMaxHeight(Tools.Dp2Px(this.context,40));
            constraintLayout.setMinHeight(Tools.Dp2Px(this.context,40));
            TextView textView = view.findViewById(R.id.pushscream_listviewitemtextview);
            textView.setText(this.arrayList.get(position).get("name").toString());
            TextView rightTextView = view.findViewById(R.id.textView9);
            rightTextView.setText("正在直播");
            // Parsing the value's string form as a double accepts both "1" and "1.0"; intValue
            // then truncates, so any value from 1.0 up to below 2.0 shows the badge, and 2.0 or 0
            // hides it.
            Double dbnum = Double.parseDouble(this.arrayList.get(position).get("live_status").toString());
            int status = dbnum.intValue();
            if (status==1){
                rightTextView.setVisibility(View.VISIBLE);
            }else{
                rightTextView.setVisibility(View.INVISIBLE);
            }
            return view;
        }else{
            View view;
            ViewHolder viewHolder = null;
            // A recycled view here always came from this same branch, because hasBack is fixed at
            // construction, so its tag always holds a ViewHolder.
            if (convertView== null) {
                view = this.layoutInflater.inflate(this.resourceId, null);
                viewHolder = new ViewHolder();
                viewHolder.backView = view.findViewById(R.id.back);
                viewHolder.imageView = view.findViewById(R.id.imageView);
                viewHolder.leftTextView = view.findViewById(R.id.pushscream_listviewitemtextview);
                viewHolder.rightTextView = view.findViewById(R.id.textView9);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder)view.getTag();
            }
            ConstraintLayout constraintLayout = view.findViewById(R.id.pushscreamlistviewitem_constraint);
            constraintLayout.setMaxHeight(Tools.Dp2Px(this.context, 40));
            constraintLayout.setMinHeight(Tools.Dp2Px(this.context, 40));
            // Both branches set the visibility of all four views, because a recycled header view
            // may be reused for a channel row and the reverse.
            if (position == 0) {
                viewHolder.backView.setText(this.currentAccount);
                viewHolder.backView.setVisibility(View.VISIBLE);
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.leftTextView.setVisibility(View.INVISIBLE);
                viewHolder.rightTextView.setVisibility(View.INVISIBLE);
            } else {
                // A new accessor is built for every channel row drawn; the name it gives is
                // written into backView, which this branch then hides.
                UserInformationDataAccessor userInformationDataAccessor = new UserInformationDataAccessor(context);
                viewHolder.backView.setText(userInformationDataAccessor.gainUserName());
                // Position minus one maps each row past the header onto the list: row 1 shows item
                // 0.
                viewHolder.leftTextView.setText(this.arrayList.get(position - 1).get("name").toString());
                viewHolder.rightTextView.setText("正在直播");
                Double dbnum = Double.parseDouble(this.arrayList.get(position - 1).get("live_status").toString());
                int status = dbnum.intValue();
                if (status == 1) {
                    viewHolder.rightTextView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.rightTextView.setVisibility(View.INVISIBLE);
                }
                viewHolder.backView.setVisibility(View.INVISIBLE);
                viewHolder.imageView.setVisibility(View.INVISIBLE);
                viewHolder.leftTextView.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * Holds the four child views looked up once when a header-mode row is inflated, kept in the
     * row's tag for reuse.
     */
    static class ViewHolder {
        private TextView backView;
        private ImageView imageView;
        private TextView leftTextView;
        private TextView rightTextView;
    }
}
