/*
 * Builds raw advertising records byte by byte and parses them. A full manufacturer-specific
 * structure of the expected maker yields uuid/major/minor/txPower; anything else yields empty
 * fields and power 0. The service test also uses record and UUID to feed scans.
 */
package jp.gartador.kurokawa.beacon;

import static org.junit.Assert.assertEquals;

import beaconmodel.BeaconInfo;
import beaconparser.BeaconParser;
import java.util.Arrays;
import org.junit.Test;

public class BeaconParserTest {

  static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

  /** A flags structure, then a 26-byte manufacturer structure of the given type and maker holding an iBeacon. */
  static byte[] record(int type, int maker, int major, int minor, int tx) {
    // Offsets: 0-2 are the flags structure (length 2, type 1, value 6); 3 is the length 0x1A,
    // which covers indices 4-29; 4 is the AD type; 5-6 are the maker id, low byte first; 7-8 are 2
    // and 0x15; 9-24 are the UUID; 25-28 are major and minor, big-endian; 29 is tx.
    byte[] r = {2, 1, 6, 0x1A, (byte) type, (byte) maker, 0, 2, 0x15};
    r = Arrays.copyOf(r, 30);
    String hex = UUID.replace("-", "");
    for (int k = 0; k < 16; k++) {
      r[9 + k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
    }
    // Only the low 16 bits are kept; for example, 0x8000 is stored as 0x80 0x00 and must read back
    // as 32768, so major and minor are read unsigned.
    r[25] = (byte) (major >> 8);
    r[26] = (byte) major;
    r[27] = (byte) (minor >> 8);
    r[28] = (byte) minor;
    r[29] = (byte) tx;
    return r;
  }

  private static String read(byte[] record) {
    BeaconInfo b = new BeaconParser().parse(record);
    return b.getUuid() + "/" + b.getMajor() + "/" + b.getMinor() + "/" + b.getTxPower();
  }

  @Test
  public void readsIBeaconsOnly() {
    assertEquals(UUID + "/1/2/-59", read(record(0xFF, 0x4C, 1, 2, -59)));
    assertEquals(UUID + "/258/772/4", read(record(0xFF, 0x4C, 0x0102, 0x0304, 4)));
    // A tx of 0x80 is stored as byte -128 and read back signed, unlike major and minor.
    assertEquals(UUID + "/32768/65535/-128", read(record(0xFF, 0x4C, 0x8000, 0xFFFF, 0x80)));
    // another maker, another AD type, a record cut short, nothing at all
    assertEquals("///0", read(record(0xFF, 0x4D, 1, 2, -59)));
    assertEquals("///0", read(record(0x16, 0x4C, 1, 2, -59)));
    // Dropping the last byte (tx) makes the record too short, and nothing is read.
    assertEquals("///0", read(Arrays.copyOf(record(0xFF, 0x4C, 1, 2, -59), 29)));
    assertEquals("///0", read(new byte[0]));
    assertEquals("///0", read(null));
  }
}
