// Stand-in for the Baidu location SDK (not served): one location fix with its address parts.
package com.baidu.location;

/**
 * Holds only the address parts; the SDK's BDLocation also carries coordinates such as latitude and
 * longitude, which this stub lacks.
 */
public class BDLocation {

	private String province;
	private String city;
	private String district;
	private String addrStr;

	public BDLocation() {
	}

	public BDLocation(BDLocation other) {
		this.province = other.province;
		this.city = other.city;
		this.district = other.district;
		this.addrStr = other.addrStr;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}
}
