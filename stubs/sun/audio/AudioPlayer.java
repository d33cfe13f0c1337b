/*
 * Stand-in for the audio device, which the JDK no longer has.
 * It plays each stream it is started on at the device's rate, 8,000 bytes of 8 kHz u-law a
 * second, until the stream ends, fails or is stopped, and appends what it plays to the file
 * that the system property audio.out names; without the property it plays to nowhere.
 */
package sun.audio;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AudioPlayer {
  public static final AudioPlayer player = new AudioPlayer();

  private static final int RATE = 8000, CHUNK = 400;

  private final Set<InputStream> playing = Collections.synchronizedSet(new HashSet<>());

  public void start(InputStream in) {
    playing.add(in);
    Thread device = new Thread(() -> play(in), "audio device");
    device.setDaemon(true);
    device.start();
  }

  public void stop(InputStream in) {
    playing.remove(in);
  }

  private void play(InputStream in) {
    String file = System.getProperty("audio.out");
    byte[] chunk = new byte[CHUNK];
    long due = System.currentTimeMillis();
    try (OutputStream out = file == null ? OutputStream.nullOutputStream() : new FileOutputStream(file, true)) {
      int n;
      while (playing.contains(in) && (n = in.read(chunk)) > 0) {
        out.write(chunk, 0, n);
        // a stream that falls behind starts its clock again
        due = Math.max(due, System.currentTimeMillis()) + 1000L * n / RATE;
        Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
      }
    } catch (Exception e) {
      // a stream that fails ends its play
    }
    playing.remove(in);
  }
}
