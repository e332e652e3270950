package beaconparser;

import beaconmodel.BeaconInfo;

/**
 * Reads an iBeacon out of a BLE advertisement (AD structures: length, type, data).
 */
public class BeaconParser {

  public BeaconParser() {
  }

  public BeaconInfo parse(byte[] scanRecord) {
    int i = 0;
    while (scanRecord != null && i < scanRecord.length && scanRecord[i] != 0) {
      int len = scanRecord[i] & 0xFF;
      // Manufacturer data: type 0xFF, Apple 0x4C 0x00, iBeacon 0x02 0x15, then 16+2+2+1 bytes.
      if (len >= 26 && i + len < scanRecord.length && (scanRecord[i + 1] & 0xFF) == 0xFF
          && scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00
          && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
        StringBuilder uuid = new StringBuilder();
        for (int k = 0; k < 16; k++) {
          if (k == 4 || k == 6 || k == 8 || k == 10) {
            uuid.append('-');
          }
          uuid.append(String.format("%02x", scanRecord[i + 6 + k] & 0xFF));
        }
        return new BeaconInfo(uuid.toString(), String.valueOf(u16(scanRecord, i + 22)),
            String.valueOf(u16(scanRecord, i + 24)), scanRecord[i + 26]);
      }
      i += len + 1;
    }
    return new BeaconInfo("", "", "", 0);
  }

  private static int u16(byte[] b, int at) {
    return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
  }
}
