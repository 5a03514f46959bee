// Stand-in for the Kookong SDK's cloud data calls (not served): the Kookong code database is a
// remote service that this build has no copy of, so every call fails as an unreachable service
// does (IOException), and the control tasks report their failure result.
package com.hzy.tvmao.model.legacy.api;

import org.json.JSONArray;

import java.io.IOException;

public class ObjectDataHelper {

	private static IOException unreachable(String call) {
		return new IOException("Kookong cloud service not reachable: " + call);
	}

	public static ServletResult getGetBrandListFromNet(String typeId) throws IOException {
		throw unreachable("brand list " + typeId);
	}

	public static ServletResult getSearchData(int type, String name) throws IOException {
		throw unreachable("search " + type + " " + name);
	}

	public static ServletResult getAllRemoteId(int deviceTypeId, int brandId, int spId, int areaId)
			throws IOException {
		throw unreachable("remote ids " + deviceTypeId + "/" + brandId);
	}

	public static ServletResult getRemoteDataById(String remoteIds) throws IOException {
		throw unreachable("remote data " + remoteIds);
	}

	public static ServletResult getFilterData(int remoteKeyId, int remoteId, String remoteIds)
			throws IOException {
		throw unreachable("filter " + remoteId);
	}

	public static ServletResult getFirstTestIrCode(int brandId, int type, int mswitch,
			String lastRemoteIds) throws IOException {
		throw unreachable("first test code " + brandId);
	}

	public static ServletResult getOtherIRcode(int brandId, int type, String remoteIds,
			String functionIds, int mswitch, String lastRemoteIds) throws IOException {
		throw unreachable("other test code " + brandId);
	}

	public static ServletResult getSTBTestCode(int spId, int areaId, int brandType, String remoteIds,
			String functionIds, int mswitch, String lastRemoteIds) throws IOException {
		throw unreachable("set-top box test code " + spId);
	}

	public static ServletResult getIPTVTestCode(String remoteIds, String functionIds, int mswitch,
			String lastRemoteIds) throws IOException {
		throw unreachable("IPTV test code " + remoteIds);
	}

	public static ServletResult getAcMatchCodeFromNet(int brandId, int type) throws IOException {
		throw unreachable("AC match code " + brandId);
	}

	/** The caller catches only JSONException, so the failure is unchecked here. */
	public static JSONArray postDeviceInfo(String companyName, String brandName, String model) {
		throw new IllegalStateException(unreachable("device info " + brandName + " " + model));
	}
}
