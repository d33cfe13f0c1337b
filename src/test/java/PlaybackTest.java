import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;

public class PlaybackTest {
  VPlayer applet;

  @After
  public void leave() {
    applet.stop();
  }

  @Test
  public void playsEveryFrameThenAgain() throws Exception {
    applet = Page.load("window.=1"); // the page has its buttons
    long base = Page.played();
    String url = Page.stream("short.vox", 20, Page.TONE);
    Page.clear();
    applet.PLAYBACK(url);
    Page.expectPlayed(base + 20 * 240);
    // the stop: play button on, pause and stop off, time back at the start
    assertTrue(Page.told(), Page.told().contains("true\nfalse\nfalse\n00:00 / 00:00\n"));
    Page.waitFor(() -> !applet.stream.stopRequested);
    applet.PLAYBACK(url);
    Page.expectPlayed(base + 2 * 20 * 240);
  }

  @Test
  public void longStreamDownloadsTwentySeconds() throws Exception {
    applet = Page.load();
    applet.PLAYBACK(Page.serve(25 * 33, true, null)); // from a server, in short reads
    Page.waitFor(() -> applet.stream.streamBuffer.eof); // the download has ended
    assertEquals(1.0, applet.getLoading(), 1e-6);
    assertTrue(Page.told().contains("00:00 / 00:20"));
  }

  @Test
  public void streamOfUnknownLengthPlaysAndSeeksPastItsEnd() throws Exception {
    applet = Page.load();
    long base = Page.played();
    Semaphore rest = new Semaphore(0);
    applet.PLAYBACK(Page.serve(66, false, rest));
    Page.waitFor(() -> Page.played() > base);
    applet.setPosition(50); // ten of the twenty seconds the slider shows: past the stream
    Thread.sleep(300);
    rest.release();
    Page.waitFor(() -> !applet.play); // the download ends short of it, and playback stops
  }
}
