/*
 * Runs one launch in a single test method. It starts the stub server, points the program at it
 * through shared preferences, optionally signs accounts in, builds the first activity, then
 * follows started intents hop by hop, settling the main looper before each step. The server is
 * stopped in finally, whatever fails. Settling looks up the RequestArbiter in the application's
 * Locator, so it throws when none was registered.
 */
package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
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
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric (README): the host creates MailApplication from the
 * manifest and launches the launcher activity, or the intent given by the system properties
 * start.action, start.component, start.data and start.extras (key=value,key=value), started on
 * the activity the package manager resolves it to when no component is given, then saves
 * the window to target/start.png and prints the texts on screen. The mail server's replacement
 * runs on loopback meanwhile, with the accounts of start.accounts (login:password,...). The
 * accounts named by start.signedIn (login,...) are on the device already, signed in earlier, and
 * the server holds a few mails for them. When the started activity starts another one (as the
 * splash does), that one is started too, and the window shown is the one the start ends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        MailServerStub server = MailServerStub.start(0);
        String accounts = property("start.accounts", null);
        if (accounts != null) {
            // Every entry needs a colon, or the index 1 access throws. split with limit 2 keeps
            // any further colons in the password: "anna:pa:ss" gives login anna and password
            // pa:ss.
            for (String account : accounts.split(",")) {
                String[] loginPassword = account.split(":", 2);
                server.addAccount(loginPassword[0], loginPassword[1]);
            }
        }
        // Written with commit before any activity is built, so the stub's host is stored by the
        // time the program starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mail_api_host", server.getHost()).commit();
        try {
            // Runs before the first activity is built, so the accounts exist when it starts.
            signIn(server, accounts);
            // setup drives the activity through create, start and resume.
            Activity activity = Robolectric.buildActivity(launcherClass(), intent()).setup().get();
            // At most five hops, so a longer chain ends on the activity built in the fifth hop. An
            // intent without a component, such as an implicit one, also ends the chain.
            for (int hop = 0; hop < 5; hop++) {
                System.out.println("Opened " + activity.getClass().getName());
                settle(activity);
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                // The started intent itself is passed, so its data and extras reach the next
                // activity.
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            // Needed for the activity built in the last hop, which the loop never settled; after a
            // break it settles the same activity again.
            settle(activity);
            show(activity);
        } finally {
            server.stop();
        }
    }

    /** The accounts of start.signedIn go on the device, signed in, with a few mails on the server. */
    private static void signIn(MailServerStub server, String accounts) {
        String signedIn = property("start.signedIn", null);
        // Both properties are needed. A login named in start.signedIn but missing from
        // start.accounts is ignored, because the loop walks start.accounts.
        if (signedIn == null || accounts == null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        dataManager.awaitInitialization();
        // Runs the main-thread tasks pending at this point, before any sign-in.
        shadowOf(Looper.getMainLooper()).idle();
        for (String account : accounts.split(",")) {
            String[] loginPassword = account.split(":", 2);
            // Logins must match exactly, with no trimming: "anna, bob" does not sign bob in,
            // because of the space.
            if (!Arrays.asList(signedIn.split(",")).contains(loginPassword[0])) {
                continue;
            }
            String login = loginPassword[0];
            // Three mails per login; only the first two get setMailContent.
            server.addMail(login, 0, login + "-1", "Welcome to your mailbox", true)
                    .addMail(login, 0, login + "-2", "Your order has shipped", false)
                    .addFolder(login, 5, "Work").addMail(login, 5, login + "-3", "Meeting at 10", true)
                    .setMailContent(login, login + "-1", "Mail team <team@example.org>", login, "", 0L,
                            "<p>Your mailbox is ready.</p>", "", "", false)
                    .setMailContent(login, login + "-2", "Shop <orders@shop.example>", login, "", 0L,
                            "<p>Your order is on its way.</p>", "", "", false);
            Bundle userData = new Bundle();
            userData.putString("type", "DEFAULT");
            // The device account is added with the same password before the data manager signs in.
            AccountManager.get(app).addAccountExplicitly(new Account(login, "park.hotm.email.app"), loginPassword[1], userData);
            dataManager.signIn(new MailboxProfile(login, loginPassword[1]));
        }
    }

    /** Runs the main thread and draws the window until the program's requests are done (3 s at most). */
    private static void settle(Activity activity) throws InterruptedException {
        RequestArbiter arbiter = Locator.locate(activity, RequestArbiter.class);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // At least 10 rounds, then more only while requests are active, up to 150. Each round
        // advances the looper 20 ms, so 150 rounds make 3 s of looper time. Example: if requests
        // end in round 4, the loop still stops only after round 10.
        for (int i = 0; i < 150 && (i < 10 || arbiter.hasActiveRequests()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
            // Sleeping in real time lets other threads progress while the looper's clock is
            // advanced.
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 480 by 800, so the window fills the bitmap.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        System.out.println("Started " + activity.getClass().getName() + ", window saved to target/start.png");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // Fails when the final window shows no visible text.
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
                // A pair without "=" gets an empty value: "a=1,b" puts a="1" and b="". All extras
                // are strings, and no value can hold a comma.
                intent.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass() throws ClassNotFoundException {
        String component = property("start.component", null);
        // start.component takes precedence over everything else and must be a fully qualified
        // activity class name.
        if (component != null) {
            return (Class<? extends Activity>) Class.forName(component);
        }
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Resolution through intent filters is tried only for an action other than MAIN; when
        // nothing resolves, the launcher activity is used.
        if (!Intent.ACTION_MAIN.equals(property("start.action", Intent.ACTION_MAIN))) {
            // as the device does for an implicit intent: the activity whose filter takes it
            ResolveInfo resolved = packageManager.resolveActivity(intent(), PackageManager.MATCH_DEFAULT_ONLY);
            if (resolved != null) {
                return (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when the package has no launcher activity, which makes this
        // line throw NullPointerException.
        String name = packageManager.resolveActivity(launcher, 0).activityInfo.name;
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static String property(String name, String fallback) {
        String value = System.getProperty(name);
        // An empty property counts as unset.
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static void collectTexts(View view, List<String> texts) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are collected depth first, each parent's text before its children's.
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
