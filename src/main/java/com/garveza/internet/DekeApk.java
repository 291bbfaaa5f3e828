/*
 * Serializable value holder for an app package record with an int id, an int code, a name and a
 * content string, each exposed through a plain getter and setter; toString prints all four fields
 * for logging.
 */
package com.garveza.internet;

import java.io.Serializable;

public class DekeApk implements Serializable{
	
	private int apkid;
	private int apkcode;
	private String apkname;
	private String apkcontent;

	public int getApkid() {
		return apkid;
	}
	public void setApkid(int apkid) {
		this.apkid = apkid;
	}
	public int getApkcode() {
		return apkcode;
	}
	public void setApkcode(int apkcode) {
		this.apkcode = apkcode;
	}
	public String getApkname() {
		return apkname;
	}
	public void setApkname(String apkname) {
		this.apkname = apkname;
	}
	public String getApkcontent() {
		return apkcontent;
	}
	public void setApkcontent(String apkcontent) {
		this.apkcontent = apkcontent;
	}

	@Override
	public String toString() {
		return "DekeApk [apkid=" + apkid + ", apkcode=" + apkcode
				+ ", apkname=" + apkname + ", apkcontent=" + apkcontent + "]";
	}

	
	
}
