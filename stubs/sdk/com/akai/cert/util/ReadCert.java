// Stand-in for the certificate-reading helper: parses a Base64 DER X.509 certificate.
package com.akai.cert.util;

import android.util.Base64;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class ReadCert {

    /** item 14：持有人姓名（主题 name 属性，没有时取 CN）；其他 item：主题全称；解析失败返回 null */
    public static String getCertInfo(String certBase64, int item) {
        try {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(certBase64, Base64.DEFAULT)));
            X500Name subject = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
            if (item != 14) {
                return subject.toString();
            }
            RDN[] rdns = subject.getRDNs(BCStyle.NAME);
            if (rdns.length == 0) {
                rdns = subject.getRDNs(BCStyle.CN);
            }
            return rdns.length == 0 ? null : ((ASN1String) rdns[0].getFirst().getValue()).getString();
        } catch (Exception e) {
            return null;
        }
    }
}
