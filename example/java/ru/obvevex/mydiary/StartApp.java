package ru.obvevex.mydiary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.SchoolServer;

/**
 * Starts the app as a phone would, with Robolectric as the host: the stub server from stubs/ runs in the
 * background, the real App is created and the launcher activity of the manifest is opened. After a few
 * seconds of the main looper it picks the first school of the directory, as a new user does, then prints the
 * texts on the screen and saves a picture of it.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        SchoolServer server = SchoolServer.start(Integer.getInteger("stub.port", 8089));
        String address = "http://127.0.0.1:" + server.port() + "/";
        System.setProperty("mydiary.directory", address + "my_diary");
        System.setProperty("mydiary.directory.dev", address + "dev/my_diary");
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(App.context.getPackageName());
            ResolveInfo info = App.context.getPackageManager().resolveActivity(launcher, 0);
            launcher.setClassName(App.context, info.activityInfo.name);
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            run(3);
            // As a new user does: tap the school field and pick the first school of the directory.
            View schoolField = activity.findViewById(R.id.login_url);
            if (schoolField != null && schoolField.isShown()) {
                schoolField.performClick();
                run(2);
                Fragment dialog = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("server_dialog");
                ListView schools = dialog.getView().findViewById(R.id.listView);
                schools.performItemClick(schools.getChildAt(0), 0, 0);
                run(2);
            }
            View screen = activity.getWindow().getDecorView();
            System.out.println("=== " + activity.getClass().getSimpleName() + ": texts on the screen ===");
            printTexts(screen);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== picture of the screen: " + png + " ===");
        } finally {
            server.stop();
        }
    }

    /** Lets the main looper run for the given seconds while background tasks talk to the server. */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
