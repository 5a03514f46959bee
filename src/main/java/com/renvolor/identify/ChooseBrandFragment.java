/*
 * Lists every brand the server returns for a device type, lets the user narrow the list by typed
 * text, and after a tap opens photo or step-by-step identification for the chosen brand. Server
 * lines are reformatted into displayItems. filteredItems is a capped or filtered copy that the
 * adapter holds by reference, so filtering refills that same list and then notifies the adapter. A
 * static click lock, released by a Timer after two seconds, ignores repeated taps.
 */
package com.renvolor.identify;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.layout.ToastHelper;
import com.renvolor.searchview.list.SearchSuggestionAdapter;
import com.renvolor.searchview.widge.SearchView;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.ChineseSorter;
import com.renvolor.widget.indexlistview.IndexArrayAdapter;
import com.renvolor.widget.indexlistview.IndexableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.and.lib.base.BaseFragment;

@SuppressLint("InflateParams")
public class ChooseBrandFragment extends BaseFragment implements View.OnClickListener, SearchView.SearchViewListener {

    /**
     * Both sizes are static, so a showSize read from one intent, or widened from -1, carries over
     * to later instances.
     */
    private static int defaultShowSize = 10000;
    private static int showSize = defaultShowSize;
    private IndexableListView brandList;
    private IndexArrayAdapter brandAdapter;

    private SearchView searchView;               // 搜索建议UI对象
    private SearchSuggestionAdapter searchAdapter;        // 搜索建议数据适配器

    private List<String> brandNames; // 品牌名
    private List<String> displayItems; // 品牌列表
    private List<String> filteredItems; // 过滤排序后的品牌列表
    private List<String> suggestionItems; // 搜索建议列表
    private String selectedItem; // 被点击的品牌
    /**
     * Static, so the lock also blocks taps in another instance until the timer or the error path
     * clears it.
     */
    private static Boolean clickLocked = false; // 屏蔽双击的标识

    /**
     * "AC22" sends taps to step identification; any other type goes to the photo screen.
     */
    private String deviceType = "TV"; // 设备类型

    public ChooseBrandFragment() {
    }

    /**
     * Android recreates fragments through the no-argument constructor, so after recreation
     * deviceType falls back to "TV".
     */
    @SuppressLint("ValidFragment")
    public ChooseBrandFragment(String deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public int contentView() {
        return R.layout.identify_choose_brand;
    }

    @Override
    public void findViewsById() {
        brandList = (IndexableListView) findViewById(R.id.brand_list);
        brandList.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.v_footview, null));
    }

    @Override
    public void initValue() {
        // Reports this screen to CommandSender by its class name.
        CommandSender.getInstance().sendCommand(getClass().getName());

        loadBrands();
        initSuggestions();
        initSearchView();
    }


    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("ChooseBrand");
    }


    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("ChooseBrand");
    }

    @Override
    public void initListener() {
        findViewById(R.id.back_btn).setOnClickListener(this);

        brandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (clickLocked) {
                    Log.e("ChooseBrandFragment : ", "double click");
                } else {
                    // Locked before the network call so a second tap during the lookup is dropped.
                    clickLocked = true;

                    // Expects the three-part ZH form built in loadBrands, "key/Name
                    // (CODE)/brandFlag", or the one-part form "Name (CODE)" of other lists.
                    // The text inside the parentheses becomes the brand, e.g.
                    // "Name (CODE)" gives "CODE". Without "(", the whole middle part minus its
                    // last character is used.
                    selectedItem = filteredItems.get(position);
                    String[] keyValue = selectedItem.split("/");

                    // Any other part count shows an error toast and unlocks at once, without
                    // starting the timer.
                    if (keyValue.length != 3 && keyValue.length != 1) {
                        ToastHelper.showToast(getActivity(), getString(R.string.modelchoose_toast_dataAcquireError));
                        clickLocked = false;
                    } else {
                        // For the ZH form the brand text is the middle part; for the one-part form
                        // it is the whole string.
                        selectedItem = keyValue[keyValue.length == 3 ? 1 : 0];
                        // 把型号字符串去掉括号
                        selectedItem = selectedItem.substring(selectedItem.indexOf('(') + 1,
                                selectedItem.length() - 1);

                        ServerApi server = new ServerApi();
                        List<String> models = server.listModels(deviceType, selectedItem);

                        if (models.size() > 0 && models.size() < 2) {
                            if (!deviceType.equals("AC22"))
                                startTakePhoto();
                            else
                                startStepIdentify(selectedItem);

                        } else {
                            if (!deviceType.equals("AC22"))
                                startTakePhoto();
                            else
                                startStepIdentify(selectedItem);
                        }
                        // Each accepted tap gets its own Timer; it clears the lock on the timer
                        // thread 2000 ms later and cancels itself so its thread ends.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                clickLocked = false;
                                timer.cancel();
                            }
                        }, 2000);
                    }
                }
            }
        });
    }

    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            backToLastFragment();
        }
    }

    /**
     * 网络获取品牌列表并显示
     */
    void loadBrands() {
        ServerApi server = new ServerApi();
        // The language comes from DeviceManager.currentIrDevice and selects which line format is
        // parsed below.
        List<String> items = server.listBrands(deviceType, DeviceManager.currentIrDevice.getLanguage());

        if (DeviceManager.currentIrDevice.getLanguage().equals("ZH")) {
            items = ChineseSorter.getInstance().sort(items);
        }

        // 字符串排序比较器
        Collections.sort(items, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return compareStrings(lhs, rhs);
            }

            public int compareStrings(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });

        displayItems = new ArrayList<String>();
        displayItems.clear();

        // Checked after the sort; on failure displayItems stays empty and filteredItems and the
        // adapter keep whatever they held before.
        if (server.isFailed()) {
            ToastHelper.showToast(getActivity(), getString(R.string.brandchoose_toast_internetconnectionerror));
        } else {
            brandNames = new ArrayList<String>();
            if (DeviceManager.currentIrDevice.getLanguage().equals("ZH")) {
                for (int i = 0; i < items.size(); i++) {
                    String[] keyValue = items.get(i).split("/");
                    // ZH lines need five parts. For example, "a/b/c/d/e" stores "b" in brandNames
                    // and shows "a/c (d)/brandFlag"; a tap on it then picks "d". Lines with other
                    // counts are skipped.
                    if (keyValue.length == 5) {
                        brandNames.add(keyValue[1]);
                        String name = keyValue[0].toString() + "/" + keyValue[2];
                        name = name + " (" + keyValue[3] + ")" + "/" + "brandFlag";
                        displayItems.add(name);
                    }
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    String[] keyValue = items.get(i).split("/");
                    // Other languages need four parts. For example, "a/b/c/d" stores "a" and shows
                    // "b (c)"; a tap picks "c".
                    if (keyValue.length == 4) {
                        brandNames.add(keyValue[0]);
                        String name = keyValue[1] + " (" + keyValue[2] + ")";
                        displayItems.add(name);
                    }
                }
            }

            brandList.setFastScrollEnabled(true);
            brandList.getScroller().getBackgroundPaint().setColor(Color.TRANSPARENT);
            brandList.getScroller().getIndexPaint().setColor(Color.parseColor("#ffaaaaaa"));

            if (filteredItems == null) {
            }
            // An intent extra overrides the cap; without it the previous static value stays.
            if (getActivity().getIntent().hasExtra("showSize")) {
                showSize = getActivity().getIntent().getIntExtra("showSize", defaultShowSize);
            }

            // -1 means no cap. showSize becomes the full count, e.g. 250 items give showSize 250,
            // which later filtering and later instances then use.
            if (showSize != -1) {
                filteredItems = new ArrayList<String>(showSize);
                // With the default 10000 and 250 items all are shown; a cap of 10 shows the first
                // 10.
                if (showSize >= displayItems.size()) {
                    filteredItems.addAll(displayItems);
                } else {
                    filteredItems.addAll(displayItems.subList(0, showSize));
                }
            } else {
                showSize = displayItems.size();
                filteredItems = new ArrayList<String>(showSize);
                filteredItems.addAll(displayItems);
            }

            // The adapter keeps this list object; filterBrands clears and refills it in place, so
            // reassigning filteredItems later would detach it from the adapter.
            brandAdapter = new IndexArrayAdapter(getActivity(), R.layout.item_textview, filteredItems);
            brandList.setAdapter(brandAdapter);
        }
    }

    private void startStepIdentify(String brand) {
        Intent intent = new Intent(getActivity(), StepIdentifyActivity.class);
        intent.putExtra("Device", deviceType);
        // Passes the brand argument, while startTakePhoto reads the selectedItem field; both hold
        // the same parsed brand when called from the click handler.
        intent.putExtra("Brand", brand);
        startActivity(intent);
    }

    private void startTakePhoto() {
        Intent intent = new Intent(getActivity(), TakePhotoDemoActivity.class);
        intent.putExtra("Device", deviceType);
        intent.putExtra("Brand", selectedItem);
        Log.v("attention", selectedItem);
        startActivity(intent);
    }

    private void initSearchView() {
        // 初始化搜索建议UI
        searchView = (SearchView) findViewById(R.id.main_search_layout);
        searchView.setSearchViewListener(this);
    }

    private void initSuggestions() {
        // The first call only creates the empty list; because the list was null, the null text is
        // never read.
        filterSuggestions(null);
    }

    /*
     * 通过字符串输入过滤品牌内容
     */
    private void filterBrands(String item) {
        // 如果过滤后的品牌列表为空则去重新生成
        if (filteredItems == null) {
            // When no list exists yet, an empty one is created and the typed text is ignored.
            filteredItems = new ArrayList<String>(showSize);
        } else {
            // Blank or whitespace-only input restores the first showSize entries instead of
            // filtering.
            if (item != null && !"".equals(item.trim())) {
                filteredItems.clear();
                for (int i = 0; i < displayItems.size(); i++) {
                    // Case-insensitive substring match on the whole display string, so the code in
                    // parentheses and the "/brandFlag" suffix also match; typing "flag" keeps
                    // every ZH entry.
                    if (displayItems.get(i).toLowerCase().contains(item.trim().toLowerCase())) {
                        filteredItems.add(displayItems.get(i));

                        // Stops once showSize matches are collected.
                        if (filteredItems.size() >= showSize) {
                            break;
                        }
                    }
                }
            } else {
                filteredItems.clear();
                if (showSize >= displayItems.size()) {
                    filteredItems.addAll(displayItems);
                } else {
                    filteredItems.addAll(displayItems.subList(0, showSize));
                }
            }
        }

        if (brandAdapter != null) {
            brandAdapter.notifyDataSetChanged();
        }
    }

    /*
     * 通过字符串输入过滤搜索建议内容
     */
    private void filterSuggestions(String item) {
        if (suggestionItems == null) {
            suggestionItems = new ArrayList<String>();
        } else {
            suggestionItems.clear();
            for (int i = 0; i < displayItems.size(); i++) {
                // Unlike filterBrands there is no cap and no blank-input case; empty text matches
                // every item, since contains("") is true.
                if (displayItems.get(i).toLowerCase().contains(item.trim().toLowerCase())) {
                    suggestionItems.add(displayItems.get(i));
                }
            }
        }
    }

    @Override
    public void onRefreshAutoComplete(String text) {
        // Each change of typed text refilters the brand list at once.
        filterBrands(text);
    }

    @Override
    public void onSearch(String text) {
        filterSuggestions(text);
        // Refilters the suggestions, then shows a fixed toast.
        Toast.makeText(getActivity(), "完成搜素", Toast.LENGTH_SHORT).show();
    }
}
