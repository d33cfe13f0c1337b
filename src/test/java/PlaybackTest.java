import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
    applet.PLAYBACK(Page.stream("long.vox", 25 * 33, Page.TONE));
    Page.waitFor(() -> applet.stream.streamBuffer.eof); // the download has ended
    assertEquals(1.0, applet.getLoading(), 1e-6);
    assertTrue(Page.told().contains("00:00 / 00:20"));
  }

  @Test
  public void streamOfUnknownLengthPlaysAndSeeksPastItsEnd() throws Exception {
    applet = Page.load();
    long base = Page.played();
    Semaphore rest = new Semaphore(0);
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> { // answers with no length: 50 frames, then the rest when let
      try (server; Socket socket = server.accept()) {
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        while (!request.readLine().isEmpty());
        OutputStream out = socket.getOutputStream();
        out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
        for (int i = 0; i < 66; i++) {
          if (i == 50) rest.acquire();
          out.write(Page.TONE);
        }
      } catch (Exception e) {
      }
    }).start();
    applet.PLAYBACK("http://localhost:" + server.getLocalPort() + "/");
    Page.waitFor(() -> Page.played() > base);
    applet.setPosition(50); // ten of the twenty seconds the slider shows: past the stream
    Thread.sleep(300);
    rest.release();
    Page.waitFor(() -> !applet.play); // the download ends short of it, and playback stops
  }
}
