/*
 * Fetches brand data from the network on background tasks and hands each result to the caller's
 * listener under a fixed task key. Each method builds a CtrlHttpTask, whose doInBackground wraps
 * the server data in a ControlResponseBean with code 1, and then calls exec. Any exception is
 * printed and yields a null bean.
 */
package com.hzy.tvmao.control;

import com.hzy.tvmao.control.bean.ControlResponseBean;
import com.hzy.tvmao.model.legacy.api.ObjectDataHelper;
import com.hzy.tvmao.model.legacy.api.ServletResult;
import com.kookong.app.data.ModelList;

public class BrandListControl extends BaseControl {
	public static String TASKKEY_BRANDLIST = "BrandListControl";
	public static String TASKKEY_SEARCHLIST = "SearchListControl";

	/**
	 * 获取品牌列表
	 * 
	 * @param listener
	 */
	public void getBrandListFromNet(final int typeId, IControlListener listener) {
		// The type id is sent as its decimal string. A failing call leaves the bean null, and that
		// null is what reaches the listener.
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(listener, TASKKEY_BRANDLIST) {

			@Override
			protected ControlResponseBean doInBackground() {
				ControlResponseBean cntrRespBean = null;
				try {
					ServletResult servletResult = ObjectDataHelper
							.getGetBrandListFromNet(String.valueOf(typeId));
					cntrRespBean = new ControlResponseBean(1, "", servletResult.data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return cntrRespBean;
			}

		};
		ctrlHttpTask.exec();
	}
	/**
	 * 搜索品牌
	 * @param listener
	 */
	
	public void searchBrand(final int type, final String name, IControlListener listener) {
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(listener, TASKKEY_SEARCHLIST) {

			@Override
			protected ControlResponseBean doInBackground() {
				ControlResponseBean cntrRespBean = null;
				try {
					ServletResult servletResult = ObjectDataHelper
							.getSearchData(type, name);
					// The data is cast to ModelList and only its modelList is passed on. If the
					// data is not a ModelList, the ClassCastException is caught and the result is
					// null.
					cntrRespBean = new ControlResponseBean(1, "", ((ModelList)servletResult.data).modelList);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return cntrRespBean;
			}

		};
		ctrlHttpTask.exec();
	}

}
