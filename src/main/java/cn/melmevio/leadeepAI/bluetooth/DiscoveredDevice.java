/*
 * Holds one Bluetooth scan result and parses identifiers out of raw advertisement bytes. A
 * DiscoveredDevice is immutable, and equality and hashing use only its address, so repeat
 * sightings of the same radio compare equal even when rssi or name change. toMap exports the
 * fields, with the address under the key "id". The shared DeviceParser works on raw bytes:
 * parseScanRecord looks for a device type beginning "ARP301" or "ARP501" in the scan record or
 * manufacturer entries, and parseSn takes a serial from a fixed byte window or from an "RP"
 * pattern in the decoded text.
 */
package cn.melmevio.leadeepAI.bluetooth;

import android.util.SparseArray;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;
import java.util.Map;

import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.TuplesKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class DiscoveredDevice {

    /**
     * The identity key: equals and hashCode read this field and no other.
     */
    public final String address;

    public final String name;
    public final int rssi;

    public final String sn;

    public final String devType;


    /**
     * Stateless, so one instance serves every caller.
     */
    public static final DeviceParser parser = new DeviceParser(null);

    public DiscoveredDevice(String address, String name, int rssi, String sn, String devType) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.sn = sn;
        this.devType = devType;
    }

    // 按位掩码选择沿用原值或使用传入值
    public static DiscoveredDevice copyDefault(DiscoveredDevice device, String address, String name, int rssi, String sn, String devType, int mask, Object unused) {
        // Bit 1 keeps the address, 2 the name, 4 the rssi, 8 the sn and 0x10 the devType. For
        // example, mask 3 keeps the device's address and name and takes rssi, sn and devType from
        // the arguments.
        return device.copy((mask & 1) != 0 ? device.address : address, (mask & 2) != 0 ? device.name : name,
                (mask & 4) != 0 ? device.rssi : rssi, (mask & 8) != 0 ? device.sn : sn,
                (mask & 0x10) != 0 ? device.devType : devType);
    }

    public final DiscoveredDevice copy(String address, String name, int rssi, String sn, String devType) {
        return new DiscoveredDevice(address, name, rssi, sn, devType);
    }

    public final String getAddress() {
        return address;
    }

    public final String getName() {
        return name;
    }

    public final String getSn() {
        return sn;
    }

    public final String getDevType() {
        return devType;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Requires the exact runtime class, and a null other yields false here, before the cast.
        if (!Intrinsics.areEqual(DiscoveredDevice.class, other != null ? other.getClass() : null)) {
            return false;
        }
        DiscoveredDevice that = (DiscoveredDevice) other;
        // Two sightings with the same address but different rssi, name or sn are equal, which
        // keeps deduplication in sets or maps keyed by device stable.
        return Intrinsics.areEqual(address, that.address);
    }

    @Override
    public int hashCode() {
        // Hashes the address alone so that it agrees with equals.
        return address.hashCode();
    }

    @Override
    public String toString() {
        return "DiscoveredDevice(address=" + address + ", name=" + name + ", rssi=" + rssi + ", sn=" + sn + ", devType=" + devType + ")";
    }

    public final Map<String, Object> toMap() {
        // rssi is boxed to Integer; the remaining values go in as Strings.
        return MapsKt.mapOf(
                TuplesKt.to("id", address),
                TuplesKt.to("name", name),
                TuplesKt.to("rssi", rssi),
                TuplesKt.to("sn", sn),
                TuplesKt.to("devType", devType)
        );
    }

    public static final class DeviceParser {

        public DeviceParser() {
        }

        public static String parseSnDefault(DeviceParser parser, byte[] bytes, boolean isBroadcast, int mask, Object unused) {
            // Mask bit 2 replaces the given isBroadcast with false before delegating.
            return parser.parseSn(bytes, (mask & 2) != 0 ? false : isBroadcast);
        }

        /**
         * Returns the first device type found: the scan record after a 'Y' marker, then each
         * manufacturer entry. Returns an empty string when nothing matches, including when both
         * inputs are null.
         */
        public final String parseScanRecord(byte[] details, SparseArray<byte[]> manufacturerData) {
            // 第24字节为 'Y' 时，从其后的字节中查找序列号
            if (details != null && details.length >= 31 && details[24] == 89) {
                // The slice starts just past the marker and holds at most 12 bytes: a 31-byte
                // record yields bytes 25 to 30 (6 bytes), and a 62-byte record yields bytes 25 to
                // 36.
                int start = 25;
                int end = Math.min(details.length, 37);
                byte[] arpBytes = ArraysKt.sliceArray(details, RangesKt.until(start, end));
                String devType = extractArpId(arpBytes);
                if (devType.length() > 0) {
                    return devType;
                }
            }

            if (manufacturerData != null) {
                int count = manufacturerData.size();
                for (int i = 0; i < count; i++) {
                    int manufacturerId = manufacturerData.keyAt(i);
                    // Entries under manufacturer id 0x4E64 are never examined.
                    if (manufacturerId == 0x4E64) continue;
                    byte[] data = manufacturerData.get(manufacturerId);
                    if (data == null) continue;

                    // 补齐 ID（低8位+高8位+透传数据）
                    byte[] fullData = new byte[data.length + 2];
                    // Rebuilds the id as two little-endian bytes ahead of the payload, e.g. id
                    // 0x1234 gives 0x34, 0x12; any bits above 16 are dropped.
                    fullData[0] = (byte) (manufacturerId & 0xFF);
                    fullData[1] = (byte) (manufacturerId >> 8 & 0xFF);
                    ArraysKt.copyInto(data, fullData, 2, 0, data.length);

                    // The id-prefixed form is tried first, since the id bytes may supply the start
                    // of the text, and then the bare payload. The first hit in SparseArray key
                    // order wins.
                    String devType = extractArpId(fullData);
                    if (devType.length() > 0) return devType;

                    devType = extractArpId(data);
                    if (devType.length() > 0) return devType;
                }
            }

            return "";
        }

        /**
         * Tries three sources in order: letters and digits from bytes 8 to 23, then an "RP" match
         * in the whole decoded text, then letters and digits from byte 8 to the end. A null array
         * or no usable result gives "".
         */
        public final String parseSn(byte[] bytes, boolean isBroadcast) {
            if (bytes == null) {
                return "";
            }
            String remoteName = "";
            try {
                remoteName = new String(bytes, Charsets.UTF_8);
            } catch (Exception ignored) {
            }
            try {
                if (bytes.length >= 24) {
                    // A fixed 16-byte window; its cleaned text must keep at least 10 characters,
                    // otherwise the regex step runs next.
                    byte[] nameBytes = ArraysKt.sliceArray(bytes, RangesKt.until(8, 24));
                    CharSequence nameText = new String(nameBytes, Charsets.UTF_8);
                    StringBuilder nameChars = new StringBuilder();
                    for (int i = 0, length = nameText.length(); i < length; i++) {
                        char c = nameText.charAt(i);
                        if (Character.isLetterOrDigit(c)) {
                            nameChars.append(c);
                        }
                    }
                    String cleanedName = StringsKt.trim(nameChars.toString()).toString();
                    if (cleanedName.length() > 0 && cleanedName.length() >= 10) {
                        return cleanedName;
                    }
                }

                // find returns the leftmost match and takes up to 16 characters greedily. For
                // example, "xRPAB12CD34EF56GH" gives "RPAB12CD34EF56GH".
                MatchResult match = new Regex("RP[A-Za-z0-9]{12,16}").find(remoteName, 0);
                if (match != null) {
                    return match.getValue();
                }

                // Slices from byte 8 to the end, so arrays longer than 24 bytes contribute their
                // trailing bytes here even when the 16-byte window failed.
                if (bytes.length >= 10) {
                    int end = bytes.length;
                    byte[] snBytes = ArraysKt.sliceArray(bytes, RangesKt.until(8, end));
                    CharSequence snText = new String(snBytes, Charsets.UTF_8);
                    StringBuilder snChars = new StringBuilder();
                    for (int i = 0, length = snText.length(); i < length; i++) {
                        char c = snText.charAt(i);
                        if (Character.isLetterOrDigit(c)) {
                            snChars.append(c);
                        }
                    }
                    String cleanedSn = StringsKt.trim(snChars.toString()).toString();
                    if (cleanedSn.length() > 0 && cleanedSn.length() >= 10) {
                        return cleanedSn;
                    }
                }
                return "";

            } catch (Exception ignored) {
            }
            return "";
        }

        /**
         * Drops every character that is not a letter or digit, upper-cases the rest, then returns
         * the first "ARP301" or "ARP501" together with the letters and digits after it. For
         * example, "arp-301x7" becomes "ARP301X7". A null array or no match gives "".
         */
        public final String extractArpId(byte[] arpBytes) {
            try {
                String raw = new String(arpBytes, Charsets.UTF_8);

                // 过滤非字母数字字符
                StringBuilder cleaned = new StringBuilder();
                for (int i = 0, length = raw.length(); i < length; i++) {
                    char c = raw.charAt(i);
                    if (Character.isLetterOrDigit(c)) {
                        cleaned.append(c);
                    }
                }
                String upperCase = cleaned.toString().toUpperCase(Locale.ROOT);
                // After upper-casing, a non-ASCII letter still passes the filter but ends the
                // match, because the regex allows only A-Z and 0-9.
                MatchResult match = new Regex("ARP(301|501)[A-Z0-9]*").find(upperCase, 0);
                String value = match != null ? match.getValue() : null;
                if (value == null || value.length() < 6) {
                    return "";
                }
                return value;

            } catch (Exception ignored) {
                return "";
            }
        }

        public DeviceParser(DefaultConstructorMarker marker) {
            this();
        }
    }
}
