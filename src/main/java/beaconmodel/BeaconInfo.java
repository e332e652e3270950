package beaconmodel;

/**
 * One parsed advertisement; all fields are empty ("" and 0) when it is no iBeacon.
 */
public class BeaconInfo {

  private final String uuid;
  private final String major;
  private final String minor;
  private final int txPower;

  public BeaconInfo(String uuid, String major, String minor, int txPower) {
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
    this.txPower = txPower;
  }

  public String getUuid() {
    return uuid;
  }

  public String getMajor() {
    return major;
  }

  public String getMinor() {
    return minor;
  }

  public int getTxPower() {
    return txPower;
  }
}
