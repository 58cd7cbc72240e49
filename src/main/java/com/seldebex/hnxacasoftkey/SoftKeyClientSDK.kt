/*
 * Implements ClientSDKBase on top of NativeSigner. Some public operations run a real flow:
 * certificate application, text, byte or P7 signing, certificate reading, hashing and random
 * generation. The rest answer at once with a failure result. Every reply goes through ui, which
 * starts a child of jobs on the main dispatcher, so release can cancel anything still pending.
 * WithPage variants first show the PIN dialog and then enter the same private helper as the
 * matching NoPage method; a cancelled dialog becomes a failure with 用户取消. Blocking work runs on
 * CommonPool through async and is awaited back on the main thread.
 */
package com.seldebex.hnxacasoftkey

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.text.InputType
import android.widget.EditText
import com.seldebex.commonlibsinterface.bean.SignParams
import com.seldebex.commonlibsinterface.constants.flag.SignFlag
import com.seldebex.commonlibsinterface.https.HttpsClient
import com.seldebex.commonlibsinterface.https.ServerConfig
import com.seldebex.hnxacasdk.ClientSDKBase
import com.seldebex.hnxacasdk.bean.Flag
import com.seldebex.hnxacasdk.bean.UserCertInfo
import com.seldebex.hnxacasdk.interfaces.ClientCertApplyCallback
import com.seldebex.hnxacasdk.interfaces.ClientCertOperateCallback
import com.seldebex.hnxacasdk.interfaces.ClientCertOperateCallbackByte
import com.seldebex.hnxacasdk.interfaces.ClientCertOperateCallbackMap
import com.seldebex.hnxacasdk.interfaces.ClientCertSignCallback
import com.seldebex.hnxacasdk.interfaces.ClientCertSignCallbackMap
import com.seldebex.hnxacasdk.interfaces.FaceCompareBitmapCallback
import com.seldebex.hnxacasdk.interfaces.GeneratorQrCodeBitmapCallback
import com.seldebex.hnxacasoftkey.nativemethod.NativeSigner
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import org.bouncycastle.util.encoders.Base64
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * 软证书 SDK：证书申请、查询与签名，密钥由 NativeSigner 保管，回调都在主线程。
 * CA 服务地址取应用设置 caServerUrl（默认 ServerConfig.serverUrl），caServerCert 为其 HTTPS 证书（Base64 DER）。
 */
internal class SoftKeyClientSDK(context: Context, private val userId: String) : ClientSDKBase {
    /**
     * Nullable so release can drop the context; askPin checks it before showing a dialog.
     */
    private var context: Context? = context
    /**
     * The key container directory under the app's files dir, passed in every SignParams this class
     * builds.
     */
    private val dir = File(context.filesDir, "softkey")
    /**
     * The settings store read for caServerUrl and caServerCert during certificate application.
     */
    private val prefs = context.getSharedPreferences("qcdzh", Context.MODE_PRIVATE)
    /**
     * Parent of every coroutine started by ui; release swaps in a new Job so that later calls
     * still run.
     */
    private var jobs = Job()

    /**
     * user defaults to the constructor's userId; request passes a different one when userId is
     * empty.
     */
    private fun params(businessNo: String, pin: String?, user: String = userId) = SignParams(businessNo, user, pin, dir)

    /** 在主线程执行，release 后取消 */
    private fun ui(block: suspend CoroutineScope.() -> Unit) {
        // Children of a cancelled jobs never run, so replies still pending at release are dropped.
        launch(UI, parent = jobs, block = block)
    }

    /** SDK 的 PIN 输入页 */
    private fun askPin(title: String, cancel: () -> Unit, ok: (String) -> Unit) {
        // With no context no dialog can be shown, so the flow ends through cancel, the same as a
        // user cancel.
        val ctx = context ?: return cancel()
        val input = EditText(ctx)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        input.hint = "PIN码"
        // The dialog can't be cancelled, so the flow continues only through a button: 确定 passes
        // the trimmed PIN, which may be empty, and 取消 runs cancel.
        AlertDialog.Builder(ctx).setTitle(title).setView(input).setCancelable(false)
            .setPositiveButton("确定") { _, _ -> ok(input.text.toString().trim()) }
            .setNegativeButton("取消") { _, _ -> cancel() }
            .show()
    }

    /**
     * Opens the same dialog with the arguments swapped, so callers can put the success lambda
     * first.
     */
    private fun withPin(ok: (String) -> Unit, cancel: () -> Unit) = askPin("请输入证书PIN码", cancel, ok)

    /**
     * Reports a signing failure under the SIGN id TO_SIGN_DATA, with empty cert and signature and
     * mark MARK.
     */
    private fun ClientCertSignCallback.fail(businessNo: String, desc: String) =
        ui { resultCallback(SignFlag.sign().toString(), businessNo, FAIL, desc, "", "", "MARK") }

    private fun ClientCertOperateCallback.fail(id: String, businessNo: String, desc: String) =
        ui { resultCallback(id, businessNo, FAIL, desc, "") }

    private fun ClientCertApplyCallback.fail(id: String, desc: String) = ui { resultCallback(id, FAIL, desc, "") }

    /**
     * Each failure for byte, map and bitmap callbacks reports TO_UNSUPPORTED with a null payload.
     */
    private fun ClientCertOperateCallbackByte.fail(businessNo: String) = ui { resultCallback(UNSUPPORTED, businessNo, FAIL, UNSUPPORTED_DESC, null) }

    private fun ClientCertOperateCallbackMap.fail(businessNo: String) = ui { resultCallback(UNSUPPORTED, businessNo, FAIL, UNSUPPORTED_DESC, null) }

    private fun ClientCertSignCallbackMap.fail(businessNo: String) = ui { resultCallback(UNSUPPORTED, businessNo, FAIL, UNSUPPORTED_DESC, "", null, "MARK") }

    private fun FaceCompareBitmapCallback.fail(businessNo: String) = ui { resultCallback(UNSUPPORTED, businessNo, FAIL, UNSUPPORTED_DESC, "", null) }

    /**
     * Unsupported operations with a text result answer through the generic failure with
     * TO_UNSUPPORTED and 不支持该操作.
     */
    private fun ClientCertOperateCallback.unsupported(businessNo: String) = fail(UNSUPPORTED, businessNo, UNSUPPORTED_DESC)

    private fun signString(pin: String, businessNo: String, data: String?, cb: ClientCertSignCallback) {
        // A null original text fails before any signing work; in the PIN page flow this check runs
        // only after the PIN is entered.
        if (data == null) return cb.fail(businessNo, "签名原文为空")
        ui {
            // The lambda passes the seven result values on to cb and turns the flag into its
            // interface text; for example, SIGN becomes TO_SIGN_DATA.
            SignStringCoroutine(params(businessNo, pin), data) { f, b, c, d, ce, s, m -> cb.resultCallback(f.toString(), b, c, d, ce, s, m) }
                .run { execute() }
        }
    }

    private fun signBytes(pin: String, businessNo: String, data: ByteArray, cb: ClientCertSignCallback) = ui {
        // Byte version of the same flow; the non-null array needs no null check.
        SignBytesCoroutine(params(businessNo, pin), data) { f, b, c, d, ce, s, m -> cb.resultCallback(f.toString(), b, c, d, ce, s, m) }
            .run { execute() }
    }

    private fun signP7(pin: String, businessNo: String, data: String, cb: ClientCertOperateCallback) = ui {
        // P7 results go to a ClientCertOperateCallback, so they carry one text value instead of a
        // separate cert and signature.
        CertChainCoroutine(params(businessNo, pin), data) { f, b, c, d, s -> cb.resultCallback(f.toString(), b, c, d, s) }
            .run { execute() }
    }

    private fun hash(businessNo: String, algorithm: String, data: ByteArray, cb: ClientCertOperateCallback) = ui {
        // The digest runs on the main thread, and an unknown algorithm name throws and becomes
        // null. For example, SHA-256 of any input gives 32 bytes, sent as 44 Base64 characters.
        val digest = try { MessageDigest.getInstance(algorithm).digest(data) } catch (e: Exception) { null }
        if (digest == null) cb.resultCallback(Flag.getHashData(), businessNo, FAIL, "不支持的算法", "")
        else cb.resultCallback(Flag.getHashData(), businessNo, "0", "成功", Base64.toBase64String(digest))
    }

    /** 生成密钥对，向 CA 服务申请证书，成功后以 PIN 保存在本机 */
    private fun apply(pin: String, info: UserCertInfo, cb: ClientCertApplyCallback) = ui {
        // Key generation and the HTTPS call run on CommonPool; await brings the code, description
        // and certificate back to the main thread for the callback.
        val r = async(CommonPool) { request(pin, info) }.await()
        cb.resultCallback(APPLY, r[0], r[1], r[2])
    }

    private fun request(pin: String, info: UserCertInfo): Array<String> {
        val signer = NativeSigner
        // A timestamp serves as the business number. The container name is userId; when that is
        // empty, it is the applicant's card number, or empty if that is missing too.
        val p = params(System.currentTimeMillis().toString(), pin, if (userId.isEmpty()) info.cardNum ?: "" else userId)
        // generateKeyPair returns the csr value posted to the server; a nonzero errorCode() right
        // after it ends the flow with the native code and message.
        val csr = signer.generateKeyPair(p, info.userName ?: "")
        if (signer.errorCode() != 0) return arrayOf(signer.errorCode().toString(), signer.errorMessage(), "")
        // A missing or empty setting falls back to ServerConfig.serverUrl, and to null for the
        // extra root certificate.
        val url = prefs.getString("caServerUrl", null).takeUnless { it.isNullOrEmpty() } ?: ServerConfig.serverUrl
        val root = prefs.getString("caServerCert", null).takeUnless { it.isNullOrEmpty() }?.let { arrayOf(it) }
        val body = HttpsClient("$url/ca/applyCert", root).post(mapOf("userId" to p.userId, "name" to (info.userName ?: ""),
            "cardNum" to (info.cardNum ?: ""), "phone" to (info.mobilePhone ?: ""), "csr" to csr))
        // A body starting with EXCEPTION: counts as a failure and its 10-character prefix is cut,
        // so EXCEPTION:timeout gives FAIL with the description timeout.
        if (body.startsWith("EXCEPTION:")) return arrayOf(FAIL, body.substring(10), "")
        // field reads only quoted string values. It takes the first match anywhere in the body and
        // unescapes only \/ and \". A numeric "code":0 therefore reads as null and the request
        // fails with FAIL.
        val code = field(body, "code")
        val cert = field(body, "cert")
        // Success needs code "0" and a cert string; otherwise the server's code (FAIL if absent)
        // and its msg (证书申请失败 if absent) are returned.
        if (code != "0" || cert == null) return arrayOf(code ?: FAIL, field(body, "msg") ?: "证书申请失败", "")
        // importCertificate must return 0 before success is reported; the certificate text is also
        // the result of the apply call.
        if (signer.importCertificate(p, cert) != 0) return arrayOf(signer.errorCode().toString(), signer.errorMessage(), "")
        return arrayOf("0", "申请成功", cert)
    }

    /** 取 JSON 应答中的字符串字段 */
    private fun field(json: String, name: String) =
        Regex("\"$name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(json)?.groupValues?.get(1)?.replace("\\/", "/")?.replace("\\\"", "\"")

    override fun applyCertNoPage(pin: String, userCertInfo: UserCertInfo, certResultCallback: ClientCertApplyCallback) =
        apply(pin, userCertInfo, certResultCallback)

    /**
     * Fails at once, because without a page there is no applicant information to send.
     */
    override fun applyCertWithPage(certResultCallback: ClientCertApplyCallback) = certResultCallback.fail(APPLY, "缺少申请人信息")

    /**
     * Asks for a new PIN and then applies with it; cancelling reports 用户取消 under TO_APPLY_CERT.
     */
    override fun applyCertWithSetPinPage(userCertInfo: UserCertInfo, certResultCallback: ClientCertApplyCallback) =
        askPin("请设置证书PIN码", { certResultCallback.fail(APPLY, CANCEL) }) { apply(it, userCertInfo, certResultCallback) }

    /**
     * Certificate deletion is not offered; both delete methods answer TO_UNSUPPORTED.
     */
    override fun deleteUserCert(pin: String, businessNo: String, certResultCallback: ClientCertOperateCallback) = certResultCallback.unsupported(businessNo)

    override fun deleteAllCert(deleteAllCertCallback: ClientCertOperateCallback) = deleteAllCertCallback.unsupported("")

    override fun signDataNoPage(pin: String, businessNo: String, data: String, certSignCallback: ClientCertSignCallback) =
        signString(pin, businessNo, data, certSignCallback)

    /**
     * Shows the PIN dialog first; a cancel is reported as a SIGN failure with 用户取消.
     */
    override fun signDataWithPage(businessNo: String, data: String?, certSignCallback: ClientCertSignCallback) =
        withPin({ signString(it, businessNo, data, certSignCallback) }) { certSignCallback.fail(businessNo, CANCEL) }

    /**
     * A cancel here reports under the CERT_CHAIN id TO_SIGN_DATA_P7.
     */
    override fun signDataP7WithPage(businessNo: String, data: String, certResultCallback: ClientCertOperateCallback) =
        withPin({ signP7(it, businessNo, data, certResultCallback) }) { certResultCallback.fail(SignFlag.certChain().toString(), businessNo, CANCEL) }

    override fun signDataP7NoPage(pin: String, businessNo: String, data: String, certResultCallback: ClientCertOperateCallback) =
        signP7(pin, businessNo, data, certResultCallback)

    override fun signDataNoPageByte(pin: String, businessNo: String, data: ByteArray, certSignCallback: ClientCertSignCallback) =
        signBytes(pin, businessNo, data, certSignCallback)

    override fun signDataWithPageByte(businessNo: String, data: ByteArray, certSignCallback: ClientCertSignCallback) =
        withPin({ signBytes(it, businessNo, data, certSignCallback) }) { certSignCallback.fail(businessNo, CANCEL) }

    /**
     * Signing several items at once and byte-based P7 signing are answered as unsupported.
     */
    override fun signDatasWithPageByte(businessNo: String, datas: Map<String, ByteArray>, certSignCallback: ClientCertSignCallbackMap) =
        certSignCallback.fail(businessNo)

    override fun signDataP7WithPageByte(businessNo: String, data: ByteArray, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun signDatasP7WithPageByte(businessNo: String, datas: Map<String, ByteArray>, certResultCallback: ClientCertOperateCallbackMap) =
        certResultCallback.fail(businessNo)

    override fun signDataP7NoPageByte(pin: String, businessNo: String, data: ByteArray, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun signDatasNoPageByte(pin: String, businessNo: String, datas: Map<String, ByteArray>, certSignCallback: ClientCertSignCallbackMap) =
        certSignCallback.fail(businessNo)

    override fun signDatasP7NoPageByte(pin: String, businessNo: String, datas: Map<String, ByteArray>, certResultCallback: ClientCertOperateCallbackMap) =
        certResultCallback.fail(businessNo)

    /**
     * Hash signing reuses the plain signing helpers, so the hash is signed like any other data.
     */
    override fun signHashDataNoPage(pin: String, businessNo: String, hashData: String, certSignCallback: ClientCertSignCallback) =
        signString(pin, businessNo, hashData, certSignCallback)

    override fun signHashDataNoPageByte(pin: String, businessNo: String, hashData: ByteArray, certSignCallback: ClientCertSignCallback) =
        signBytes(pin, businessNo, hashData, certSignCallback)

    override fun signHashDataWithPage(businessNo: String, hashData: String, certSignCallback: ClientCertSignCallback) =
        signDataWithPage(businessNo, hashData, certSignCallback)

    override fun signHashDataWithPageByte(businessNo: String, hashData: ByteArray, certSignCallback: ClientCertSignCallback) =
        signDataWithPageByte(businessNo, hashData, certSignCallback)

    override fun signHashDataP7WithPage(businessNo: String, hashData: String, certResultCallback: ClientCertOperateCallback) =
        signDataP7WithPage(businessNo, hashData, certResultCallback)

    override fun signHashDataP7WithPageByte(businessNo: String, hashData: ByteArray, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun signHashDataP7NoPage(pin: String, businessNo: String, hashData: String, certResultCallback: ClientCertOperateCallback) =
        signP7(pin, businessNo, hashData, certResultCallback)

    override fun signHashDataP7NoPageByte(pin: String, businessNo: String, hashData: ByteArray, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    /**
     * Encryption, decryption, envelopes and PIN change all answer unsupported; variants with a
     * ByteArray callback send a null payload.
     */
    override fun asyEncryptWithPage(businessNo: String, algorithm: String, encryptFlag: Int, asyKey: String, inputData: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun asyEncryptNoPage(pin: String, businessNo: String, algorithm: String, encryptFlag: Int, asyKey: String, inputData: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun asyDecryptNoPage(pin: String, businessNo: String, algorithm: String, encryptData: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun asyDecryptWithPage(businessNo: String, algorithm: String, encryptData: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun symmEncryptNoPage(businessNo: String, algorithm: String, data: String, symkey: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun symmEncryptNoPageByte(businessNo: String, algorithm: String, data: ByteArray, symkey: String, pcIV: String, certResultCallback: ClientCertOperateCallbackByte) =
        certResultCallback.fail(businessNo)

    override fun symmDecryptNoPage(businessNo: String, algorithm: String, encryptData: String, symkey: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun symmDecryptNoPageByte(businessNo: String, algorithm: String, encryptData: ByteArray, symkey: String, pcIV: String, certResultCallback: ClientCertOperateCallbackByte) =
        certResultCallback.fail(businessNo)

    /**
     * pin is ignored because hashing needs no key, and the WithPage variants below show no PIN
     * dialog.
     */
    override fun hashDataNoPage(pin: String?, businessNo: String, algorithm: String, data: String, certResultCallback: ClientCertOperateCallback) =
        hash(businessNo, algorithm, data.toByteArray(Charsets.UTF_8), certResultCallback)

    override fun hashDataNoPageByte(pin: String?, businessNo: String, algorithm: String, data: ByteArray, certResultCallback: ClientCertOperateCallback) =
        hash(businessNo, algorithm, data, certResultCallback)

    override fun hashDataWithPage(businessNo: String, algorithm: String, data: String, certResultCallback: ClientCertOperateCallback) =
        hash(businessNo, algorithm, data.toByteArray(Charsets.UTF_8), certResultCallback)

    override fun hashDataWithPageByte(businessNo: String, algorithm: String, data: ByteArray, certResultCallback: ClientCertOperateCallback) =
        hash(businessNo, algorithm, data, certResultCallback)

    override fun makeEnvelopeNoPage(pin: String, businessNo: String, inputData: String, cert: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun makeEnvelopeNoPageByte(pin: String, businessNo: String, inputData: ByteArray, cert: String, certResultCallback: ClientCertOperateCallbackByte) =
        certResultCallback.fail(businessNo)

    override fun makeEnvelopeWithPage(businessNo: String, inputData: String, cert: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun makeEnvelopeWithPageByte(businessNo: String, inputData: ByteArray, cert: String, certResultCallback: ClientCertOperateCallbackByte) =
        certResultCallback.fail(businessNo)

    override fun openEnvelopeNoPage(pin: String, businessNo: String, envelopedData: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun openEnvelopeNoPageByte(pin: String, businessNo: String, envelopedData: ByteArray, certResultCallback: ClientCertOperateCallbackByte) =
        certResultCallback.fail(businessNo)

    override fun openEnvelopeWithPage(businessNo: String, envelopedData: String, certResultCallback: ClientCertOperateCallback) =
        certResultCallback.unsupported(businessNo)

    override fun openEnvelopeWithPageByte(businessNo: String, envelopedData: ByteArray, certResultCallback: ClientCertOperateCallbackByte) =
        certResultCallback.fail(businessNo)

    override fun motifyPinNoPage(pin: String, newPin: String, certResultCallback: ClientCertOperateCallback) = certResultCallback.unsupported("")

    override fun motifyPinWithPage(certResultCallback: ClientCertOperateCallback) = certResultCallback.unsupported("")

    /**
     * Self-check reports through the apply callback with TO_UNSUPPORTED.
     */
    override fun selfCheck(selfCheckCallback: ClientCertApplyCallback) = selfCheckCallback.fail(UNSUPPORTED, UNSUPPORTED_DESC)

    /** 本 SDK 无登录步骤 */
    override fun donotLogin(donotLogin: Boolean) {}

    /** 证书信息：15 = 主题 CN（签名人姓名） */
    override fun getCertInfo(certBase64: String, item: Int): String? {
        // Any other item number returns null.
        if (item != 15) return null
        // Decodes the Base64 DER and parses the X.509 certificate on the caller's thread;
        // malformed input throws to the caller.
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(Base64.decode(certBase64).inputStream()) as X509Certificate
        // Takes the first CN in the subject, so CN=Test User, O=Org yields Test User; a subject
        // without a CN gives null.
        val cn = X500Name.getInstance(cert.subjectX500Principal.encoded).getRDNs(BCStyle.CN).firstOrNull() ?: return null
        return IETFUtils.valueToString(cn.first.value)
    }

    /** 本 SDK 不显示加载页，由调用方显示 */
    override fun isShowLoadingPage(isShowLoading: Boolean) {}

    override fun release() {
        // Pending replies are cancelled before the new Job replaces jobs, so nothing queued
        // earlier survives.
        context = null
        jobs.cancel()
        jobs = Job()
    }

    override fun genRealRandom(businessNo: String, randomLen: Int, certOperateCallback: ClientCertOperateCallback) = ui {
        // Fills randomLen bytes from SecureRandom and encodes them in Base64; for example, 16
        // bytes give 24 characters.
        val random = ByteArray(randomLen).also { SecureRandom().nextBytes(it) }
        certOperateCallback.resultCallback(Flag().GEN_RANDOM, businessNo, "0", "成功", Base64.toBase64String(random))
    }

    override fun generatroKeyPair(businessNo: String, pin: String, certOperateCallback: ClientCertOperateCallback) =
        certOperateCallback.unsupported(businessNo)

    /** 读取本机证书（无需 PIN），结果为 Base64 DER */
    override fun getCertNoPage(businessNo: String, type: Int, certResultCallback: ClientCertOperateCallback) = ui {
        // Reads with a null PIN on CommonPool; if initialize fails, the certificate stays empty
        // and the error code decides the reply.
        val r = async(CommonPool) {
            val signer = NativeSigner
            val cert = if (signer.initialize(params(businessNo, null)) == 0) signer.certificate(type) else ""
            if (signer.errorCode() == 0) arrayOf("0", "成功", cert) else arrayOf(signer.errorCode().toString(), signer.errorMessage(), "")
        }.await()
        certResultCallback.resultCallback(GET_CERT, businessNo, r[0], r[1], r[2])
    }

    override fun faceCompare(businessNo: String, todoNo: Int, firstPic: String, secondPic: String?, personId: String?, faceComCallback: ClientCertOperateCallback) =
        faceComCallback.unsupported(businessNo)

    /**
     * Liveness, OCR and QR generation answer unsupported with a null bitmap.
     */
    override fun livenessCheck(businessNo: String, livenessCallback: FaceCompareBitmapCallback) = livenessCallback.fail(businessNo)

    override fun scanCode(businessNo: String, scanCodeCallback: ClientCertOperateCallback) = scanCodeCallback.unsupported(businessNo)

    override fun generatorQrCode(businessNo: String, data: String, logo: Bitmap?, generatorQrCodeBitmapCallback: GeneratorQrCodeBitmapCallback) =
        ui { generatorQrCodeBitmapCallback.resultCallback(UNSUPPORTED, businessNo, FAIL, UNSUPPORTED_DESC, null) }

    override fun ocrIdCard(businessNo: String, todoNo: Int, ocrCallback: FaceCompareBitmapCallback) = ocrCallback.fail(businessNo)

    override fun ocrIdCard(businessNo: String, todoNo: Int, firstPic: String?, ocrCallback: FaceCompareBitmapCallback) = ocrCallback.fail(businessNo)

    private companion object {
        // FAIL is the failure code set against success "0"; the other constants are the interface
        // ids and description texts used in replies.
        const val FAIL = "1"
        const val UNSUPPORTED_DESC = "不支持该操作"
        const val CANCEL = "用户取消"
        const val UNSUPPORTED = "TO_UNSUPPORTED"
        const val APPLY = "TO_APPLY_CERT"
        const val GET_CERT = "TO_GET_CERT"
    }
}
