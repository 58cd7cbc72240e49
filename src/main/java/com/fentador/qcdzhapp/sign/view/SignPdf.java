package com.fentador.qcdzhapp.sign.view;

/**
 * Signing contract: stamp an image onto a file at a given position, and undo the stamp.
 */
public abstract class SignPdf {
    
    /**
     * 签章
     * @param startX 签章起始X
     * @param startY 签章起始Y
     * @param signNote 签章标注名
     * @param signImage 签章图片路径
     * @param selfPath 签章before文件路径
     */
    abstract void sign(int startX, int startY, String signNote, String signImage, String selfPath);
    
    /**
     * 撤销
     */
    abstract boolean signBack();
}
