/*
 * Base for activities that set their content view from getLayoutId, bind Butter Knife views, then
 * call initViews, releasing the binding in onDestroy; loadData and the progress-bar methods do
 * nothing here.
 */
package tv.ixtavik.publisher.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BaseActivity extends Activity {

    private  Unbinder bind ;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        bind = ButterKnife.bind(this);
        // Called after binding, so bound view fields are already set inside initViews.
        initViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bind.unbind();
    }


    /**
     * 对应Activity的加载布局文件
     * @return layoutId
     */
    public abstract int getLayoutId() ;

    /**
     * 初始化控件
     * @param savedInstanceState 保存的状态
     */
    public abstract void initViews(Bundle savedInstanceState) ;


    /**
     * 加载控件上的数据
     * 初始化控件（联网操作）之类
     */
    public void loadData(){

    }

    public void showProgressBar(){

    }

    public void hideProgressBar(){

    }

}
