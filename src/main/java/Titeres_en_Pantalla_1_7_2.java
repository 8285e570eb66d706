/*
 * Turns a webcam into a puppet stage: up to four colours picked from the live image are tracked,
 * and a cartoon character is drawn where each colour's largest blob sits, over a panning backdrop
 * of clouds and trees. setup picks a camera through Webcam.go1, then draw runs in phases set by
 * the intro, inicio and play flags: title card, camera choice, colour selection and performance.
 * In the selection view each Selector column writes a picked hue into hues; detectColors
 * thresholds each non-zero hue into a contour list, and displayContoursBoundingBoxes turns the
 * largest contour into a smoothed Personaje position. The inner classes read and write the sketch
 * fields directly, above all fx and fy for panning, hues, colorToChange, camnum and chv.
 */
import gab.opencv.Contour;
import gab.opencv.OpenCV;

import java.awt.Rectangle;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.video.Capture;

public class Titeres_en_Pantalla_1_7_2 extends PApplet {

/**
 * Replaced with a new Capture whenever another camera is chosen; the old one is stopped first.
 */
Capture video;                     
/**
 * Rebuilt each time a new frame is read, sized to that frame.
 */
OpenCV opencv;

/**
 * RGB snapshot of the latest frame; detectColors reloads it before each hue pass so every mask
 * starts from the same image.
 */
PImage src;                       
/**
 * Latest raw frame, shown as the camera preview by Webcam.wshow and by a selected Selector.
 */
PImage icrop;
/**
 * One thresholded mask per colour slot, drawn as previews in the selection view; a slot stays null
 * until its hue is picked.
 */
PImage[] outputs;

/**
 * Contours of each slot's mask, largest first; they start empty so displayContoursBoundingBoxes
 * can run before any colour is picked.
 */
ArrayList<Contour> contours0; 
ArrayList<Contour> contours1; 
ArrayList<Contour> contours2; 
ArrayList<Contour> contours3; 
ArrayList<Contour> contours4; 

float lrpx0 = 0, lrpy0 = 0;    //> coordenadas del rastreo de color(oscilación)
float lrpx1 = 0, lrpy1 = 0;    //> coordenadas del rastreo de color(oscilación)
float lrpx2 = 0, lrpy2 = 0;    //> coordenadas del rastreo de color(oscilación)
float lrpx3 = 0, lrpy3 = 0;    //> coordenadas del rastreo de color(oscilación)
/**
 * Twelve characters are built, but only the first four are moved by tracking, and only slots 0 to
 * 3 of colores are filled.
 */
int np=12;
Personaje [] personajes = new Personaje [np];
Escenario escena; 
Escenografia [] nubesx = new Escenografia [33]; 
Escenografia2 [] arboles = new Escenografia2 [22]; 

Selector [] selectores = new Selector [4];
Webcam camara;

int color0 = color(255, 204, 51);  //orange
int color1 = color(192, 54, 52);   //red
int color2 = color(56, 144, 64);   //green
int color3 = color(73, 98, 144);   //blue
/**
 * Alpha of the exit icon: 255 on the title card, 122 while choosing, 0 during the show.
 */
int sc = 255;                //> visibilidad color 
int[] colores;
/**
 * Number of the selected Selector counted from 1, or -1 when none; it indexes hues and colors
 * after subtracting 1.
 */
int colorToChange=-1;  
int maxColors = 4;
/**
 * Picked hue per slot on OpenCV's 0 to 180 scale; 0 means no colour picked yet, and detectColors
 * skips that slot.
 */
int[] hues; 
int[] colors;

/**
 * bit counts frames since a camera switch was requested; camnum indexes the Capture.list names.
 */
int bit,
    camnum;
int tolerancia = 10;  //> medida tolerancia
int tsz=20;           //>Define el tamaño mínimo de los objetos a segmentar
/**
 * npe is the number of erosion passes per mask, nf the number of backdrop images, factv the
 * backdrop shown.
 */
int npe=3, nf=2, 
    factv=0;


String[] names;

/**
 * intro, inicio and play select the phase in draw; rec saves each performance frame; chv requests
 * a camera switch.
 */
boolean play, rec, chv, inicio, intro;
/**
 * fesc scales video coordinates to the window: a 320 by 180 frame times 4 fills 1280 by 720.
 */
float fesc=4, mtnx1, mtny1;
String[] cameras;

float ff = 0.09f; //> factor de suavizado del rastreo
/**
 * fx and fy are the pan centre shared by the backdrop, clouds and trees; ssz is the exit icon
 * size.
 */
int fx, fy, ssz;
PImage telon, salida;

/**
 * Order matters: the camera list and Webcam.go1 must run before the Capture is built, because go1
 * sets camnum.
 */
public void setup() {
  cameras = Capture.list();
  printArray(cameras);
  camara = new Webcam (); //> controlar camara web
  camara.go1();
  // If no camera matched in go1, camnum keeps its default of 0 and the first listed device is
  // opened.
  video = new Capture(this, cameras[camnum]);
  video.start();
  frameRate(30);
  
  background(0);
  imageMode(CENTER);
  strokeCap(ROUND);
  fx = width/2;
  fy = height/2;
  // At 720 pixels high integer division gives 32, so the exit icon is 32 pixels square.
  ssz = height/22; 
  colores = new int [np];
  colors = new int[maxColors];
  hues = new int[maxColors];
  outputs = new PImage[maxColors];
  names= new String [np];
  
  chv=false;  
  rec=false;  
  play=false;
  inicio=true;
  intro=true;
  
  escena = new Escenario(); 

  for (int i=0; i < (nubesx.length); i = i + 1){
    nubesx [i] = new Escenografia ();
  }
  for (int i=0; i < (arboles.length); i = i + 1){
    arboles [i] = new Escenografia2 ();
  }
  for (int i=0; i < (personajes.length); i = i + 1){
    personajes [i] = new Personaje ();
  }

  colores[0] = color0;
  colores[1] = color1;
  colores[2] = color2;
  colores[3] = color3;

  for (int i=0; i < selectores.length; i ++){
    // Each column is a quarter of the window wide; the number passed is 1-based, matching
    // colorToChange.
    selectores[i] = new Selector (width/4, i+1, colores[i]);
    names[i] = "Titiritero"+(i+1);
  }

  contours0 = new ArrayList<Contour>();
  contours1 = new ArrayList<Contour>();
  contours2 = new ArrayList<Contour>();
  contours3 = new ArrayList<Contour>();
  
  telon = loadImage("telon.png");
  salida = loadImage("salida.png");
  sc = 255;
}

public void draw() {
  background(0);
  
  // The title card stays until any mouse or key press; after it come camera choice, then selection
  // or performance.
  if (intro==true) {
    tint (255);
    image(telon, width/2, height/2, width, height);
    if (mousePressed==true || keyPressed==true) {
      intro=false;
    }
  }else{
    if (inicio==true) {  
      // Draws the camera choice button; clicking it sets camnum and chv, which the block below
      // acts on.
      camara.go2();
      sc = 122;
      if (chv == true){
        println ("camnum="+camnum);
        println ("chv="+chv);
        println (bit);
        // Only the frame with bit at 0 rebuilds the capture; later frames with chv set just count
        // up until releasing 'c' sets bit back to 0.
        if (bit < 1){
          video.stop();
          video = new Capture(this, cameras[camnum]);
          video.start();
        }
        bit++;
      }
      if (video.available()) {
        video.read();
        opencv = new OpenCV(this, video.width, video.height);
        icrop = video;
      }
      camara.wshow();
    }else{
      if (video.available()) { //> Analisis imagen OpenCV 
        video.read();
        opencv = new OpenCV(this, video.width, video.height);
        icrop = video;
        // The frame is loaded once to take an RGB snapshot for detectColors, then switched to HSB
        // so the hue channel can be split out.
        opencv.loadImage(video);
        opencv.useColor(RGB);
        src = opencv.getSnapshot();
        opencv.useColor(HSB);
        detectColors();
      }
      // Selection view: masks in the top third, selector columns below, exit icon half visible.
      if (play==false) {
        for (int i=0; i < outputs.length; i++) {
          if (outputs[i] != null) {
            image(outputs[i], width/4*i+width/8, height/3);
          }
        }
        for (int i=0; i < selectores.length; i ++) {
          selectores[i].show(i, names[i], color(222));
        }
        sc = 122;
      }else{
        // The exit icon is hidden, but its click area in the bottom-right corner stays live.
        sc = 0;
        tint (255, 255);        
        // Backdrop first, then clouds, trees and finally the characters, so characters end up on
        // top.
        escena.open();
        for (int i=0; i < nubesx.length; i ++){
          nubesx[i].run();
        }
        for (int i=0; i < arboles.length; i ++){
          arboles[i].run();
        }
        displayContoursBoundingBoxes(); //> Agrega personajes a la escena  
      }
      if (rec==true) {
          println ("rec "+ rec);
          // Processing replaces #### with the frame count, giving one numbered JPEG per frame
          // while recording.
          saveFrame("output/frames####.jpg");
      }
    }
  }
  tint (255, sc);
  image (salida, width-ssz, height-ssz, ssz, ssz);
  // The click area is twice the icon size, 64 pixels at 720 high, measured from the bottom-right
  // corner.
  if (mousePressed==true && mouseX > width-ssz*2 && mouseY > height-ssz*2) {
    exit();
  }
}

/**
 * Keys 1 to 4 cycle the size of the matching tracked character; r toggles frame saving; c starts a
 * camera switch; space steps through the phases.
 */
public void keyPressed() {
  if (key=='1') {
    personajes[0].wow();
    } else if (key=='2') {
    personajes[1].wow();
    } else if (key=='3') {
    personajes[2].wow();
    } else if (key=='4') {
    personajes[3].wow();
  }
  if (key=='r' || key == 'R') {
    if (rec == true){      
      rec = false;
    }else{
      rec = true;
    }
  }
  if (key=='c' || key == 'C') {
    println (camnum);
    println (chv);
    chv = true;
  }
  if( key == ' '){
    if (intro==true) {
      intro=false;
    }else{
      // Space leaves camera choice only when camnum is above 0; otherwise it falls through and
      // toggles play.
      if (inicio==true && camnum > 0) {
        inicio=false;
      }else{
        if (play==false) {
            play = true;
            println(play);
        }else{
            play = false;
            println(play);
        }
      }
    }
  } 
}

public void keyReleased() {  
  if ( key == 'c' || key == 'C') {
    chv = false; 
    bit = 0;
    println (chv);
  }
  if ( key == 't' || key == 'T') {
      // Tolerance steps 10, 15 and so on up to 80, then wraps to 5.
      if (tolerancia < 80){
        tolerancia += 5;
      }else{
        tolerancia = 5;
      }
      println("tolerancia="+tolerancia);
  }
  if ( key == 'e' || key == 'E') {
      // Erosion count cycles 1 to 10; more passes remove more specks but shrink the blobs.
      if (npe < 10){
        npe ++;
      }else{
        npe = 1;
      }
      println("Erocion x "+npe);
  }
  if ( key == 'x' || key == 'X') {
      // Steps down from 0.09 by 0.02 to 0.01, then wraps to 0.2; lower values smooth more but
      // lag more. The 0.015 bound keeps float rounding from stepping past 0.01 below zero.
      if (ff > 0.015f ){
        ff -= 0.02f;
      }else{
        ff = 0.2f;
      }
    println("ff="+ff);
  } 
  if ( key == 'i' || key == 'I') {
    if (inicio==true) {
      inicio=false;
      } else {
      inicio=true;
    }
    println (inicio); 
  };
  // Any key release clears the selection slot; a still selected Selector sets it again on the next
  // frame.
  colorToChange = -1;
  if (key == CODED) {
      // Each arrow moves the pan centre a whole screen within a bound, so from the start at 360 fy
      // can only be -360, 360 or 1080, showing one tile of the three-by-three backdrop.
      if (keyCode == UP && fy < height + height/3) fy += height; 
      if (keyCode == DOWN && fy > -height/3)fy -= height; 
      if (keyCode == LEFT && fx < width + width/3) fx += width;
      if (keyCode == RIGHT && fx > - width/3) fx -= width; 

  } 
}

/**
 * Slots whose hue is still 0 are skipped and keep their earlier outputs and contours.
 */
public void detectColors() {
  for (int i=0; i < hues.length; i++) {
    if (hues[i] > 0) {
      opencv.loadImage(src);
      opencv.useColor(HSB);
      // The hue channel is copied into the grey image so inRange thresholds on hue only, ignoring
      // saturation and brightness.
      opencv.setGray(opencv.getH().clone());//> Analiza el Hue (matiz)
      // Keeps pixels within tolerancia of the picked hue; for hue 90 and tolerancia 10 that is 80
      // to 100.
      opencv.inRange(hues[i]-tolerancia,hues[i]+tolerancia); //> Usamos tolerancia y colores
      // Each erosion pass trims blob edges and removes small specks, so noise is less likely to
      // become the largest contour.
      for (int e = 0; e < npe; e++){
        opencv.erode();
      } 
      outputs[i] = opencv.getSnapshot(); // save the output to the outputs array
      if (i==0){
        // With the second argument true the contours are sorted by area, largest first, which is
        // why index 0 is the one tracked.
        contours0 = opencv.findContours(true, true);
      }else{
        if (i==1){
          contours1 = opencv.findContours(true, true);
        }else{
          if (i==2){
            contours2 = opencv.findContours(true, true);
          }else{
            if (i==3){
              contours3 = opencv.findContours(true, true);
            }
          }
        } 
      }
    } 
  }
}

/**
 * For slots 0 to 3 takes the largest contour, checks its size, and eases the character's screen
 * position toward its box.
 */
public void displayContoursBoundingBoxes() {
  if (contours0.size() > 0) {
    Contour contour = contours0.get(0);
    Rectangle r = contour.getBoundingBox();
    // Boxes under tsz pixels in either dimension, in video pixels, are ignored, and the character
    // is not drawn that frame.
    if (r.width >= tsz && r.height >= tsz) {
      // lerp moves ff of the way each frame: from 0 toward a box at x 100, the target is 400 and
      // the first step lands at 36.
      lrpx0=lerp(lrpx0, r.x*fesc, ff);
      lrpy0=lerp(lrpy0, r.y*fesc, ff);
      personajes[0].show(lrpx0,lrpy0); 
    }
  }
  if (contours1.size() > 0) {
    Contour contour = contours1.get(0);
    Rectangle r = contour.getBoundingBox();
    if (r.width >= tsz && r.height >= tsz) {
      lrpx1=lerp(lrpx1, r.x*fesc, ff);
      lrpy1=lerp(lrpy1, r.y*fesc, ff);
      personajes[1].show(lrpx1,lrpy1);
    }
  }
  if (contours2.size() > 0) {
    Contour contour = contours2.get(0);
    Rectangle r = contour.getBoundingBox();
    if (r.width >= tsz && r.height >= tsz) {
      lrpx2=lerp(lrpx2, r.x*fesc, ff);
      lrpy2=lerp(lrpy2, r.y*fesc, ff);
      personajes[2].show(lrpx2,lrpy2);
    }
  }
  if (contours3.size() > 0) {
    Contour contour = contours3.get(0);
    Rectangle r = contour.getBoundingBox();
    if (r.width >= tsz && r.height >= tsz) {
      lrpx3=lerp(lrpx3, r.x*fesc, ff);
      lrpy3=lerp(lrpy3, r.y*fesc, ff);
      personajes[3].show(lrpx3,lrpy3);
    }
  }
}


////// Clases
class Escenario {
    PImage [] fondo;
    /**
     * Resets the pan centre to the window centre so the backdrop starts centred.
     */
    Escenario() {
      fondo = new PImage[nf];
      fx = width/2;
      fy = height/2;
      for (int i = 0; i < nf; i++ ) 
      {
      fondo[i] = loadImage("fondo"+i+".jpg"); 
    }
  }
  /**
   * Draws the backdrop at three times the window size around the pan centre, leaving a full screen
   * of it on each side.
   */
  public void open() {
    image(fondo[factv], fx, fy, width*3, height*3);
    // key keeps the last key typed, so after f or v this check repeats every frame and steps until
    // factv reaches an end of the range.
    if (key=='f' && factv < nf-1){ 
      factv++;
      println("Fondoactual: "+factv);
    }
    if(key=='v' && factv > 0){
      factv--;
      println("Foondo actual: "+factv);
    }
  }
}

/**
 * A drifting cloud: a random image placed above the backdrop's middle tile, moving right at its
 * own speed.
 */
class Escenografia {
  float nx, ny, xspeed;
  PImage nube;
  int nnube;
  Escenografia() {
      nx = random(-width,width*2); 
      // At the starting pan of 360 these heights put the cloud above the window; raising fy with
      // the up arrow brings it into view.
      ny = random(-height-height/6,-height/2); 
      xspeed = random(0.1f,1); 
      // parseInt truncates, so the image number is 1 to 7.
      nnube=parseInt(random(1,8));
      nube = loadImage("nube"+nnube+".gif"); 
      }
    public void run() {   
      nx += xspeed;
      // Past 100 pixels beyond the right edge the cloud restarts just off the left edge, keeping
      // its height and speed.
      if (nx > width+100) {
      nx = random(-100,0);
      } 
      tint(255, 111);
      image(nube, nx+fx, ny+fy); 
      tint(255, 255);
    }
}

class Escenografia2 {
  float ax, ay, xspeed, asz;
  PImage arbol;
  int narbol;
  Escenografia2() {
      ax = random(-width,width); 
      ay = random(-height/4,0); 
      xspeed = random(0.1f,1); 
      narbol=parseInt(random(0,5));
      arbol = loadImage("arbol"+narbol+".png"); 
      // Height lies between 360 and 450 at 720 high; run draws the tree a third as wide.
      asz = random(height/2, height/1.6f); 
    }
    public void run() { 
      image(arbol, ax+fx, ay+fy+ height/20, asz/3, asz); 
    }
}

/**
 * A puppet character whose image, size and position are changed by Selector, key presses and
 * tracking.
 */
class Personaje { 
  PImage character;
  int px, py, psz, nmbrp;
  Personaje() {
    px = parseInt(random(0,width));
    py = fy;
    psz = 1;
    nmbrp = parseInt(random(0,3));  
    character = loadImage("personaje"+nmbrp+".png"); 
  }
  public void show(float xx, float yy) { 
    px = parseInt(xx);
    py = parseInt(yy);
    // Size grows with psz: at 720 high, psz 1 draws 120 by 240 and psz 3 draws 360 by 720.
    image(character, px, py, (psz*height/6), (psz*height/3));
  }
  /**
   * Steps to the next image number, wrapping after np-1, and reloads the image from disk.
   */
  public void chn() { 
    if (nmbrp<np-1) {
      nmbrp++;
    }else{
      nmbrp=0;
    }
    character = loadImage("personaje"+nmbrp+".png"); 
    print("nmbrp="+nmbrp);
  }
  public void wow() { 
    if (psz < 3) {
      psz++;
    }else{
      psz = 1;
    }
  }  
}

/**
 * One column of the selection view for a colour slot: a curtain while closed; once opened, it
 * shows its character and lets the player pick the tracked colour from a camera preview.
 */
class Selector {
  float slx, sly, slsz, vaiven;
  int slc, cnumber, clcrt;
  PImage caracter, logo, luz, clickear;
  boolean close, viv, selected, clic;
  String playername, flechaR, flechaL ;
  /**
   * sz is the column width, cn the 1-based slot number, c0 the starting accent colour.
   */
  Selector(float sz, int cn, int c0) {
    cnumber = cn;
    sly = height/3*2;
    slsz = sz;
    selected = false;
    close = true;
    clcrt = c0;
    flechaR = "-";
    flechaL = "-";
    clickear = loadImage("ratonclic.png"); 
    logo = loadImage("logo.png");
    caracter = loadImage("personaje"+parseInt(random(0,3.4f))+".png"); 
  }
  public void show(float x, String txt, int c) {
    playername = txt;
    slx = slsz*x;
    slc = c;
    // vaiven is a random walk that reverses once it passes 7 or -7; it swings the pull cord and
    // pulses the click hint.
    if (viv == true) {
      vaiven = vaiven + 0.1f + random(1);
    }    
    else {
      vaiven = vaiven - 0.1f + random(-1, 0);
    }
    if (vaiven > 7) {
      viv = false;
    }
    else if (vaiven < -7) {
      viv = true;
    }
    // Floor: one line per pixel row of the bottom third, each channel darker the higher the row.
    for (int i=0; i<height/3; i++) {
      stroke(150-i,120-i,52-i);
      line(slx, height-i, slx+slsz, height-i);
    }
    if (close==true) {
      stroke(clcrt);
      strokeWeight(slsz/5);
      // Vertical curtain stripes every fifth of the column width, followed by highlight and shadow
      // passes.
      for (int i=0; i<slsz; i+= parseInt(slsz/5)) {
        line(parseInt(slsz/10)+slx+i, 0, parseInt(slsz/10)+slx +i, height-40);
      }
      stroke(255, 55);
      strokeWeight(slsz/5/6);
      for (int i=0; i<slsz; i+= parseInt(slsz/5)) {
        line(slsz/5/6/2+slx+i, 0, slsz/5/6/2+slx +i, height-35);
      }
      stroke(0, 25);
      strokeWeight(slsz/5/6);
      for (int i=0; i<slsz; i+= parseInt(slsz/5)) {
        line(slx+i-slsz/5/6/2, 0, slx+i-slsz/5/6/2, height-35);
      } 
      tint(0, 155);
      image(logo, slx+(slsz/2)+2, (height-(height/6))+2, (slsz/2)+2, (slsz/2)+2);
      tint(255, 255);
      image(logo, slx+(slsz/2), (height-(height/6)), slsz/2, slsz/2);
      tint(0, 55);
      image(clickear, slx+(slsz/2), (height-(height/2)), (slsz/4)+vaiven, (slsz/4)+vaiven);
      tint(255, 255);
      strokeWeight(1);
      // A click on the closed curtain opens it and selects this column; its right fifth is
      // excluded.
      if (mousePressed==true && mouseX > slx && mouseX < slx+slsz-slsz/5 && mouseY > 0 && mouseY < height && close == true) {
        close = false;
        selected = true;
        println(selected);
      }
    }
    else {
      stroke(0);
      fill(slc);
      stroke(colores[cnumber-1]);
      noFill();

      rectMode(CENTER);
      rect(slx+(slsz/2), height-(height/6), slsz/1.5f, slsz/2.5f, 7);
      rectMode(CORNER);
      if (mousePressed == true) {
        // A click on the cord knob near height/4 at the column's right closes the curtain and
        // clears the selection slot.
        if (mouseX > slx+slsz-slsz/10-slsz/25 && mouseX < slx+slsz-slsz/10+slsz/25 && mouseY > height/4-slsz/8 && mouseY < height/4+slsz/8 && close == false) {
          close = true;
          selected = false; 
          colorToChange = -1;
        }
        // A click inside the column selects it and a click anywhere else deselects it, so a click
        // selects only the column it lands in.
        if (mouseX > slx && mouseX < slx+slsz && mouseY > 0 && mouseY < height) {
          selected = true;
          println(selected);
        }
        else {
          selected = false;
          println(selected);
        }
        // clic holds the last frame's mousePressed, so a held click changes the character once.
        if (mouseX > slx+(slsz/2)-(slsz/2) && mouseX < slx+(slsz/2)+(slsz/2) && mouseY > sly-slsz/4 && mouseY < sly+slsz/6 && clic == false) {  
          personajes[cnumber-1].chn();
        }
      }
      if (selected == true) {
        // Selected: a flickering light cone widening downward, with the character jittering inside
        // it.
        for (int i=0; i<height/1; i++) {
          stroke(clcrt, 255-i/2+random(-2, 2));
          if (vaiven >1) {
            strokeWeight(1+vaiven/6);
          }
          else {
            strokeWeight(1);
          }
          line(slx+(slsz/2)-i/4+random(-2, 2), slsz/8+i+random(-7, 7), slx+(slsz/2)+i/4+random(-2, 2), slsz/8+i+random(-7, 7));
        }
        personajes[cnumber-1].show(slx+(slsz/2)+random(-2, 2), sly-10+random(1)-slsz/6);
        textSize(66);
        fill(clcrt);
        text(flechaL, parseInt(slx+(slsz/10)), parseInt(sly-slsz/6));
        text(flechaR, parseInt(slx+slsz-(slsz/10)), parseInt(sly-slsz/6));
        // Written every frame while selected, so a key release clears it only until the next
        // frame.
        colorToChange = cnumber;
        println(colorToChange);
        imageMode(CENTER);
        // The preview is drawn before the click test so the get call below samples it.
        if (icrop != null) image(icrop, slx+(slsz/2), height-(height/6), slsz/1.5f, slsz/2.5f);
        if (mousePressed == true && selected ==true && mouseX > slx+(slsz/2)-(slsz/3) && mouseX < slx+(slsz/2)+(slsz/3) && mouseY > height-(height/6)-(slsz/6) && mouseY < height-(height/6)+(slsz/6) && colorToChange > -1) {                  
          // get reads the already drawn window pixel under the mouse, which inside this rectangle
          // is the preview frame.
          int cr = get(mouseX, mouseY);
          println("r: " + red(cr) + " g: " + green(cr) + " b: " + blue(cr));
          // Processing's hue runs 0 to 255 under the default colour range and OpenCV's 8-bit hue 0
          // to 180, so a hue of 128 becomes 90.
          int hue = parseInt(map(hue(cr), 0, 255, 0, 180));
          colors[colorToChange-1] = cr;
          hues[colorToChange-1] = hue;
          clcrt = cr;
        }
      }else{
        for (int i=0; i<height; i++) {
          stroke(slc, 255-i);
          strokeWeight(1);
          line(slx+(slsz/2)-i/4, slsz/8+i, slx +(slsz/2)+i/4, slsz/8+i);
        }
        personajes[cnumber-1].show(slx+(slsz/2), sly);
      }
      fill(clcrt);
      stroke(222);
      strokeWeight(4);
      line(slx+(slsz/2)-slsz/6, height/5, slx+(slsz/2)-slsz/6-22, 0);
      line(slx+(slsz/2)+slsz/6, height/5, slx+(slsz/2)+slsz/6+22, 0);
      strokeWeight(1);
      rectMode(CENTER); 
      stroke(0);
      rect(slx+(slsz/2), (height/5), slsz/2, slsz/6, 7);
      fill(0);
      textSize(20);
      textAlign(CENTER, CENTER);
      text(playername, slx+(slsz/2), (height/5));
      rectMode(CORNER);
    }
    // Top valance: six rows of five circles in the accent colour, each overlaid with black that
    // grows more opaque on the lower rows.
    for (int nc = 5; nc > - 1; nc--)
    {
    int crt=5; 
      stroke(100-20*nc,55);
      fill(clcrt-20*nc);
      for (int i = 0; i < crt; i++) {
        fill(clcrt);
        ellipse(slsz/crt/2+ slx + slsz/crt * i, crt * nc , slsz/crt, slsz/crt);
        fill(0,20*nc);
        ellipse(slsz/crt/2+ slx + slsz/crt * i, crt * nc , slsz/crt, slsz/crt);
      }
    } 
    // Shadow of the pull cord, offset by two and one pixels inside push and pop so the shift does
    // not carry over.
    pushMatrix();
    translate(2,1);
    stroke(0, 77);
    strokeWeight(2); 
    line(slx+slsz-slsz/10, 0, slx+slsz-slsz/10+vaiven, height/4);
    fill(255, 252, 55);
    ellipse(slx+slsz-slsz/10+vaiven, height/4, slsz/25, slsz/8);
    strokeWeight(1);
    stroke(0);
    popMatrix(); 
    stroke(255, 222, 25);
    strokeWeight(slsz/100);
    line(slx+slsz-slsz/10, 0, slx+slsz-slsz/10+vaiven, height/4);
    fill(255, 252, 55);
    ellipse(slx+slsz-slsz/10+vaiven, height/4, slsz/25, slsz/8);
    strokeWeight(1);
    stroke(0);
    // Stored last so the next frame can tell a new click from a held one.
    clic = mousePressed;
  }
}

/**
 * Finds webcams offering 320 by 180 at 30 fps, draws the camera choice screen and shows the live
 * preview.
 */
class Webcam {
  String [] webcams, camsr;
  String cam, camsz;
  int Lcam, frcam, wlsz, wlx, wcount;
  int [] camsrn;
  Webcam() {
      wcount = 0;
      webcams = Capture.list();
      wlsz = width;
      wlx = 0;
      camsrn = new int [55];
  }
  /**
   * Runs once from setup: draws the valance and floor, then records the matching devices and sets
   * camnum.
   */
  public void go1(){
    for (int nc = 5; nc > - 1; nc--){
    int crt=20; 
      stroke(100-20*nc,55);
      for (int i = 0; i < crt; i++) {
        fill(222);
        ellipse(wlsz/crt/2+ wlx +wlsz/crt * i, 5*nc , wlsz/crt, wlsz/crt);
        fill(0,20*nc);
        ellipse(wlsz/crt/2+ wlx + wlsz/crt * i, 5*nc , wlsz/crt, wlsz/crt);
      }
    } 
    
    for (int i=0; i<height/3; i++) {
      stroke(150-i,120-i,52-i);
      line(wlx,height-i,wlx+wlsz,height-i);
    }
    for (int i = 0; i < webcams.length; i++) {
      cam = webcams[i]; 
      // indexOf above 0 requires both texts to appear after the first character of the device
      // name.
      Lcam = cam.indexOf("320x180");
      frcam = cam.indexOf("fps=30");
      if (Lcam > 0 && frcam > 0){
        wcount ++;
        // wcount is incremented first, so camsrn is filled from index 1 and slot 0 is unused.
        camsrn[wcount] = i;
      }
    }
    if (wcount > 0){
      for ( int nn = 1; nn < wcount+1; nn ++){
        // The loop leaves camnum at the last match, camsrn[wcount].
        camnum = camsrn[nn];
      }    
    }else{
      fill(222);
      text("No se encontraron cámaras con la resolución requerida (320x180)",width/2, height/16,wlsz/2.5f,wlsz/4.5f);   
    } 
  }
  /**
   * Runs each frame of camera choice, with a flickering valance and one button for switching.
   */
  public void go2(){
    for (int nc = 5; nc > - 1; nc--){
    int crt=20; 
      stroke(100-20*nc,55);
      for (int i = 0; i < crt; i++) {
        fill(random(0,255)-i,random(0,255)-i,random(0,255)-i);
        ellipse(wlsz/crt/2+ wlx +wlsz/crt * i, 5*nc , wlsz/crt, wlsz/crt);
        fill(0,20*nc);
        ellipse(wlsz/crt/2+ wlx + wlsz/crt * i, 5*nc , wlsz/crt, wlsz/crt);
      }
    } 
    
    for (int i=0; i<height/3; i++) {
      stroke(150-i,120-i,52-i);
      line(wlx,height-i,wlx+wlsz,height-i);
    } 
    if (wcount > 0){
      // Only slot 1, the first match, gets a button.
      for ( int nn = 1; nn < 2; nn ++){
        fill(22,212,222);
        stroke(222);
        strokeWeight(2);
        line(wlx+wlsz/5-wlsz/12, (height/5-wlsz/44)+(height/10*nn), wlx+wlsz/5-wlsz/12-12, (height/10+(height/10*nn)));
        line(wlx+wlsz/5+wlsz/12, (height/5-wlsz/44)+(height/10*nn), wlx+wlsz/5+wlsz/12+12, (height/10+(height/10*nn)));
        strokeWeight(1);
        rectMode(CENTER);
        stroke(0);
        rect(wlx+wlsz/5, (height/5)+(height/10*nn), wlsz/5, wlsz/22, 7);
        fill(0);
        textSize(20);
        textAlign(CENTER, CENTER);
        text("Ver la otra cámara", wlx+wlsz/5, (height/5)+(height/10*nn));
        rectMode(CORNER);
        if (mousePressed == true && mouseX > wlx+wlsz/5-wlsz/10 && mouseX < wlx+wlsz/5+wlsz/10 && mouseY > (height/5)+(height/10*nn)-wlsz/44 && mouseY < (height/5)+(height/10*nn)+wlsz/44){

          // Clicking picks the first match and sets chv, which makes draw rebuild the capture.
          camnum = camsrn[nn];
          fill(222);
          textSize(25);
          text(camsrn[nn], wlx+wlsz/5, (height/5)+(height/10*nn));
          chv = true;
        }
      }    
    }else{
      fill(222);
      text("No se encontraron cámaras con la resolución requerida (320x180)",width/2, height/16,wlsz/2.5f,wlsz/4.5f);   
    } 
  }
  /**
   * Shows the preview at the right and the chosen device name along the bottom.
   */
  public void wshow(){
    if (wcount > 0 && icrop != null){
      imageMode(CENTER);
      tint (255, 255);        
      image (icrop, width-width/3, height/2, wlsz/2.5f,wlsz/4.5f); 
    }
    fill(222);
    textSize(20);
    textAlign(CENTER, CENTER);
    text(webcams[camnum], width/2, height-wlsz/4.5f, wlsz/2.5f, wlsz/4.5f);
  }
}
/**
 * This size fixes the 4 times video scale, 320 by 180 to 1280 by 720.
 */
public void settings() {  size(1280, 720); } 

/**
 * Starts in present mode on a black window without a stop button, appending any command line
 * arguments.
 */
static public void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "--present", "--window-color=#000000", "--hide-stop", "Titeres_en_Pantalla_1_7_2" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
