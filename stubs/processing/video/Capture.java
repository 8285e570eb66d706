// Stand-in for a webcam (processing.video.Capture): these machines have no camera, so each
// folder under capture.dir (default stubs/cameras) is one camera that plays its images in name
// order, looping. Only the members that the sketch calls.
package processing.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {
  BufferedImage[] frames;             //> se leen una vez, al abrir la cámara
  int nfr;
  boolean on;

  public Capture(PApplet parent, String cam) {
    this.parent = parent;
    //> la entrada empieza con name=<carpeta>,
    File[] fr = frames(new File(dir(), cam.substring(5, cam.indexOf(','))));
    frames = new BufferedImage[fr.length];
    for (int i = 0; i < fr.length; i++) {
      frames[i] = img(fr[i]);
    }
    init(frames[0].getWidth(), frames[0].getHeight(), RGB);
  }

  static public String[] list() {
    File[] cams = dir().listFiles(File::isDirectory);
    Arrays.sort(cams);
    String[] out = new String[cams.length];
    for (int i = 0; i < cams.length; i++) {
      BufferedImage f0 = img(frames(cams[i])[0]);
      out[i] = "name="+cams[i].getName()+",size="+f0.getWidth()+"x"+f0.getHeight()+",fps=30";
    }
    return out;
  }

  public void start() {
    on = true;
  }

  public void stop() {
    on = false;
  }

  public boolean available() {
    return on;
  }

  public void read() {
    loadPixels();
    frames[nfr].getRGB(0, 0, width, height, pixels, 0, width);
    nfr = (nfr+1) % frames.length;
    updatePixels();
  }

  static File dir() {
    return new File(System.getProperty("capture.dir", "stubs/cameras"));
  }

  static File[] frames(File cam) {
    File[] fr = cam.listFiles(File::isFile);
    Arrays.sort(fr);
    return fr;
  }

  static BufferedImage img(File f) {
    try {
      return ImageIO.read(f);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
