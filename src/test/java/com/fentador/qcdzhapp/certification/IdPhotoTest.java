/*
 * Drives the ID-photo upload flow end to end. followUploadLink opens UpLoadWebView on the test
 * server, feeds it an upload link and builds the TakeIDCardActivity the page started for result.
 * It keeps the page and that request in fields so submitAndReturn can later hand the screen's
 * answer back and check that the page reloads. Photos come either from the in-app photo screens,
 * through shoot and capture with the overlay type asserted, or from systemCamera, which writes the
 * bytes to the file the capture intent named. A test must call followUploadLink before
 * submitAndReturn, because only followUploadLink sets both fields.
 */
package com.fentador.qcdzhapp.certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.fentador.qcdzhapp.IDCardCertify.TakephotoZ;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.upLoad.TakeIDCardActivity;
import com.fentador.qcdzhapp.web.view.UpLoadWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

/** ID photos for a business page's upload link (zzlx=1 in UpLoadWebView), taken and uploaded. */
public class IdPhotoTest extends CertTestBase {

    /**
     * Set by followUploadLink and read by submitAndReturn, so both calls must be made on the same
     * test instance.
     */
    private UpLoadWebView page;
    private ShadowActivity.IntentForResult upload;

    /** A business page follows an upload link; the ID-photo screen opens with the link's fields. */
    private TakeIDCardActivity followUploadLink(String query) {
        // The page's start address is on the test server, so the page's own requests go there too.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UpLoadWebView.class)
                .putExtra("content", server.url() + "/qcdzh/web/index.action");
        page = Robolectric.buildActivity(UpLoadWebView.class, i).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The page must claim the cl.action link itself (true) instead of loading it. The query
        // carries zzlx, certype, clname and busiId into the screen it starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/qcdzh/web/cl.action?" + query));
        // The request is kept so the screen's result can later be delivered against this same
        // intent.
        upload = shadowOf(page).getNextStartedActivityForResult();
        return Robolectric.buildActivity(TakeIDCardActivity.class, upload.intent).setup().get();
    }

    /**
     * Callers pass server.uploadCount() read before the submit, and files is how many uploads the
     * submit must add. For example, 3 before and files 2 expects a count of 5.
     */
    private void submitAndReturn(TakeIDCardActivity take, int uploadsBefore, int files) {
        click(take, R.id.btn_submit);
        // The upload answers on a background thread; waitFor pumps the main looper until the
        // screen finishes, or fails after 15 seconds.
        waitFor(take::isFinishing);
        assertEquals("文件上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());
        assertTrue(shadowOf(take).getResultIntent().getBooleanExtra("flag", false));
        assertEquals(uploadsBefore + files, server.uploadCount());
        WebView web = page.findViewById(R.id.webView);
        // Delivering the result to the page must trigger exactly one WebView reload, checked on
        // the next line.
        shadowOf(page).receiveResult(upload.intent, Activity.RESULT_OK, shadowOf(take).getResultIntent());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void onePhotoWithInAppCapture() throws Exception {
        // With certype=1 only the first photo row is used, so ll2 is hidden and iv1 alone must be
        // filled before submitting.
        TakeIDCardActivity take = followUploadLink("zzlx=1&certype=1&clname=身份证&busiId=B1");
        assertEquals("身份证", ((android.widget.TextView) take.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, take.findViewById(R.id.ll2).getVisibility());
        // Submitting with no photo only shows a toast; the screen stays open.
        click(take, R.id.btn_submit);
        assertEquals("请先拍摄完再上传", ShadowToast.getTextOfLatestToast());
        click(take, R.id.iv1);
        // peek leaves the started request in place, so shoot can still consume it.
        assertEquals("webPage", shadowOf(take).peekNextStartedActivity().getStringExtra("takenFrom"));
        // Overlay type 1 is the front photo, and its answer carries picture_z.
        assertNotNull(shoot(take, 1, jpeg(1600, 1000, Color.BLUE)).getStringExtra("picture_z"));
        submitAndReturn(take, server.uploadCount(), 1);
    }

    /** Types other than "1" take both photos with the system camera; the link still holds "zzlx=1" (here 10). */
    @Test
    public void twoPhotosWithSystemCameraCompressed() throws Exception {
        // zzlx=10 takes the system-camera route: two rows are shown and ll3 is hidden.
        TakeIDCardActivity take = followUploadLink("zzlx=10&clname=营业执照&busiId=B2");
        assertEquals("正面", ((android.widget.TextView) take.findViewById(R.id.tv1)).getText().toString());
        assertEquals(View.GONE, take.findViewById(R.id.ll3).getVisibility());
        click(take, R.id.iv1);
        // The noise picture is over 1 MiB, so this upload has to be recompressed.
        systemCamera(take, noise(2400, 1800));
        click(take, R.id.btn_submit);
        assertEquals("请先拍摄完再上传", ShadowToast.getTextOfLatestToast());
        click(take, R.id.iv2);
        systemCamera(take, jpeg(1200, 800, Color.GREEN));
        submitAndReturn(take, server.uploadCount(), 2);
    }

    @Test
    public void thirdPhotoFromFaceScreen() throws Exception {
        TakeIDCardActivity take = followUploadLink("zzlx=1&certype=3&clname=身份证及人像&busiId=B1");
        click(take, R.id.iv3);
        // Overlay type 0 is the face photo; the screen stores the answer's picture_x path as iv3's
        // tag.
        Intent answer = shoot(take, 0, jpeg(900, 1200, Color.GRAY));
        assertEquals(answer.getStringExtra("picture_x"), take.findViewById(R.id.iv3).getTag());
        click(take, R.id.iv2);
        // Overlay type 2 is the back side, answered as picture_f.
        assertNotNull(shoot(take, 2, jpeg(1600, 1000, Color.RED)).getStringExtra("picture_f"));
        assertNotNull(take.findViewById(R.id.iv2).getTag());
    }

    /** Any other certype shows three rows and needs all three photos. */
    @Test
    public void threePhotosRequired() throws Exception {
        TakeIDCardActivity take = followUploadLink("zzlx=1&certype=3&clname=身份证及人像&busiId=B1");
        click(take, R.id.iv1);
        shoot(take, 1, jpeg(1600, 1000, Color.BLUE));
        click(take, R.id.iv2);
        shoot(take, 2, jpeg(1600, 1000, Color.RED));
        // Two of the three photos are not enough: the submit is refused with the same toast.
        click(take, R.id.btn_submit);
        assertEquals("请先拍摄完再上传", ShadowToast.getTextOfLatestToast());
        click(take, R.id.iv3);
        shoot(take, 0, jpeg(900, 1200, Color.GRAY));
        submitAndReturn(take, server.uploadCount(), 3);
    }

    /** The photo folder can't be made (storage unavailable): a message, no camera, no hang. */
    @Test
    public void photoFolderCannotBeMade() throws Exception {
        TakeIDCardActivity take = followUploadLink("zzlx=10&clname=营业执照&busiId=B2");
        // The temp file is a plain file, so a path under it cannot become a folder. Because of
        // this the screen's mkdirs for the photo folder fails.
        File plain = File.createTempFile("sdfile", null); // a plain file where the storage folder should be
        plain.deleteOnExit();
        ShadowEnvironment.setExternalStorageDirectory(plain.toPath().resolve("sd"));
        click(take, R.id.iv1);
        // Running the looper lets the toast appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无法创建照片文件夹，请检查存储权限", ShadowToast.getTextOfLatestToast());
        // A null here means no camera intent was started.
        assertNull(shadowOf(take).getNextStartedActivityForResult());
    }

    /** The screen is rebuilt while the camera app is open; the camera's answer still lands on iv1. */
    @Test
    public void cameraAnswersRebuiltScreen() throws Exception {
        followUploadLink("zzlx=10&clname=营业执照&busiId=B2");
        // A second screen built from the same upload intent, kept as a controller so it can be
        // recreated.
        ActivityController<TakeIDCardActivity> screen = Robolectric.buildActivity(TakeIDCardActivity.class, upload.intent).setup();
        click(screen.get(), R.id.iv1);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity while the camera request is outstanding.
        // systemCamera then answers the new instance, which must still know the file it asked for.
        screen.recreate();
        systemCamera(screen.get(), jpeg(1200, 800, Color.GREEN));
        assertTrue(((String) screen.get().findViewById(R.id.iv1).getTag()).endsWith(".jpg"));
    }

    @Test
    public void retakeAndEnlarge() throws Exception {
        TakeIDCardActivity take = followUploadLink("zzlx=1&certype=1&clname=身份证&busiId=B1");
        click(take, R.id.iv1);
        Intent req = shadowOf(take).getNextStartedActivityForResult().intent;
        // The photo screen is built by hand so its buttons can be pressed between captures.
        TakephotoZ z = Robolectric.buildActivity(TakephotoZ.class, req).setup().get();
        z.findViewById(R.id.to_takePhoto).performClick();
        capture(z, 1, jpeg(1600, 1000, Color.BLUE));
        // After a capture the take button hides and the retake/next panel shows.
        assertEquals(View.GONE, z.findViewById(R.id.to_takePhoto).getVisibility());
        assertEquals(View.VISIBLE, z.findViewById(R.id.takePhoto_after).getVisibility());
        z.findViewById(R.id.picture).performClick();
        Intent view = shadowOf(z).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        Thread.sleep(5);
        z.findViewById(R.id.to_takePhoto_again).performClick();
        capture(z, 1, jpeg(1600, 1000, Color.CYAN));
        z.findViewById(R.id.to_takePhoto_Next).performClick();
        // The photo screen answers with result code 699 rather than RESULT_OK.
        assertEquals(699, shadowOf(z).getResultCode());
        assertTrue(shadowOf(z).getResultIntent().getStringExtra("picture_z").contains("compress_"));
    }

    /** The system camera writes the picture where the screen asked, and answers OK. */
    private static void systemCamera(Activity take, byte[] picture) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's newest for-result request must be a system image capture.
        ShadowActivity.IntentForResult cam = shadowOf(take).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's job is done here: the bytes go to zsgs/ under external storage, under the
        // file name taken from EXTRA_OUTPUT's last path segment.
        try (OutputStream o = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "zsgs/" + out.getLastPathSegment()))) {
            o.write(picture);
        }
        // No data intent is returned, so the screen must read the file it named.
        shadowOf(take).receiveResult(cam.intent, Activity.RESULT_OK, null);
    }

    /** A JPEG over 1 MiB (noise), so the upload recompresses it. */
    private static byte[] noise(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seed 7 makes the picture the same on every run. Random pixels compress poorly, so at
        // 2400x1800 the JPEG passes the size check below.
        Random r = new Random(7);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, r.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        // 1048576 bytes is 1 MiB; the test that uses this picture relies on it exceeding that.
        assertTrue(out.size() > 1048576);
        return out.toByteArray();
    }
}
