/*
 * Drives XinAnUtil end to end against the test server's CA address. A lookup first fails, an
 * application succeeds, the same lookup then returns a Base64 certificate, and data signed through
 * the SDK's PIN page verifies against that certificate. Each call reports through a
 * MessageCallback that writes into the shared two-slot result array, and run clears the first slot
 * and waits for it, so calls go one at a time. A second case reaches the CA server under another
 * host name and expects the application to fail with no certificate stored.
 */
package com.fentador.qcdzhapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.EditText;

import com.fentador.qcdzhapp.AppTest;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.seldebex.hnxacasdk.ClientSDKBase;
import com.seldebex.hnxacasdk.ClientSDKFactory;
import com.seldebex.hnxacasdk.enums.SoftKeySuppliers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** The CA SDK joined to the app: a certificate applied through XinAnUtil is found again and signs. */
@ConscryptMode(ConscryptMode.Mode.OFF) // the stub's in-process HTTPS server needs the JDK's own TLS
public class XinAnUtilTest extends AppTest {

    /**
     * One card number shared by the lookups, the application and the signing SDK instance, so the
     * certificate applied in the first test is the one found and used to sign.
     */
    private static final String CARD = "410101199001011238";
    private Activity activity;
    /**
     * Slot 0 holds "ok" or "fail" and slot 1 the message or payload; record writes both and run
     * waits on slot 0.
     */
    private final String[] result = new String[2];

    @Before
    public void setUp() {
        // Points the app at the test server's CA address and certificate before each test; the
        // host-name test overwrites the URL afterwards.
        SystemUtil.setSharedString("caServerUrl", server.caUrl());
        SystemUtil.setSharedString("caServerCert", server.caCertBase64());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A plain Activity is the host passed to every XinAnUtil and SDK call.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * success and fail differ only in the tag written to slot 0; slot 1 always gets the string the
     * call reported.
     */
    private MessageCallback<String, String> record() {
        return new MessageCallback<String, String>() {
            @Override
            public void success(String s) {
                result[0] = "ok";
                result[1] = s;
            }

            @Override
            public void fail(String s) {
                result[0] = "fail";
                result[1] = s;
            }
        };
    }

    private void run(Runnable call) {
        // Clearing slot 0 first makes the wait below meaningful: a result left from the previous
        // call would otherwise end it at once.
        result[0] = null;
        call.run();
        waitFor(() -> result[0] != null);
    }

    @Test
    public void appliedCertificateIsFoundAndSigns() throws Exception {
        // Before any application the lookup must fail with the not-found message.
        run(() -> XinAnUtil.getInstance().queryCer(activity, CARD, record()));
        assertEquals("fail", result[0]);
        assertEquals("未查询到证书", result[1]);

        // The PIN set here, 123456, is the one that signs later, and the wrong-PIN check depends
        // on 654321 differing from it.
        run(() -> XinAnUtil.getInstance().applyCerNoPage(activity, "张三", CARD, "13800138000", "123456", record()));
        assertEquals("申请成功", result[1]);
        assertTrue(server.certificateOf(CARD) != null);

        // The same lookup now succeeds and slot 1 carries the certificate as Base64, decoded below
        // into the X509Certificate used for verification.
        run(() -> XinAnUtil.getInstance().queryCer(activity, CARD, record()));
        assertEquals("ok", result[0]);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(result[1], Base64.DEFAULT)));
        // Info field 15 of the returned certificate, read through a fresh SDK instance, must give
        // back the name passed to applyCerNoPage.
        assertEquals("张三", ClientSDKFactory.INSTANCE.createClientSDKInstance(activity, "k", CARD, SoftKeySuppliers.ZY)
                .getCertInfo(result[1], 15));

        // signing asks for the PIN on the SDK's own page: a wrong PIN is refused, the right one signs
        String[] signed = sign("654321");
        // Code "2" with the PIN error text is the refusal; the right PIN then gives code "0" and a
        // Base64 signature in slot 2.
        assertEquals("2", signed[0]);
        assertEquals("PIN码错误", signed[1]);
        signed = sign("123456");
        assertEquals("0", signed[0]);
        // Checks with the found certificate's public key over the same UTF-8 bytes given to
        // signDataWithPage, so a signature from any other key fails.
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(cert);
        verify.update("待签名的数据".getBytes("UTF-8"));
        assertTrue(verify.verify(Base64.decode(signed[2], Base64.DEFAULT)));
    }

    @Test
    public void caServerUnderAnotherHostNameIsRefused() {
        // the stub's certificate names 127.0.0.1: the same server reached as localhost is not the one it names
        SystemUtil.setSharedString("caServerUrl", server.caUrl().replace("127.0.0.1", "localhost"));
        // Same call as in the first test, but with the mismatched host the callback reports
        // failure and the server holds no certificate for this card.
        run(() -> XinAnUtil.getInstance().applyCerNoPage(activity, "李四", "410101198505051239", "13800138001", "123456", record()));
        assertEquals("fail", result[0]);
        assertNull(server.certificateOf("410101198505051239"));
    }

    /**
     * Starts a page-based signature with a fresh SDK instance bound to CARD, answers the PIN
     * prompt it shows, and returns code, description and Base64 signature from the SDK callback.
     */
    private String[] sign(String pin) {
        final String[] out = new String[3];
        ClientSDKBase sdk = ClientSDKFactory.INSTANCE.createClientSDKInstance(activity, "k", CARD, SoftKeySuppliers.ZY);
        sdk.signDataWithPage("B1", "待签名的数据", (flag, businessNo, code, desc, cert, signData, mark) -> {
            out[0] = code;
            out[1] = desc;
            out[2] = signData;
        });
        // The SDK shows its PIN prompt as a platform AlertDialog whose custom view is the EditText
        // filled below.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> out[0] != null);
        // Reset so the next sign call waits for its own new dialog instead of finding this one
        // still recorded as latest.
        ShadowAlertDialog.reset();
        return out;
    }
}
