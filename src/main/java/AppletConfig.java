/*
 * Holds the player's settings as static state shared across the program: stream constants, status
 * texts, playback flags and values read from the applet's HTML parameters. The constructor must
 * run first, because it stores the VPlayer in the static player field that setHTMLParameters then
 * queries through getParameter and getCodeBase. setHTMLParameters turns a hex background color
 * into a Color with parseColor and sets the URL, seek and permission values.
 */
import java.awt.Color;
import java.net.URL;

class AppletConfig 
{
  final static String[] PARAM_NAMES = { unscramble(""),
					       unscramble(""), 
					       unscramble(""),
					       null
                                             };

  final static boolean DEBUG = true, VERBOSE = true;

  static int BUFFER_SECONDS = 20;

  static Color bgColor = null;

  static boolean started, noStreamParameter, failed, useProxy, hideSlider, loop;

  static String hostName,codeBasePath;

  static String basePath = unscramble("");

  /**
   * Equals 90112 bytes (11 × 8 × 1024).
   */
  static int bufferBytes = 11*8*1024;

  static String fullPath, audioUrl, streamUrl, urlPrefix, streamName;

  static int volume = 100, counter;

  static boolean muted = false, pausedFlag = false, enableSeek = true, hasPlayButton = true,
    hasPauseButton = true, hasStopButton = true, stereo, mono , fixed;

  static boolean allowUnsafe = false;

  static double balance;

  final static int MODE_STEREO =  1;

  static String openingStatus =   unscramble(""), artistKey=unscramble(""), 
    waitingStatus =unscramble(""), pausedStatus=unscramble(""), stoppedStatus=unscramble(""), 
    resumedStatus=unscramble(""), emptyText="", nameKey = unscramble(""),  playingStatus=
    unscramble(""), startedReport=unscramble(""), failedReport=unscramble(""), captionText=unscramble(""), footerText=unscramble("");

  static int index;

  /**
   * Reciprocal of FRAMES_PER_SECOND: 1/33 ≈ 0.0303 seconds per frame.
   */
  static final double SECONDS_PER_FRAME = 0.030303030303030304;

  final static int FRAMES_PER_SECOND = 33;

  static int pos = 0;

  static int length;

  final static int MODE_JOINT = 2;

  final static int MODE_MONO =  3;

  /**
   * RingBufferStream.skipTo rounds its read position down to a multiple of this size.
   */
  final static int FRAME_SIZE =18;

  static VPlayer player;

  static boolean ready = true;

  static boolean initialized = false;

  AppletConfig(VPlayer p){
    AppletConfig.player = p;
    String host = p.getDocumentBase().getHost();
    System.out.println(host);
    started = false;
  }

  public static void setHTMLParameters()
  {
    urlPrefix = player.getParameter(unscramble(""));
    streamName = player.getParameter(unscramble(""));
    streamUrl = player.getParameter(unscramble(""));
    
    String str;
    // noStreamParameter is set only when neither urlPrefix nor streamUrl was supplied, and whether
    // urlPrefix exists decides which parameter feeds allowUnsafe.
    if (urlPrefix == null) {
      if (streamUrl == null)
	noStreamParameter = true;
      str = player.getParameter(unscramble(""));
    } else {
      str = player.getParameter(unscramble(""));
    }
    // A missing parameter counts as false; otherwise the match ignores case.
    allowUnsafe = str == null ? false : str.equalsIgnoreCase(unscramble(""));
    
    String str1;
    // Without this parameter, failed is set and bgColor, enableSeek and fullPath keep their
    // earlier values.
    if ((str1 = 
      player.getParameter(unscramble(""))) != null) {
      bgColor = parseColor(str1);
      if ((str1 = player.getParameter(unscramble(""))) == null) {
	enableSeek = true;
      } else {
	// The two checks are independent, so a value matching neither leaves enableSeek as it was,
	// initially true.
	if (str1.equalsIgnoreCase(unscramble("")))
	  enableSeek = true;
	if (str1.equalsIgnoreCase(unscramble("")))
	  enableSeek = false;
      }
      URL url = player.getCodeBase();
      // Concatenation uses the URL's string form, so basePath is appended directly to the code
      // base.
      fullPath = url + basePath;
    } else {
      failed = true;
    }
  }
  

  private static Color parseColor(String colorstring) {
    // Keeps the low 24 bits of the hex value: for example, FF8000 gives red 255, green 128, blue
    // 0. Non-hex text makes Integer.valueOf throw NumberFormatException.
    int r = (Integer.valueOf(colorstring,16).intValue() & 0xFF0000) >> 16;
    int g = (Integer.valueOf(colorstring,16).intValue() & 0xFF00) >> 8;
    int b = Integer.valueOf(colorstring,16).intValue() & 0xFF;
    return new Color(r, g, b);
  }

  // XOR-decodes an obfuscated string literal
  private static String unscramble(String str) {
    char[] oa = str.toCharArray();
    if (oa.length == 0) return str;
    int r = 0;
    do {
      int key;
      // Keys repeat every five characters, so character r is XORed with the key for r modulo 5.
      switch (r % 5) {
        case 0: key = 46; break;
        case 1: key = 65; break;
        case 2: key = 109; break;
        case 3: key = 69; break;
        default: key = 61; break;
      }
      oa[r] ^= key;
      r++;
    } while (r < oa.length);
    return new String(oa);
  }
}
