// Stand-in for the Kookong SDK's control result (not served): code, message and data of one
// control task.
package com.hzy.tvmao.control.bean;

public class ControlResponseBean {
	public int code;
	public String msg;
	public Object data;

	public ControlResponseBean(int code, String msg, Object data) {
		this.code = code;
		this.msg = msg;
		this.data = data;
	}
}
