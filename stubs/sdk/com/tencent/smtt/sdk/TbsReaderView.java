// Stand-in for the Tencent TBS file reader view (its X5 core is a run-time download): shows the
// opened PDF's name, size and page count.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TbsReaderView extends FrameLayout {
    private final ReaderCallback callback;

    public interface ReaderCallback {
        void onCallBackAction(Integer action, Object arg1, Object arg2);
    }

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        this.callback = callback;
    }

    /** 只支持 pdf */
    public boolean preOpen(String ext, boolean download) {
        return "pdf".equalsIgnoreCase(ext);
    }

    public void openFile(Bundle bundle) {
        File f = new File(String.valueOf(bundle.getString("filePath")));
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        String text;
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            Matcher m = Pattern.compile("/Type\\s*/Page(?![s\\w])").matcher(new String(b, StandardCharsets.ISO_8859_1));
            int pages = 0;
            while (m.find()) {
                pages++;
            }
            text = f.getName() + "\n" + f.length() / 1024 + " KB，共 " + pages + " 页";
        } catch (Exception e) {
            text = "文件打开失败：" + f.getName();
        }
        tv.setText(text);
        removeAllViews();
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onStop() {
        removeAllViews();
    }
}
