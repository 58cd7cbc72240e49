// Stand-in for nanchen's CompressHelper: scales an image down to a maximum width and re-encodes it
// as JPEG into the app's cache directory.
package com.nanchen.compresshelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class CompressHelper {
    private final Context context;
    private final float maxWidth;
    private final int quality;

    private CompressHelper(Builder b) {
        context = b.context;
        maxWidth = b.maxWidth;
        quality = b.quality;
    }

    /** 宽度不超过 maxWidth（等比），JPEG 质量 quality；失败时返回原文件 */
    public File compressToFile(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        int sample = 1;
        while (o.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        if (bm == null || bm.getWidth() <= 0) {
            return file;
        }
        // Only the width is bounded in this stub, while the CompressHelper library also caps the
        // height (maxHeight).
        if (bm.getWidth() > maxWidth) {
            int h = Math.max(1, Math.round(bm.getHeight() * maxWidth / bm.getWidth()));
            bm = Bitmap.createScaledBitmap(bm, (int) maxWidth, h, true);
        }
        File dir = new File(context.getCacheDir(), "CompressHelper");
        dir.mkdirs();
        String name = file.getName();
        File out = new File(dir, (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            return out;
        } catch (Exception e) {
            return file;
        }
    }

    public static class Builder {
        private final Context context;
        private float maxWidth = 720;
        private int quality = 80;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public CompressHelper build() {
            return new CompressHelper(this);
        }
    }
}
