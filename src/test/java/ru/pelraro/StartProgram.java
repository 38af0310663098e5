package ru.pelraro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.stubs.MailServerStub;

import static org.junit.Assert.assertFalse;

/**
 * The program's start under Robolectric (README): the host creates MailApplication from the
 * manifest and launches the launcher activity, or the intent given by the system properties
 * start.action, start.component, start.data and start.extras (key=value,key=value), then saves
 * the window to target/start.png and prints the texts on screen. The mail server's replacement
 * runs on loopback meanwhile, with the accounts of start.accounts (login:password,...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        MailServerStub server = MailServerStub.start(0);
        String accounts = property("start.accounts", null);
        if (accounts != null) {
            for (String account : accounts.split(",")) {
                String[] loginPassword = account.split(":", 2);
                server.addAccount(loginPassword[0], loginPassword[1]);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mail_api_host", server.getHost()).commit();
        try {
            show(Robolectric.buildActivity(launcherClass(), intent()).setup().get());
        } finally {
            server.stop();
        }
    }

    private void show(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        System.out.println("Started " + activity.getClass().getName() + ", window saved to target/start.png");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertFalse(texts.isEmpty());
    }

    private static Intent intent() {
        Intent intent = new Intent(property("start.action", Intent.ACTION_MAIN));
        String component = property("start.component", null);
        if (component != null) {
            intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), component));
        }
        String data = property("start.data", null);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        String extras = property("start.extras", null);
        if (extras != null) {
            for (String pair : extras.split(",")) {
                String[] keyValue = pair.split("=", 2);
                intent.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass() throws ClassNotFoundException {
        String component = property("start.component", null);
        if (component != null) {
            return (Class<? extends Activity>) Class.forName(component);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name;
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static String property(String name, String fallback) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
