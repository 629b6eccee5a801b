package cn.jpush.android.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the JPush SDK's collect control: the data kinds the SDK may collect, and the list of
 * data items it must not.
 */
public class JPushCollectControl {
    public static final int GPS = 1000;
    public static final int APP_LISTS = 1001;
    public static final int APP_RUNNING = 1013;

    public final boolean imei, mac, ssid, bssid, cell, imsi, wifi;
    private final List<Integer> disableDatas = new ArrayList<>();

    private JPushCollectControl(Builder builder) {
        imei = builder.imei;
        mac = builder.mac;
        ssid = builder.ssid;
        bssid = builder.bssid;
        cell = builder.cell;
        imsi = builder.imsi;
        wifi = builder.wifi;
    }

    public List<Integer> getDisableDatas() {
        return disableDatas;
    }

    public static class Builder {
        private boolean imei = true, mac = true, ssid = true, bssid = true, cell = true, imsi = true, wifi = true;

        public Builder imei(boolean enable) {
            imei = enable;
            return this;
        }

        public Builder mac(boolean enable) {
            mac = enable;
            return this;
        }

        public Builder ssid(boolean enable) {
            ssid = enable;
            return this;
        }

        public Builder bssid(boolean enable) {
            bssid = enable;
            return this;
        }

        public Builder cell(boolean enable) {
            cell = enable;
            return this;
        }

        public Builder imsi(boolean enable) {
            imsi = enable;
            return this;
        }

        public Builder wifi(boolean enable) {
            wifi = enable;
            return this;
        }

        public JPushCollectControl build() {
            return new JPushCollectControl(this);
        }
    }
}
