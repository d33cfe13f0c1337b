import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

// Loads the applet the way the viewer does, keeps what the page is told (the window object
// prints it) and reads what the audio device has played.
class Page {
  // a frame with one pulse: subband 1 at gain code 208, block 3 at offset 14 (k = 59)
  static final byte[] TONE = {0, (byte) 0xd0, 0, 0, 0, 0, 0, 0,
    (byte) 0xf7, (byte) 0xbd, (byte) 0xcf, 0x7b, (byte) 0xde, (byte) 0xf7, (byte) 0xbd, (byte) 0xef, 0x7b, (byte) 0xde};

  static final File device = new File("target/device.ul");
  private static final ByteArrayOutputStream told = new ByteArrayOutputStream();

  static {
    device.delete();
    System.setProperty("audio.out", device.getPath());
    System.setOut(new PrintStream(told, true));
  }

  static VPlayer load(String... args) throws Exception {
    return PageViewer.show(args);
  }

  static String told() {
    return told.toString();
  }

  static void clear() {
    told.reset();
  }

  static long played() {
    return device.length();
  }

  // a stream file of the frame repeated, as the URL the page gives
  static String stream(String name, int frames, byte[] frame) throws Exception {
    File file = new File("target", name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      for (int i = 0; i < frames; i++)
        out.write(frame);
    }
    return file.getAbsoluteFile().toURI().toString();
  }

  // a local server's URL for the TONE frame repeated, sent a frame a millisecond, with its length
  // or without it; given rest, it holds after 50 frames until rest is released
  static String serve(int frames, boolean length, Semaphore rest) throws Exception {
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (server; Socket socket = server.accept()) {
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        while (!request.readLine().isEmpty());
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\n" + (length ? "Content-Length: " + frames * TONE.length + "\r\n" : "") + "\r\n").getBytes());
        for (int i = 0; i < frames; i++) {
          if (i == 50 && rest != null) rest.acquire();
          out.write(TONE);
          Thread.sleep(1);
        }
      } catch (Exception e) {
      }
    }).start();
    return "http://localhost:" + server.getLocalPort() + "/";
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  // checks that the device plays nothing more, and answers what it has played
  static long held() throws InterruptedException {
    Thread.sleep(300);
    long held = played();
    Thread.sleep(500);
    assertEquals(held, played());
    return held;
  }

  // waits until the device has played this many bytes in all, and then checks that no more come
  static void expectPlayed(long bytes) throws InterruptedException {
    waitFor(() -> played() >= bytes);
    Thread.sleep(300);
    assertEquals(bytes, played());
  }
}
