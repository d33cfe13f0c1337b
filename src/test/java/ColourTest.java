/*
 * Loads the applet with c0c0c0 as its only parameter, paints it into an image of the viewer's size
 * and reads column 100 around the slider's centre line.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ColourTest {
  @Test
  public void paintDrawsTheTrackOverTheColour() throws Exception {
    VPlayer applet = Page.load("=c0c0c0");
    assertEquals("\n", Page.told()); // nothing reported
    BufferedImage image = new BufferedImage(PageViewer.WIDTH, PageViewer.HEIGHT, BufferedImage.TYPE_INT_RGB);
    applet.paint(image.getGraphics());
    int y = applet.slider.centerY;
    assertEquals(new Color(0xc0c0c0), new Color(image.getRGB(100, y + 10)));
    // The line just above the centre is dark grey and the line just below it is light grey.
    assertEquals(new Color(144, 144, 144), new Color(image.getRGB(100, y - 1)));
    assertEquals(new Color(0xc0c0c0), new Color(image.getRGB(100, y)));
    assertEquals(new Color(240, 240, 240), new Color(image.getRGB(100, y + 1)));
  }
}
