/*
 * Sets up the application process: MultiDex, a notification channel, Firebase and a stable install
 * ID. The constructor and onCreate publish the instance, context and a main-thread Handler through
 * static fields that other code reads. installTls12 is called on demand and updates the security
 * provider through Google Play services, reporting failures on the main thread.
 */
package ru.obvevex.mydiary;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

import ru.obvevex.mydiary.manager.UserInfoManager;

public class App extends Application {
    private boolean tls12Installed;

    public static Context context;
    public static Handler handler;
    public static App instance;
    public boolean debugMode;

    public static App get(Activity activity) { return (App) activity.getApplication(); }

    public App() {
        super();
        // Set in the constructor, so getInstance works before onCreate has run.
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Created in onCreate on the main thread, so posted runnables run on the main looper.
        handler = new Handler();
        createNotificationChannel();
        FirebaseApp.initializeApp(this);
        generateUid();
    }

    public static App getInstance() {
        return instance;
    }
    
    public void installTls12() {
        // The flag is set only on success, so after a failure the next call tries again.
        if (tls12Installed) return;
        try {
            ProviderInstaller.installIfNeeded(this);
            tls12Installed = true;
        } catch (GooglePlayServicesRepairableException e) {
            // Prompt the user to install/update/enable Google Play services.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GoogleApiAvailability.getInstance()
                            .showErrorNotification(context, e.getConnectionStatusCode());
                }
            });
        } catch (GooglePlayServicesNotAvailableException e) {
            // Tell the user that Google Play services are required
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, getString(R.string.notification_error_need_play_services), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void createNotificationChannel() {
        // Notification channels exist only from Android O on; earlier versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String id = getString(R.string.default_notification_channel_id);
        CharSequence name = getString(R.string.app_name);
        String description = getString(R.string.app_notifications_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.RED);
        // Creating a channel whose ID already exists does not reset user settings, so this may run
        // on every start.
        mNotificationManager.createNotificationChannel(mChannel);
    }

    private void generateUid() {
        String uid = UserInfoManager.getUid();
        // An ID is made only when none is stored, so it stays the same across launches until
        // storage is cleared.
        if (!TextUtils.isEmpty(uid)) return;

        uid = UUID.randomUUID().toString();
        UserInfoManager.setUid(uid);
    }
    
}
