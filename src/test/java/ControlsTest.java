/*
 * Loads a new applet for each test, drives it through the calls the page makes, and judges it by
 * how far the device file grows past base. Streams repeat Page.TONE, and each 18-byte frame plays
 * as 240 u-law bytes at 8,000 a second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ControlsTest {
  /**
   * 66 frames make 15,840 bytes, just under two seconds, which the time text shows as 00:02.
   */
  static final int FRAMES = 66, BYTES = FRAMES * 240;

  VPlayer applet;
  /**
   * The device file is appended to across tests, so every count is taken from what it held when
   * the applet loaded.
   */
  long base;

  @Before
  public void load() throws Exception {
    applet = Page.load();
    base = Page.played();
  }

  @After
  public void leave() {
    applet.stop();
  }

  // starts a two-second stream and waits for the device to play
  private String play(String name) throws Exception {
    String url = Page.stream(name, FRAMES, Page.TONE);
    applet.PLAYBACK(url);
    Page.waitFor(() -> Page.played() > base);
    return url;
  }

  private void mouse(int id, int x) {
    // A one-click event at x on the slider's centre line, dispatched to the applet as if it came
    // from the window.
    applet.dispatchEvent(new MouseEvent(applet, id, 0, 0, x, applet.slider.centerY, 1, false));
  }

  @Test
  public void pauseHoldsThenGoesOn() throws Exception {
    play("pause.vox");
    applet.PAUSE();
    Page.held();
    // The second pause resumes play, so the whole stream still plays exactly once: base plus
    // BYTES.
    applet.PAUSE();
    Page.expectPlayed(base + BYTES);
  }

  @Test
  public void stopRewindsAndPlaysFromTheStart() throws Exception {
    String url = play("stop.vox");
    Page.clear();
    applet.STOP_PLAY();
    assertEquals(applet.sliderLeft, applet.slider.getPos());
    assertTrue(Page.told().contains("00:00 / 00:02"));
    // Waits until the stop is taken up and the device has played what was already on its way, so
    // the next count starts from a still device.
    Page.waitFor(() -> !applet.stream.stopRequested);
    Thread.sleep(300);
    long stopped = Page.played();
    applet.PLAYBACK(url);
    Page.expectPlayed(stopped + BYTES);
  }

  @Test
  public void openStopsAndChoosesAnother() throws Exception {
    play("first.vox");
    String other = Page.stream("other.vox", 20, Page.TONE);
    applet.OPEN(other);
    // The other stream's 20 frames, 4,800 bytes, must follow what had played when open silenced
    // the first stream.
    long held = Page.held();
    applet.PLAYBACK(other);
    Page.expectPlayed(held + 20 * 240);
  }

  @Test
  public void sliderSeeks() throws Exception {
    play("slider.vox");
    int half = applet.sliderLeft + applet.sliderWidth / 2;
    Page.clear();
    mouse(MouseEvent.MOUSE_PRESSED, applet.sliderLeft + 10);
    mouse(MouseEvent.MOUSE_DRAGGED, half);
    assertEquals(half, applet.slider.getPos());
    assertTrue(Page.told().contains("00:01 / 00:02"));
    Page.waitFor(() -> !applet.stream.stopRequested);
    Thread.sleep(300);
    long held = Page.played();
    mouse(MouseEvent.MOUSE_RELEASED, half);
    // Releasing at the middle plays only the second half of the stream, 7,920 bytes.
    Page.expectPlayed(held + BYTES / 2);
  }

  @Test
  public void setPositionSeeks() throws Exception {
    play("position.vox");
    Page.clear();
    long before = Page.played();
    applet.setPosition(50);
    assertEquals(applet.sliderLeft + applet.sliderWidth / 2, applet.slider.getPos());
    assertTrue(Page.told().contains("00:01 / 00:02"));
    Page.waitFor(() -> !applet.play);
    Thread.sleep(300);
    // the second half, after what was on its way when the page called
    long after = Page.played() - before;
    // The 1,200-byte margin is five frames of 240 bytes.
    assertTrue("" + after, after >= BYTES / 2 && after <= BYTES / 2 + 1200);
  }

  @Test
  public void volumeZeroIsSilent() throws Exception {
    applet.setVolume(0);
    applet.PLAYBACK(Page.stream("quiet.vox", 20, Page.TONE));
    Page.expectPlayed(base + 20 * 240);
    applet.setVolume(100);
    byte[] all = Files.readAllBytes(Page.device.toPath());
    // Volume 0 makes every pcm value 0, and ulaw(0) is 0xFF: magnitude 0x84, exponent 0, mantissa
    // 0, then every bit inverted.
    for (int i = (int) base; i < all.length; i++)
      assertEquals((byte) 0xFF, all[i]);
  }

  @Test
  public void loadingAnswersWhatIsDownloaded() throws Exception {
    assertEquals(0.0, applet.getLoading(), 0.0);
    play("loading.vox");
    Page.waitFor(() -> applet.stream.streamBuffer.eof);
    assertEquals(1.0, applet.getLoading(), 1e-6);
  }

  @Test
  public void timeText() throws Exception {
    Page.clear();
    // The arguments read as hours, minutes and seconds of the position, then of the length. With
    // totalDuration at 7,200 the text carries hours as well.
    applet.sendTimeToPage(0, 5, 20, 0, 10, 0);
    applet.totalDuration = 7200;
    applet.sendTimeToPage(1, 5, 20, 2, 0, 0);
    assertEquals("05:20 / 10:00\n01:05:20 / 02:00:00\n", Page.told());
  }

  @Test
  public void badStreamIsReportedThenAGoodOnePlays() throws Exception {
    File absent = new File("target", "absent.vox").getAbsoluteFile();
    applet.PLAYBACK(absent.toURI().toString());
    // the page's report: the hidden prefix, '.', then the error
    assertTrue(Page.told().contains("." + absent.getPath() + " (No such file"));
    assertFalse(applet.play);
    applet.PLAYBACK(Page.stream("good.vox", 20, Page.TONE));
    Page.expectPlayed(base + 20 * 240);
  }

  @Test
  public void leavingThePageEndsPlayback() throws Exception {
    String path = new File(new URI(play("leave.vox"))).getCanonicalPath();
    Thread thread = applet.playerThread;
    applet.stop();
    assertTrue(Page.held() - base < BYTES);
    thread.join(1000);
    assertFalse(thread.isAlive()); // the applet's own thread has ended
    for (File fd : new File("/proc/self/fd").listFiles()) // and the stream's file is closed
      assertFalse(fd.getCanonicalPath().equals(path));
  }
}
