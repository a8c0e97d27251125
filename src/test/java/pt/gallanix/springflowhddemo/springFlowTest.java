package pt.gallanix.springflowhddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.content.res.Resources;
import android.view.Surface;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

/** Runs the wallpaper through the host stand-in on a small screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class springFlowTest {
    private final WallpaperHost host = new WallpaperHost();
    private springFlow service;
    private Resources res;

    @Before
    public void bind() {
        service = host.bind();
        res = service.getResources();
    }

    @After
    public void unbind() {
        host.service.destroy();
    }

    @Test
    public void drawsSkyBackgroundSunStripsAndDemoMark() throws Exception {
        // 64 px high: bg, space and the demo mark already have the asked size, and the engine
        // must not recycle the bitmap that createScaledBitmap hands back.
        WallpaperHost.Screen screen = host.attach(48, 64);
        waitForFrames(screen, 2);
        Bitmap shot = screen.snapshot();
        // bg (drawn opaque over space) left of the sun, the sun centred at the top, the demo mark
        // in the centre and the first slice's band (flow_32, the rightmost strip) at the bottom right.
        assertColor(pixel(R.drawable.bg, 32, 32), shot.getPixel(2, 10));
        assertColor(pixel(R.drawable.sun, 16, 16), shot.getPixel(24, 8));
        assertColor(pixel(R.drawable.demo, 16, 8), shot.getPixel(24, 32));
        assertColor(pixel(R.drawable.flow_32, 30, 79), shot.getPixel(47, 63));
    }

    @Test
    public void stripsScrollRightAndTheNextSliceComesInOnTheLeft() throws Exception {
        WallpaperHost.Screen screen = host.attach(12, 20);
        host.pickSpeed("Fast");
        waitForFrames(screen, 1);
        List<Integer> seen = new ArrayList<>();
        int newest = pixel(R.drawable.flow_28, 30, 79);
        long end = System.currentTimeMillis() + 30000;
        while ((seen.isEmpty() || seen.get(seen.size() - 1) != newest) && System.currentTimeMillis() < end) {
            int left = screen.snapshot().getPixel(0, 19);
            if (seen.isEmpty() || seen.get(seen.size() - 1) != left) {
                seen.add(left);
            }
            Thread.sleep(20);
        }
        List<Integer> countdown = new ArrayList<>();
        for (int id : new int[] {R.drawable.flow_31, R.drawable.flow_30, R.drawable.flow_29, R.drawable.flow_28}) {
            countdown.add(pixel(id, 30, 79));
        }
        assertEquals(countdown, seen);
    }

    @Test
    public void sunSetsDarkensTheSceneAndTheMoonRises() throws Exception {
        WallpaperHost.Screen screen = host.attach(12, 20);
        host.pickSpeed("Fast");
        int moon = pixel(R.drawable.moon, 16, 16);
        long end = System.currentTimeMillis() + 90000;
        boolean moonUp = false;
        Bitmap shot = screen.snapshot();
        while (!moonUp && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            shot = screen.snapshot();
            for (int y = 0; y < 10; y++) {
                moonUp |= near(moon, shot.getPixel(2, y));
            }
        }
        assertTrue("the moon rose", moonUp);
        // The sky shows through the fading background and the strips are tinted darker.
        int bg = pixel(R.drawable.bg, 32, 32);
        assertTrue(Color.blue(shot.getPixel(11, 0)) < Color.blue(bg) - 8);
        // A strip is still drawn there (not the sky), but no longer in its own colour.
        int band = shot.getPixel(11, 19);
        assertTrue(isStrip(band) == false && near(bg, band) == false);
    }

    @Test
    public void turningTheDisplayRescalesTheStripsToTheNewHeight() throws Exception {
        // Set while the display is turned: the engine first sees a landscape screen.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        WallpaperHost.Screen screen = host.attach(20, 12);
        waitForFrames(screen, 1);
        host.rotate(screen, 0);
        waitForFrames(screen, screen.frames + 2);
        // 20 px high now: strips are 20 high with their band over rows 10 to 19, and the demo
        // mark (3 px high) is centred on the new screen.
        Bitmap shot = screen.snapshot();
        assertTrue(isStrip(shot.getPixel(11, 15)));
        assertColor(pixel(R.drawable.demo, 16, 8), shot.getPixel(6, 10));
        host.rotate(screen, 90);
        waitForFrames(screen, screen.frames + 2);
        assertTrue(isStrip(screen.snapshot().getPixel(19, 7)));
    }

    @Test
    public void pickingFastOnTheSettingsScreenSpeedsTheEngineUp() throws Exception {
        WallpaperHost.Screen screen = host.attach(12, 20);
        int before = framesIn(screen, 1500);
        host.pickSpeed("Fast");
        Thread.sleep(500);
        int after = framesIn(screen, 1500);
        // Slow draws every 500 ms, Fast every 166 ms.
        assertTrue(before + " frames at Slow, " + after + " at Fast", before <= 4 && after >= 7);
    }

    @Test
    public void onlyTheLastSurfaceGoingStopsTheServiceAndItsLoops() throws Exception {
        WallpaperHost.Screen preview = host.attach(12, 20);
        waitForFrames(preview, 1);
        WallpaperHost.Screen home = host.attach(12, 20);
        assertFalse(host.detach(preview));
        assertTrue(framesIn(home, 1200) > 0);
        assertTrue(host.detach(home));
        Thread.sleep(600);
        assertEquals(0, framesIn(home, 1200));
    }

    @Test
    public void aClosedPreviewLeavesTheSunMovingAtItsOwnPace() throws Exception {
        host.pickSpeed("Fast");
        WallpaperHost.Screen preview = host.attach(12, 40);
        WallpaperHost.Screen home = host.attach(12, 40);
        host.detach(preview);
        waitForFrames(home, 1);
        int start = sunTop(home.snapshot());
        Thread.sleep(10000);
        int moved = sunTop(home.snapshot()) - start;
        // At Fast the sun steps down 1 px every 2 s: 5 steps, not the 10 that the preview's
        // loops would add.
        assertTrue(moved + " px in 10 s", moved >= 4 && moved <= 6);
    }

    @Test
    public void destroyingTheServiceEndsItsLoops() throws Exception {
        WallpaperHost.Screen screen = host.attach(12, 20);
        waitForFrames(screen, 1);
        host.service.destroy();
        Thread.sleep(600);
        assertEquals(0, framesIn(screen, 1200));
    }

    private int framesIn(WallpaperHost.Screen screen, long millis) throws InterruptedException {
        int start = screen.frames;
        Thread.sleep(millis);
        return screen.frames - start;
    }

    private void waitForFrames(WallpaperHost.Screen screen, int frames) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (screen.frames < frames && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("frames drawn", screen.frames >= frames);
    }

    private int pixel(int drawable, int x, int y) {
        return BitmapFactory.decodeResource(res, drawable).getPixel(x, y);
    }

    private int sunTop(Bitmap shot) {
        int sun = pixel(R.drawable.sun, 16, 16);
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if (near(sun, shot.getPixel(x, y))) {
                    return y;
                }
            }
        }
        return -1;
    }

    private boolean isStrip(int color) {
        for (int n = 1; n <= 32; n++) {
            if (near(pixel(res.getIdentifier(String.format("flow_%02d", n), "drawable", service.getPackageName()), 30, 79), color)) {
                return true;
            }
        }
        return false;
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8;
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), near(expected, actual));
    }
}
