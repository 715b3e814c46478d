package com.pingan.stock.pazqhappy.common.base;

import android.app.Activity;

import com.pingan.stock.pazqhappy.R;
import com.pingan.stock.pazqhappy.ui.view.PATitleView;

public class PABaseActivity extends Activity {

    private PATitleView titleView;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up only after inflation. A layout without title_view leaves this null, and
        // setTitleView is not called. Only this overload of setContentView does this.
        titleView = findViewById(R.id.title_view);
        if (titleView != null) {
            setTitleView(titleView);
        }
    }

    public PATitleView getTitleView() {
        return titleView;
    }

    /**
     * Called once the content view holds the title view; subclasses set it up here.
     */
    public void setTitleView(PATitleView titleView) {
    }
}
