/*
 * Wraps each server call of the signing flow in a method. Most public methods build a key-value
 * map from their arguments and resolve an endpoint through AppUtils.getUrl. They hand both to
 * AppUtils.doVolley with an anonymous Handler, which turns the reply into a success or fail call
 * on the given MessageCallback. The Handler reads the reply body from the message data under
 * "value" and treats msg.what == 1 as a transport success and any other value as a failure. Some
 * methods pass the raw body on, while others parse it with Gson or org.json and judge success from
 * its fields. No state is kept between calls, so the methods can be called in any order.
 */
package com.fentador.qcdzhapp.pdfsign.dao;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.fentador.qcdzhapp.bean.AgentInfo;
import com.fentador.qcdzhapp.bean.SignBean;
import com.fentador.qcdzhapp.bean.SignTypeBean;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignModel {

    /**
     * 获取签名人员信息列表
     *
     * @param id
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public void getSignList(String id, MessageCallback<String, String> callback) {
        // Uses Config.AREA as the area, so callers that don't choose one reach the same endpoint
        // as the two-argument overload with that value.
        getSignList(Config.AREA, id, callback);
    }

    /**
     * 获取签名人员信息列表
     *
     * @param area 地区
     * @param id   业务ID
     */
    @SuppressLint("HandlerLeak")
    public void getSignList(String area, String id, MessageCallback<String, String> callback) {
        // The two-argument getUrl takes the area as well as the endpoint key, while most other
        // methods here use the one-argument form.
        String url = AppUtils.getInstance().getUrl(area, "qmryxx");
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        LogUtil.e("获取签名列表地址：" + url);
        // The no-argument Handler constructor binds to the Looper of the calling thread, so this
        // method must be called on a thread that has one, such as the main thread, and the
        // callback then runs on that same thread.
        AppUtils.getInstance().doVolley(url, params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The body is read and logged before the status check, so even a failed reply is
                // logged.
                String str = msg.getData().getString("value");
                LogUtil.e("获取签名人员信息列表：" + str);
                if (msg.what != 1) {
                    // Every failure gives this fixed text, and any detail in the reply is dropped.
                    callback.fail("获取签名人员列表失败");
                } else {
                    // The body goes on unparsed; SignPresent parses it into SignPerson and judges
                    // success from its fields.
                    callback.success(str);
                }
            }
        });
    }

    /**
     * 得到委托代理人
     *
     * @param busiId
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public void getAgent(String busiId, MessageCallback<AgentInfo.AgentBean, String> callback) {
        String url = AppUtils.getInstance().getUrl("getagentinfo");
        HashMap<String, String> params = new HashMap<>(2);
        params.put("busiId", busiId);
        // The token is read from shared storage on each call, so a token saved after login is
        // picked up without restarting.
        params.put("token", SystemUtil.getSharedString("token"));
        AppUtils.getInstance().doVolley(url, params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogUtil.e("获取到的委托代理人信息：" + msg.getData().getString("value"));
                if (msg.what != 1) {
                    callback.fail("获取委托代理人信息失败");
                } else {
                    AgentInfo agentInfo = new Gson().fromJson(msg.getData().getString("value"), AgentInfo.class);
                    // Both the parsed object and its agent field can be null, and either one fails
                    // the call. Only the inner AgentBean goes to the caller.
                    if (agentInfo == null || agentInfo.getAgent() == null) {
                        callback.fail("获取委托代理人信息失败");
                    } else {
                        callback.success(agentInfo.getAgent());
                    }
                }
            }
        });
    }

    /**
     * 进行顺序校验
     *
     * @param id
     * @param signCerno
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public void signOrder(String id, String signCerno, MessageCallback<String, String> callback) {

        String url = AppUtils.getInstance().getUrl("jyqmsx");
        HashMap<String, String> values = new HashMap<>(2);
        values.put("id", id);
        // The signer's certificate number is sent under the key "cerNo".
        values.put("cerNo", signCerno);
        LogUtil.e("顺序校验的请求值： " + values.toString());
        AppUtils.getInstance().doVolley(url, values, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogUtil.e("检验返回值：" + msg.getData().getString("value"));
                if (msg.what != 1) {
                    callback.fail("检验信息失败，请稍后再试");
                } else {
                    String rst = msg.getData().getString("value");
                    try {
                        JSONObject jsonObject = new JSONObject(rst);
                        // optBoolean gives false when "success" is missing, so {} fails too. For
                        // example, {"success":false,"msg":"X"} calls fail("X"), and {} calls
                        // fail("") because optString gives an empty string for a missing key.
                        if (jsonObject.optBoolean("success")) {
                            callback.success("校验成功");
                        } else {
                            callback.fail(jsonObject.optString("msg"));
                        }
                    } catch (JSONException e) {
                        // An unparsable body counts as a failed check.
                        e.printStackTrace();
                        callback.fail("检验信息失败，请稍后再试");
                    }
                }
            }
        });
    }

    /**
     * 得到签名方式
     *
     * @param busiId
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public void getSignModel(String busiId, MessageCallback<String, String> callback) {
        String url = AppUtils.getInstance().getUrl("hqywqmfs");
        HashMap<String, String> values = new HashMap<>(1);
        values.put("busiId", busiId);
        AppUtils.getInstance().doVolley(url, values, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogUtil.e("签名方式：" + msg.getData().getString("value"));
                if (msg.what != 1) {
                    callback.fail("获取签名方式失败");
                } else {
                    SignTypeBean typeBean = new Gson().fromJson(msg.getData().getString("value"), SignTypeBean.class);
                    // Success needs a body, the success flag and a non-empty code. Only the code
                    // string is passed on.
                    if (typeBean != null && typeBean.isSuccess() && !TextUtils.isEmpty(typeBean.getCode())) {
                        callback.success(typeBean.getCode());
                    } else {
                        callback.fail("无签名方式信息");
                    }
                }
            }
        });
    }

    /**
     * 判断是否进行委托代理人的实名认证
     *
     * @param userName    委托代理人 名称
     * @param paperNumber 委托代理人 证件号
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public void isCheckReal(String userName, String paperNumber, MessageCallback<String, String> callback) {
        String url = AppUtils.getInstance().getUrl("smrzcx");
        HashMap<String, String> params = new HashMap<>();
        params.put("userName", userName);
        params.put("paperNumber", paperNumber);
        AppUtils.getInstance().doVolley(url, params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // fail is used only for transport or parse problems. A reply the server marks as
                // unsuccessful still counts as success, with the value "0".
                if (msg.what != 1) {
                    callback.fail("网络异常");
                } else {
                    String rst = msg.getData().getString("value");
                    try {
                        LogUtil.e("实名情况：" + rst);
                        JSONObject jsonObject = new JSONObject(rst);
                        if (jsonObject.optBoolean("success")) {
                            // "certification" is read as a string and parsed again. If it is
                            // missing, optString gives "", new JSONObject("") throws, and the
                            // catch below reports "数据异常".
                            String cert = jsonObject.optString("certification");
                            JSONObject certObj = new JSONObject(cert);
                            String phone = certObj.optString("phone");
                            // The caller gets the phone number only if BaseUtil accepts it as a
                            // phone number; any other value, including an empty one, gives "0".
                            if (BaseUtil.getInstance().isPhone(phone)) {
                                //已进行实名认证
                                callback.success(phone);
                            } else {
                                //未进行实名认证
                                callback.success("0");
                            }
                        } else {
                            //未进行实名认证
                            callback.success("0");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.fail("数据异常");
                    }
                }
            }
        });
    }


    /**
     * 判断页面url是否可以进行上传
     *
     * @param signCerno 委托代理人 证件号
     * @param id        文件的 id
     * @return
     */
    public boolean enableUpload(String signCerno, String id) {
        return false;
    }


    /**
     * 保存签名信息
     *
     * @param id
     * @param cerNoId
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public void saveSign(String saveUrl, String id, String cerNoId, MessageCallback<String, String> callback) {
        // saveUrl is an endpoint key for getUrl, like the fixed keys elsewhere. SignPresent passes
        // "bcqmxx".
        String url = AppUtils.getInstance().getUrl(saveUrl);
        HashMap<String, String> values = new HashMap<>(2);
        values.put("id", id);
        values.put("signcerno", cerNoId);
        AppUtils.getInstance().doVolley(url, values, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1) {
                    callback.fail("error");
                } else {
                    // No success flag in the body is checked here, so a reply in which the server
                    // refuses the save still reaches success as raw text.
                    callback.success(msg.getData().getString("value"));
                }
            }
        });

    }


    /**
     * 得到用户的手机号
     *
     * @param signCerno
     * @param id
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public void getSignInfo(String signCerno, String id, MessageCallback<String, String> callback) {
        HashMap<String, String> values = new HashMap<>();
        values.put("busiId", id);
        values.put("signCerNo", signCerno);
        // The map is filled before the URL is resolved; the two steps don't depend on each other,
        // so their order has no effect.
        String url = AppUtils.getInstance().getUrl("hqrzrxx");
        AppUtils.getInstance().doVolley(url, values, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1) {
                    //获取用户手机号码失败
                    callback.fail("签名人员信息查询失败");
                } else {
                    SignBean signBean = new Gson().fromJson(msg.getData().getString("value"), SignBean.class);
                    // Gson gives null for an empty body.
                    if (signBean == null) {
                        callback.fail("签名人员信息查询失败");
                    } else if (signBean.isSuccess()) {
                        callback.success(signBean.getPhoneNumber());
                    } else {
                        // The server's message is joined with a fixed suffix about the SMS, so
                        // this failure text differs from the two fixed ones above.
                        callback.fail(signBean.getMsg() + "，" + "短信发送失败");
                    }
                }
            }
        });
    }


    /**
     * 得到签名坐标的位置
     *
     * @param userName
     * @param id
     * @param cerNo
     * @param signWay
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public void getSignCoord(String userName, String id, String cerNo, String signWay, String tag, MessageCallback<String, String> callback) {
        String url = AppUtils.getInstance().getUrl("hqqmwz");
        HashMap<String, String> values = new HashMap<>();
        // The sign way is sent under the server key "flag".
        values.put("cerNo", cerNo);
        values.put("id", id);
        values.put("userName", userName);
        values.put("flag", signWay);
        // Writing the constant first makes a null tag safe. Only the exact value "hztzs" adds the
        // two extra entries; any other tag sends just the four entries above.
        if ("hztzs".equals(tag)) {
            values.put("hztzs", "hztzs");
            values.put("tag", "newApp");
        }
        AppUtils.getInstance().doVolley(url, values, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1) {
                    callback.fail("获取签名位置失败");
                } else {
                    // The coordinate body goes on unparsed, and reading it is left to the caller.
                    callback.success(msg.getData().getString("value"));
                }
            }
        });
    }

    /**
     * 提交信息
     *
     * @param busiId
     */
    @SuppressLint("HandlerLeak")
    public void submit(String submiturl, String busiId, MessageCallback<String, String> callback) {
        // submiturl is an endpoint key. SignPresent picks "gthksbl" or "qrtj", and the token is
        // added as in getAgent.
        String url = AppUtils.getInstance().getUrl(submiturl);
        HashMap<String, String> params = new HashMap<>();
        params.put("busiId", busiId);
        params.put("token", SystemUtil.getSharedString("token"));
        LogUtil.e("提交的url：" + url + "，busiId：" + busiId);
        AppUtils.getInstance().doVolley(url, params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1) {
                    callback.fail("error");
                } else {
                    callback.success(msg.getData().getString("value"));
                }
            }
        });
    }


    /**
     * 得到签名方式和是否实名认证
     *
     * @param type
     * @param callback
     */
    @SuppressLint("HandlerLeak")
    public void getQmfsAndSmrz(String type, MessageCallback<String, String> callback) {
        // Uses Config.AREA as the area, as getSignList does.
        getQmfsAndSmrz(Config.AREA, type, callback);
    }

    /**
     * 得到签名方式和是否实名认证
     *
     * @param area
     * @param type
     */
    @SuppressLint("HandlerLeak")
    public void getQmfsAndSmrz(String area, String type, MessageCallback<String, String> callback) {
        // type is the endpoint key, not a request field; SignPresent passes "qmfsAndSmrzfs".
        String url = AppUtils.getInstance().getUrl(area, type);
        LogUtil.e("获取签名和实名认证方式：" + url);
        // null is passed where the other calls pass a parameter map, so this request carries no
        // fields of its own.
        AppUtils.getInstance().doVolley(url, null, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1) {
                    callback.fail("获取认证方式失败");
                } else {
                    LogUtil.e("签名方式和认证方式：" + msg.getData().getString("value"));
                    try {
                        String value = msg.getData().getString("value");
                        JSONObject object = new JSONObject(value);
                        // The explicit false default behaves like the one-argument optBoolean: a
                        // missing flag fails the call.
                        if (object.optBoolean("success", false)) {
                            // The whole body goes on rather than one field, so the caller parses
                            // it again; SignPresent reads "qmfs" from it.
                            callback.success(value);
                        } else {
                            callback.fail("获取认证方式出错");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.fail("获取认证方式失败");
                    }
                }
            }
        });
    }
}
