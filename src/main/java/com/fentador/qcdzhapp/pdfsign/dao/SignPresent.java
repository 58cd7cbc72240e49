/*
 * Sits between a SignView screen and SignModel. The constructor keeps the view and creates its own
 * model, and each public method forwards a request to the model and turns the reply into calls on
 * the concrete activity behind the view. Routing uses instanceof checks against SignListActivity,
 * SignForwardActivity and SignForwardNoIndexActivity, or a direct cast where one screen owns the
 * result. Some methods pass the caller's MessageCallback straight to the model, while others put
 * their own in its place. destroy() clears both fields, after which most methods return before
 * reaching the model.
 */
package com.fentador.qcdzhapp.pdfsign.dao;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.fentador.qcdzhapp.bean.AgentInfo;
import com.fentador.qcdzhapp.bean.SignPerson;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.pdfsign.view.PdfSignPreviewActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignForwardActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignForwardNoIndexActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignListActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignView;
import com.fentador.qcdzhapp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SignPresent {

    /**
     * Set by the constructor and cleared by destroy(). The null checks in the methods and
     * callbacks depend on this field.
     */
    private SignView view;
    /**
     * Created here, not passed in, so every presenter has its own SignModel. It is cleared
     * together with view.
     */
    private SignModel model;

    public SignPresent(SignView view) {
        this.view = view;
        model = new SignModel();
    }

    /**
     * 获取签名人员列表
     *
     * @param busiId
     */
    public void getSignList(String busiId) {
        // Uses Config.AREA, as SignModel's one-argument getSignList does.
        getSignList(Config.AREA, busiId);
    }

    /**
     * 获取签名人员列表
     *
     * @param area 地区
     * @param busiId
     */
    public void getSignList(String area, String busiId) {
        // With no view there is nowhere to send the result, so no request is made.
        if (view == null) {
            return;
        }
        model.getSignList(area, busiId, new MessageCallback<String, String>() {
            @Override
            public void success(String json) {
                SignPerson signPerson = new Gson().fromJson(json, SignPerson.class);
                // A reply counts as empty when it doesn't parse, has a false success flag, or has
                // an empty allsign list. A size of zero sends the screen to getSignFail just as a
                // failed request does.
                if (signPerson == null || !signPerson.isSuccess() || signPerson.getAllsign().size() <= 0) {
                    //未获取到签名人员
                    if (SignPresent.this.view instanceof SignListActivity) {
                        ((SignListActivity) (SignPresent.this.view)).getSignFail();
                    } else if (SignPresent.this.view instanceof SignForwardActivity) {
                        ((SignForwardActivity) (SignPresent.this.view)).getSignFail();
                    } else if (SignPresent.this.view instanceof SignForwardNoIndexActivity) {
                        ((SignForwardNoIndexActivity) (SignPresent.this.view)).getSignFail();
                    }
                } else {
                    // The same data goes to refreshList on the list screen but to getSignList on
                    // the two forward screens.
                    if (SignPresent.this.view instanceof SignListActivity) {
                        ((SignListActivity) (SignPresent.this.view)).refreshList(signPerson);
                    } else if (SignPresent.this.view instanceof SignForwardActivity) {
                        ((SignForwardActivity) (SignPresent.this.view)).getSignList(signPerson);
                    } else if (SignPresent.this.view instanceof SignForwardNoIndexActivity) {
                        ((SignForwardNoIndexActivity) (SignPresent.this.view)).getSignList(signPerson);

                    }
                }
            }

            @Override
            public void fail(String s) {
                // The model's failure text is ignored; each screen only learns that the list could
                // not be loaded. A view that is none of the three types is not told.
                if (SignPresent.this.view instanceof SignListActivity) {
                    ((SignListActivity) (SignPresent.this.view)).getSignFail();
                } else if (SignPresent.this.view instanceof SignForwardActivity) {
                    ((SignForwardActivity) (SignPresent.this.view)).getSignFail();
                } else if (SignPresent.this.view instanceof SignForwardNoIndexActivity) {
                    ((SignForwardNoIndexActivity) (SignPresent.this.view)).getSignFail();
                }
            }
        });
    }

    /**
     * 进行顺序校验
     *
     * @param busiId
     * @param signcerno
     * @param callback
     */
    public void signOrder(String busiId, String signcerno, MessageCallback<String, String> callback) {

        // Unlike the methods that make their own callback, this one never answers the caller's
        // callback when the view is null.
        if (view == null) {
            return;
        }
        model.signOrder(busiId, signcerno, callback);
    }

    /**
     * 判断是否进行委托代理人的实名认证
     *
     * @param userName    委托代理人 名称
     * @param paperNumber 委托代理人 证件号
     * @param callback
     */
    public void isCheckRealName(String userName, String paperNumber, MessageCallback<String, String> callback) {

        if (view == null) {
            return;
        }
        model.isCheckReal(userName, paperNumber, callback);
    }


    /**
     * 得到签名方式
     *
     * @param busiId
     */
    public void getSignModel(String busiId, MessageCallback<String, String> callback) {
        // There is no view check here, and both outcomes pass through unchanged, so the result is
        // the same as handing the callback to the model.
        model.getSignModel(busiId, new MessageCallback<String, String>() {
            @Override
            public void success(String s) {
                callback.success(s);
            }

            @Override
            public void fail(String string) {
                callback.fail(string);
            }
        });
    }


    /**
     * 保存签名信息
     *
     * @param id
     * @param cerNoId
     */
    public void saveSign(String id, String cerNoId) {
        if (view == null) {
            return;
        }

        // The endpoint key is fixed here. The reply is only logged and a failure is ignored, so
        // the screen never learns whether the save worked.
        model.saveSign("bcqmxx", id, cerNoId, new MessageCallback<String, String>() {
            @Override
            public void success(String rst) {
                LogUtil.e("保存信息的返回值：" + rst);
            }

            @Override
            public void fail(String string) {

            }
        });
    }


    /**
     * 得到签名坐标的位置
     *
     * @param userName
     * @param id
     * @param cerNo  委托代理人 证件号
     * @param signWay
     */
    public void getSignCoord(String userName, String id, String cerNo, String signWay, String tag, MessageCallback<String, String> callback) {

        if (view == null) {
            return;
        }

        model.getSignCoord(userName, id, cerNo, signWay, tag, callback);
    }

    /**
     * 得到委托代理人信息
     *
     * @param busiId
     */
    public void getAgentInfo(String busiId, MessageCallback<SignPerson.AllsignBean, String> callback) {

        if (view == null) {
            return;
        }
        model.getAgent(busiId, new MessageCallback<AgentInfo.AgentBean, String>() {
            @Override
            public void success(AgentInfo.AgentBean agentBean) {
                // Copies the agent's name, certificate number and phone into a
                // SignPerson.AllsignBean, so the caller gets the same type as the entries of the
                // signer list.
                SignPerson.AllsignBean agent = new SignPerson.AllsignBean();
                agent.setName(agentBean.getAgentName());
                agent.setCerno(agentBean.getCertificateNo());
                agent.setMobtel(agentBean.getPhone());
                callback.success(agent);
            }

            @Override
            public void fail(String string) {
                callback.fail(string);
            }
        });
    }


    /**
     * 得到委托代理人的手机号
     *
     * @param signCerno
     * @param id
     */
    public void getSignInfo(String signCerno, String id) {

        if (view == null) {
            return;
        }
        model.getSignInfo(signCerno, id, new MessageCallback<String, String>() {
            @Override
            public void success(String phoneNumber) {
                // Only usable from SignListActivity, because the view is cast to it
                // unconditionally. An empty phone number is reported instead of being sent.
                // The answer is dropped once destroy() has run.
                if (SignPresent.this.view == null) {
                    return;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    ((SignListActivity) SignPresent.this.view).showMsg("手机号为空，短信发送失败");
                } else {
                    ((SignListActivity) SignPresent.this.view).sendMsg(phoneNumber);
                }
            }

            @Override
            public void fail(String string) {
                if (SignPresent.this.view == null) {
                    return;
                }
                ((SignListActivity) SignPresent.this.view).showMsg(string);
            }
        });
    }

    /**
     * 提交信息
     *
     * @param busiId
     * @param jylx
     */
    public void submit(String busiId, String jylx) {

        if (view == null) {
            return;
        }

        // The case is ignored in the comparison and null is safe. For example, "23" chooses
        // "gthksbl", while "24" or null chooses "qrtj".
        String url = "23".equalsIgnoreCase(jylx) ? "gthksbl" : "qrtj";
        model.submit(url, busiId, new MessageCallback<String, String>() {
            @Override
            public void success(String rst) {
                LogUtil.e("提交的返回值：" + rst);
                // Both outcomes go to PdfSignPreviewActivity, so the view must be one. A missing
                // or false "success" leads to submitError. The answer is dropped once destroy()
                // has run.
                if (SignPresent.this.view == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(rst);
                    if (jsonObject.optBoolean("success")) {
                        ((PdfSignPreviewActivity) SignPresent.this.view).submitSuccess();
                    } else {
                        // The fallback is used only when "msg" is missing; a "msg" that is present
                        // but empty goes through as an empty string.
                        String msg = jsonObject.optString("msg", " 请联系管理员");
                        ((PdfSignPreviewActivity) SignPresent.this.view).submitError(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ((PdfSignPreviewActivity) SignPresent.this.view).submitError("请联系管理员");
                }
            }

            @Override
            public void fail(String s) {
                if (SignPresent.this.view == null) {
                    return;
                }
                ((PdfSignPreviewActivity) SignPresent.this.view).submitError(s);
            }
        });
    }


    /**
     * 得到签名方式和是否实名认证
     */
    public void getCanChooseSignWay() {

        if (view == null) {
            return;
        }

        // Goes through the overload that uses Config.AREA, with the fixed endpoint key
        // "qmfsAndSmrzfs".
        model.getQmfsAndSmrz("qmfsAndSmrzfs", new MessageCallback<String, String>() {
            @Override
            public void success(String json) {
                try {
                    JSONObject object = new JSONObject(json);
                    // optString gives an empty string when "qmfs" is missing, so the screen still
                    // gets a call, with "".
                    String qmfs = object.optString("qmfs");
                    if (SignPresent.this.view instanceof SignListActivity) {
                        ((SignListActivity) (SignPresent.this.view)).getQmfs(qmfs);
                    } else if (SignPresent.this.view instanceof SignForwardActivity) {
                        ((SignForwardActivity) (SignPresent.this.view)).getQmfs(qmfs);
                    } else if (SignPresent.this.view instanceof SignForwardNoIndexActivity) {
                        ((SignForwardNoIndexActivity) (SignPresent.this.view)).getQmfs(qmfs);
                    }
                } catch (JSONException e) {
                    // A parse error is only printed, and no screen is told.
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(String msg) {
                // The success and failure branches route to different screens. A SignListActivity
                // or SignForwardNoIndexActivity gets no message on failure, and
                // PdfSignPreviewActivity gets nothing on success.
                if (SignPresent.this.view instanceof PdfSignPreviewActivity) {
                    ((PdfSignPreviewActivity) (SignPresent.this.view)).showMsg(msg);
                } else if (SignPresent.this.view instanceof SignForwardActivity) {
                    ((SignForwardActivity) (SignPresent.this.view)).showMsg(msg);
                }
            }
        });
    }


    /**
     * 判断页面url是否可以进行上传
     *
     * @return
     */
    public boolean enableUpload() {
        return false;
    }

    /**
     * Later calls stop at their view == null checks. Pending handlers that route by instanceof
     * then find no match, and those that cast the view stop at their view == null checks. Callbacks
     * handed in by the caller are still answered.
     */
    public void destroy() {
        // The check makes a second call to destroy() do nothing.
        if (view != null) {
            view = null;
            model = null;
        }
    }
}
