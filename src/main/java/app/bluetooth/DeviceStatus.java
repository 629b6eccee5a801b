package app.bluetooth;

import java.util.Arrays;
import java.util.Map;

import ob.l_2;

import pb.h0_2;

public final class DeviceStatus {
   public int batteryLevel;
   public boolean batteryAcquiredFromAllInfo;
   public int chargingStatus;
   public int batteryStatus;
   /**
    * Strings start empty, so the getters return non-null until a setter is given null.
    */
   public String firmwareVersion = "";
   public boolean wifiEnabled;
   /**
    * Starts at -1 rather than 0 until a value is set.
    */
   public int wifiSwitchState = -1;
   public String ssid = "";
   public boolean usbEnabled;
   public int recordingStatus = -1;
   public String deviceName = "";
   public String serialNumber = "";
   public int totalStorage;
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
      // Double division keeps fractions, e.g. 1536 KB gives 1.5; integer division would give 1.
      Object[] args = new Object[]{(double)this.usedStorage / (double)1024, (double)this.totalStorage / (double)1024};
      // Example: used 2048 and total 8192 give "used:2.0MB,total:8.0MB". The default locale
      // applies, so the decimal separator may be a comma.
      String formatted = String.format("used:%.1fMB,total:%.1fMB", Arrays.copyOf(args, args.length));
      return formatted;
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

   public final Map toMap() {
      // batteryStatus, totalStorage and usedStorage have no own keys; storage is sent only as the
      // formatted string, and serialNumber appears under "sn".
      return h0_2.j(l_2.a("batteryLevel", this.batteryLevel), l_2.a("batteryAcquiredFromAllInfo", this.batteryAcquiredFromAllInfo), l_2.a("chargingStatus", this.chargingStatus), l_2.a("wifiEnabled", this.wifiEnabled), l_2.a("wifiSwitchState", this.wifiSwitchState), l_2.a("usbEnabled", this.usbEnabled), l_2.a("recordingStatus", this.recordingStatus), l_2.a("firmwareVersion", this.firmwareVersion), l_2.a("storageSpace", this.getFormattedStorageSpace()), l_2.a("deviceName", this.deviceName), l_2.a("sn", this.serialNumber), l_2.a("deviceColor", this.deviceColor), l_2.a("ssid", this.ssid));
   }
}
