/*
 * Stand-in for Android's wallpaper system, which does not run on these machines. Robolectric
 * provides the framework; this class does the system's part and no more: it binds springFlow,
 * hands its engine a screen whose canvas draws into a bitmap, turns the display, opens the
 * settings screen that the wallpaper's metadata names, writes the screen to PNG files and
 * destroys the surface. Started by the README's start command, for example
 *   mvn -q test -Dtest=WallpaperHost -Dwidth=360 -Dheight=640 -Dseconds=20 -Drotate=90 -Dspeed=Fast
 */
package pt.gallanix.springflowhddemo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.widget.ListView;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {
    ServiceController<springFlow> service;

    /** Binds the wallpaper service, as the wallpaper system does before it asks for engines. */
    public springFlow bind() {
        service = Robolectric.buildService(springFlow.class).create().bind();
        return service.get();
    }

    /** Asks the service for an engine and hands it a screen of the given size. */
    public Screen attach(int width, int height) throws Exception {
        WallpaperService.Engine engine = service.get().onCreateEngine();
        Screen screen = new Screen(engine, width, height);
        // The engine draws on getSurfaceHolder(), which the real system backs with a window.
        Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        holder.setAccessible(true);
        holder.set(engine, screen);
        engine.onCreate(screen);
        engine.onSurfaceCreated(screen);
        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, width, height);
        return screen;
    }

    /** Turns the display and reports the surface changed at the size the turn gives. */
    public void rotate(Screen screen, int degrees) {
        Display display = ShadowDisplay.getDefaultDisplay();
        boolean quarterTurn = (display.getRotation() + degrees / 90) % 2 == 1;
        shadowOf(display).setRotation(degrees / 90);
        if (quarterTurn) {
            screen.resize(screen.bitmap.getHeight(), screen.bitmap.getWidth());
        }
        screen.engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, screen.bitmap.getWidth(), screen.bitmap.getHeight());
    }

    /** Opens the settings screen that the wallpaper's metadata names, taps the speed setting and picks the entry of that name. */
    public void pickSpeed(String name) throws Exception {
        Context context = service.get();
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
        WallpaperInfo info = new WallpaperInfo(context, resolved);
        PreferenceActivity settings = Robolectric
                .buildActivity(Class.forName(info.getSettingsActivity()).asSubclass(PreferenceActivity.class)).setup().get();
        ListView rows = settings.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof ListPreference) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getItemIdAtPosition(i));
            }
        }
        shadowOf(getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (name.equals(String.valueOf(choices.getItemAtPosition(i)))) {
                choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
            }
        }
        shadowOf(getMainLooper()).idle();
        settings.finish();
    }

    /** Takes the surface away and destroys the engine; true when the service then stopped itself. */
    public boolean detach(Screen screen) {
        screen.engine.onSurfaceDestroyed(screen);
        screen.engine.onDestroy();
        screen.close();
        return shadowOf(service.get()).isStoppedBySelf();
    }

    @Test
    public void run() throws Exception {
        int width = Integer.getInteger("width", 360);
        int height = Integer.getInteger("height", 640);
        int seconds = Integer.getInteger("seconds", 20);
        int rotate = Integer.getInteger("rotate", 0);
        String speed = System.getProperty("speed");
        bind();
        Screen screen = attach(width, height);
        if (speed != null) {
            pickSpeed(speed);
        }
        File dir = new File("target/wallpaper");
        dir.mkdirs();
        for (int second = 1; second <= seconds; second++) {
            if (rotate != 0 && second == seconds / 2 + 1) {
                rotate(screen, rotate);
            }
            Thread.sleep(1000);
            shadowOf(getMainLooper()).idle();
            File png = new File(dir, String.format("screen_%03d.png", second));
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.snapshot().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(png + " (" + screen.frames + " frames drawn)");
        }
        System.out.println("service stopped itself: " + detach(screen));
        service.destroy();
    }

    /** A screen whose canvas draws into a bitmap, behind a surface that reports itself valid. */
    public static class Screen extends BaseSurfaceHolder {
        final WallpaperService.Engine engine;
        Bitmap bitmap;
        ImageReader reader;
        volatile int frames;

        Screen(WallpaperService.Engine engine, int width, int height) {
            this.engine = engine;
            resize(width, height);
        }

        void resize(int width, int height) {
            mSurfaceLock.lock();
            try {
                close();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
                mSurface = reader.getSurface();
                setSurfaceFrameSize(width, height);
            } finally {
                mSurfaceLock.unlock();
            }
        }

        /** Releases the surface, which then reports itself invalid. */
        void close() {
            if (reader != null) {
                reader.close();
            }
        }

        /** A copy of the screen as last posted. */
        public Bitmap snapshot() {
            mSurfaceLock.lock();
            try {
                return bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                mSurfaceLock.unlock();
            }
        }

        @Override
        public Canvas lockCanvas() {
            mSurfaceLock.lock();
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
            mSurfaceLock.unlock();
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public void onUpdateSurface() {
        }

        @Override
        public void onRelayoutContainer() {
        }

        @Override
        public boolean onAllowLockCanvas() {
            return true;
        }
    }
}
