// A small replacement for OpenCV for Processing (gab.opencv), working on org.openpnp's OpenCV:
// only the members that the sketch calls.
package gab.opencv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;

public class OpenCV {
  static {
    nu.pattern.OpenCV.loadLocally();
  }
  PApplet parent;
  int width, height;
  Mat rgb, gray;     //> imagen a color (RGB) e imagen de trabajo en gris
  boolean hsb;

  /**
   * The constructor in this stub only stores its arguments and allocates no image matrices, so rgb
   * and gray stay null until loadImage runs, unlike the library, whose constructor sets up its
   * working images at once.
   */
  public OpenCV(PApplet parent, int width, int height) {
    this.parent = parent;
    this.width = width;
    this.height = height;
  }

  public void loadImage(PImage img) {
    img.loadPixels();
    byte[] b = new byte[width*height*3];
    for (int i = 0; i < width*height; i++) {
      int c = img.pixels[i];
      b[i*3] = (byte) (c >> 16);
      b[i*3+1] = (byte) (c >> 8);
      b[i*3+2] = (byte) c;
    }
    rgb = new Mat(height, width, CvType.CV_8UC3);
    rgb.put(0, 0, b);
    gray = new Mat();
    Imgproc.cvtColor(rgb, gray, Imgproc.COLOR_RGB2GRAY);
  }

  public void useColor(int mode) {
    hsb = mode == PConstants.HSB;
  }

  //> matiz en la escala de 8 bits de OpenCV, 0..180
  public Mat getH() {
    Mat hsv = new Mat();
    Imgproc.cvtColor(rgb, hsv, Imgproc.COLOR_RGB2HSV);
    Mat h = new Mat();
    Core.extractChannel(hsv, h, 0);
    return h;
  }

  public void setGray(Mat m) {
    gray = m;
  }

  public void inRange(int low, int high) {
    Core.inRange(gray, new Scalar(low), new Scalar(high), gray);
  }

  public void erode() {
    Imgproc.erode(gray, gray, new Mat());
  }

  public PImage getSnapshot() {
    Mat m = hsb ? gray : rgb;
    byte[] b = new byte[width*height*m.channels()];
    m.get(0, 0, b);
    PImage out = parent.createImage(width, height, PConstants.RGB);
    out.loadPixels();
    for (int i = 0; i < width*height; i++) {
      if (hsb) {
        int v = b[i] & 255;
        out.pixels[i] = 0xff000000 | v << 16 | v << 8 | v;
      } else {
        out.pixels[i] = 0xff000000 | (b[i*3] & 255) << 16 | (b[i*3+1] & 255) << 8 | (b[i*3+2] & 255);
      }
    }
    out.updatePixels();
    return out;
  }

  public ArrayList<Contour> findContours(boolean findHoles, boolean sort) {
    List<MatOfPoint> pts = new ArrayList<MatOfPoint>();
    Imgproc.findContours(gray, pts, new Mat(), findHoles ? Imgproc.RETR_LIST : Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
    ArrayList<Contour> out = new ArrayList<Contour>();
    for (MatOfPoint p : pts) {
      out.add(new Contour(p));
    }
    if (sort) {
      out.sort(Comparator.comparingDouble((Contour c) -> -Imgproc.contourArea(c.pts)));
    }
    return out;
  }
}
