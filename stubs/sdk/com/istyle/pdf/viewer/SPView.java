// Stand-in for the iStyle PDF SDK page view: shows the file name and the current page number.
package com.istyle.pdf.viewer;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.istyle.pdf.core.SPDocument;

import java.io.File;

public class SPView extends TextView {
    private final SPDocument doc;
    private int page;

    public SPView(Context context, SPDocument doc) {
        super(context);
        this.doc = doc;
        setGravity(Gravity.CENTER);
    }

    public void goToPage(int index) {
        page = Math.max(0, Math.min(index, doc.getPageCount() - 1));
        String name = doc.getPath() == null ? "" : new File(doc.getPath()).getName();
        setText(name + "\n第 " + (page + 1) + " / " + doc.getPageCount() + " 页");
    }
}
