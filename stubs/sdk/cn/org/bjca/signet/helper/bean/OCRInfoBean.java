// Stand-in for the BJCA Signet SDK's OCR result bean (only a parameter type of SignetCallBack).
package cn.org.bjca.signet.helper.bean;

public class OCRInfoBean {
}
