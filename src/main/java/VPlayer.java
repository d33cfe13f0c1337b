/*
 * Embeds an audio stream player in a web page. Setup comes from AppletConfig, page messages go
 * through the browser window's JavaScript bridge, and a seek slider is drawn with double
 * buffering. Page script calls OPEN, PLAYBACK, PAUSE, STOP_PLAY, setPosition and setVolume, while
 * mouse events on the slider move the knob and restart the StreamPlayer from the chosen point. The
 * play, pause, stop and busy flags decide how these calls behave, and they must change in step
 * with the StreamPlayer's own flags. The stream field holds a player from the first playback until
 * stop(), a new OPEN or a failed start sets it back to null.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import netscape.javascript.JSObject;

public class VPlayer extends Applet
    implements Runnable, MouseListener, MouseMotionListener
{
  final boolean    verbose = false;

  /**
   * Volatile so the loop in run() sees stop() or destroy() clearing it and ends.
   */
  volatile Thread  playerThread;
  JSObject         browserWindow;

  StreamPlayer	   stream;          // background streaming process
  private File     file;
  private FileInputStream fileStream;

                   // display panel dimensions
  private int      viewWidth;
  private int      viewHeight;

                   // track state of the playback
  public boolean   play;
  public boolean   pause;
  public boolean   stop;
  /**
   * Set while a drag is under way, so mouseReleased still handles the release even when busy is
   * true.
   */
  public boolean   sliderDragged;

SliderKnob slider;
int        sliderLeft = 5;
int        sliderTop  = 5;
int        sliderPadding    = 10;
int        sliderWidth;        // adjusted to window size

/**
 * Knob x coordinate in pixels, including the sliderLeft margin; the stream start offset is always
 * position - sliderLeft.
 */
int        position;

int        frameCount;
int        streamLength;

/**
 * Used with sliderWidth to turn the knob's pixel offset into a frame count in updateElapsedTime.
 */
int        trackFrames;
int        totalMinutes, totalSeconds, totalHours; // Duration of track
int        currentMinutes = 0, currentSeconds = 0, currentHours = 0;

double     elapsedTime = 0.0;     // Elapsed running time
double     pixelsPerFrame;
double     totalDuration;

int        bufferedCount;

/**
 * True between beginSeek and endSeek; mouse input, PAUSE and STOP_PLAY do nothing while it is set.
 */
boolean    busy;
String     statusMessage = "";
String     lastMessage = "";

  /**
   * Created only when seeking is enabled; paint draws from it only in that case.
   */
  private Image offscreenImage;
  private Graphics offscreenGraphics;

  public VPlayer(){
    playerThread = null;
		stream       = null;	// background thread instance
  }

  public void init() {
    try {
      // If this throws, browserWindow stays null and every later eval call fails inside its own
      // catch, so page updates are silently lost.
      browserWindow   = JSObject.getWindow(this);
      detectBrowserSupport();
    }
    catch	(Exception ex) { ex.printStackTrace(); }

    new AppletConfig(this);

    if (!AppletConfig.started) {
      AppletConfig.setHTMLParameters();

      // On a failed setup the slider is hidden, so paint draws nothing, and the page gets the
      // failure text.
      if (AppletConfig.failed) {
        AppletConfig.hideSlider = true;
        report(AppletConfig.failedReport);
      }

      if (AppletConfig.hasPlayButton) {
        // The play button is enabled only when a stream parameter was supplied.
        if (!AppletConfig.noStreamParameter) play_enable(true);
      }
      if (AppletConfig.hasPauseButton) pause_enable(false);
      if (AppletConfig.hasStopButton) stop_enable(false);

      // Returning here leaves slider, offscreenImage and the mouse listeners unset, so later code
      // touches them only when enableSeek is true.
      if (!AppletConfig.enableSeek) {
        return; // don't buffer or generate graphics if no seek
      }

      Dimension d = getSize();
      viewWidth        = d.width;
      viewHeight       = d.height;

      // The slider spans the window less the padding, e.g. a 300 px wide applet gives a 290 px
      // slider.
      sliderWidth = viewWidth - sliderPadding;

      slider = new SliderKnob(sliderLeft, sliderTop+5, sliderWidth, AppletConfig.bgColor);

      // Double buffer initialisation
      offscreenImage    = createImage(viewWidth, viewHeight);
      // createImage returns null when the component is not yet displayable; the mouse listeners
      // are then never added.
      if (offscreenImage == null) return; // do not bother initializing these
      offscreenGraphics = offscreenImage.getGraphics();

      // Add mouse listeners
      addMouseListener(this);
      addMouseMotionListener(this);
      repaint(); // make sure that this is drawn
    } else {
      report(AppletConfig.startedReport);
    } // end if
  } // end init()

  // each flag is cleared when the page member matches the given value or cannot be read
  private void detectBrowserSupport() {
  try {
		// Each probe has its own try, so one failed lookup clears only its own flag and the rest
		// still run.
		AppletConfig.hasPlayButton = !browserWindow.getMember(decodeString("")).equals(decodeString(""));
	}	catch	(Exception ex) {
    AppletConfig.hasPlayButton = false;
	}

  try {
		AppletConfig.hasPauseButton = !browserWindow.getMember(decodeString("")).equals(decodeString(""));
	}	catch	(Exception ex) {
    AppletConfig.hasPauseButton = false;
	}

  try {
		AppletConfig.hasStopButton = !browserWindow.getMember(decodeString("")).equals(decodeString(""));
	}	catch	(Exception ex) {
    AppletConfig.hasStopButton = false;
	}

	try {
		AppletConfig.stereo = !browserWindow.getMember(decodeString("")).equals(decodeString(""));
	}	catch	(Exception ex) {
    AppletConfig.stereo = false;
	}

	try {
		AppletConfig.mono = !browserWindow.getMember(decodeString("")).equals(decodeString(""));
	}	catch	(Exception ex) {
    AppletConfig.mono = false;
	}

  try {
		AppletConfig.fixed = !browserWindow.getMember(decodeString("")).equals(decodeString(""));
	}	catch	(Exception ex) {
    AppletConfig.fixed = false;
	}
  }


  public void start() {
    // A second start() while a thread is still registered creates nothing new.
    if (playerThread == null) {
      playerThread = new Thread(this);
			playerThread.setName(decodeString(""));
      playerThread.start();
    }
  }


  public void stop() { // on exiting page
    if (playerThread != null) {
			if (stream != null) {
 				// A paused stream is released from its pause first so it can see the stop flags
 				// set below.
 				if (play && pause) stream.cancelPause();
				play = false;
				pause = false;
				stop = true;

				// The stream is flagged, its buffer closed and its reader aborted before the
				// reference is dropped, so a later PLAYBACK always builds a fresh StreamPlayer.
				stream.stopped = true;
				stream.stopRequested = true;
				try {	// dump existing stream
					if (stream.streamBuffer != null) {
						stream.streamBuffer.close();
						stream.streamBuffer = null;
					}
				} catch (IOException ex) {}

				if (stream.reader != null) {
					stream.reader.abort();
        }
				stream.reader = null;

				stream.running = false;
				stream = null;
			}
			playerThread = null;
    }
  }

  public void destroy() {
    if (playerThread != null) {
      playerThread = null;
    }
  }

  public void run() {
    // The loop only keeps the thread alive; it ends once stop() or destroy() clears playerThread
    // or a newer thread replaces it.
    while (playerThread == Thread.currentThread()) { // until the page is left
      try {
        Thread.sleep(100); // Desired millisecond update interval
      } catch (Exception e) {
      }
    }
  }

  public String getAppletInfo() {
    return decodeString("");
  }

  public String[][] getParameterInfo() {
    // Each row follows the Applet convention of parameter name, type and description.
    String pinfo[][] = {
          {decodeString(""), decodeString(""), decodeString("")},
          {decodeString(""), decodeString(""), decodeString("")},
          {decodeString(""), decodeString(""), decodeString("")},
          {decodeString(""), decodeString(""), decodeString("")},
          {decodeString(""), decodeString(""), decodeString("")}
          };
    return pinfo;
  }

  public void report(String s) {
    try {
      // The text is wrapped between two script fragments and run in the page; errors, including a
      // missing window, are ignored.
      browserWindow.eval(decodeString("") + s + decodeString(""));
    }	catch	(Exception ex) {
    }
  }

  void evalScript(String s) {
    try {
      browserWindow.eval(decodeString("") + s + decodeString(""));
    }	catch	(Exception ex) {
    }
	}

  /**
   * Formats and sends "current / total" time, zero-padding each part: 1 min 5 s of 3 min 42 s
   * gives "01:05 / 03:42". Hours appear only when totalDuration is 3600 seconds or more.
   */
  void sendTimeToPage(int hours,int minutes,int seconds,int totalHours,int totalMinutes,int totalSeconds) {
    String leadingHour = "";
    if (hours < 10) leadingHour = "0";
    String leadingMinute = "";
    if (minutes < 10) leadingMinute = "0";
    String leadingSecond = "";
    if (seconds < 10) leadingSecond = "0";
    String leadingTotalHour = "";
    if (totalHours < 10) leadingTotalHour = "0";
    String leadingTotalMinute = "";
    if (totalMinutes < 10) leadingTotalMinute = "0";
    String leadingTotalSecond = "";
    if (totalSeconds < 10) leadingTotalSecond = "0";

    // Keeps the shown seconds from passing the total within the final minute.
    if (minutes==totalMinutes && seconds > totalSeconds) seconds=totalSeconds;

    String text = (totalDuration>=3600) ?
      leadingHour + hours + ":" + leadingMinute+minutes + ":" + leadingSecond + seconds + " / " +
      leadingTotalHour + totalHours + ":" + leadingTotalMinute + totalMinutes + ":" + leadingTotalSecond + totalSeconds
      : leadingMinute+minutes + ":" + leadingSecond+seconds + " / "+
      leadingTotalMinute + totalMinutes + ":"+ leadingTotalSecond + totalSeconds;
    try {
      browserWindow.eval(decodeString("") + text + decodeString(""));
    } catch (Exception e) {
    }
  }

  /**
   * With seeking, elapsed time is derived from the knob: a 290 px slider, 1000 track frames and
   * the knob at x=150 give (145*1000/290)=500 frames times SECONDS_PER_FRAME. Without seeking, the
   * stored elapsedTime is used as is. Then 3725 s splits into 5 s, 2 min and 1 h.
   */
  void updateElapsedTime() {
    if (AppletConfig.enableSeek) {
      position = slider.getPos();
      // The pixel-times-frames product is integer arithmetic and must fit an int; the division
      // truncates to whole frames before scaling to seconds.
      elapsedTime= ((position-sliderLeft)*trackFrames/sliderWidth)*AppletConfig.SECONDS_PER_FRAME;
    }

    currentSeconds = ((int)elapsedTime)%60;
    currentMinutes = ((int)(elapsedTime/60))%60;
    currentHours   = (int) elapsedTime/3600;

    sendTimeToPage(currentHours, currentMinutes, currentSeconds, totalHours, totalMinutes, totalSeconds);
  }

  /**
   * Synchronized on the applet, as is resumeStream, so knob moves and stream restarts do not
   * interleave.
   */
  synchronized void seekTo(int xpos) {
    slider.moveKnob(xpos);
    repaint();
  }

  synchronized void setIndicatorPosition(int xpos) {
    slider.moveIndicator(xpos);
    repaint();
  }

  /**
   * busy stays true until endSeek; in this class endSeek runs only when starting a stream throws.
   */
  void beginSeek() { // block mouse input on the slider
    busy = true;
    evalScript(AppletConfig.openingStatus);
    repaint();
  }

  void endSeek() {
    busy = false;
    repaint();
  }

  void resetPlayState() {
    play  = false;
    if (AppletConfig.enableSeek) {
      // An ended stream keeps its indicator where playback finished.
      if (stream == null || !stream.ended) {
        setIndicatorPosition(0);	// reset to left hand side
      }
    }
  }

  /**
   * Three cases. With no stream, it starts a new one at the knob offset. If a stream is running
   * and not stopped, it only requests a stop. If it is stopped, it restarts from the knob. A press
   * then a release while playing therefore first stops the stream and then restarts it from the
   * release point.
   */
  private synchronized void resumeStream() {
    if (stream == null) { // completed playback or error has occurred
      position = slider.getPos(); //knob position or final drop point
      slider.restorePos(position); //update the knob and indicator positions
      beginSeek();
      try { // start a new stream
        stream = new StreamPlayer(this, position - sliderLeft, AppletConfig.streamUrl);
      }	catch (Exception ex) { endSeek(); }
      // The new stream starts from its constructor offset, so no flags are set here.
      return;
    }
    if (play) { // player is running
      if (pause) { // unpause the stream
				stream.cancelPause();
				pause = false;
        if(AppletConfig.hasStopButton) stop_enable(true);
			}
    }
    if (!stop) {
      // The first call in a press/release pair ends here; stop=true makes the next call take the
      // restart path.
      stream.stopRequested = true;
      stop = true;
      return;
    }
    play  = true;
    pause = false;
    stop  = false;
		position = slider.getPos(); // knob position or final drop point
    slider.restorePos(position);
    stream.setStartPos(position - sliderLeft);

    if (stream.playing) {
      return;
    }
    stream.started = false;
  }

  /**
   * Ignores null, an unchanged name or URL, and an empty name when a URL prefix is set. With a
   * prefix and no earlier URL, the URL is only stored. Otherwise playback is stopped and the old
   * stream discarded, so PLAYBACK builds a new one for the new URL.
   */
  public void OPEN(String s) {
    if (s == null) {
      return;
    }

    if (AppletConfig.streamName != null && s.equals(AppletConfig.streamName)) {
      return; //do nothing, no change! same filename
    }

    if (AppletConfig.urlPrefix != null) {
      if (s.equals("")) {
        return;
      }
      if (AppletConfig.streamUrl == null) {
        AppletConfig.streamUrl = AppletConfig.urlPrefix + s; //store the current url string
        AppletConfig.streamName = s;
        return;
      } else {
        AppletConfig.streamUrl = AppletConfig.urlPrefix + s; //store the current url string
        AppletConfig.streamName = s;
      }
    } else {
      if (AppletConfig.streamUrl==null) {
        AppletConfig.streamUrl = s; //store the current url string
      } else if (AppletConfig.streamUrl.equals(s)) {
        return;
      } else {
        AppletConfig.streamUrl = s; //overwrite with new
      }
    }

    STOP_PLAY();

    if (stream != null) {
      resetPlayState();
      try {	// dump existing stream
        if (stream.streamBuffer != null) {
          stream.streamBuffer.close();
          stream.streamBuffer = null;
        }
      }	catch (IOException ex) {}

			if (stream.reader != null) {
				stream.reader.abort();
      }
			stream.reader = null;
			stream.running = false;
			stream = null;
    }
    repaint();
  }

  /**
   * Toggles pause; ignored with no stream or while busy. The play button is disabled in both
   * directions, and stop is enabled only while resumed.
   */
  public void PAUSE() {
    if (stream == null || busy) {
      repaint();
      return;
    }

    if (!pause) {
      pause = true;
      stream.setPause();

  		evalScript(AppletConfig.pausedStatus);

			System.out.println(decodeString(""));
      if (AppletConfig.hasPlayButton) play_enable(false);
      if (AppletConfig.hasStopButton) stop_enable(false);
      repaint();
    } else {
      pause = false;
      stream.cancelPause();

		  evalScript(AppletConfig.resumedStatus);

			System.out.println(decodeString(""));
      if (AppletConfig.hasPlayButton) play_enable(false);
      if (AppletConfig.hasStopButton) stop_enable(true);
      repaint();
    }
  }

  public void setVolume(int pos) {
    // Stored in the shared config as given; the range is not checked here.
    AppletConfig.volume = pos;
  }

  public void setPosition(int pos) { // as a click on the slider at pos percent of the track
    // Maps a percentage to a slider x: 50% on a 290 px slider gives 5 + 145 = 150.
    int xpos = sliderLeft + pos * sliderWidth / 100;
    mousePressed(new MouseEvent(this, MouseEvent.MOUSE_PRESSED, 0, 0, xpos, slider.centerY, 1, false));
    while (stream != null && stream.stopRequested) { // the stream takes the stop before the restart
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
      }
    }
    mouseReleased(new MouseEvent(this, MouseEvent.MOUSE_RELEASED, 0, 0, xpos, slider.centerY, 1, false));
  }

  /**
   * The buttons are reset even when there is nothing to stop. The reader is paused rather than
   * aborted, so PLAYBACK can resume it through setPaused(false).
   */
  public void STOP_PLAY() {
    if (AppletConfig.hasPlayButton) play_enable(true); //enable the play button
    if (AppletConfig.hasPauseButton) pause_enable(false); //disable the pause button
    if (AppletConfig.hasStopButton) stop_enable(false); //disable the stop button

    if (stream == null) return;
    if (busy) return;

    stream.waiting = true;
    if (play && pause) stream.cancelPause();

		play = false;
		pause = false;
  	stop = true;

    elapsedTime = 0;
    if (AppletConfig.enableSeek) {
      position = 0;
      // The knob goes to x=0, and the page time resets to zero over the unchanged total.
      seekTo(position);
    }
    sendTimeToPage(0, 0, 0, totalHours, totalMinutes, totalSeconds);

    stream.stopped = true;
    stream.stopRequested = true;
    if (stream!=null && stream.reader!=null && stream.reader.isAlive()) {
      stream.reader.setPaused(true);
    }

		evalScript(AppletConfig.stoppedStatus);

    repaint();
  }

  /**
   * OPEN may discard the current stream, which is why stream is tested again after it.
   */
  public void PLAYBACK(String s) {
    System.out.println(decodeString(""));

    if (stream == null) {
      beginSeek();
    }

    OPEN(s);

    if (AppletConfig.hasPlayButton) play_enable(false);
    if (AppletConfig.hasPauseButton) pause_enable(true);
    if (AppletConfig.hasStopButton) stop_enable(true);

    if (AppletConfig.enableSeek) {
      position = slider.getPos();
      // A knob parked at the right end (5 + 290 = 295 for a 290 px slider) rewinds to the start.
      if (position==sliderLeft+sliderWidth) {
        elapsedTime = 0.0;
        position = sliderLeft;
        slider.restorePos(position);
      }
    }

    play = true;
    pause = false;
    stop = false;

    if (stream == null) {
      beginSeek();
      try {
        if (AppletConfig.enableSeek) {
          stream = new StreamPlayer(this, position - sliderLeft, AppletConfig.streamUrl);
        } else {
          stream = new StreamPlayer(this, 0, AppletConfig.streamUrl);
        }
        // A new stream takes its start offset from the constructor, so the start-position code
        // below is skipped.
        return;
      }	catch (Exception ex) {
 				// On failure everything is rolled back to the stopped state with no stream, and
 				// busy is cleared, so the controls respond again.
 				System.out.println(ex.getLocalizedMessage());
 				endSeek();
 				STOP_PLAY();
 				resetPlayState();
 				play = false;
 				pause = false;
 				stop = true;
 				stream = null;

 				evalScript(AppletConfig.emptyText);
 				return;
      }
		} else {
  		// A reused stream resumes a reader still alive from STOP_PLAY, or otherwise restarts its
  		// buffer.
  		if (stream.reader.isAlive()) {
        stream.reader.setPaused(false);
  		} else {
  		  stream.streamBuffer.restart();
  		}
    }

    if (AppletConfig.enableSeek) {
      stream.setStartPos(position - sliderLeft);
    } else {
      stream.setStartPos(0);
    }

    stream.stopped = false;
		if (!stream.playing) {
    	stream.started = false;
    }
    repaint();
  }

  public float getLoading() {
    if (stream == null || stream.reader == null) return 0.0f;
    // Reader progress is divided by the slider width; without a stream or reader the result is 0.
    return (float) (stream.reader.progress / sliderWidth);
  }

  public void play_enable(boolean playButton) {
    try {
      // Sends the button's enabled state to the page as part of a script; failures are ignored.
      browserWindow.eval(decodeString("") + playButton + decodeString(""));
    } catch (Exception e) {
    }
  }

	public void pause_enable(boolean pauseButton) {
		try {
			browserWindow.eval(decodeString("") + pauseButton + decodeString(""));
		} catch (Exception e) {
		}
	}

  public void stop_enable(boolean stopButton) {
		try {
      browserWindow.eval(decodeString("") + stopButton + decodeString(""));
    } catch (Exception e) {
    }
  }

 // check to see if the file exists
  boolean fileExists(String fileName) {
    file = new File(fileName);
    return file.exists();
  }

  // report the number of bytes held in the local file fileName
  long fileLength(String fileName) {
    file = new File(fileName);
    return file.length();
  }

  public void update(Graphics g) {
    // Skips AWT's default background clear before painting, because the offscreen image already
    // covers the whole area.
    paint(g);
  }

  public void paint(Graphics g) {
    if (AppletConfig.hideSlider) {
      return; // no slider to update, so nothing to draw
    }
    if (AppletConfig.enableSeek) {
      drawOffscreen();
      g.drawImage(offscreenImage, 0, 0, this);
    } // end if
  }

  /**
   * Requires the offscreen buffer, so it may only run when enableSeek is true and createImage
   * succeeded.
   */
  private void drawOffscreen() {
    offscreenGraphics.setColor(AppletConfig.bgColor);
    offscreenGraphics.fillRect(0, 0, viewWidth, viewHeight);

    //draw the slider now
    slider.paint(offscreenGraphics);
  }

  //mouse events
  public void mouseEntered(MouseEvent evt) {
		repaint();
 	}

 	public void mouseExited(MouseEvent evt) {
		repaint();
 	}

 	public void mouseClicked(MouseEvent evt) {
		repaint();
 	}

	public void mouseMoved(MouseEvent evt) {
    int xpos = evt.getX();
 		int ypos = evt.getY();
 		// Hover feedback is ignored while a stream is opening.
 		if (!busy) {
      slider.reportMouseMove(xpos, ypos);
      repaint();
    }
 	}

 	public void mouseDragged(MouseEvent evt) { //set the knob position here
    int xpos = evt.getX();
    int ypos = evt.getY();
    if (!busy) {
      slider.reportMouseDrag(xpos, ypos);
      sliderDragged = true;
      // Elapsed time is recomputed during a drag only once streamLength is non-zero.
      if (streamLength != 0) updateElapsedTime();
      repaint();
    }
 	}

 	public void mousePressed(MouseEvent evt) {
    int xpos = evt.getX();
 		int ypos = evt.getY();
 		if (!busy) {
      // The stream is told to wait before the knob moves and a restart is requested.
      if (stream != null) stream.waiting = true;
      slider.reportMouseDown(xpos, ypos);
      updateElapsedTime();

			if (play) resumeStream();	// move stream to current position (or resume existing stream)
			repaint();
    }
 	}

 	// check for a mouse release
	public void mouseReleased(MouseEvent evt) {
    int xpos = evt.getX();
		int ypos = evt.getY();

		// A release is handled even while busy if a drag was in progress, so the slider is never
		// left in a dragged state.
		if (!busy || sliderDragged) {
      slider.reportMouseUp(xpos, ypos);
      sliderDragged = false;
      updateElapsedTime();

			if (play) resumeStream();	// restart the stream from new release point
			repaint();
    }
	}

  // decodes the obfuscated string constants
	private static String decodeString(String s) {
		char ac[] = s.toCharArray();
    int length = ac.length;
    if (length == 0) return s;
    int i = 0;
    int j;

		do {
			switch (i % 5) {
			case 0:
				j = 48;
				break;

			case 1:
				j = 49;
				break;

			case 2:
				j = 28;
				break;

			case 3:
				j = 108;
				break;

			default:
				j = 94;
				break;
			}
			ac[i] = (char)(j ^ ac[i]);
			i++;
		} while (i < length);
		return new String(ac);
	} // end decodeString()

} // end class VPlayer
