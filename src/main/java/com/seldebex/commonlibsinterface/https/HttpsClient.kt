/*
 * Sends form-encoded POST requests over HTTPS to one fixed address and accepts a server only if
 * its certificate chain passes checks against a set of Base64-encoded X.509 certificates. The
 * constructor decodes those certificates (a built-in default unless the caller passes its own
 * array), wraps them in a custom X509TrustManager, and builds the SSLContext that each later post
 * call reuses. post installs that context's socket factory and a logging hostname verifier, writes
 * the map as key=value pairs, and turns the response into either the body text or an "EXCEPTION:"
 * string. I/O and URL errors are caught and also come back as that string.
 */
package com.seldebex.commonlibsinterface.https

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import com.seldebex.commonlibsinterface.util.Logger
import org.bouncycastle.util.encoders.Base64

/**
 * addr is the full URL string opened by every post call; a null rootCerts keeps the default
 * certificate.
 */
class HttpsClient(addr: String, rootCerts: Array<String>?) {

    private val address: String

    // Base64 encoded default root certificate
    private var rootCerts = arrayOf("MIIDZzCCAk+gAwIBAgIEeZwkHDANBgkqhkiG9w0BAQsFADBkMQswCQYDVQQGEwJDTjEOMAwGA1UECBMFaGVuYW4xEjAQBgNVBAcTCXpoZW5nemhvdTEPMA0GA1UEChMGaG56eWtqMQ8wDQYDVQQLEwZobnp5a2oxDzANBgNVBAMTBmhuenlrajAeFw0xNzEwMTYwOTEzMzdaFw0yNzEwMTQwOTEzMzdaMGQxCzAJBgNVBAYTAkNOMQ4wDAYDVQQIEwVoZW5hbjESMBAGA1UEBxMJemhlbmd6aG91MQ8wDQYDVQQKEwZobnp5a2oxDzANBgNVBAsTBmhuenlrajEPMA0GA1UEAxMGaG56eWtqMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjH0kLdAvn73Mmmsl4a5HNAjZsasd+SL9Pr6SsO5cVEeHEwyimYRO4ATh7mdjlCfL9orx4TK2tTErmwzZKyZZyQ76/SRr2LfiEEgIQhhfOPxZijXIAeIdAXsx9EKg417DMsfpdMHaK/yyMzsqtpabg9zMh61+ifAp087Gri9qcD2ZY9EQPNiaBnU8xgv0qo/G4kI1s9lsxQTMmcWzXVJcab6ZqNh3ToGKQ58jXVPndAyQzCx7zFYIMD5DCXV6ooFS0MNT02wK4ybOwZn2UBCPecNy4Z+SbRHeHpkaZY+tqky47Lul5p3phDl75Answ3gkwfuO4XBbqa/49o+Tj3LFxwIDAQABoyEwHzAdBgNVHQ4EFgQU4YW+1anJf/rGNwbHYoH5kDaOR24wDQYJKoZIhvcNAQELBQADggEBADJS1l9wsARl0v6CqxvJvgQ1U8VrVlhIEcaUNsQB8XiC+mqPu3Cop+BEPGz9RXXVgvqg/creP5TMUWt/hLwKOTosDhiZKuorHrm1fcxKjp3Qna+2z7VovEEMte2/Od1rqC1Yd+Xrf9Jyz4eV8dBK9SGpgn5tMziGjGAiDteowu4G8DcBVv1sTjlHE9GU7g5efDJRcjzos1f8hefKLTfIH0tkv1sd6Cpdw/G24KKj0o1PKtJ8U1KazVVrfWVFm0Ytp50P5VbeopWdIsHhoYSzBQr7WX6qGfvngeOCv+ldCy9vpxYbYGq5ElRwU/bezkjNGnSCqIyYp8zYC8Qduhvm34U=")

    /**
     * Has one slot per root string, in the same order; a slot stays null when its string fails to
     * parse, because the exception is only printed. The array's size, not the count of parsed
     * certificates, picks the check mode in checkServerTrusted.
     */
    private val trustedCerts: Array<X509Certificate?>

    /**
     * Assigned at the end of init and read by post for every connection.
     */
    private lateinit var sslContext: SSLContext

    private val hostnameVerifier = CheckedHostnameVerifier

    init {
        address = addr
        if (rootCerts != null) {
            this.rootCerts = rootCerts
        }
        // Sized to the root strings so that index i of both arrays refers to the same certificate.
        trustedCerts = arrayOfNulls(this.rootCerts.size)
        for (i in this.rootCerts.indices) {
            // The string's bytes are Base64-decoded into the DER bytes that CertificateFactory
            // parses.
            val certBytes: ByteArray = Base64.decode(this.rootCerts[i].toByteArray())
            val certInputStream = ByteArrayInputStream(certBytes)
            try {
                trustedCerts[i] = CertificateFactory
                    .getInstance("X.509").generateCertificate(certInputStream) as X509Certificate
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception){
                e.printStackTrace()
            }
        }

        // The handshake consults this manager because it is passed to sslContext.init below.
        val trustManagers = arrayOf<TrustManager>(object : X509TrustManager{
            override fun getAcceptedIssuers(): Array<X509Certificate?> {
                Logger.log("----htts-----getAcceptedIssuers()----htts-----")
                // Returns the parsed certificates, null slots included.
                return trustedCerts
            }

            override fun checkClientTrusted(
                certs: Array<X509Certificate>,
                paramString: String
            ) {
                Logger.log("----htts-----checkClientTrusted()----htts-----")
            }

            @Throws(CertificateException::class)
            override fun checkServerTrusted(certs: Array<X509Certificate>?, paramString: String) {
                Logger.log("----htts-----checkServerTrusted()----htts-----")
                // An empty or missing chain is rejected before any mode runs.
                if (certs == null || certs.isEmpty()) {
                    throw CertificateException("Server certs is null")
                }
                // Pinning mode: if trustedCerts[0] has serial 12345, the chain passes only if some
                // certificate in it has serial 12345, is currently valid and verifies with
                // trustedCerts[1]'s public key. Certificates with other serials are not checked.
                if (trustedCerts.size == 2) {
                    // The first trusted cert is the pinned server cert, the second its issuer
                    var matched = false
                    for (cert in certs) {
                        if (cert.serialNumber.compareTo(trustedCerts[0]?.serialNumber) == 0) {
                            matched = true
                            // Expired and not-yet-valid errors are CertificateException
                            // subclasses, so they leave this method and fail the handshake.
                            cert.checkValidity()
                            try {
                                cert.verify(trustedCerts[1]?.publicKey)
                            } catch (e: InvalidKeyException) {
                                e.printStackTrace()
                                // The error is rewrapped as CertificateException, the only checked
                                // type this override declares.
                                throw CertificateException(e.message)
                            } catch (e: NoSuchAlgorithmException) {
                                e.printStackTrace()
                                throw CertificateException(e.message)
                            } catch (e: NoSuchProviderException) {
                                e.printStackTrace()
                                throw CertificateException(e.message)
                            } catch (e: SignatureException) {
                                e.printStackTrace()
                                throw CertificateException(e.message)
                            }
                        }
                    }
                    // A chain that holds no certificate with the pinned serial is refused.
                    if (!matched) {
                        throw CertificateException("Server cert is not trusted")
                    }
                } else if (trustedCerts.size == 1) {
                    // Every server cert must be signed by the single trusted root
                    for (cert in certs) {
                        // Single-root mode: a chain [leaf, intermediate] passes only if both are
                        // valid and both are signed directly by trustedCerts[0]'s key.
                        cert.checkValidity()
                        try {
                            cert.verify(trustedCerts[0]?.publicKey)
                        } catch (e: InvalidKeyException) {
                            e.printStackTrace()
                            throw CertificateException(e.message)
                        } catch (e: NoSuchAlgorithmException) {
                            e.printStackTrace()
                            throw CertificateException(e.message)
                        } catch (e: NoSuchProviderException) {
                            e.printStackTrace()
                            throw CertificateException(e.message)
                        } catch (e: SignatureException) {
                            e.printStackTrace()
                            throw CertificateException(e.message)
                        }
                    }
                } else {
                    // Every server cert must be signed by one of the trusted roots
                    for (cert in certs) {
                        cert.checkValidity()
                        // any stops at the first root whose key verifies the certificate, and a
                        // failed verify just moves on to the next root. With an empty root array,
                        // any is false, so every chain is rejected.
                        val signedByRoot = trustedCerts.any { root ->
                            root != null && try {
                                cert.verify(root.publicKey)
                                true
                            } catch (e: GeneralSecurityException) {
                                false
                            }
                        }
                        if (!signedByRoot) {
                            throw CertificateException("Server cert is not trusted")
                        }
                    }
                }
            }
        })

        try {
            // Null key managers mean no client certificate is offered.
            sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustManagers, SecureRandom())
        } catch (e: GeneralSecurityException) {
            // ignore
        }

    }

    /**
     * A null map sends an empty body. A map {a: "x y", b: "1"} is sent as "a=x+y&b=1&". On status
     * 200 the body is returned; otherwise the result is an "EXCEPTION:" message.
     */
    fun post(map: Map<String, String>?): String {
        var reader: BufferedReader? = null
        var out: OutputStream? = null
        try {
            val url = URL(address)
            val conn = url.openConnection() as HttpsURLConnection
            // Makes the custom trust manager, not the platform default, judge this connection's
            // server.
            conn.sslSocketFactory = sslContext.socketFactory
            // The hostname check runs in addition to the certificate checks above.
            conn.hostnameVerifier = hostnameVerifier
            conn.doOutput = true
            conn.requestMethod = "POST"
            // 10000 ms is the time allowed to connect.
            conn.connectTimeout = 10000

            // Asking for the output stream opens the connection, so the TLS handshake and trust
            // checks happen here.
            out = conn.outputStream

            if (map != null) {
                for ((key, value) in map) {
                    try {
                        // Key and value are each URL-encoded as UTF-8, and every pair, the last
                        // included, ends with "&".
                        out.write(URLEncoder.encode(key, "UTF-8").toByteArray())
                        out.write("=".toByteArray())
                        out.write(URLEncoder.encode(value, "UTF-8").toByteArray())
                        out.write("&".toByteArray())
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                }
            }

            // Reading the input stream completes the request, and the response code below comes
            // from that same exchange.
            reader = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8"))

            val code = conn.responseCode           // 响应状态
            when(code){
                200->{
                    val buffer = StringBuilder()
                    var line: String? = ""
                    // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
                    while (reader.readLine().also { line = it } != null) {
                        buffer.append(line)
                    }
                    return buffer.toString()
                }
                // Known failure codes are logged and mapped to fixed strings that start with
                // "EXCEPTION:", so callers can tell them apart from a body.
                404->{
                    Logger.log("EXCEPTION:找不到指定的服务器资源")
                    return "EXCEPTION:找不到指定的服务器资源"
                }
                500->{
                    Logger.log("EXCEPTION:服务器出错")
                    return "EXCEPTION:服务器出错"
                }
                else -> {
                    // Any other status returns the generic message without logging.
                    return "EXCEPTION:出现未知异常"
                }
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Runs on every path, including after the returns inside when.
            closeQuietly(reader, out)
        }
        // Reached only after a MalformedURLException or IOException was caught.
        return "EXCEPTION:出现未知异常"
    }

    /**
     * Logs each call; the accept or reject decision comes from the platform's default verifier.
     */
    private object CheckedHostnameVerifier: HostnameVerifier {
        override fun verify(hostname: String?, session: SSLSession?): Boolean {
            Logger.log("----htts-----HostnameVerifier verify()----htts-----")
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
    }

    /**
     * Each stream is closed in its own try, so a failure closing the reader still lets out be
     * closed.
     */
    private fun closeQuietly(reader: BufferedReader?, out: OutputStream?) {
        if (reader != null) {
            try {
                reader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        if (out != null) {
            try {
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
}
