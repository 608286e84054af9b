/*
 * The start command's host (README: "Start"). Robolectric stands in for the device: it runs the
 * app's MainActivity against the stand-in server, with the location permission granted and a GPS
 * fix at Tromsø, lets the first fetch land, prints the Now tab's Kp and probability lines and
 * saves a screenshot to target/screenshot.png. It is run on its own with -Dtest=StartApp; its name
 * keeps it out of the test run.
 */
package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.evlalor.myauroraforecast.controllers.MainActivity;
import com.evlalor.myauroraforecastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.aurora.sync.ForecastRepository;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // What the device does for the app: start its content provider, grant the permission the
        // user would grant, and know where it is.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evlalor.myauroraforecastpro.androidx-startup");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(69.6492);
        fix.setLongitude(18.9553);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView kpLine = activity.findViewById(R.id.title);
        TextView probabilityLine = activity.findViewById(R.id.subtitle);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end
                && (!kpLine.getText().toString().startsWith(activity.getString(R.string.kp_index)) || ForecastRepository.getProbability() < 0)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Kp line:          " + kpLine.getText());
        System.out.println("Probability line: " + probabilityLine.getText());

        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot:       " + out.getAbsolutePath());
    }
}
