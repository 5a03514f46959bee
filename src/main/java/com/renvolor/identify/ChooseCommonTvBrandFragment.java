/*
 * Shows a grid of popular TV brands and sends a tap either to the photo-capture screen for that
 * brand or to the full "TV" brand chooser. findViewsById binds the title bar and grid from the
 * layout and adds a footer. initListener wires the back button and item taps, and initValue sets
 * DeviceTypeAdapter on the grid. Because initListener and initValue use views bound in
 * findViewsById, that method must run first. The tapped brand is stored in mDeviceType and read by
 * startTakePhoto.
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

public class ChooseCommonTvBrandFragment extends BaseFragment implements View.OnClickListener {
    private HeaderGridView mDeviceIconGridView;
    private View mTitleBarView;
    private DeviceTypeAdapter mGridAdapter;
    /**
     * Sixteen entries indexed by grid position: position 0 is "SKYWORTH" and position 15 is
     * "HITACHI". Position 16 or above opens the full chooser instead.
     */
    private String[] mArrayDeviceID = new String[] { "SKYWORTH", "TCL", "CHANGHONG", "HISENSE", "KONKA", "HAIER", "XIAOMI", "LETV", "SAMSUNG", "LG", "SHARP", "SONY", "TOSHIBA", "PHILIPS", "PANASONIC", "HITACHI" };
    /**
     * Null until a listed brand is chosen. It is written immediately before startTakePhoto uses
     * it.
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
        ((TextView) mTitleBarView.findViewById(R.id.title_text)).setText(getString(R.string.famoustv_modelchoose_dialog_title));

        mDeviceIconGridView = (HeaderGridView) findViewById(R.id.tv_famousbrand_grid);
        // Inflated with a null root, so the footer's root layout params are not applied. The lint
        // warning is suppressed above.
        View fouViH = LayoutInflater.from(getActivity()).inflate(R.layout.v_footview, null);
        mDeviceIconGridView.addFooterView(fouViH);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("ChooseTvBrand");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("ChooseTvBrand");
    }

    @SuppressLint("InflateParams")
    @Override
    public void initListener() {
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
        // Sends this fragment's fully qualified class name through CommandSender.
        CommandSender.getInstance().sendCommand(this.getClass().getName());
        mGridAdapter = new DeviceTypeAdapter(getActivity(), "TV");
        mDeviceIconGridView.setAdapter(mGridAdapter);
    }

    @Override
    public void onClick(View v) {
        // Only the back button id triggers an action. Any other id does nothing.
        switch (v.getId()) {
            case R.id.back_btn:
                this.backToLastFragment();
                break;
        }
    }

    private void openBrandChooser() {
        // Opens the full "TV" brand chooser inside container_layout.
        changeFragment(R.id.container_layout, new ChooseBrandFragment("TV"), 7);
    }

    private void startTakePhoto() {
        Intent go = new Intent(getActivity(), TakePhotoDemoActivity.class);
        // Passes the device category and the chosen brand as Intent extras "Device" and "Brand".
        go.putExtra("Device", "TV");
        go.putExtra("Brand", mDeviceType);
        startActivity(go);
    }
}
