/*
 * Stand-in for the browser page that holds the applet. It shows a VPlayer in a window at a
 * fixed size, hands it its parameters (name=value arguments) and the page's variables
 * (window.name=value arguments), then init() and start(). Each line on standard input calls
 * the applet's public method of that name, with the rest of the line as its argument (a whole
 * number for an int parameter), and prints what it returns. At the end of input it leaves the
 * page: stop(), destroy(), exit.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import netscape.javascript.JSObject;

public class PageViewer implements AppletStub {
  static final int WIDTH = 300, HEIGHT = 30;

  private final Map<String, String> parameters = new HashMap<>();
  private final URL base;

  private PageViewer() throws Exception {
    base = new File("").getAbsoluteFile().toURI().toURL();
  }

  public static void main(String[] args) throws Exception {
    VPlayer applet = show(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      try {
        Object result = call(applet, line.trim());
        if (result != null)
          System.out.println(result instanceof Object[] ? Arrays.deepToString((Object[]) result) : result);
      } catch (InvocationTargetException e) {
        e.getCause().printStackTrace();
      } catch (Exception e) {
        System.err.println(e);
      }
    }
    applet.stop();
    applet.destroy();
    System.exit(0);
  }

  static VPlayer show(String... args) throws Exception {
    PageViewer page = new PageViewer();
    VPlayer applet = new VPlayer();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (arg.startsWith("window."))
        JSObject.getWindow(applet).setMember(arg.substring(7, eq), arg.substring(eq + 1));
      else
        page.parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
    }
    applet.setStub(page);
    applet.setPreferredSize(new Dimension(WIDTH, HEIGHT));
    Frame frame = new Frame("VPlayer");
    frame.add(applet);
    frame.pack();
    applet.init();
    frame.setVisible(true);
    applet.start();
    return applet;
  }

  static Object call(VPlayer applet, String line) throws Exception {
    String[] words = line.split(" ", 2);
    String arg = words.length > 1 ? words[1] : null;
    for (Method method : VPlayer.class.getMethods()) {
      if (!method.getName().equals(words[0]) || method.getParameterCount() > 1)
        continue;
      if (method.getParameterCount() == 0)
        return method.invoke(applet);
      return method.invoke(applet, method.getParameterTypes()[0] == int.class ? Integer.valueOf(arg) : arg);
    }
    throw new NoSuchMethodException(words[0]);
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return base;
  }

  public URL getCodeBase() {
    return base;
  }

  public String getParameter(String name) {
    return parameters.get(name);
  }

  public AppletContext getAppletContext() {
    return null;
  }

  public void appletResize(int width, int height) {
  }
}
