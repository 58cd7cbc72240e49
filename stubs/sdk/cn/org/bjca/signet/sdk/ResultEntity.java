// Stand-in for the BJCA Signet SDK's result bean: status ("0000" = success), msspID, msg.
package cn.org.bjca.signet.sdk;

public class ResultEntity {
    private final String status;
    private final String msspID;
    private final String msg;

    ResultEntity(String status, String msspID, String msg) {
        this.status = status;
        this.msspID = msspID;
        this.msg = msg;
    }

    public String getStatus() {
        return status;
    }

    public String getMsspID() {
        return msspID;
    }

    /** 失败时为错误说明，签名成功时为 Base64 签名值 */
    public String getMsg() {
        return msg;
    }
}
