/*
 * Stand-in for the web page's window object, which the browser hands to an applet.
 * No browser runs here: each script the applet hands the page is printed on standard
 * output, a line each, and the page's variables are those the viewer (PageViewer) sets.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

public class JSObject {
  private static final Map<String, Object> members = new HashMap<>();

  public static JSObject getWindow(Applet applet) {
    return new JSObject();
  }

  public Object getMember(String name) {
    synchronized (members) {
      return members.get(name);
    }
  }

  public void setMember(String name, Object value) {
    synchronized (members) {
      members.put(name, value);
    }
  }

  public Object eval(String script) {
    System.out.println(script);
    return null;
  }
}
