/*
 * Lists the signed-in user's name at row 0, read from UserInformationDataAccessor, followed by one
 * row per map in the list showing its "username" entry. The count, item lookup and view binding
 * all apply the same one-row offset, so two sub-accounts give three rows and row 2 shows list item
 * 1. Each row's layout is pinned to 40dp high.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import tv.ixtavik.publisher.R;
import tv.ixtavik.publisher.data.UserInformationDataAccessor;
import tv.ixtavik.publisher.tools.Tools;

public class SubaccountAdapter extends BaseAdapter {

    private Context context;
    private int resourceId;
    /**
     * The caller's list itself, read on every bind; each map in it needs a "username" entry.
     */
    private ArrayList<Map<String,Object>> arrayList;
    private LayoutInflater layoutInflater;

    public SubaccountAdapter(Context context,int resourceid,ArrayList<Map<String,Object>> map){
        this.resourceId = resourceid;
        this.context = context;
        this.arrayList = map;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.arrayList.size() + 1;
    }

    @Nullable
    @Override
    public Map<String,Object> getItem(int i) {
        // Row 0 is the signed-in user, who is not in the sub-account list.
        return i == 0 ? null : this.arrayList.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @NonNull
    @Override
    public View getView(int i,@Nullable View converView, @NonNull ViewGroup viewGroup) {
        View view;
        // Recycled views are used without a holder, so the name view is looked up again on each
        // call.
        if(converView == null){
            view = this.layoutInflater.inflate(this.resourceId,null);
        }else{
            view = converView;
        }
        ConstraintLayout constraintLayout = view.findViewById(R.id.subaccount_listview_constraint);
        constraintLayout.setMaxHeight(Tools.Dp2Px(this.context,40));
        constraintLayout.setMinHeight(Tools.Dp2Px(this.context,40));
        TextView textView = view.findViewById(R.id.subaccountname);
        // Row 0 builds a new accessor on every bind, so the name shown is whatever the accessor
        // returns at that moment.
        if (i == 0) {
            UserInformationDataAccessor userInformationDataAccessor = new UserInformationDataAccessor(context);
            textView.setText(userInformationDataAccessor.gainUserName());
        } else {
            textView.setText(this.arrayList.get(i - 1).get("username").toString());
        }

        return view;
    }
}
