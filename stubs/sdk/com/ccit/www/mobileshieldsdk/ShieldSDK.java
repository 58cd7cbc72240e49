// Stand-in for the CCIT mobile-shield certificate SDK: one RSA key pair and X.509 certificate per
// card number (CN = card number, serial from its SHA-256) kept on the device; real signatures.
package com.ccit.www.mobileshieldsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ccit.www.mobileshieldsdk.interfaces.ApplyCertSynResultVo;
import com.ccit.www.mobileshieldsdk.interfaces.GetCertVo;
import com.ccit.www.mobileshieldsdk.interfaces.QueryCertResultVo;
import com.ccit.www.mobileshieldsdk.interfaces.SignatureResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.CertResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.CommonResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.ResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.SignResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.User;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;

public class ShieldSDK {
    private static ShieldSDK instance;
    private Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** 每次调用都重新绑定 context：getCert 的结果交给最近绑定的 GetCertVo */
    public static synchronized ShieldSDK getInstance(Context context) {
        if (instance == null) {
            instance = new ShieldSDK();
        }
        instance.context = context;
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("ccit_shield", Context.MODE_PRIVATE);
    }

    /** 证书序列号 = SHA-256(证件号) 前 8 字节（正数）；扫码签名比较 "00" + Long.toHexString(序列号) */
    public static BigInteger serialOf(String cardNum) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(cardNum.getBytes(StandardCharsets.UTF_8));
        return BigInteger.valueOf(new BigInteger(1, java.util.Arrays.copyOf(h, 8)).longValue() & Long.MAX_VALUE);
    }

    public void applyCert(User user, String cardNum, String appId, final ApplyCertSynResultVo callBack) {
        ResultVo vo;
        if (user == null || empty(cardNum) || empty(user.getUserName())) {
            vo = new ResultVo("1", "用户信息不完整");
        } else {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                KeyPair kp = g.generateKeyPair();
                X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cardNum).addRDN(BCStyle.NAME, user.getUserName());
                if (!empty(user.getUnitName())) {
                    nb.addRDN(BCStyle.O, user.getUnitName());
                }
                long now = System.currentTimeMillis();
                byte[] cert = new JcaX509v3CertificateBuilder(nb.build(), serialOf(cardNum), new Date(now - 60000L),
                        new Date(now + 365L * 86400000L), nb.build(), kp.getPublic()).build(signer(kp.getPrivate())).getEncoded();
                prefs().edit().putString("key_" + appId + "_" + cardNum, Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP))
                        .putString("cert_" + appId + "_" + cardNum, Base64.encodeToString(cert, Base64.NO_WRAP)).apply();
                vo = new ResultVo("0", "证书申请成功");
            } catch (Exception e) {
                vo = new ResultVo("2", "证书生成失败：" + e.getMessage());
            }
        }
        final ResultVo r = vo;
        main.post(() -> callBack.applyCertSynCallBack(r));
    }

    public void queryCert(String cardNum, String appId, final QueryCertResultVo callBack) {
        final boolean has = prefs().contains("cert_" + appId + "_" + cardNum);
        main.post(() -> callBack.queryCertCallBack(has ? new CertResultVo("0", "证书存在") : new CertResultVo("1", "本地没有证书")));
    }

    /** 结果交给最近 getInstance 传入的 Context（须实现 GetCertVo） */
    public void getCert(String cardNum, String appId, int certType) {
        final Object target = context;
        String cert = prefs().getString("cert_" + appId + "_" + cardNum, null);
        final CommonResultVo vo = cert == null ? new CommonResultVo("1", "本地没有证书", null) : new CommonResultVo("0", "成功", cert);
        if (target instanceof GetCertVo) {
            main.post(() -> ((GetCertVo) target).GetCertSynCallBack(vo));
        }
    }

    /** signType "20"：PKCS#7 分离式签名（含证书）；其他：PKCS#1 SHA256withRSA */
    public void signature(byte[] data, String cardNum, String appId, String signType, String businessNo, final SignatureResultVo callBack) {
        String key = prefs().getString("key_" + appId + "_" + cardNum, null);
        String cert = prefs().getString("cert_" + appId + "_" + cardNum, null);
        SignResultVo vo;
        if (key == null || cert == null) {
            vo = new SignResultVo("1", "本地没有证书", null, null, businessNo);
        } else {
            try {
                PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));
                byte[] sig;
                if ("20".equals(signType)) {
                    X509CertificateHolder holder = new X509CertificateHolder(Base64.decode(cert, Base64.NO_WRAP));
                    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(signer(pk), holder));
                    gen.addCertificates(new JcaCertStore(Collections.singletonList(holder)));
                    sig = gen.generate(new CMSProcessableByteArray(data), false).getEncoded();
                } else {
                    Signature s = Signature.getInstance("SHA256withRSA");
                    s.initSign(pk);
                    s.update(data);
                    sig = s.sign();
                }
                vo = new SignResultVo("0", "签名成功", Base64.encodeToString(sig, Base64.NO_WRAP), cert, businessNo);
            } catch (Exception e) {
                vo = new SignResultVo("2", "签名失败：" + e.getMessage(), null, cert, businessNo);
            }
        }
        final SignResultVo r = vo;
        main.post(() -> callBack.signatureCallBack(r));
    }

    private static ContentSigner signer(PrivateKey pk) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(pk);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
