/*
 * The start: runs the stand-in servers and MainActivity under Robolectric, which plays Android,
 * plays the WebView's part for what the activity loads, and prints what the screen shows and what
 * the page served. Run with: mvn -q test -Dtest=Start
 */
package standin;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.alsazo.manager.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        StandIn.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = WebViewPart.find(activity.getWindow().getDecorView());
        String page = WebViewPart.load(web);
        // The update check on start runs on its own thread; give it a moment to answer.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("== Screen");
        print(activity.getWindow().getDecorView(), "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("== Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        System.out.println("== Page served for " + shadowOf(web).getLastLoadedUrl() + "\n" + page);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) { if (!texts(view).isEmpty()) System.out.println(indent + "(hidden)" + texts(view)); return; }
        if (view instanceof TextView) System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        else if (view.getClass().getSimpleName().equals("WebView")) System.out.println(indent + "[WebView]");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().length() == 0 ? "" : " " + ((TextView) view).getText();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
