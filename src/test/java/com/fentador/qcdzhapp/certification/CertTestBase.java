package com.fentador.qcdzhapp.certification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fentador.qcdzhapp.AppTest;
import com.fentador.qcdzhapp.IDCardCertify.cammera.CameraActivity;
import com.fentador.qcdzhapp.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

/** Camera and photo-screen plumbing shared by the real-name and ID-photo tests. */
@Config(shadows = CertTestBase.PictureCamera.class)
public abstract class CertTestBase extends AppTest {

    /** The device camera: hands over the picture the test made. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, null);
        }
    }

    @Before
    public void grantCamera() throws Exception {
        // FileProvider keeps its roots in a static cache; each test has its own storage folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Clicks a view once the main looper has run (ButterKnife drops a click that follows another in the same frame). */
    protected static void click(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(id).performClick();
    }

    /** A JPEG of a card-like picture (w x h), drawn with the JDK. */
    protected static byte[] jpeg(int w, int h, Color color) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString("ID", w / 3, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Runs the capture screen the photo screen started, for its overlay type, and answers the photo screen. */
    protected static void capture(Activity photoScreen, int overlayType, byte[] picture) {
        ShadowActivity.IntentForResult cam = shadowOf(photoScreen).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), cam.intent.getComponent().getClassName());
        assertEquals(overlayType, cam.intent.getIntExtra("type", -1));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cam.intent).setup().get();
        SurfaceView surface = camera.findViewById(R.id.surface_view);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        PictureCamera.picture = picture;
        camera.findViewById(R.id.btn_capture).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(photoScreen).receiveResult(cam.intent, Activity.RESULT_OK, null);
    }

    /** Photo screen started by parent: shoot, press "next", hand its answer back to parent; returns the answer. */
    protected static Intent shoot(Activity parent, int overlayType, byte[] picture) {
        ShadowActivity.IntentForResult req = shadowOf(parent).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(classOf(req.intent), req.intent).setup().get();
        screen.findViewById(R.id.to_takePhoto).performClick();
        capture(screen, overlayType, picture);
        screen.findViewById(R.id.to_takePhoto_Next).performClick();
        Intent answer = shadowOf(screen).getResultIntent();
        shadowOf(parent).receiveResult(req.intent, shadowOf(screen).getResultCode(), answer);
        return answer;
    }

    @SuppressWarnings("unchecked")
    protected static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
