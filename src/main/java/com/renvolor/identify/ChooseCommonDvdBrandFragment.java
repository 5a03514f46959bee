/*
 * Shows a grid of popular DVD player brands and routes a tap either to the photo-capture screen
 * for that brand or to the full "DVD" brand list. Unlike the grids that find their title bar in
 * the layout, this one inflates the title bar itself and attaches it to the grid as a header.
 * findViewsById builds the views, initListener wires clicks, and initValue fills the grid through
 * DeviceTypeAdapter. The click handler stores the chosen brand in mDeviceType, and startTakePhoto
 * reads it from there.
 */
package com.renvolor.identify;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;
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

public class ChooseCommonDvdBrandFragment extends BaseFragment implements View.OnClickListener {
    private HeaderGridView mDeviceIconGridView;
    private View mTitleBarView;
    private DeviceTypeAdapter mGridAdapter;
    /**
     * Index i pairs with grid position i, so position 1 gives "PHILIPS". Seven entries means
     * position 7 or above goes to the full list.
     */
    private String[] mArrayDeviceID = new String[] {"BBK", "PHILIPS", "LG", "SAMSUNG", "PANASONIC", "SONY", "PIONEER"};
    /**
     * Null until a popular brand is tapped. It is written right before startTakePhoto reads it.
     */
    private String mDeviceType = null;

    @Override
    public int contentView() {
        return R.layout.identify_choose_popular_dvd_brand;
    }

    @SuppressLint("InflateParams")
    @Override
    public void findViewsById() {
        // Inflated with a null root because the view gets its parent only when the grid takes it
        // as a header below.
        mTitleBarView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_titlebar_for_header, null);
        ((TextView) mTitleBarView.findViewById(R.id.title_text)).setText(getString(R.string.famousdvd_modelchoose_dialog_title));

        mDeviceIconGridView = (HeaderGridView) findViewById(R.id.dvd_famousbrand_grid);
        // Passing false makes the header non-selectable. The null argument attaches no extra data
        // to it.
        mDeviceIconGridView.addHeaderView(mTitleBarView, null, false);
        View fouViH = LayoutInflater.from(getActivity()).inflate(R.layout.v_footview, null);
        mDeviceIconGridView.addFooterView(fouViH);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("ChooseDvdBrand");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("ChooseDvdBrand");
    }

    @Override
    public void initListener() {
        // The back button lives in the header inflated in findViewsById, so that method must run
        // first.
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
        // Sends this fragment's fully qualified class name through the shared CommandSender.
        CommandSender.getInstance().sendCommand(this.getClass().getName());
        mGridAdapter = new DeviceTypeAdapter(getActivity(), "DVD");
        mDeviceIconGridView.setAdapter(mGridAdapter);
    }

    @Override
    public void onClick(View v) {
        // Only the back button id is matched. Any other view id is ignored.
        switch (v.getId()) {
            case R.id.back_btn:
                this.backToLastFragment();
                break;
        }
    }

    private void openBrandChooser() {
        // Opens the full brand chooser for the "DVD" category inside container_layout.
        changeFragment(R.id.container_layout, new ChooseBrandFragment("DVD"), 7);
    }

    private void startTakePhoto() {
        Intent go = new Intent(getActivity(), TakePhotoDemoActivity.class);
        go.putExtra("Device", "DVD");
        go.putExtra("Brand", mDeviceType);
        // Writes the chosen brand to the verbose log under the tag "Brandname" before launching
        // the photo screen.
        Log.v("Brandname", mDeviceType);
        startActivity(go);
    }

}
