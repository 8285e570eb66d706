/*
 * Starts the real sketch through PApplet.runSketch with capture.dir pointed at a temporary folder
 * of one-frame PNG cameras, then steers it only through posted key and mouse events and checks its
 * fields and screen pixels. Each event helper waits two frames so the sketch's draw loop handles
 * the event before the next step. post(), registered once the sketch has drawn three frames, runs
 * after every draw() and is where the screenshots and lrpx0 samples are taken. exitActual is
 * overridden so the sketch's exit only sets a flag, and stop() waits on that flag after each test.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.video.Capture;

/**
 * Drives the sketch as main() starts it, with key and mouse events posted to its own handlers and
 * cameras made of frames written here.
 */
public class TiteresTest {
  /**
   * The colour of the boxes drawn into camera frames; play() turns it into the hue picked for
   * player 1.
   */
  static final Color BLUE = new Color(48, 80, 208);
  static final int MAGENTA = 0xffff00ff, GREEN = 0xff2e6b2e;   //> personajes y arboles

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  Titeres_en_Pantalla_1_7_2 s;
  /**
   * exited is set by the overridden exitActual and want asks post() for a screenshot; both are
   * written and read across the test thread and the sketch's animation thread, hence volatile.
   */
  volatile boolean exited, want;
  volatile PImage shot;
  volatile List<Float> xs;           //> lrpx0 tras cada draw()

  // One camera folder with one w x h frame: dark gray with blue boxes, four numbers each.
  File cam(String name, int w, int h, int... b) throws Exception {
    File d = new File(tmp.getRoot(), name);
    d.mkdirs();
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.DARK_GRAY);
    g.fillRect(0, 0, w, h);
    g.setColor(BLUE);
    // Each group of four numbers is x, y, width and height for fillRect, so b must hold a multiple
    // of four values.
    for (int i = 0; i < b.length; i += 4) g.fillRect(b[i], b[i+1], b[i+2], b[i+3]);
    ImageIO.write(img, "png", new File(d, "f0.png"));
    // Returns the root, not the camera folder, because capture.dir must name the folder holding
    // every camera; several cam() calls therefore build several cameras under one root.
    return tmp.getRoot();
  }

  void start(File cams) {
    // Read by Capture.dir(), so it must be set before the sketch opens its camera.
    System.setProperty("capture.dir", cams.getPath());
    s = new Titeres_en_Pantalla_1_7_2() {
      public void exitActual() {
        exited = true;
      }
    };
    PApplet.runSketch(new String[] { "--present", "--window-color=#000000", "--hide-stop", "Titeres_en_Pantalla_1_7_2" }, s);
    // Waits past the first frames so setup() has run before the test reads the sketch's fields or
    // registers post().
    until(() -> s.frameCount > 2);
    // Processing calls this object's post() after each draw().
    s.registerMethod("post", this);
  }

  @After
  public void stop() {
    // The sketch may already have ended itself, as in clickOnExitIconEnds; exiting again is
    // skipped then.
    if (s != null && !exited) {
      s.exit();
      until(() -> exited);
    }
    if (s != null) s.getSurface().setVisible(false);
  }

  /**
   * Polls every 10 ms and fails the test after 15 seconds.
   */
  void until(BooleanSupplier ok) {
    long end = System.currentTimeMillis() + 15000;
    while (!ok.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  void frames(int n) {
    // The target is fixed before waiting: with frameCount 10 and n 2 it waits until frame 12.
    int f = s.frameCount + n;
    until(() -> s.frameCount >= f);
  }

  void key(char k, int code) {
    // postEvent queues the event for the sketch's next draw; the two-frame waits keep the press
    // and release in separate draws.
    s.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, k, code));
    frames(2);
    s.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.RELEASE, 0, k, code));
    frames(2);
  }

  void key(char k) {
    // Letter key codes are the upper-case character, so 'i' gives key code 73.
    key(k, Character.toUpperCase(k));
  }

  void click(int x, int y) {
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
    frames(2);
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0, x, y, PApplet.LEFT, 1));
    frames(2);
  }

  // Called by the sketch after each draw(); keeps one picture of the screen when asked.
  public void post() {
    if (xs != null) xs.add(s.lrpx0);
    if (want) {
      // Taken here, after draw() on the sketch's thread, so the copy holds a finished frame.
      shot = s.get();
      want = false;
    }
  }

  // Pixels on screen of about the colour c (tint rounds a step off).
  int count(int c) {
    // Clears the old shot first so the wait below only ends on a picture taken after this call.
    shot = null;
    want = true;
    until(() -> shot != null);
    // The mask drops alpha and the low four bits of each channel, so 0xff00ff and 0xf805f8 both
    // become 0xf000f0 and count as the same colour.
    return (int) Arrays.stream(shot.pixels).filter(p -> (p & 0xf0f0f0) == (c & 0xf0f0f0)).count();
  }

  // Intro, then the selectors screen in play with the blue hue picked for player 1.
  void play() {
    key(' ');
    key('i');
    // HSB hue in 0..1 times 180 gives OpenCV's 8-bit hue scale used by the stub's getH; for (48,
    // 80, 208) blue is the maximum, hue is ((48-80)/160+4)/6 = 0.633, and 0.633 times 180 rounds
    // to 114.
    s.hues[0] = Math.round(Color.RGBtoHSB(BLUE.getRed(), BLUE.getGreen(), BLUE.getBlue(), null)[0] * 180);
    key(' ');
    assertTrue(s.play);
  }

  @Test
  public void introShowsCurtainUntilAClick() throws Exception {
    // One blue box 120 by 80 at (100, 50) in a 320 by 180 frame.
    start(cam("a", 320, 180, 100, 50, 120, 80));
    assertTrue(s.intro);
    assertTrue(s.telon.width > 0 && s.salida.width > 0);
    frames(2);
    assertTrue(s.intro);
    s.video.stop();                  //> una cámara que aún no da su primera imagen
    click(640, 360);
    assertFalse(s.intro);
    assertTrue(s.inicio);
    key('i');
    click(100, 300);                 //> sin imagen el selector se abre igual
    assertFalse(s.selectores[0].close);
    assertNull(s.icrop);
  }

  @Test
  public void cameraChoiceKeepsLast320x180AndSwitches() throws Exception {
    cam("a", 320, 180, 100, 50, 120, 80);
    cam("b", 640, 480, 100, 50, 120, 80);
    start(cam("c", 320, 180, 100, 50, 120, 80));
    // Capture.list sorts folders by name, so index 2 is camera c, the last one of 320 by 180.
    assertEquals(2, s.camnum);
    key(' ');
    assertEquals(320, s.video.width);
    Capture v = s.video;
    key('c');
    // The switch happens inside the sketch's draw, so the test waits for a new Capture object.
    until(() -> s.video != v);
    assertFalse(v.available());      //> la captura anterior se detiene
    Capture v2 = s.video;
    click(256, 216);                 //> "Ver la otra cámara"
    assertEquals(0, s.camnum);
    until(() -> s.video != v2);
    assertFalse(v2.available());
    key('i');
    assertFalse(s.inicio);
    key('i');
    assertTrue(s.inicio);
  }

  @Test
  public void noCameraAt320x180UsesCamera0() throws Exception {
    start(cam("a", 640, 480, 100, 50, 120, 80));
    assertEquals(0, s.camnum);
    assertEquals(0, s.camara.wcount);
    assertEquals(640, s.video.width);
    key(' ');                        //> con camnum 0 la barra no deja la pantalla de cámara
    assertTrue(s.inicio);
  }

  @Test
  public void selectorPicksHueShowsMaskChangesCharacterAndCloses() throws Exception {
    start(cam("a", 320, 180, 100, 50, 120, 80));
    key(' ');
    key('i');
    assertTrue(s.selectores[0].close);
    click(100, 300);
    assertFalse(s.selectores[0].close);
    click(160, 600);                 //> centro de la vista previa de la cámara
    assertEquals(114, s.hues[0], s.tolerancia);   //> dentro de la banda que rastrea el azul
    until(() -> s.outputs[0] != null);
    // (160, 90) lies inside the box, which spans x 100 to 219 and y 50 to 129, so the mask is
    // white there; (20, 20) lies outside and is black.
    assertEquals(0xffffffff, s.outputs[0].get(160, 90));
    assertEquals(0xff000000, s.outputs[0].get(20, 20));
    int n = s.personajes[0].nmbrp;
    click(160, 450);
    assertEquals(n+1, s.personajes[0].nmbrp);   //> uno por clic, aunque se mantenga
    click(288, 180);                 //> foco de la lámpara
    assertTrue(s.selectores[0].close);
  }

  @Test
  public void tuningKeysCycle() throws Exception {
    start(cam("a", 320, 180, 100, 50, 120, 80));
    key('t');
    assertEquals(15, s.tolerancia);
    // Set past the last step so the next press shows the wrap back to 5.
    s.tolerancia = 80;
    key('t');
    assertEquals(5, s.tolerancia);
    key('e');
    assertEquals(4, s.npe);
    s.npe = 10;
    key('e');
    assertEquals(1, s.npe);
    // Each press moves ff to the next value in this list, from its starting value, and wraps back
    // to 0.2.
    for (float f : new float[] { 0.07f, 0.05f, 0.03f, 0.01f, 0.2f }) {
      key('x');
      assertEquals(f, s.ff, 0.001f);
    }
  }

  @Test
  public void playMovesCharacterToTheColourOverTheScenery() throws Exception {
    // A second, 12 by 12 box at (20, 140) gives the sketch two blobs of the picked colour.
    start(cam("a", 320, 180, 100, 50, 120, 80, 20, 140, 12, 12));
    xs = new CopyOnWriteArrayList<Float>();
    play();
    until(() -> xs.stream().filter(x -> x > 0).count() > 2);
    int k = 0;
    while (xs.get(k) == 0) k++;         //> dos manchas: un paso de ff por draw(), no dos
    // If each draw moves lrpx0 a fraction ff of the remaining distance to a fixed target,
    // successive steps shrink by 1-ff: with ff 0.2, steps of 10, 8 and 6.4 give a ratio of 0.8.
    assertEquals(1-s.ff, (xs.get(k+2)-xs.get(k+1)) / (xs.get(k+1)-xs.get(k)), 0.02f);
    xs = null;
    until(() -> Math.abs(s.personajes[0].px - 412) < 16 && Math.abs(s.personajes[0].py - 212) < 16);
    assertTrue(count(MAGENTA) > 20000);
    assertTrue(count(GREEN) > 1000);
    float nx = s.nubesx[0].nx;
    frames(2);
    assertNotEquals(nx, s.nubesx[0].nx, 0);
    key((char) PApplet.CODED, PApplet.UP);
    assertEquals(1080, s.fy);
    key('f');
    assertEquals(1, s.factv);
    key('v');
    assertEquals(0, s.factv);
    key('2');
    assertEquals(2, s.personajes[1].psz);
  }

  @Test
  public void smallOrUnpickedColoursShowNoCharacterAndPanStops() throws Exception {
    // Only a 12 by 12 box this time, the small colour case of the test name.
    start(cam("a", 320, 180, 100, 50, 12, 12));
    play();
    frames(10);
    assertEquals(0, count(MAGENTA));
    assertTrue(s.lrpx0 == 0 && s.lrpx1 == 0 && s.lrpx2 == 0 && s.lrpx3 == 0);
    for (int k : new int[] { PApplet.UP, PApplet.UP, PApplet.DOWN, PApplet.DOWN, PApplet.DOWN,
                             PApplet.LEFT, PApplet.LEFT, PApplet.RIGHT, PApplet.RIGHT, PApplet.RIGHT }) {
      key((char) PApplet.CODED, k);
    }
    assertEquals(-360, s.fy);
    assertEquals(-640, s.fx);
  }

  @Test
  public void rSavesFramesUntilPressedAgain() throws Exception {
    start(cam("a", 320, 180, 100, 50, 120, 80));
    File out = new File("output");
    // Names already in the relative output folder are kept, so only files this test writes are
    // deleted at the end.
    List<String> before = Arrays.asList(out.exists() ? out.list() : new String[0]);
    key(' ');
    key('i');
    key('r');
    // list() gives null while the folder does not exist yet.
    until(() -> out.list() != null && out.list().length > before.size());
    key('r');
    assertFalse(s.rec);
    for (File f : out.listFiles()) {
      if (!before.contains(f.getName())) f.delete();
    }
  }

  @Test
  public void clickOnExitIconEnds() throws Exception {
    start(cam("a", 320, 180, 100, 50, 120, 80));
    // Only a press is posted and no frames are awaited; the test waits for the exit flag alone.
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, 1270, 710, PApplet.LEFT, 1));
    until(() -> exited);
  }
}
