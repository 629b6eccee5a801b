/*
 * Mutable snapshot of device state that is filled piece by piece through setters and then read
 * through getters or flattened by toMap. Fields start at zero, false or the empty string, except
 * wifiSwitchState and recordingStatus, which stay -1 until they are set. Nothing here is
 * synchronized, so writers and readers must share a thread or coordinate among themselves.
 */
package app.bluetooth;

import java.util.Arrays;
import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class DeviceStatus {
   public int batteryLevel;
   public boolean batteryAcquiredFromAllInfo;
   public int chargingStatus;
   /**
    * Has a getter and a setter but no entry in toMap.
    */
   public int batteryStatus;
   public String firmwareVersion = "";
   public boolean wifiEnabled;
   public int wifiSwitchState = -1;
   public String ssid = "";
   public boolean usbEnabled;
   public int recordingStatus = -1;
   public String deviceName = "";
   public String serialNumber = "";
   /**
    * totalStorage and usedStorage reach toMap only as the text from getFormattedStorageSpace;
    * fileCount is not exported there at all.
    */
   public int totalStorage;
   public int fileCount;
   public int usedStorage;
   public int deviceColor;

   public DeviceStatus() {
   }

   public final int getBatteryLevel() {
      return this.batteryLevel;
   }

   public final void setBatteryLevel(int value) {
      this.batteryLevel = value;
   }

   public final void setBatteryAcquiredFromAllInfo(boolean value) {
      this.batteryAcquiredFromAllInfo = value;
   }

   public final void setChargingStatus(int value) {
      this.chargingStatus = value;
   }

   public final int getChargingStatus() {
      return this.chargingStatus;
   }

   public final void setDeviceName(String value) {
      this.deviceName = value;
   }

   public final void setSerialNumber(String value) {
      this.serialNumber = value;
   }

   public final int getBatteryStatus() {
      return this.batteryStatus;
   }

   public final void setBatteryStatus(int value) {
      this.batteryStatus = value;
   }

   public final String getFirmwareVersion() {
      return this.firmwareVersion;
   }

   public final void setFirmwareVersion(String value) {
      this.firmwareVersion = value;
   }

   public final void setWifiEnabled(boolean value) {
      this.wifiEnabled = value;
   }

   public final void setWifiSwitchState(int value) {
      this.wifiSwitchState = value;
   }

   public final int getWifiSwitchState() {
      return this.wifiSwitchState;
   }

   public final String getSsid() {
      return this.ssid;
   }

   public final void setSsid(String value) {
      this.ssid = value;
   }

   public final void setUsbEnabled(boolean value) {
      this.usbEnabled = value;
   }

   public final void setRecordingStatus(int value) {
      this.recordingStatus = value;
   }

   // Storage values are kept in KB and shown in MB.
   public final String getFormattedStorageSpace() {
      // Example: usedStorage 2048 and totalStorage 10240 give used:2.0MB,total:10.0MB, and a value
      // of 1536 shows as 1.5MB.
      Object[] args = new Object[]{(double)this.usedStorage / (double)1024, (double)this.totalStorage / (double)1024};
      // String.format without a Locale uses the default locale, so the decimal separator may be a
      // comma; Arrays.copyOf only passes a copy of args as the varargs array.
      return String.format("used:%.1fMB,total:%.1fMB", Arrays.copyOf(args, args.length));
   }

   public final int getDeviceColor() {
      return this.deviceColor;
   }

   public final void setDeviceColor(int value) {
      this.deviceColor = value;
   }

   public final boolean isWifiEnabled() {
      return this.wifiEnabled;
   }

   public final boolean isUsbEnabled() {
      return this.usbEnabled;
   }

   public final int getTotalStorage() {
      return this.totalStorage;
   }

   public final void setTotalStorage(int value) {
      this.totalStorage = value;
   }

   public final int getUsedStorage() {
      return this.usedStorage;
   }

   public final void setUsedStorage(int value) {
      this.usedStorage = value;
   }

   public final int getFileCount() {
      return this.fileCount;
   }

   public final void setFileCount(int value) {
      this.fileCount = value;
   }

   public final Map toMap() {
      // Exports thirteen entries: the serial number goes under the key sn and storage as the
      // formatted string, while batteryStatus, totalStorage, usedStorage and fileCount have no key
      // of their own.
      return MapsKt.mapOf(TuplesKt.to("batteryLevel", this.batteryLevel), TuplesKt.to("batteryAcquiredFromAllInfo", this.batteryAcquiredFromAllInfo), TuplesKt.to("chargingStatus", this.chargingStatus), TuplesKt.to("wifiEnabled", this.wifiEnabled), TuplesKt.to("wifiSwitchState", this.wifiSwitchState), TuplesKt.to("usbEnabled", this.usbEnabled), TuplesKt.to("recordingStatus", this.recordingStatus), TuplesKt.to("firmwareVersion", this.firmwareVersion), TuplesKt.to("storageSpace", this.getFormattedStorageSpace()), TuplesKt.to("deviceName", this.deviceName), TuplesKt.to("sn", this.serialNumber), TuplesKt.to("deviceColor", this.deviceColor), TuplesKt.to("ssid", this.ssid));
   }
}
