// Stand-in for the iStyle PDF SDK document: opens a PDF file, counts its pages, reads MediaBoxes.
package com.istyle.pdf.core;

import android.graphics.RectF;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SPDocument {
    private String path;
    private int pageCount;
    private final List<RectF> boxes = new ArrayList<>();

    /** 0 = 成功；-1 = 读不到文件；-2 = 不是 PDF */
    public long open(String path) {
        byte[] b;
        try {
            b = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return -1;
        }
        String s = new String(b, StandardCharsets.ISO_8859_1);
        if (!s.startsWith("%PDF")) {
            return -2;
        }
        this.path = path;
        pageCount = 0;
        Matcher m = Pattern.compile("/Type\\s*/Page(?![s\\w])").matcher(s);
        while (m.find()) {
            pageCount++;
        }
        boxes.clear();
        m = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(s);
        while (m.find()) {
            boxes.add(new RectF(Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))));
        }
        return 0;
    }

    public void close() {
        path = null;
    }

    /** 页面框（PDF 坐标，左下为原点）；找不到时按 A4 */
    public RectF getPageBounds(int pageIndex, SPBoxEnum box) {
        if (boxes.isEmpty()) {
            return new RectF(0, 0, 595, 842);
        }
        return new RectF(boxes.size() == pageCount && pageIndex >= 0 && pageIndex < pageCount ? boxes.get(pageIndex) : boxes.get(0));
    }

    public String getPath() {
        return path;
    }

    public int getPageCount() {
        return pageCount;
    }
}
