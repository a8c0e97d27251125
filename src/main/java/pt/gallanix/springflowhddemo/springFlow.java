/*
 * Runs an Android live wallpaper that scrolls a strip of numbered image slices sideways over a
 * background, with a sun or moon crossing the sky and a tint that changes with the time of day.
 * Each engine starts two threads when it is created: one draws a frame every 500/speed ms, and the
 * other moves the sun or moon and changes the tint and background alpha every 6000/speed ms. Both
 * threads read and write the outer service's fields, and both stop once the shared running flag
 * clears or their engine is destroyed. The first drawn frame reads the canvas size and loads and
 * scales all bitmaps, and later frames scroll the strip and swap in the next slice. A turn between
 * upright and a quarter turn rebuilds the slices and swaps the stored width and height, and the
 * speed comes from shared preferences.
 */
package pt.gallanix.springflowhddemo;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class springFlow extends WallpaperService {
    public static final String SHARED_PREFS_NAME = "springflowsettings";

    /**
     * X position of slice 0, the rightmost slice, with each other slice placed one slice width
     * further left; zero means the strip is not yet placed.
     */
    private int offset=0;
    /**
     * Canvas size, -1 until the first frame measures it; drawFrame uses devWidth == -1 as its cue
     * to load every bitmap.
     */
    private float devHeight=-1;
    private float devWidth=-1;

    /**
     * Size every strip slice is scaled to: the height fills the screen and the width keeps the
     * first slice image's aspect.
     */
    private float converted_width=-1;
    private float converted_heigth=-1;
    /**
     * The four slices on screen; index 0 is drawn rightmost and is the one dropped when the strip
     * rolls.
     */
    private Bitmap[] drawBitmaps=new Bitmap[4];
    private int slicePos=0;
    /**
     * Number of slice images; files are named flow_ plus a number from 1 to this value and are
     * taken in falling order.
     */
    private int slices=32;
    private int slicesMax=slices;
    /**
     * Slices loaded so far; the file for the next slice is derived from it.
     */
    private int bitmapcount=0;
    /**
     * Multiplier for the LightingColorFilter on the slices: -1 leaves colours unchanged and lower
     * values darken them.
     */
    private int dayColor=-1;
    /**
     * Alpha of the day background drawn over the space image; at 0 only space shows.
     */
    private int bgAlpha=255;
    public Bitmap sun;
    public Bitmap moon;
    public Bitmap demo;
    /**
     * Sun or moon offset, with x from the left edge and y upward from where the body's bottom
     * meets the screen's bottom.
     */
    private float sunstartx=0;
    private float sunstarty=0;
    /**
     * Divisor of both threads' sleep times, read from settings.
     */
    private int speed=1;
    /**
     * 1 shows the sun and uses the day tint limits, 2 the moon and the night limits.
     */
    private int dtime=1;
    /**
     * Steps of the sun thread; x moves on every fourth step and the tint on every eighth.
     */
    private int sunmotioncount=0;
    public Bitmap bg;
    public Bitmap space;
    private float general_ratio=1;
    private boolean running=true;
    /**
     * Count of created engines whose surfaces are alive; when it reaches zero the service stops.
     */
    private int surfaceval=0;
    /**
     * Last display rotation in degrees, -1 until the first surface change.
     */
    private int orientation=-1;
    /**
     * Passed as BitmapFactory inScaled, so false decodes drawables at their stored pixel size,
     * without density scaling.
     */
    private boolean scaled=true;
    private boolean canvaslocked=false;
    private SurfaceHolder mHolder;
    @Override
    public void onCreate() {
        super.onCreate();
        // On Samsung devices the slices and other drawables are decoded unscaled.
        if (Build.MANUFACTURER.contains("samsung")) {
            if (Build.MODEL.contains("GT-I9")) { }
            Log.d("DEVICE","SAMSUNG DETECTED CHANGED TO NOSCALE - MODEL:"+Build.MODEL);
            scaled=false;
        }
    }

    @Override
    public void onDestroy() {
        Log.d("DESTROY","MAIN DESTROY");
        super.onDestroy();
        // Clearing the flag ends every engine's drawing and sun loops at their next check.
        this.running=false;
    }

    @Override
    public Engine onCreateEngine() {
        // The new engine sets this flag true again in its onCreate, so the loops of an earlier
        // engine go on until that engine is destroyed, unless one checks the flag in between.
        this.running=false;
        return new CercleEngine();
    }

    class CercleEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        private SharedPreferences mPrefs;
        private boolean destroyed=false;

        CercleEngine() {
            super();
            // The speed is read at once by calling the listener with a null key, which reads the
            // setting whatever the key is.
            this.mPrefs = springFlow.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            this.mPrefs.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(this.mPrefs, null);
            // running stays false until onCreate sets it and starts the threads.
            running=false;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // Counted first, because drawFrame returns without drawing while the count is zero.
            surfaceval++;
            super.onCreate(surfaceHolder);
            Log.e("DESTROY", "############# CREATED ############# " + surfaceval);
            // Must be true before roll and daynight start, or their loops would exit at once.
            running=true;
            roll();
            daynight();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            canvaslocked=true;
            super.onSurfaceDestroyed(holder);
            // More than one live surface, such as a preview and the home screen, collapses to one,
            // and a single one drops to zero, which ends all loops and stops the service: 2
            // becomes 1, then 1 becomes 0 and the service stops.
            if(surfaceval>1) {
                surfaceval=1;
            }else {
                surfaceval--;
            }
            Log.e("DESTROY", "############# SURFACE DESTROYED ############# " + surfaceval);
            if(surfaceval<=0) {
                running = false;
                springFlow.this.stopSelf();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Ends this engine's own loops, so that a closed preview does not keep moving the
            // shared sun, and stops its setting updates.
            destroyed=true;
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            int newRotation;
            newRotation = getRotation();
            // The first call only records the rotation.
            if(orientation==-1) {
                orientation=newRotation;
            }

            // Only moves between upright and a quarter turn rebuild; 180, and 90 to 270 or back,
            // leave the recorded orientation and the bitmaps as they are.
            if(orientation!=newRotation) {
                if(orientation==0 && (newRotation==90 || newRotation==270)) {
                    resizeBitmaps(orientation, newRotation);
                    orientation=newRotation;
                }else if((orientation==90 || orientation==270) && newRotation==0 ) {
                    resizeBitmaps(orientation, newRotation);
                    orientation=newRotation;
                }
            }
        }

        private void daynight() {

            // After a reset to x=0, y=0 the body rises, y one pixel per step and x one per four
            // steps, until x reaches the screen centre less half the sun's width. It then descends
            // with x still moving right, until y falls below zero; both reset and day and night
            // swap. Speed 1 gives one step every 6 s.
            Thread thread = new Thread(new Runnable()  {
                @Override
                public void run() {
                    while(running==true && destroyed==false) {
                        try {
                            Thread.sleep(6000/speed);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // Nothing moves until initiateBitmaps has made the sun and moon; the
                        // bounds below use the sun's width for the moon as well.
                        if((dtime==1 && sun!=null) || (dtime==2 && moon!=null)) {
                            // The rising half; the start position set by initiateBitmaps is
                            // exactly at the centre limit, so the first steps fall to the
                            // descending branch, and the sun sets from top centre.
                            if (sunstartx >= 0 && sunstartx < (devWidth / 2) - (sun.getWidth() / 2) && sunstarty >= 0 && sunstarty < devHeight) {
                                sunmotioncount++;
                                if (sunmotioncount % 4 == 0) sunstartx++;
                                sunstarty++;
                                if(dtime==1) {
                                    // By day, above a fifth of the screen height while rising, the
                                    // tint lightens on every eighth step until it reaches -1, and
                                    // bg fades in by 5 per step; from 0 it takes 51 steps to reach
                                    // 255.
                                    if (dayColor < -1 && sunstarty > (devHeight * 0.20)) {
                                        if (sunmotioncount % 8 == 0) dayColor += 1118481; //-14540254 = 34 34 34, -1 = 255 255 255, -11184811 = 85 85 85
                                        if (bgAlpha < 255) bgAlpha += 5;
                                        if (bgAlpha > 255) bgAlpha = 255;
                                    }
                                }else {
                                    // At night the tint lightens only up to the -11184811 limit
                                    // and bgAlpha never changes, so the background stays as faded
                                    // as the day left it.
                                    if (dayColor < -11184811 && sunstarty > (devHeight * 0.20)) {
                                        if (sunmotioncount % 8 == 0) dayColor += 1118481;
                                    }
                                }
                            } else if (sunstartx > 0 && sunstarty >= 0) {
                                sunmotioncount++;
                                if (sunmotioncount % 4 == 0) sunstartx++;
                                sunstarty--;
                                if(dtime==1) {
                                    // Below a fifth of the height the tint darkens to the
                                    // -14540254 floor, by day and by night; by day bg also fades
                                    // out by 5 per step down to 0.
                                    if (dayColor > -14540254 && sunstarty < (devHeight * 0.20)) {
                                        if (sunmotioncount % 8 == 0) dayColor -= 1118481;
                                        if (bgAlpha > 0) bgAlpha -= 5;
                                        if (bgAlpha < 0) bgAlpha = 0;
                                    }
                                }else {
                                    if (dayColor > -14540254 && sunstarty < (devHeight * 0.20)) {
                                        if (sunmotioncount % 8 == 0) dayColor -= 1118481;
                                    }
                                }
                            } else {
                                sunstartx = 0;
                                sunstarty = 0;
                                if(dtime==1) dtime=2;
                                else dtime=1;
                            }
                        }
                    }
                }
            });
            thread.start();
        }

        private void roll() {

            Thread thread = new Thread(new Runnable()  {
                @Override
                public void run() {
                    while(running==true && destroyed==false) {
                        try {
                            // Each pass draws one frame, which moves the strip one pixel; at speed
                            // 1 that is 2 pixels a second.
                            Thread.sleep(500/speed);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                        drawFrame();
                    }
                }
            });
            thread.start();
        }


        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
        }

        /**
         * Synchronized on the engine, like resizeBitmaps, so a rotation cannot swap drawBitmaps or
         * the stored sizes in the middle of a frame.
         */
        synchronized void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            if(surfaceval<=0 || running==false) return;
            if(holder.getSurface().isValid()==false) return;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    // On the first frame the size comes from the canvas, and all bitmaps load here
                    // on the drawing thread before anything is drawn.
                    if (devWidth == -1) {

                        devWidth = c.getWidth();
                        devHeight = c.getHeight();
                        general_ratio=(int) (devWidth / devHeight);
                        initiateBitmaps();
                    }
                    
                    Paint pbg=new Paint();
                    pbg.setAlpha(bgAlpha);
                    // The drawing order sets the layers: space at the back, bg over it faded by
                    // bgAlpha, then the sun or moon, then the strip slices, then demo on top.
                    c.drawBitmap(space, 0, 0, null);
                    c.drawBitmap(bg, 0, 0, pbg);
                    
                    // Subtracting the upward offset from the bottom-aligned position turns it into
                    // a canvas y.
                    if(dtime==1 && sun!=null) c.drawBitmap(sun, sunstartx, (devHeight-sun.getHeight())-sunstarty, null);
                    else if(dtime==2 && moon!=null) c.drawBitmap(moon, sunstartx, (devHeight-moon.getHeight())-sunstarty, null);
                    
                    if (offset == 0) {
                        // The strip starts with slice 0's right edge on the screen's right edge; a
                        // 1080 wide screen and a 300 wide slice give 780. The floor of 1 keeps
                        // this from running again.
                        offset = (int) devWidth - drawBitmaps[0].getWidth();
                        if (offset < 1) offset = 1;
                    }

                    for (int i = 0; i < drawBitmaps.length; i++) {
                        int dpos = offset;
                        if (drawBitmaps[i] != null) {
                            if (i > 0) {
                                // Slice i is placed i slice widths left of slice 0, so the four
                                // sit edge to edge.
                                dpos = (offset - (drawBitmaps[i].getWidth() * i));
                            } else {
                                dpos = offset;
                            }
                            Paint p = new Paint();
                            // Every slice gets the current day or night tint.
                            ColorFilter filter = new LightingColorFilter(dayColor, 0);
                            p.setColorFilter(filter);
                            p.setAntiAlias(true);
                            p.setDither(true);
                            c.drawBitmap(drawBitmaps[i], dpos, 0, p);
                        }
                    }

                    // When the offset is a multiple of the slice width above two widths, slice 0
                    // is dropped and the offset moves back one width, so the other slices keep
                    // their drawn positions. With 300 wide slices this fires at 900, resets to
                    // 600, and fires again when the offset climbs back to 900.
                    if (offset % drawBitmaps[0].getWidth() == 0 && offset > (drawBitmaps[0].getWidth() * 2)) {
                        offset -= drawBitmaps[0].getWidth();
                        roll_images();
                    }
                    if(demo!=null) c.drawBitmap(demo, (devWidth/2.0f)-(demo.getWidth()/2), (devHeight/2.0f)-(demo.getHeight()/2), null);
                    
                    // Moves the strip one pixel to the right per frame.
                    offset++;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if(c!=null) try {
                    holder.unlockCanvasAndPost(c);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only the slices are rebuilt here; space, bg, sun, moon and demo keep the sizes from the
         * first frame.
         */
        private synchronized void resizeBitmaps(int start,int end) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled=scaled;

            if(start==0 && (end==90 || end==270)) {

                int imgsrc;
                converted_width= -1;
                // Reloads the slices now on screen, with bitmapcount - 4 as slice 0's index; right
                // after loading, bitmapcount is 4, which gives files 32, 31, 30 and 29, as
                // initiateBitmaps chose.
                int startpos=bitmapcount-drawBitmaps.length;
                int count=0;
                Bitmap tmpbitmap[]=new Bitmap[drawBitmaps.length];

                // A quarter turn swaps the sides, so the new height is the old width.
                converted_heigth=devWidth;
                converted_width=-1;
                Bitmap b = null;
                for(int i=startpos;i<(startpos+drawBitmaps.length);i++) {
                    int imagepos=slices - (i % slices);
                    String file_name=String.format("flow_%02d",imagepos);
                    imgsrc = getBaseContext().getResources().getIdentifier(file_name,"drawable", "pt.gallanix.springflowhddemo");
                    b = BitmapFactory.decodeResource(getResources(),imgsrc,options);
                    if(converted_width==-1) {
                        float bheight=b.getHeight();
                        // Slices fill the new height, which is the old width, and keep their
                        // aspect.
                        float ratio=(bheight/devWidth);
                        converted_width=b.getWidth() / ratio;
                    }
                    tmpbitmap[count]=Bitmap.createScaledBitmap(b, (int)(converted_width), (int)converted_heigth, true);
                    count++;
                }
                drawBitmaps=tmpbitmap;
                // The offset restarts from the new width, which is the old height, so slice 0's
                // right edge meets the screen's right edge.
                offset=(int)devHeight - drawBitmaps[0].getWidth();
            }else if((start==90 || start==270) && end==0) {

                int imgsrc;
                int startpos=bitmapcount-drawBitmaps.length;
                int count=0;
                Bitmap tmpbitmap[]=new Bitmap[drawBitmaps.length];
                converted_width= -1;
                // As in the turn above, the old width becomes the slices' height.
                converted_heigth=devWidth;
                Bitmap b = null;
                for(int i=startpos;i<(startpos+drawBitmaps.length);i++) {
                    int imagepos=slices - (i % slices);
                    String file_name=String.format("flow_%02d",imagepos);
                    imgsrc = getBaseContext().getResources().getIdentifier(file_name,"drawable", "pt.gallanix.springflowhddemo");
                    b = BitmapFactory.decodeResource(getResources(),imgsrc,options);
                    if(converted_width==-1) {
                        float bheight=b.getHeight();
                        float ratio=(bheight/devWidth);
                        converted_width=b.getWidth() / ratio;
                    }
                    tmpbitmap[count]=Bitmap.createScaledBitmap(b, (int)(converted_width), (int)converted_heigth, true);
                    count++;
                }
                drawBitmaps=tmpbitmap;
                // Same restart as above: the old height is the width of the turned screen.
                offset=(int)devHeight - drawBitmaps[0].getWidth();
            }
            // Later frames and sun steps place everything on the turned size.
            float turned=devWidth;
            devWidth=devHeight;
            devHeight=turned;
        }

        /**
         * Called only from drawFrame, while it holds the engine lock.
         */
        private void roll_images() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = scaled;
            int imgsrc;
            Bitmap tmpbitmap[]=new Bitmap[drawBitmaps.length];
            // Shifts each slice one index down, dropping slice 0.
            for(int i=0;i<(drawBitmaps.length-1);i++) {
                tmpbitmap[i]=drawBitmaps[i+1];
            }
            // The next file counts down: bitmapcount 4 gives 28, and 32 gives 32 again, so the
            // files run from 32 down to 1 and repeat.
            int imagepos=slices - (bitmapcount % slices);
            String file_name=String.format("flow_%02d",imagepos);
            imgsrc = getBaseContext().getResources().getIdentifier(file_name,"drawable", "pt.gallanix.springflowhddemo");
            Bitmap b = BitmapFactory.decodeResource(getResources(),imgsrc,options);
            // The new slice takes the leftmost index, at the current slice size.
            tmpbitmap[drawBitmaps.length-1]=Bitmap.createScaledBitmap(b, (int)converted_width, (int)converted_heigth, true);
            drawBitmaps=tmpbitmap;
            bitmapcount++;
        }

        /**
         * Runs once, from the first frame, when the canvas size is known.
         */
        private void initiateBitmaps() {
            int imgsrc;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled=scaled;
            options.inPurgeable=true;

            for(int i=0;i<drawBitmaps.length;i++) {
                // Files 32, 31, 30 and 29 fill slices 0 to 3.
                int imagepos=slices- i;
                imgsrc = getBaseContext().getResources().getIdentifier("flow_"+imagepos,"drawable", "pt.gallanix.springflowhddemo");
                Bitmap b = BitmapFactory.decodeResource(getResources(),imgsrc,options);

                // The size is worked out from the first file only and used for all later slices; a
                // 400x800 image on a 1600 high screen gives ratio 0.5 and 800x1600 slices.
                if(converted_width==-1) {
                    float bheight=b.getHeight();
                    float ratio=(bheight/devHeight);
                    converted_width=b.getWidth() / ratio;
                    converted_heigth=devHeight;
                }
                // createScaledBitmap hands back the decoded bitmap itself when it already has the
                // asked size, so only a separate copy is recycled.
                drawBitmaps[i]=Bitmap.createScaledBitmap(b, (int)converted_width, (int)converted_heigth, true);
                if(drawBitmaps[i]!=b) b.recycle();
                bitmapcount++;
            }

            // On an upright screen the background layers are scaled to full height, on a wider one
            // to full width, each keeping its image's aspect.
            if(devWidth<devHeight) {
                BitmapFactory.Options options_tmp = new BitmapFactory.Options();
                options_tmp.inScaled=scaled;
                // RGB_565 uses two bytes per pixel instead of four and keeps no alpha channel.
                options_tmp.inPreferredConfig=Bitmap.Config.RGB_565;
                imgsrc = getBaseContext().getResources().getIdentifier("bg","drawable", "pt.gallanix.springflowhddemo");
                Bitmap bg_tmp = BitmapFactory.decodeResource(getResources(),imgsrc,options_tmp);
                float bg_ratio=(bg_tmp.getHeight()/devHeight);
                float new_width=bg_tmp.getWidth() / bg_ratio;
                bg=Bitmap.createScaledBitmap(bg_tmp, (int)new_width, (int)devHeight, true);
                if(bg!=bg_tmp) bg_tmp.recycle();

                imgsrc = getBaseContext().getResources().getIdentifier("space","drawable", "pt.gallanix.springflowhddemo");
                Bitmap space_tmp = BitmapFactory.decodeResource(getResources(),imgsrc,options_tmp);
                float space_ratio=(space_tmp.getHeight()/devHeight);
                new_width=space_tmp.getWidth() / space_ratio;
                space=Bitmap.createScaledBitmap(space_tmp, (int)new_width, (int)devHeight, true);
                if(space!=space_tmp) space_tmp.recycle();
            }else {
                BitmapFactory.Options options_tmp = new BitmapFactory.Options();
                options_tmp.inScaled=scaled;
                options_tmp.inPreferredConfig=Bitmap.Config.RGB_565;
                imgsrc = getBaseContext().getResources().getIdentifier("bg","drawable", "pt.gallanix.springflowhddemo");
                Bitmap bg_tmp = BitmapFactory.decodeResource(getResources(),imgsrc,options_tmp);
                float bg_ratio=(bg_tmp.getWidth()/devWidth);
                float new_height=bg_tmp.getHeight() / bg_ratio;
                bg=Bitmap.createScaledBitmap(bg_tmp, (int)devWidth, (int)new_height, true);
                if(bg!=bg_tmp) bg_tmp.recycle();

                imgsrc = getBaseContext().getResources().getIdentifier("space","drawable", "pt.gallanix.springflowhddemo");
                Bitmap space_tmp = BitmapFactory.decodeResource(getResources(),imgsrc,options_tmp);
                float space_ratio=(space_tmp.getWidth()/devWidth);
                new_height=space_tmp.getHeight() / space_ratio;
                space=Bitmap.createScaledBitmap(space_tmp, (int)devWidth, (int)new_height, true);
                if(space!=space_tmp) space_tmp.recycle();

            }

            imgsrc = getBaseContext().getResources().getIdentifier("sun","drawable", "pt.gallanix.springflowhddemo");
            Bitmap tmpsun = BitmapFactory.decodeResource(getResources(),imgsrc,options);
            // The sun, moon and demo are each a quarter of the screen height tall, with the width
            // kept to the image's aspect.
            float sunheight=devHeight/4.0f;
            float ratio=tmpsun.getHeight()/(devHeight/4.0f);
            float sunwidth=tmpsun.getWidth()/ratio;
            sun=Bitmap.createScaledBitmap(tmpsun, (int)sunwidth, (int)sunheight, true);
            if(sun!=tmpsun) tmpsun.recycle();

            imgsrc = getBaseContext().getResources().getIdentifier("moon","drawable", "pt.gallanix.springflowhddemo");
            Bitmap tmpmoon = BitmapFactory.decodeResource(getResources(),imgsrc,options);
            float moonheight=devHeight/4.0f;
             ratio=tmpmoon.getHeight()/(devHeight/4.0f);
            float moonwidth=tmpmoon.getWidth()/ratio;
            moon=Bitmap.createScaledBitmap(tmpmoon, (int)moonwidth, (int)moonheight, true);
            if(moon!=tmpmoon) tmpmoon.recycle();
            
            imgsrc = getBaseContext().getResources().getIdentifier("demo","drawable", "pt.gallanix.springflowhddemo");
            Bitmap tmpdemo = BitmapFactory.decodeResource(getResources(),imgsrc,options);
            float demoheight=devHeight/4.0f;
            ratio=tmpdemo.getHeight() / (devHeight/ 4.0f);
            float demowidth=tmpdemo.getWidth()/ratio;
            demo=Bitmap.createScaledBitmap(tmpdemo, (int)demowidth, (int)demoheight, true);
            if(demo!=tmpdemo) tmpdemo.recycle();

            // The sun starts at top centre: with sunstarty equal to the height less the sun's
            // height, drawFrame's y comes to 0, so a 1600 high screen and a 400 high sun give
            // sunstarty 1200.
            sunstartx=(int)((devWidth/2.0f)-(sun.getWidth()/2));
            sunstarty=((int)devHeight-sun.getHeight());
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            // Any change reads the speed again, whatever the key; it is stored as text and parsed
            // to an int, and both threads use it from their next sleep.
            String speedtmp=prefs.getString("springflow_speed", "1");
            speed=Integer.valueOf(speedtmp);
        }

        public int getRotation() {
            int i=0;
            // Converts the display's rotation constant to degrees; any other value counts as
            // upright.
            int rotation = ((WindowManager) springFlow.this.getBaseContext().getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay().getOrientation();
            switch (rotation) {
                case Surface.ROTATION_0:
                  i = 0;
                  break;
                case Surface.ROTATION_90:
                  i = 90;
                  break;
                case Surface.ROTATION_180:
                  i = 180;
                  break;
                case Surface.ROTATION_270:
                  i = 270;
                  break;
                default:
                  i = 0;
                  break;
            }
            return i;
        }
    }
}
