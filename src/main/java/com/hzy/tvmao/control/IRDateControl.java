/*
 * Wraps each IR-code server request from ObjectDataHelper in a CtrlHttpTask. The task runs the
 * request in doInBackground, packs the reply into a ControlResponseBean for the given listener,
 * and starts with exec. The task key labels each request. The methods differ in how they fill the
 * bean: some pass the server's respCode, others always use 1. Failures are printed and give a null
 * bean, except in the air-conditioner lookup, which always returns a bean.
 */
package com.hzy.tvmao.control;

import com.hzy.tvmao.control.bean.ControlResponseBean;
import com.hzy.tvmao.model.legacy.api.ObjectDataHelper;
import com.hzy.tvmao.model.legacy.api.ServletResult;
import com.hzy.tvmao.utils.JSONUtil;
import com.hzy.tvmao.utils.LogUtil;
import com.kookong.app.data.TvBoxIrData;

import org.json.JSONException;

/**
 * 涉及到对ir数据(遥控器编码等)操作接口
 *
 */
public class IRDateControl extends BaseControl {

	/**
	 * These keys are instance fields and, except the last, not final, so each IRDateControl object
	 * holds its own copies.
	 */
	public String TASKKEY_TESTIRCODE_GETREMOTEIDS = "TestIrCodeControl_getremoteids";
	public String TASKKEY_TESTIRCODE_GETREMOTEIDDATA_AFTER = "TestIrCodeControl_getRemoteIdData";//for after
	public String TASKKEY_TESTIRCODE_GETFIRST = "TestIrCodeControl_first";
	public String TASKKEY_TESTIRCODE_GETOTHER = "TestIrCodeControl_other";
	public String TASKKEY_TESTIRCODE_GETSTB = "TestIrCodeControl_stb";
	public String TASKKEY_TESTIRCODE_GETIPTV = "TestIrCodeControl_iptv";
	public String TASKKEY_TESTIRCODE_GETPOST = "TestIrCodeControl_post";
	final public String TASKKEY_GETACMATCHCODE = "ACMatchCodeControl";//获取空调数据

	/**
	 * 获取所有的编码ids
	 * 
	 * @param deviceTypeId
	 * @param brandid
	 * @param spId
	 * @param areaId
	 * @param irCodeControlListener
	 */

	public void getRemoteIds(final int deviceTypeId, final int brandid, final int spId,
			final int areaId,
			IControlListener irCodeControlListener) {
		// The server's respCode is forwarded unchanged, unlike the methods below that use a fixed
		// code 1.
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(irCodeControlListener,
				TASKKEY_TESTIRCODE_GETREMOTEIDS) {
			@Override
			protected ControlResponseBean doInBackground() {
				ControlResponseBean cntrRespBean = null;
				try {
					ServletResult servletResult = ObjectDataHelper
							.getAllRemoteId(deviceTypeId, brandid, spId, areaId);
					cntrRespBean = new ControlResponseBean(
							servletResult.respCode, "", servletResult.data);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return cntrRespBean;
			}
		};
		ctrlHttpTask.exec();
	}
	
	/**
	 * 根据id 获得remotedata
	 * 
	 * @param remoteids
	 * @param irCodeControlListener
	 */

	public void getRemoteDatasById(final String remoteids, IControlListener irCodeControlListener) {
		// This reuses the getRemoteIds task key, so both requests reach the listener under the
		// same key.
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(irCodeControlListener,
				TASKKEY_TESTIRCODE_GETREMOTEIDS) {
			@Override
			protected ControlResponseBean doInBackground() {
				ControlResponseBean cntrRespBean = null;
				try {
					ServletResult servletResult = ObjectDataHelper
							.getRemoteDataById(remoteids);
					cntrRespBean = new ControlResponseBean(
							servletResult.respCode, "", servletResult.data);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return cntrRespBean;
			}
		};
		ctrlHttpTask.exec();
	}


	
	/**
	 * This also uses the getRemoteIds key, and it logs the server's respCode before forwarding it.
	 */
	public void getFilterData(final int remotekeyid, final int remoteid,
			final String remoteids, IControlListener irCodeControlListener) {
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(irCodeControlListener,
				TASKKEY_TESTIRCODE_GETREMOTEIDS) {

			@Override
			protected ControlResponseBean doInBackground() {
				ControlResponseBean cntrRespBean = null;
				try {
					ServletResult servletResult = ObjectDataHelper
							.getFilterData(remotekeyid, remoteid, remoteids);
					LogUtil.d("TestIRcodelist==" + servletResult.respCode);

					cntrRespBean = new ControlResponseBean(servletResult.respCode, "",
							servletResult.data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return cntrRespBean;
			}
		};
		ctrlHttpTask.exec();
	}

	/**
	 * 服务端动态remoteid
	 * 
	 * @param brandid
	 * @param type
	 * @param mswitch
	 * @param lastremoteids
	 * @param irCodeControlListener
	 */

	public void getFirstTestIrCode(final int brandid, final int type,
			final int mswitch, final String lastremoteids,
			IControlListener irCodeControlListener) {
		// The code is fixed at 1 whatever the server returned. Only an exception gives a null
		// result.
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(irCodeControlListener,
				TASKKEY_TESTIRCODE_GETFIRST) {

			@Override
			protected ControlResponseBean doInBackground() {
				ControlResponseBean cntrRespBean = null;
				try {
					ServletResult servletResult = ObjectDataHelper
							.getFirstTestIrCode(brandid, type, mswitch,
									lastremoteids);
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
	 * ir提交数据给服务器端
	 * 
	 * @param brandid
	 * @param type
	 * @param remoteIds
	 * @param functionIds
	 * @param mswitch
	 * @param lastremoteids
	 * @param irCodeControlListener
	 */

	public void getOtherIRcode(final int brandid,
			final int type, final String remoteIds,
			final String functionIds, final int mswitch,
			final String lastremoteids, IControlListener irCodeControlListener) {
		// respCode is read but the bean still gets code 1. The server's respMsg is forwarded as
		// the message.
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(irCodeControlListener,
				TASKKEY_TESTIRCODE_GETOTHER) {

			@Override
			protected ControlResponseBean doInBackground() {
				ControlResponseBean cntrRespBean = null;
				try {
					ServletResult servletResult = ObjectDataHelper
							.getOtherIRcode(brandid, 
									type, remoteIds, functionIds, mswitch,
									lastremoteids);

					int respCode = servletResult.respCode;
					String respMsg = servletResult.respMsg;
					cntrRespBean = new ControlResponseBean(1, respMsg,
							servletResult.data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return cntrRespBean;
			}
		};
		ctrlHttpTask.exec();
	}

	/**
	 * 服务端动态remoteid
	 * 
	 * @param spid
	 * @param areaid
	 * @param brandtype
	 * @param remoteIds
	 * @param functionIds
	 * @param mswitch
	 * @param lastremoteids
	 * @param irCodeControlListener
	 */

	public void getSTBTestCode(final int spid, final int areaid,
			final int brandtype, final String remoteIds,
			final String functionIds, final int mswitch,
			final String lastremoteids, IControlListener irCodeControlListener) {
		// Same packing as getOtherIRcode: code fixed at 1, server message forwarded, null only on
		// exception.
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(irCodeControlListener,
				TASKKEY_TESTIRCODE_GETSTB) {

			@Override
			protected ControlResponseBean doInBackground() {
				ControlResponseBean cntrRespBean = null;
				try {
					ServletResult servletResult = ObjectDataHelper
							.getSTBTestCode(spid, areaid, brandtype, remoteIds,
									functionIds, mswitch, lastremoteids);

					int respCode = servletResult.respCode;
					String respMsg = servletResult.respMsg;
					cntrRespBean = new ControlResponseBean(1, respMsg,
							servletResult.data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return cntrRespBean;
			}
		};
		ctrlHttpTask.exec();
	}

	/**
	 * 服务端动态remoteid
	 * 
	 * @param remoteIds
	 * @param functionIds
	 * @param mswitch
	 * @param lastremoteids
	 * @param irCodeControlListener
	 */

	public void getIPTVTestCode(final String remoteIds,
			final String functionIds, final int mswitch,
			final String lastremoteids, IControlListener irCodeControlListener) {
		// Same packing again: code 1 with the server's message, or null when the request throws.
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(irCodeControlListener,
				TASKKEY_TESTIRCODE_GETIPTV) {

			@Override
			protected ControlResponseBean doInBackground() {
				ControlResponseBean cntrRespBean = null;
				try {
					ServletResult servletResult = ObjectDataHelper
							.getIPTVTestCode(remoteIds, functionIds, mswitch,
									lastremoteids);

					int respCode = servletResult.respCode;
					String respMsg = servletResult.respMsg;
					cntrRespBean = new ControlResponseBean(1, respMsg,
							servletResult.data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return cntrRespBean;
			}
		};
		ctrlHttpTask.exec();
	}

	/**
	 * 提交设备信息
	 * 
	 * @param companyName
	 * @param brandName
	 * @param model
	 * @param irCodeControlListener
	 */

	public void postDeviceInfo(final String companyName,
			final String brandName, final String model,
			IControlListener irCodeControlListener) {
		// The string at index 2 of the JSON result is parsed into a TvBoxIrData. Only
		// JSONException is caught here, so other exceptions are not turned into a null result by
		// this method.
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(irCodeControlListener,
				TASKKEY_TESTIRCODE_GETPOST) {

			@Override
			protected ControlResponseBean doInBackground() {
				try {
					TvBoxIrData tvBoxIrData = JSONUtil.readValue(
							TvBoxIrData.class, ObjectDataHelper.postDeviceInfo(
									companyName, brandName, model).getString(2));

					return new ControlResponseBean(1, "", tvBoxIrData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		ctrlHttpTask.exec();
	}

	/**
	 * Unlike the other methods, this always returns a bean. If the request throws, respCode stays
	 * 0 and the data is null. The brand id is sent with the fixed second argument 5.
	 */
	public void getACRemoteDatasByBrandId(final int brandId, IControlListener irCodeControlListener) {
		CtrlHttpTask ctrlHttpTask = new CtrlHttpTask(irCodeControlListener,
				TASKKEY_GETACMATCHCODE) {
			@Override
			protected ControlResponseBean doInBackground() {
				ServletResult servletResult = null;
				int respCode=0;
					try {
						servletResult = ObjectDataHelper
								.getAcMatchCodeFromNet(brandId,5);
						respCode = servletResult.respCode;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return new ControlResponseBean(respCode, "",
							servletResult == null ? null : servletResult.data);
				}
		};
		ctrlHttpTask.exec();
	}
}
