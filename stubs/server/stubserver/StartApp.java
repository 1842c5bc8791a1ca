/*
 * Starts the app as README says: the stand-in server on 127.0.0.1, then SplashActivity under
 * Robolectric; prints each screen it reaches and what that screen shows. With -Dlogin.user and
 * -Dlogin.key it also logs in on the login screen.
 */
package stubserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldelor.assistant2.R;
import com.taldelor.assistant2.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AssistantStubServer server = new AssistantStubServer(System.getProperty("stub.accounts", ""));
        String base = server.start(Integer.getInteger("stub.port", 0));
        System.setProperty("assistant.host", base);
        System.setProperty("crash.report.url", base + "crash/report");
        System.out.println("stand-in server at " + base);
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        activity = next(activity);
        String user = System.getProperty("login.user");
        if (activity != null && user != null) {
            ((EditText) activity.findViewById(R.id.login_user_name)).setText(user);
            ((EditText) activity.findViewById(R.id.login_access_key)).setText(System.getProperty("login.key", ""));
            activity.findViewById(R.id.btn_login).performClick();
            for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null
                    && ShadowToast.getLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            next(activity);
        }
        server.stop();
    }

    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            System.out.println("no screen opened");
            return null;
        }
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            show(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "(hint: " + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
