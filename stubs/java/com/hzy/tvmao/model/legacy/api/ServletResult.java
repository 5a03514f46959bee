// Stand-in for the Kookong SDK's server answer (not served): response code, message and data.
package com.hzy.tvmao.model.legacy.api;

public class ServletResult {
	public int respCode;
	public String respMsg;
	public Object data;

	public ServletResult(int respCode, String respMsg, Object data) {
		this.respCode = respCode;
		this.respMsg = respMsg;
		this.data = data;
	}
}
