// Stand-in for the BJCA Signet cloud-certificate SDK: registered users and their RSA keys and
// certificates stay on the device (SharedPreferences); results reach the host via onActivityResult.
package cn.org.bjca.signet.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;

public class SignetSDKInstance {
    /** 结果 Intent 的 action，MessageControler 只处理它 */
    static final String ACTION = "cn.org.bjca.signet.RESULT";
    /** 结果送回宿主 onActivityResult 时的请求码 */
    public static final int REQUEST_CODE = 8686;
    private static SignetSDKInstance instance;
    private final String appId;

    private SignetSDKInstance(String appId) {
        this.appId = appId;
    }

    public static synchronized SignetSDKInstance getInstance(String appId) {
        if (instance == null || !instance.appId.equals(appId)) {
            instance = new SignetSDKInstance(appId);
        }
        return instance;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("bjca_signet", Context.MODE_PRIVATE);
    }

    /** 本机已注册用户：msspId → 姓名 */
    public HashMap<String, String> getUserList(Context context) {
        HashMap<String, String> map = new HashMap<>();
        for (String k : prefs(context).getAll().keySet()) {
            if (k.startsWith("name_")) {
                map.put(k.substring(5), prefs(context).getString(k, ""));
            }
        }
        return map;
    }

    /** 用服务端下发的注册码注册：注册码为 JSON 或 k=v&k=v，含 name、paperNumber(或 idNo)，可含 msspId */
    public void register(Context context, String userQRCode) {
        String name = null, idNo = null, msspId = null;
        if (userQRCode != null) {
            try {
                JSONObject o = new JSONObject(userQRCode);
                name = o.optString("name", null);
                idNo = o.optString("paperNumber", o.optString("idNo", null));
                msspId = o.optString("msspId", null);
            } catch (Exception e) {
                Uri u = Uri.parse(userQRCode.contains("?") ? userQRCode : "x://h?" + userQRCode);
                name = u.getQueryParameter("name");
                idNo = u.getQueryParameter("paperNumber") != null ? u.getQueryParameter("paperNumber") : u.getQueryParameter("idNo");
                msspId = u.getQueryParameter("msspId");
            }
        }
        if (name == null || name.isEmpty() || idNo == null || idNo.isEmpty()) {
            deliver(context, "register", "0001", null, "注册码无效");
            return;
        }
        enroll(context, "register", name, idNo, msspId);
    }

    /** 找回用户：本机已有则返回其 msspId，否则在本机重新生成密钥和证书 */
    public void findBackUser(Context context, String name, String idNo) {
        SharedPreferences p = prefs(context);
        for (String id : getUserList(context).keySet()) {
            if (p.getString("name_" + id, "").equals(name) && p.getString("id_" + id, "").equalsIgnoreCase(idNo)) {
                deliver(context, "findBack", "0000", id, "找回成功");
                return;
            }
        }
        if (name == null || name.isEmpty() || idNo == null || idNo.isEmpty()) {
            deliver(context, "findBack", "0001", null, "用户信息不完整");
            return;
        }
        enroll(context, "findBack", name, idNo, null);
    }

    public void signData(Context context, String msspId, String data) {
        sign(context, "signData", msspId, data);
    }

    public void signDocuInit(Context context, String msspId, String data, String base64SealImage) {
        sign(context, "signDocu", msspId, data);
    }

    private void sign(Context context, String type, String msspId, String data) {
        String key = msspId == null ? null : prefs(context).getString("key_" + msspId, null);
        if (key == null) {
            deliver(context, type, "0002", msspId, "用户不存在，请先申请证书");
            return;
        }
        try {
            PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(pk);
            s.update(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
            deliver(context, type, "0000", msspId, Base64.encodeToString(s.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            deliver(context, type, "0003", msspId, "签名失败：" + e.getMessage());
        }
    }

    private void enroll(Context context, String type, String name, String idNo, String msspId) {
        try {
            if (msspId == null || msspId.isEmpty()) {
                byte[] h = MessageDigest.getInstance("SHA-1").digest((name + "|" + idNo).getBytes(StandardCharsets.UTF_8));
                msspId = "MSSP" + String.format("%040x", new BigInteger(1, h)).substring(0, 16).toUpperCase();
            }
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name).addRDN(BCStyle.SERIALNUMBER, idNo);
            long now = System.currentTimeMillis();
            byte[] cert = new JcaX509v3CertificateBuilder(nb.build(), BigInteger.valueOf(now), new Date(now - 60000L),
                    new Date(now + 365L * 86400000L), nb.build(), kp.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
            prefs(context).edit().putString("name_" + msspId, name).putString("id_" + msspId, idNo)
                    .putString("key_" + msspId, Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP))
                    .putString("cert_" + msspId, Base64.encodeToString(cert, Base64.NO_WRAP)).apply();
            deliver(context, type, "0000", msspId, "成功");
        } catch (Exception e) {
            deliver(context, type, "0003", null, "证书生成失败：" + e.getMessage());
        }
    }

    /** 结果在主线程送到宿主 Activity 的 onActivityResult(REQUEST_CODE, RESULT_OK, intent) */
    private void deliver(Context context, String type, String status, String msspId, String msg) {
        final Intent data = new Intent(ACTION).putExtra("type", type).putExtra("status", status)
                .putExtra("msspID", msspId).putExtra("msg", msg);
        final Activity activity = (Activity) context;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
                    return;
                } catch (NoSuchMethodException e) {
                    // 向父类查找
                } catch (Exception e) {
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        });
    }
}
