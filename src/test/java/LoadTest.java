/*
 * Loads the applet with no parameters and checks what it reports to the page, that the slider
 * exists and follows setPosition, and what it answers the host about itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoadTest {
  @Test
  public void missingColourIsReportedAndTheSliderStays() throws Exception {
    Page.clear();
    VPlayer applet = Page.load();
    // the host line, then the report: hidden texts arrive empty
    assertEquals("\n\n", Page.told());
    assertNotNull(applet.slider);
    applet.setPosition(50);
    assertEquals(applet.sliderLeft + applet.sliderWidth / 2, applet.slider.getPos());
  }

  @Test
  public void hostInformationAnswers() throws Exception {
    VPlayer applet = Page.load();
    assertEquals("", applet.getAppletInfo());
    assertEquals(5, applet.getParameterInfo().length);
  }
}
