/*
 * Tests the decoder on its own. A zero frame, a frame whose only pulse is removed, and a frame
 * whose only pulse has gain code 0 all decode to u-law silence, 0xFF. TONE repeated gives a tone
 * at its pulse's frequency, and a pulse's second half sounds in the next frame and is gone in the
 * frame after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class LayoutTest {
  private static byte[] silence() {
    byte[] out = new byte[Layout.samplesLength];
    Arrays.fill(out, (byte) 0xFF);
    return out;
  }

  private static byte[] decode(Layout layout, byte[] frame) {
    byte[] out = new byte[Layout.samplesLength];
    layout.decode(frame, out);
    return out;
  }

  @Test
  public void zeroFrameIsSilent() {
    assertArrayEquals(silence(), decode(new Layout(), new byte[18]));
  }

  @Test
  public void repeatedPulseIsATone() {
    Layout layout = new Layout();
    // The first frame only fills the overlap, so the two frames that are timed both start from a
    // pulse that is already sounding.
    decode(layout, Page.TONE);
    // u-law keeps the sign in the top bit (set when positive): time the rises of the next two frames
    int first = -1, last = 0, rises = 0, n = 0;
    boolean positive = true;
    for (int f = 0; f < 2; f++)
      for (byte b : decode(layout, Page.TONE)) {
        if ((b & 0x80) != 0 && !positive) {
          if (first == -1)
            first = n;
          last = n;
          rises++;
        }
        positive = (b & 0x80) != 0;
        n++;
      }
    // (k + 0.5) * 8000 / 480 Hz for k = 59, on the nearest multiple of the frame rate, 33.3 Hz
    assertEquals(59.5 * 8000 / 480, (rises - 1) * 8000.0 / (last - first), 8000.0 / 480);
  }

  @Test
  public void noPulseOrGainZeroIsSilent() {
    byte[] noPulse = Page.TONE.clone();
    noPulse[10] = (byte) 0xff; // block 3's offset becomes 15
    byte[] noGain = Page.TONE.clone();
    // Byte 1 holds subband 1's gain code, 208 in TONE; code 0 sets the gain to 0, so the pulse is
    // skipped.
    noGain[1] = 0;
    assertArrayEquals(silence(), decode(new Layout(), noPulse));
    assertArrayEquals(silence(), decode(new Layout(), noGain));
  }

  @Test
  public void pulseCarriesIntoTheNextFrame() {
    Layout layout = new Layout();
    decode(layout, Page.TONE);
    assertFalse(Arrays.equals(silence(), decode(layout, new byte[18])));
    // By the third frame nothing is left to overlap, since the zero frame's own second half is
    // zero.
    assertArrayEquals(silence(), decode(layout, new byte[18]));
  }
}
