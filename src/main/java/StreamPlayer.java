/*
 * Opens the track URL, sizes the track from the content length (capped at BUFFER_SECONDS of
 * frames) and creates the stream buffer, then starts a control thread that polls every 10 ms. That
 * thread calls startPlay whenever started is false and stopPlay when stopRequested is set.
 * startPlay starts or waits for a ReaderThread filling streamBuffer, skips it to the frame under
 * startPos, and starts a PlaybackThread copying into a fresh playBuffer. Once playBuffer is full
 * or at EOF, it hands playBuffer to AudioPlayer through PrivilegedStart. stopPlay tears down only
 * the playback side, leaving the reader and streamBuffer in place; clearing running ends the
 * control loop and closes the input stream.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;

import sun.audio.AudioPlayer;

class StreamPlayer implements Runnable{
  final int frameSize = AppletConfig.FRAME_SIZE;
  public final boolean DEBUG = false; 
  public final int DONE = 1; 
  public static int guard;
  RingBufferStream playBuffer;
  private URL url; 
  private URLConnection connection; 
  InputStream inputStream;
  String logPrefix;
  volatile boolean running; 
  boolean playing; 
  volatile boolean started; 
  volatile boolean stopRequested;
  volatile boolean stopped;
  VPlayer player; 
  PlaybackThread writer; 
  boolean ended; 
  boolean waiting; 
  int startPos; 
  long startOffset;
  long skipped;
  Thread thread; 
  ReaderThread reader; 
  RingBufferStream streamBuffer; 
  private String urlString; 
  /**
   * startPlay waits for the play buffer to hold this many bytes, 440 frames, before audio starts.
   */
  private final int bufferSize = frameSize * 440; // 7920

  /**
   * Failures to parse the URL or to connect are reported to the player and rethrown, so no control
   * thread is started.
   */
  public StreamPlayer(VPlayer player, int startPos, String urlString) throws MalformedURLException, IOException {
    logPrefix = decodeString("");
    this.player = player; // reference to player/applet
    this.startPos = startPos; // where on waveform we start playing
    this.urlString = urlString; // music url

    running = true;
    playing = false; // initially, we don't play
    reader = null; // thread reading data from internet stream
    writer = null; // thread writing data to the play buffer
    streamBuffer = null;
    playBuffer   = null;

    // open a stream to the location path given
    url = null;
    connection = null;
    inputStream = null;
    try {
      player.evalScript(AppletConfig.openingStatus);
      url = new URL(urlString);
    } catch(MalformedURLException e) {
      player.report(logPrefix + '.' + e.getLocalizedMessage());
      System.err.println(decodeString(""));
      throw e;
    }
    try {
      connection  = url.openConnection();
      inputStream = connection.getInputStream();
      player.endSeek();
      player.streamLength  = connection.getContentLength();  // get length of content
      player.trackFrames   = player.streamLength / frameSize;
      // Example: an unknown length of -1 gives trackFrames -1 / frameSize = 0, so only the
      // streamLength test catches it and both values become the cap.
      if (player.trackFrames > AppletConfig.BUFFER_SECONDS*AppletConfig.FRAMES_PER_SECOND || player.streamLength < 0) { // an unknown length is -1
        player.trackFrames   = AppletConfig.BUFFER_SECONDS*AppletConfig.FRAMES_PER_SECOND;
        player.streamLength  = frameSize * player.trackFrames;
      }
      player.totalDuration = AppletConfig.SECONDS_PER_FRAME * player.trackFrames;
      // The cast binds before %, so 3725.4 seconds gives 3725 % 60 = 5 seconds, 62 % 60 = 2
      // minutes and 1 hour.
      player.totalSeconds  = (int) player.totalDuration % 60;
      player.totalMinutes  = (int) (player.totalDuration / 60.0D) % 60;
      // Under an hour totalHours is not written, so it keeps whatever value the player already
      // holds.
      if (player.totalDuration >= 3600.0D)
        player.totalHours = (int) (player.totalDuration / 3600.0D);
      player.updateElapsedTime();
      player.pixelsPerFrame = (double) player.sliderWidth / player.trackFrames;
      // The stream buffer is sized to the whole capped stream, which lets skipTo seek backwards as
      // well as forwards.
      streamBuffer = new RingBufferStream(this, this, 1, player.streamLength); 
      streamBuffer.reset();
    } catch(IOException e) {
      player.report(logPrefix + '.' + e.getLocalizedMessage());
      System.err.println(decodeString("") + e.getLocalizedMessage());
      throw e;
    }

    thread = new Thread(this); // control thread that starts and stops playback
    thread.setName(decodeString(""));
    thread.start();
  }

  public void run() {
    while (running) {
      try {
        Thread.sleep(10L);
      } catch(Exception e) { 
      }
      if (!started) {
        started = true;
        if (!playing)
          startPlay();
      }
      // The writer is aborted before stopPlay so it stops copying while its streams are being
      // closed.
      if (stopRequested) {
        if (writer != null)
          writer.abort();
        stopRequested = false;
        stopPlay();
      }
    }
    // Reached only after running is cleared.
    try {
      inputStream.close(); // the player is discarded
    } catch(IOException e) { }
  }

  /**
   * A previous writer and play buffer are always discarded first, so every start begins with an
   * empty play buffer.
   */
  public synchronized void startPlay()
  {
    playing = true;
    if (writer != null) {
      try {
        writer.abort(); 
        if (writer.input != null) {
          writer.input.close();
          writer.input = null;
        }
        if (writer.output != null) {
          writer.output.close();
          writer.output = null;
        }
      } catch(Exception exception) { }
      writer = null;
    }
    if (playBuffer != null) {
      try {
         playBuffer.close();
         playBuffer = null;
      } catch(IOException e) { }
    }
    stopped = false;
    try {
      playBuffer = new RingBufferStream(this, this, 0, bufferSize); 
    } catch(Exception exception) {
      return;
    }
    try {
      playBuffer.reset();
      ended = false;
      // The reader is created once per StreamPlayer; later starts reuse it and, if it is still
      // downloading, wait for its progress to pass startPos, both measured in slider units.
      if (reader == null) {
        reader = new ReaderThread(this, decodeString(""), this, inputStream, streamBuffer);
        reader.start();
      } else if (reader.isAlive()) {
        // wait until the download has passed the start position or ended
        while (startPos >= (int) reader.progress && reader.isAlive() && !stopped) {
          try {
            player.evalScript(AppletConfig.waitingStatus);
            waiting = true;
            Thread.sleep(10L);
          } catch(InterruptedException e) {
          }
        }
      }
      if (stopped) {
        playing = false;
        return;
      }
      // Example: startPos 200 on a 400-pixel slider over 1000 frames gives frame 500, and
      // skipTo(18 × 500 = 9000 bytes) when frames are 18 bytes.
      startOffset = startPos * player.trackFrames / player.sliderWidth;
      skipped = streamBuffer.skipTo(frameSize * startOffset);  
      // writer is always null here because the teardown above cleared it.
      if (writer == null) {
        writer = new PlaybackThread(this, decodeString(""), this, streamBuffer, playBuffer);
        writer.start();
      }
      waiting = false;
      // wait until the play buffer is full or the stream has ended
      while (playBuffer.available < bufferSize && !stopped) {
        if (playBuffer.eof)
          break;
        try {
          Thread.sleep(10L);
        } catch(InterruptedException e) {
        }
      }
      playing = false;
      if (stopped)
        return;
      player.evalScript(AppletConfig.playingStatus);
      AccessController.doPrivileged(new PrivilegedStart(this));
      return;
    } catch(Exception exception) { playing = false; return; }
  }

  /**
   * Stops audio output, aborts the writer and closes its streams and the play buffer; close errors
   * are ignored so teardown carries on.
   */
  public synchronized void stopPlay() {
    stopped = true;
    if(playBuffer != null) {
      try {
        AudioPlayer.player.stop(playBuffer);
      } catch(Exception exception) {
        System.out.println(decodeString(""));
      }
    }
    if(writer != null) {
      if(writer.isAlive())
        writer.abort();
      try {
        if(writer.input != null) {
          writer.input.close();
          writer.input = null;
        }
        if(writer.output != null) {
          writer.output.close();
          writer.output = null;
        }
      }
      catch(Exception exception) { }
      writer = null;
    }
    if(playBuffer != null) {
      try {
        playBuffer.close();
        playBuffer = null;
      } catch(IOException e) { }
    }
    System.gc();
    player.repaint();
  }  
   
  /**
   * Ignored once ended is set or while the play buffer still holds data; ended is cleared again by
   * startPlay.
   */
  public void endOfVoice(String s) {
    if(ended)
      return;
    if(this.playBuffer.available != 0)
      return;
    ended = true;
    writer.abort();
    player.STOP_PLAY();
    player.resetPlayState();
  }

  /**
   * Expects playBuffer to exist, so it must be called between startPlay and stopPlay; held flags
   * stop both buffers as well as the reader.
   */
  public void setPause() {
    if(reader != null) {
      if(reader.isAlive())
          reader.setPaused(true);
      streamBuffer.held = true;
    }
    playBuffer.held = true;
  }

  public void cancelPause() {
    if(reader != null) {
      if(reader.isAlive())
          reader.setPaused(false);
      streamBuffer.held = false;
    }
    playBuffer.held = false;
  }

  /**
   * Takes effect on the next startPlay.
   */
  public void setStartPos(int i) {
    startPos = i;
  }

  /**
   * Each character is XORed with one of five fixed keys chosen by its index modulo 5, so the
   * length never changes and applying it twice returns the input.
   */
  private static String decodeString(String s) {
  int i = 0;
  char[] ac =  s.toCharArray();
  int j = ac.length;
  do 
  {
    if(i >= j) break;  
    char c = ac[i];
    switch(i % 5) {
      case 0:
       ac[i] = (char) (c ^ 'v');
       break;
      case 1:
       ac [i] = (char) (c ^ 6);
       break;

      case 2:
        ac[i] = (char) (c ^ 'V');
        break;

      case 3:
        ac[i] = (char) (c ^ 'G');
        break;

      default:
        ac[i] = (char) (c ^ 'L');
        break;
    }
    i++;
  } while(true);
  return new String(ac);
}
}
