/*
 * Displays a grid of popular brands for the "PA" device category and routes a tap either to the
 * photo-capture screen for that brand or to the full brand chooser. The screen borrows the TV
 * brand layout and ids, and differs from its siblings only in title, brand list and category
 * string. findViewsById binds the title bar and grid, initListener attaches the click handlers,
 * and initValue gives the grid a DeviceTypeAdapter. mDeviceType holds the tapped brand between the
 * click handler and startTakePhoto.
 */
package com.renvolor.identify;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.adapter.DeviceTypeAdapter;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.HeaderGridView;

import org.and.lib.base.BaseFragment;

public class ChooseCommonPaBrandFragment extends BaseFragment implements View.OnClickListener {
    private HeaderGridView mDeviceIconGridView;
    private View mTitleBarView;
    private DeviceTypeAdapter mGridAdapter;
    /**
     * Grid position i selects entry i, so position 1 gives "AUX". The four entries make position 4
     * and above open the full chooser.
     */
    private String[] mArrayDeviceID = new String[] {"PIONEER","AUX","GREE","MIDEA"};
    /**
     * Null before the first popular-brand tap. It is set right before the photo screen is
     * launched.
     */
    private String mDeviceType = null;

    @Override
    public int contentView() {
        return R.layout.identify_choose_popular_tv_brand;
    }

    @SuppressLint("InflateParams")
    @Override
    public void findViewsById() {
        mTitleBarView = findViewById(R.id.tv_famousbrand_title);
        ((TextView) mTitleBarView.findViewById(R.id.title_text)).setText(getString(R.string.famouspa_modelchoose_dialog_title));

        mDeviceIconGridView = (HeaderGridView) findViewById(R.id.tv_famousbrand_grid);
        // A null root is passed, so the footer's root layout params are not applied. Lint's
        // warning about this is suppressed.
        View fouViH = LayoutInflater.from(getActivity()).inflate(R.layout.v_footview, null);
        mDeviceIconGridView.addFooterView(fouViH);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("ChoosepaBrand");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("ChoosepaBrand");
    }

    @SuppressLint("InflateParams")
    @Override
    public void initListener() {
        // Relies on findViewsById having already assigned both views.
        mTitleBarView.findViewById(R.id.back_btn).setOnClickListener(this);
        mDeviceIconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items past the popular brands open the full brand list
                if (position < mArrayDeviceID.length) {
                    mDeviceType = mArrayDeviceID[position];
                    startTakePhoto();
                } else {
                    openBrandChooser();
                }
            }
        });
    }

    @Override
    public void initValue() {
        // Sends the fully qualified class name of this fragment through CommandSender.
        CommandSender.getInstance().sendCommand(this.getClass().getName());
        // The adapter receives the category as "PA".
        mGridAdapter = new DeviceTypeAdapter(getActivity(), "PA");
        mDeviceIconGridView.setAdapter(mGridAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.backToLastFragment();
                break;
        }
    }

    private void openBrandChooser() {
        // The full chooser and the photo Intent below receive the category as "pa".
        changeFragment(R.id.container_layout, new ChooseBrandFragment("pa"), 7);
    }

    private void startTakePhoto() {
        Intent go = new Intent(getActivity(), TakePhotoDemoActivity.class);
        // The tapped brand travels under "Brand" next to the device category.
        go.putExtra("Device", "pa");
        go.putExtra("Brand", mDeviceType);
        startActivity(go);
    }
}
