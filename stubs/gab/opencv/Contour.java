// A small replacement for OpenCV for Processing's Contour (gab.opencv), working on org.openpnp's
// OpenCV: only the member that the sketch calls.
package gab.opencv;

import java.awt.Rectangle;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class Contour {
  MatOfPoint pts;

  Contour(MatOfPoint pts) {
    this.pts = pts;
  }

  public Rectangle getBoundingBox() {
    Rect r = Imgproc.boundingRect(pts);
    return new Rectangle(r.x, r.y, r.width, r.height);
  }
}
