/*
 * Holds the identity and version strings of a connected camera and renders them as text.
 */
package com.nordevik.eaglecontroller;

public class CameraInfo {
	public String model;
	public String softwareVersion;
	public String hardwareVersion;
	public String bleVersion;
	/**
	 * Not assigned a value by either constructor; the four-argument one sets it to null
	 * explicitly.
	 */
	public String btMac;

	public CameraInfo(){

	}
	public CameraInfo(String m, String sw, String hw, String ble) {
		this.model = m;
		this.softwareVersion = sw;
		this.hardwareVersion = hw;
		this.bleVersion = ble;
		this.btMac = null;
	}

	/**
	 * Firmware binaries are keyed by the model string alone, so two cameras of the same model
	 * share a key.
	 */
	public String getFirmwareBinaryKey(){
		return model;
	}

	public String toString(){
		StringBuilder strB = new StringBuilder();
		strB.append("model:").append(model);
        strB.append("sw:").append(softwareVersion);
        strB.append(" hw:").append(hardwareVersion);
        strB.append(" ble:").append(bleVersion);
        strB.append(" mac:").append(btMac);
		return strB.toString();
	}

	/**
	 * Same fields as toString but one per line; null fields print as "null".
	 */
	public String getInfoStr(){
		StringBuilder strB = new StringBuilder();
		strB.append("model:").append(model);
		strB.append("\nsw:").append(softwareVersion);
		strB.append("\nhw:").append(hardwareVersion);
		strB.append("\nble:").append(bleVersion);
		strB.append("\nmac:").append(btMac);
		return strB.toString();
	}
}
