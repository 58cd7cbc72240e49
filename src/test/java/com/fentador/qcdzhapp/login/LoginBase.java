package com.fentador.qcdzhapp.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.fentador.qcdzhapp.AppTest;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.utils.SystemUtil;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the login/registration job tests: screens, clicks, toasts, dialogs. */
public abstract class LoginBase extends AppTest {

    /** A test that ended right after a bound click leaves ButterKnife's click guard shut: open it. */
    @Before
    public void clicksEnabled() throws Exception {
        Field f = DebouncingOnClickListener.class.getDeclaredField("enabled");
        f.setAccessible(true);
        f.setBoolean(null, true);
    }

    /** Starts MainActivity, waits for the area config, clicks a button and returns the screen it started. */
    protected Intent fromMain(int button) {
        SystemUtil.setSharedString("config", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> SystemUtil.getSharedString("config") != null);
        click(main, button);
        return next(main);
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks a view, then waits until the toast shows the text (when given). */
    protected static void click(Activity a, int id, String... toast) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        idle();
        if (toast.length > 0) {
            waitForToast(toast[0]);
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Picks an entry of the latest list dialog (account picker, method picker). */
    protected static void pick(int index) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((android.support.v7.app.AlertDialog) d).getListView();
        list.performItemClick(null, index, index);
        idle();
    }

    protected static void waitForAlert() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Presses the positive button of the latest support AlertDialog. */
    protected static void confirm(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    protected static String pref(String key) {
        return SystemUtil.getSharedString(key);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
