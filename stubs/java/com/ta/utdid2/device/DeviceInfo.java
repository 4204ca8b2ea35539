// Stand-in for the UTDID library's (com.ta.utdid2, served by no registry) DeviceInfo: the values
// DeviceInfoProvider sets and reads.
package com.ta.utdid2.device;

public class DeviceInfo {
    private String utdid;
    private String deviceId;
    private long timestamp;
    private String imsi;
    private String storedValue;
    private long checksum;

    public String getUtdid() { return utdid; }
    public void setUtdid(String utdid) { this.utdid = utdid; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getImsi() { return imsi; }
    public void setImsi(String imsi) { this.imsi = imsi; }
    public String getStoredValue() { return storedValue; }
    public void setStoredValue(String storedValue) { this.storedValue = storedValue; }
    public void setChecksum(long checksum) { this.checksum = checksum; }
}
