/*
 * Shows a grid of popular air-conditioner brands. A tap on one of the twelve named cells opens
 * TakePhotoDemoActivity with device "AC" and that brand; a tap at any later position replaces this
 * screen with the full ChooseBrandFragment for "AC". Cells come from DeviceTypeAdapter("AC") and
 * are matched to brandNames only by position.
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

// 高频空调统一品牌列表界面
public class ChooseCommonAcBrandFragment extends BaseFragment implements View.OnClickListener {

    private HeaderGridView brandGrid; // 品牌网格列表
    private DeviceTypeAdapter gridAdapter; // 品牌网格列表适配器
    /**
     * The order must match the cell order of DeviceTypeAdapter("AC"), since a tap at position 0
     * picks "GREE", 1 "MIDEA", and so on up to 11.
     */
    private String[] brandNames = {
            "GREE", "MIDEA", "HAIER", "HISENSE",
            "CHIGO", "DAIKIN", "AUX", "PANASONIC",
            "GALANZ", "CHUNLAN", "KELON", "TCL"
    }; // 品牌名称素组
    private String selectedBrand = null; // 被选中的品牌名
    private View titleView;

    public ChooseCommonAcBrandFragment() {
    }

    @Override
    public int contentView() {
        return R.layout.identify_choose_popular_tv_brand;
    }

    @Override
    @SuppressLint("InflateParams")
    public void findViewsById() {
        // The title bar is an included view; its text and back button are found inside it.
        titleView = (View) findViewById(R.id.tv_famousbrand_title);
        ((TextView) titleView.findViewById(R.id.title_text)).setText(getString(R.string.famousac_modelchoose_dialog_title));

        brandGrid = (HeaderGridView) findViewById(R.id.tv_famousbrand_grid);
        brandGrid.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.v_footview, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("ChooseAcBrand");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("ChooseAcBrand");
    }

    @Override
    @SuppressLint("InflateParams")
    public void initListener() {
        titleView.findViewById(R.id.back_btn).setOnClickListener(this);

        brandGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Position 12 or higher, past the named brands, opens the full list.
                if (position < brandNames.length) {
                    selectedBrand = brandNames[position];
                    startTakePhoto();
                } else {
                    openGenericBrandList();
                }
            }
        });
    }

    @Override
    public void initValue() {
        // Reports this screen to CommandSender by its class name, as ChooseBrandFragment does.
        CommandSender.getInstance().sendCommand(getClass().getName());

        gridAdapter = new DeviceTypeAdapter(getActivity(), "AC");
        brandGrid.setAdapter(gridAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            backToLastFragment();
        }
    }

    /**
     * 跳转到空调完整品牌列表界面
     */
    private void openGenericBrandList() {
        // The full list gets type "AC", not "AC22", so a tap there also leads to the photo screen.
        changeFragment(R.id.container_layout, new ChooseBrandFragment("AC"), 7);
    }

    private void startTakePhoto() {
        Intent intent = new Intent(getActivity(), TakePhotoDemoActivity.class);
        // Device type is fixed to "AC"; the brand is the name picked from the grid.
        intent.putExtra("Device", "AC");
        intent.putExtra("Brand", selectedBrand);
        startActivity(intent);
    }
}
