// Stands in for the native signing library of the CA SDK (soft-key containers, PKCS#1/PKCS#7 signing),
// doing the same work on the JVM with java.security and BouncyCastle.
package com.seldebex.hnxacasoftkey.nativemethod

import com.seldebex.commonlibsinterface.bean.SignParams
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.util.encoders.Base64
import java.io.File
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 软证书签名：每个用户一个密钥容器（证书 + 以 PIN 加密的私钥），放在 SignParams.dir 下。
 * 一次操作（初始化、设置、签名、取证书）在同一线程上依次调用，其状态按线程保存；读写容器串行。
 * 错误码：1 证书不存在，2 PIN码错误，3 未验证PIN码，4 不支持的算法，5 签名失败，6 缓冲区不足，7 证书与密钥不匹配
 */
object NativeSigner {
    private class State {
        var code = 0
        var msg = ""
        var cert: X509Certificate? = null
        var key: PrivateKey? = null
        var type = "pkcs1"
    }

    private val state = object : ThreadLocal<State>() {
        override fun initialValue() = State()
    }
    private val st: State get() = state.get()
    /** 已生成、待装入证书的密钥对，按容器目录 */
    private val pending = HashMap<String, KeyPair>()

    private fun <T> result(code: Int, msg: String, v: T): T {
        st.code = code
        st.msg = msg
        return v
    }

    private fun container(p: SignParams) = File(p.dir, p.userId.replace(Regex("[^\\w-]"), "_"))

    private fun parse(der: ByteArray) =
        CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate

    /** 打开用户的密钥容器；有 PIN 时解出私钥 */
    @Synchronized
    fun initialize(p: SignParams): Int {
        state.set(State())
        val dir = container(p)
        val cer = File(dir, "sign.cer")
        val key = File(dir, "sign.key")
        if (p.userId.isEmpty() || !cer.isFile || !key.isFile) return result(1, "证书不存在", 1)
        st.cert = parse(cer.readBytes())
        if (p.pin != null) {
            st.key = try {
                decrypt(key.readBytes(), p.pin)
            } catch (e: GeneralSecurityException) {
                return result(2, "PIN码错误", 2)
            }
        }
        return result(0, "", 0)
    }

    fun errorCode() = st.code

    fun errorMessage() = st.msg

    fun setOption(name: String, value: String): Int {
        if (name == "signtype") st.type = value
        return result(0, "", 0)
    }

    /** 签名证书，Base64 DER（同一证书兼作各类型） */
    fun certificate(type: Int): String {
        val cert = st.cert ?: return result(1, "证书不存在", "")
        return result(0, "", Base64.toBase64String(cert.encoded))
    }

    /** 对 data 的 UTF-8 字节签名，返回 Base64 */
    fun sign(data: String, alg: Int): String =
        signRaw(data.toByteArray(Charsets.UTF_8), alg)?.let { Base64.toBase64String(it) } ?: ""

    /** 签名写入 out，长度写入 outLen[0] */
    fun sign(data: ByteArray, len: Int, alg: Int, out: ByteArray, outLen: IntArray): Any {
        val sig = signRaw(data.copyOf(len), alg) ?: return st.code
        if (sig.size > out.size) return result(6, "签名缓冲区不足", 6)
        System.arraycopy(sig, 0, out, 0, sig.size)
        outLen[0] = sig.size
        return 0
    }

    /** alg 6 = SHA256withRSA；signtype pkcs1 为裸签名，pkcs7 为不带原文的 CMS SignedData */
    private fun signRaw(data: ByteArray, alg: Int): ByteArray? {
        val key = st.key ?: return result(3, "未验证PIN码", null)
        val cert = st.cert!!
        if (alg != 6) return result(4, "不支持的算法", null)
        return try {
            val signer = JcaContentSignerBuilder("SHA256withRSA").build(key)
            val sig = if (st.type == "pkcs7") {
                val gen = CMSSignedDataGenerator()
                gen.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(signer, cert))
                gen.addCertificate(JcaX509CertificateHolder(cert))
                gen.generate(CMSProcessableByteArray(data), false).encoded
            } else {
                Signature.getInstance("SHA256withRSA").run { initSign(key); update(data); sign() }
            }
            result(0, "", sig)
        } catch (e: Exception) {
            result(5, "签名失败：" + e.message, null)
        }
    }

    /** 生成 RSA 密钥对，返回证书请求 PKCS#10（Base64 DER，CN = name） */
    @Synchronized
    fun generateKeyPair(p: SignParams, name: String): String {
        state.set(State())
        val kp = KeyPairGenerator.getInstance("RSA").run { initialize(2048); generateKeyPair() }
        pending[container(p).path] = kp
        val subject = X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name).build()
        val csr = JcaPKCS10CertificationRequestBuilder(subject, kp.public).build(JcaContentSignerBuilder("SHA256withRSA").build(kp.private))
        return result(0, "", Base64.toBase64String(csr.encoded))
    }

    /** 装入 CA 签发的证书，私钥以 PIN 加密后与证书一起存入容器 */
    @Synchronized
    fun importCertificate(p: SignParams, cert: String): Int {
        val dir = container(p)
        val kp = pending[dir.path] ?: return result(1, "密钥不存在", 1)
        val pin = p.pin ?: return result(3, "未设置PIN码", 3)
        val c = parse(Base64.decode(cert))
        if (!c.publicKey.encoded.contentEquals(kp.public.encoded)) return result(7, "证书与密钥不匹配", 7)
        pending.remove(dir.path)
        dir.mkdirs()
        File(dir, "sign.key").writeBytes(encrypt(kp.private.encoded, pin))
        File(dir, "sign.cer").writeBytes(c.encoded)
        return result(0, "", 0)
    }

    private fun pinKey(pin: String, salt: ByteArray) = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).encoded, "AES")

    /** 盐(16) + IV(12) + AES-GCM 密文 */
    private fun encrypt(data: ByteArray, pin: String): ByteArray {
        val head = ByteArray(28).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, pinKey(pin, head.copyOf(16)), GCMParameterSpec(128, head, 16, 12))
        return head + c.doFinal(data)
    }

    private fun decrypt(data: ByteArray, pin: String): PrivateKey {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, pinKey(pin, data.copyOf(16)), GCMParameterSpec(128, data, 16, 12))
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(c.doFinal(data, 28, data.size - 28)))
    }
}
