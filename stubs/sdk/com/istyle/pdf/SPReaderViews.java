// Stand-in for the iStyle PDF SDK reader with signature embedding: digests are computed from the
// file's bytes; signDocument appends the signature as an incremental update to the same file.
package com.istyle.pdf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.FrameLayout;

import com.istyle.pdf.core.SPDocument;
import com.istyle.pdf.viewer.SPView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SPReaderViews extends FrameLayout {
    public boolean mToolbarVisible = true;
    private final SPDocument doc;
    private SPView view;
    private SignListener listener;
    /** 已算摘要、待写入签名的域：域名 → 签名字典里的说明项 */
    private final Map<String, String> pending = new HashMap<>();

    public interface SignListener {
        void getDigest(String digest, String fieldName);
    }

    public SPReaderViews(Context context, SPDocument doc) {
        super(context);
        this.doc = doc;
    }

    public SPView showDocument() {
        view = new SPView(getContext(), doc);
        removeAllViews();
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    public void setSignListener(SignListener listener) {
        this.listener = listener;
    }

    /** 按坐标签名：返回 {"digest","fieldname"} */
    public String getDocumentDigest(String sealImagePath, byte[] cert, String signerName, int pageIndex, float[] rect) {
        return prepare(cert, signerName, sealImagePath, "/Page " + pageIndex + " /Rect [" + rect[0] + " " + rect[1] + " " + rect[2] + " " + rect[3] + "]");
    }

    /** 按关键字签名：摘要经 SignListener.getDigest 交出（主线程），也返回同样的 JSON */
    public String getDocumentDigestByText(byte[] cert, String signerName, String keyword, boolean all, boolean image, int width, int height) {
        final String json = prepare(cert, signerName, null, "/Keyword " + hex(keyword) + " /BoxSize [" + width + " " + height + "]");
        final SignListener l = listener;
        if (json != null && l != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                JSONObject o = new JSONObject();
                try {
                    o = new JSONObject(json);
                } catch (Exception ignored) {
                }
                l.getDigest(o.optString("digest"), o.optString("fieldname"));
            });
        }
        return json;
    }

    /** 按关键字签名并带签章图片：返回 {"digest","fieldname"} */
    public String getDocumentDigestByTextAndImage(byte[] cert, String signerName, String keyword, boolean all, boolean image, int width, int height, String sealImagePath) {
        return prepare(cert, signerName, sealImagePath, "/Keyword " + hex(keyword) + " /BoxSize [" + width + " " + height + "]");
    }

    private String prepare(byte[] cert, String signer, String seal, String place) {
        try {
            byte[] file = Files.readAllBytes(new File(doc.getPath()).toPath());
            int n = count(new String(file, StandardCharsets.ISO_8859_1), "/Type\\s*/Sig\\b") + pending.size() + 1;
            String field = "Signature" + n;
            String info = "/Name " + hex(signer) + " /Seal " + hex(seal == null ? "" : new File(seal).getName()) + " " + place;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(file);
            md.update((field + info).getBytes(StandardCharsets.UTF_8));
            if (cert != null) {
                md.update(cert);
            }
            pending.put(field, info);
            return new JSONObject().put("digest", Base64.encodeToString(md.digest(), Base64.NO_WRAP)).put("fieldname", field).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** 把签名值作为增量更新追加写入原文件（同步）；未知域或写入失败返回 false */
    public boolean signDocument(String fieldName, byte[] signature) {
        String info = pending.remove(fieldName);
        if (info == null || signature == null || doc.getPath() == null) {
            return false;
        }
        File f = new File(doc.getPath());
        try {
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
            String root = last(s, "/Root\\s+(\\d+\\s+\\d+\\s+R)");
            String size = last(s, "/Size\\s+(\\d+)");
            String prev = last(s, "startxref\\s+(\\d+)");
            long offset = f.length() + (s.endsWith("\n") ? 0 : 1);
            int obj = size == null ? 1 + count(s, "\\d+\\s+\\d+\\s+obj\\b") : Integer.parseInt(size);
            StringBuilder hexSig = new StringBuilder();
            for (byte b : signature) {
                hexSig.append(String.format("%02X", b));
            }
            StringBuilder out = new StringBuilder(s.endsWith("\n") ? "" : "\n");
            out.append(obj).append(" 0 obj\n<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached /T (")
                    .append(fieldName.replaceAll("[()\\\\]", "")).append(") /M (D:")
                    .append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())).append(") ")
                    .append(info).append(" /Contents <").append(hexSig).append("> >>\nendobj\n");
            if (root != null && prev != null) {
                long xref = offset + out.length() - (s.endsWith("\n") ? 0 : 1);
                out.append("xref\n").append(obj).append(" 1\n").append(String.format(Locale.US, "%010d 00000 n \n", offset))
                        .append("trailer\n<< /Size ").append(obj + 1).append(" /Root ").append(root).append(" /Prev ").append(prev)
                        .append(" >>\nstartxref\n").append(xref).append("\n");
            }
            out.append("%%EOF\n");
            try (FileOutputStream fos = new FileOutputStream(f, true)) {
                fos.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            doc.open(f.getPath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int count(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static String last(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        String v = null;
        while (m.find()) {
            v = m.group(1);
        }
        return v;
    }

    /** PDF 十六进制字符串（UTF-16BE 带 BOM） */
    private static String hex(String text) {
        StringBuilder sb = new StringBuilder("<FEFF");
        for (char c : String.valueOf(text).toCharArray()) {
            sb.append(String.format("%04X", (int) c));
        }
        return sb.append('>').toString();
    }
}
