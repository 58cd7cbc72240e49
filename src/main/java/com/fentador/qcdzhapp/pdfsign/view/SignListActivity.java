/*
 * Shows the people who must sign one business PDF and takes each of them through a signing path
 * chosen by a sign-model code. initView reads the intent extras and the "hztzs" tag. initData then
 * either shows a single agent row or asks SignPresent for the full list, which arrives through
 * refreshList. Tapping a row's sign button runs signClick, then signOrder and getSignModel, and
 * branches into one of three routes: a certificate query (mobileQueryCer/queryByOld), a
 * SignetSDKInstance user lookup (queryBJCA), or a real-name check plus SMS code (checkRealName).
 * Each successful route reaches downLoadPdf and getSignCoord, which launch a signing activity or
 * request a docuId. Results return through onActivityResult (request codes 999, 899, 199) or the
 * SignetCallBack methods, and end in an upload or merge request and a list refresh. Mutable fields
 * such as name, cerNo, baseId, bean, signModel, the coordinates, dialog, msspId and docuId carry
 * state between these asynchronous steps.
 */
package com.fentador.qcdzhapp.pdfsign.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import cn.org.bjca.signet.helper.bean.OCRInfoBean;
import cn.org.bjca.signet.sdk.MessageControler;
import cn.org.bjca.signet.sdk.OfflineSignResultEntity;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignetCallBack;
import cn.org.bjca.signet.sdk.SignetSDKInstance;
import cn.org.bjca.signet.sdk.UserEntity;

import com.bigkoo.pickerview.OptionsPickerView;
import com.ccit.www.mobileshieldsdk.ShieldSDK;
import com.ccit.www.mobileshieldsdk.interfaces.ApplyCertSynResultVo;
import com.ccit.www.mobileshieldsdk.interfaces.QueryCertResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.CertResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.ResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.User;
import com.google.gson.Gson;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.bean.SignCoodr;
import com.fentador.qcdzhapp.bean.SignPerson;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.certification.HandSignPreviewActivity;
import com.fentador.qcdzhapp.commonAdapter.BaseCommonAdapter;
import com.fentador.qcdzhapp.commonAdapter.ViewHolder;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.old.MobileSignAty;
import com.fentador.qcdzhapp.old.QrCodeUtil;
import com.fentador.qcdzhapp.old.SignUtils;
import com.fentador.qcdzhapp.pdfsign.dao.SignPresent;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.EncodeUtil;
import com.fentador.qcdzhapp.utils.LoadingUtils;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.MsgUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.utils.XinAnUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that doubles as the SignView target for SignPresent and as the SignetCallBack receiver
 * for SDK results. refreshList, getQmfs and getSignFail are public and are not called inside this
 * class, so their results must be delivered from outside it.
 */
public class SignListActivity extends BaseActivity implements SignView, SignetCallBack {
    public static final String TAG = "SignListActivity";

    /**
     * Sign-model codes as returned by getSignModel and stored in signModel; the switch statements
     * treat "1" the same as XACA_SIGN.
     */
    private static final String BJCA_SIGN = "8";
    private static final String XACA_SIGN = "3";
    private static final String HAND_SIGN = "4";
    @BindView(R.id.list_view)
    ListView listView;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.view)
    View view;
    /**
     * Presenter created in initView and released in onDestroy; every server request for the list,
     * order, model, coordinates and real-name status goes through it.
     */
    private SignPresent present;
    private List<SignPerson.AllsignBean> list;
    private BaseCommonAdapter<SignPerson.AllsignBean> adapter;
    /**
     * Last SignPerson passed to refreshList. initItem and signClick read its entRepList for rows
     * whose signInfoType is "1" when the tag is not "hztzs", so it must be set before such rows
     * are bound or tapped.
     */
    private SignPerson baseBean;
    /**
     * handWrite and replace are re-read from shared preferences each time a row is bound; signCA
     * and initItem use whatever value the latest bind loaded.
     */
    private boolean handWrite = false;
    private boolean replace = false;

    /**
     * baseId and baseName always hold the tapped row's own cerno and name, while name and cerNo
     * may be replaced with a representative's values in signClick.
     */
    private String busiId;
    private String baseId;
    private String baseName;
    private String pageIndex;
    private String x0;
    private String y0;
    private String x1;
    private String y1;
    private String pdfUrl;
    private String name;
    private String cerNo;
    /**
     * Directory passed to createSignPic in signCA; dealWithMobileCASignResult builds the same path
     * again to find the signed PDF for upload.
     */
    private String destFileDir = Environment.getExternalStorageDirectory().getPath() + "/zsgs";

    private LoadingDialog dialog;
    private String busiType;

    /**
     * Created lazily in queryBJCA or applyBJCA; onActivityResult forwards results to
     * MessageControler only after it exists.
     */
    private SignetSDKInstance bjSdkInstance;
    /**
     * Map from msspId (key) to a user name (value); queryBJCA matches the value against name to
     * pick msspId.
     */
    HashMap<String, String> userList;
    /**
     * Null from the intent is turned into "" in initView, so later code can compare it with
     * "hztzs" directly.
     */
    private String tag;
    /**
     * Set after a successful signature in "hztzs" mode; onViewClicked and onKeyDown then finish
     * with RESULT_OK instead of a plain finish.
     */
    private boolean hztzsFlag = false;
    private String hztzsId;
    private boolean newXinAn = false;
    /**
     * Poll counter for queryBaseBJCA; with maxCount 20 and a 500 ms delay per attempt, polling
     * gives up after about ten seconds.
     */
    private int count = 0;
    private int maxCount = 20;
    /**
     * msspId identifies the SDK user that signs in submitBJCA; docuId is the server document id
     * from getBJCASignData, later reused in bjcaMixPdf.
     */
    private String msspId = null;
    private String docuId = null;
    /**
     * Row currently being signed; its signed flag and mobtel are updated in place, and in "hztzs"
     * mode it is re-added as the only list entry after success.
     */
    private SignPerson.AllsignBean bean;
    private Handler mHandler;
    /**
     * Current sign-model code, either from getSignModel or chosen in selectSignModel;
     * getSignCoord, dealwithMobileRealCertifyResult and the upload requests branch on it.
     */
    private String signModel;
    private boolean signFlag = false;
    private Intent intentSign;
    /**
     * "hztzs" or "sqs", passed to CommonUtil.pdfVersion before each upload or merge request.
     */
    private String pdfFlag;

    @Override
    protected int setViewId() {
        return R.layout.activity_pdf_sign_list;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        busiId = intent.getStringExtra("busiId");
        pdfUrl = intent.getStringExtra("pdfUrl");
        busiType = intent.getStringExtra("busiType");
        tag = intent.getStringExtra("tag");
        // Any non-null tag extra selects pdfFlag "hztzs" and supplies hztzsId, whatever its value;
        // the rest of the class compares tag to "hztzs" exactly.
        if (tag != null) {
            hztzsId = intent.getStringExtra("cerNo");
            pdfFlag = "hztzs";
        } else {
            pdfFlag = "sqs";
            tag = "";
        }
        present = new SignPresent(this);
        tvTitle.setText("签名人员列表");
        list = new ArrayList<>();
        // The anonymous adapter delegates each row to initItem, so all per-row logic, listeners
        // included, is rebuilt on every bind.
        adapter = new BaseCommonAdapter<SignPerson.AllsignBean>(this, list, R.layout.item_sign_list) {
            @Override
            public void convert(ViewHolder holder, int position, SignPerson.AllsignBean item) {
                initItem(holder, item);
            }

        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // In "hztzs" mode the list holds only the agent returned by getAgentInfo, and that bean is
        // also stored as the current signing bean; otherwise the presenter loads the full list,
        // which is shown when refreshList is called.
        if ("hztzs".equals(tag)) {
            present.getAgentInfo(busiId, new MessageCallback<SignPerson.AllsignBean, String>() {

                @Override
                public void success(SignPerson.AllsignBean bean) {
                    SignListActivity.this.bean = bean;
                    LogUtil.e("核准通知书的委托代理人：" + SignListActivity.this.bean.toString());
                    List<SignPerson.AllsignBean> agents = new ArrayList<>();
                    agents.add(bean);
                    list.clear();
                    list.addAll(agents);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void fail(String errorMsg) {
                    ToastUtil.getInstance().showMsg(errorMsg);
                }
            });
        } else {
            present.getSignList(busiId);
        }

    }

    /**
     * Binds one row: its name, number and signed state, an optional representative label, and the
     * sign and share listeners. For rows needing a representative it may relabel the sign button
     * so that it opens addDqr instead of the signing flow.
     */
    @SuppressLint("HandlerLeak")
    private void initItem(ViewHolder holder, SignPerson.AllsignBean item) {
        View convertView = holder.getConvertView();
        TextView tvName = convertView.findViewById(R.id.tv_name);
        TextView tvNumber = convertView.findViewById(R.id.tv_number);
        LinearLayout llUnSign = convertView.findViewById(R.id.ll_unSign);
        Button btnSign = convertView.findViewById(R.id.btn_sign);
        Button btnShare = convertView.findViewById(R.id.btn_share);
        ImageView ivSigned = convertView.findViewById(R.id.iv_signed);
        tvName.setText(item.getName());
        tvNumber.setText(item.getCerno());
        String signed = item.getSigned();
        boolean isAgentPerson = false;
        // A signed value of "1" hides both buttons and shows the signed mark; any other value,
        // null included, shows the unsigned buttons.
        if (signed != null && "1".equals(signed)) {
            llUnSign.setVisibility(View.GONE);
            ivSigned.setVisibility(View.VISIBLE);
        } else {
            llUnSign.setVisibility(View.VISIBLE);
            ivSigned.setVisibility(View.GONE);
            if (tag != null && "hztzs".equals(tag)) {
                btnShare.setVisibility(View.GONE);
            } else {
                btnShare.setVisibility(View.VISIBLE);
            }
        }
        // Enabled state and blue background are reset before the conditional styling below, so
        // styling set for another item on the same row view does not carry over.
        btnSign.setEnabled(true);
        btnSign.setBackground(getResources().getDrawable(R.drawable.btn_blue));
        // Preferences are refreshed here rather than once, so mobileQueryCer and signCA see the
        // value loaded by the most recent bind.
        newXinAn = SystemUtil.getSharedBoolean("newXinAn", false);
        replace = SystemUtil.getSharedBoolean("replace", false);
        handWrite = SystemUtil.getSharedBoolean("handWrite", false);

        // Representative lookup. If entRepList has entries with sendMsgId A and B and the item id
        // is B, the name shows the item name followed by B's representative name and the loop
        // stops. If the id is C and replace is true, the last pass (i == 1) marks the row as
        // needing a representative and hides share. With an empty list and replace false, the
        // button turns gray but keeps the signClick listener.
        if (!"hztzs".equals(tag) && "1".equals(item.getSignInfoType())) {
            List<SignPerson.EntRepListBean> entRep = baseBean.getEntRepList();
            if (entRep == null || entRep.size() <= 0) {
                if (replace) {
                    isAgentPerson = true;
                    tvName.setText(item.getName() + "(暂无代签信息)");
                    btnShare.setVisibility(View.GONE);
                    btnSign.setText("补充代签");
                } else {
                    tvName.setText(item.getName() + "(代签未启用)");
                    btnSign.setBackground(getResources().getDrawable(R.drawable.btn_gray));
                    btnShare.setVisibility(View.GONE);
                }
            } else {
                for (int i = 0; i < entRep.size(); i++) {
                    SignPerson.EntRepListBean bean = entRep.get(i);
                    if (item.getId().equals(bean.getSendMsgId())) {
                        tvName.setText(item.getName() + "(" + bean.getEntRepName() + ")");
                        break;
                    } else {
                        if (i == (entRep.size() - 1) && replace) {
                            tvName.setText(item.getName() + "(暂无代签信息)");
                            btnShare.setVisibility(View.GONE);
                            btnSign.setText("补充代签");
                            isAgentPerson = true;
                        }
                    }
                }
            }
        }
        // Rows marked as needing a representative get the add-representative action instead of the
        // signing flow.
        if (isAgentPerson) {
            btnSign.setOnClickListener(v -> addDqr(item.getBusId(), item.getId()));
        } else {
            btnSign.setOnClickListener(v -> signClick(item));
        }
        // Share first registers the sign order for this person, then builds the share text only if
        // that call succeeds.
        btnShare.setOnClickListener(v -> {
            if (tag == null) {
                tag = "tag";
            }
            dialog = new LoadingDialog(this, "加载中...");
            dialog.show();
            present.signOrder(busiId, item.getCerno(), new MessageCallback<String, String>() {
                @Override
                public void success(String respone) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    // The plain query string has the form
                    // busiId=…&areaCode=…&signCerNo=…&busiType=…&tag=…; share encrypts it before
                    // appending it to the share URL.
                    share(SystemUtil.getSharedString("serverUrl") + Api.SIGN_SHARE_URL, "busiId=" + busiId + "&areaCode=" + Config.AREA + "&signCerNo=" + item.getCerno() + "&busiType=" + busiType + "&tag=" + tag, "签名通知:");

                }

                @Override
                public void fail(String msg) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    ToastUtil.getInstance().showMsg(msg);
                }
            });

        });
    }

    /**
     * 补充代签信息
     *
     * @param busId    业务ID
     * @param sendMsgId 个人信息ID
     */
    private void addDqr(String busId, String sendMsgId) {
        // On success the list is reloaded for busId so the row loses its add-representative state
        // once the server reports a representative.
        CommonUtil.getInstance().addDqr(this, busId, sendMsgId, new MessageCallback<String, String>() {
            @Override
            public void success(String response) {
                ToastUtil.getInstance().showMsg("补充代签信息成功");
                present.getSignList(busId);
            }

            @Override
            public void fail(String msg) {
                ToastUtil.getInstance().showMsg(msg + "，请稍后再试，或者在业务流程中补充代签信息");
            }
        });
    }

    /**
     * Entry point of the signing flow: fixes the row identity into fields, registers the sign
     * order, then asks for the sign model and dispatches on it.
     */
    private void signClick(SignPerson.AllsignBean bean) {
        LogUtil.e("改变前：" + bean.toString());
        baseId = bean.getCerno();
        baseName = bean.getName();
        this.bean = bean;
        name = bean.getName();
        cerNo = bean.getCerno();
        // For representative rows the signing identity (name, cerNo) becomes the representative's.
        // Unlike initItem this loop does not break, so the last matching entry wins; baseId and
        // baseName stay the row's own values.
        if (!"hztzs".equals(tag) && "1".equals(bean.getSignInfoType())) {
            List<SignPerson.EntRepListBean> entRep = baseBean.getEntRepList();
            if (entRep == null || entRep.size() <= 0) {
            } else {
                for (int i = 0; i < entRep.size(); i++) {
                    SignPerson.EntRepListBean bean1 = entRep.get(i);
                    if (bean.getId().equals(bean1.getSendMsgId())) {
                        name = bean1.getEntRepName();
                        cerNo = bean1.getEntRepCerNo();
                    }
                }
            }
        }
        dialog = new LoadingDialog(this, "加载中...");
        dialog.show();
        // The order is registered under baseId (the row's cerno), not under the representative's
        // number.
        present.signOrder(busiId, baseId, new MessageCallback<String, String>() {
            @Override
            public void success(String response) {
                present.getSignModel(busiId, new MessageCallback<String, String>() {
                    @Override
                    public void success(String signModelCode) {
                        closeDialog();
                        signModel = signModelCode;
                        LogUtil.e("签名方式:" + signModelCode);
                        // Dispatch on the returned code: "3" or "1" query the mobile certificate,
                        // "8" looks up the SDK user, "4" checks real-name status for hand signing;
                        // any other code only shows a toast.
                        switch (signModelCode) {
                            case XACA_SIGN:
                            case "1":
                                mobileQueryCer();
                                break;
                            case BJCA_SIGN:
                                queryBJCA();
                                break;
                            case HAND_SIGN:
                                // 手写签名
                                checkRealName();
                                break;
                            default:
                                ToastUtil.getInstance().showMsg("暂不支持该签名方式");
                                break;
                        }
                    }

                    // When the model cannot be fetched, the presenter is asked for the selectable
                    // ways instead, and the user picks one in selectSignModel.
                    @Override
                    public void fail(String msg) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        present.getCanChooseSignWay();
                    }
                });
            }

            @Override
            public void fail(String msg) {
                ToastUtil.getInstance().showMsg(msg);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }

        });
    }

    /**
     * Looks up SDK users for the current name. If a user matches, msspId is set and the PDF is
     * downloaded; otherwise real-name certification starts with request code 199, which routes to
     * applyBJCA because signModel is "8".
     */
    private void queryBJCA() {
        dialog = new LoadingDialog(this, "北京CA证书查询中");
        dialog.show();
        if (bjSdkInstance == null) {
            bjSdkInstance = SignetSDKInstance.getInstance("YOUR_BJCA_APP_ID");
        }
        // This first lookup is overwritten by the delayed poll in queryBaseBJCA before the success
        // branch reads userList.
        userList = bjSdkInstance.getUserList(this);
        queryBaseBJCA(new MessageCallback<String, String>() {
            @Override
            public void success(String response) {
                closeDialog();
                if (userList != null && userList.size() > 0) {
                    msspId = null;
                    for (Map.Entry<String, String> entry : userList.entrySet()) {
                        LogUtil.e("key：" + entry.getKey() + "，value：" + entry.getValue());
                        // Match is by case-insensitive comparison of the stored value with name;
                        // the first matching key becomes msspId, which submitBJCA needs later.
                        if (name.equalsIgnoreCase(entry.getValue())) {
                            msspId = entry.getKey();
                            break;
                        }
                    }
                    if (msspId == null) {
                        CommonUtil.getInstance().startToRealCertifyCheck(SignListActivity.this, cerNo, name, bean.getMobtel(), Config.AREA, "", 199);
                    } else {
                        downLoadPdf();
                    }
                } else {
                    CommonUtil.getInstance().startToRealCertifyCheck(SignListActivity.this, cerNo, name, bean.getMobtel(), Config.AREA, "", 199);
                }
            }

            @Override
            public void fail(String msg) {
                closeDialog();
                CommonUtil.getInstance().startToRealCertifyCheck(SignListActivity.this, cerNo, name, bean.getMobtel(), Config.AREA, "", 199);
            }
        });
    }

    public void getSignFail() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        ToastUtil.getInstance().showMsg("获取签名信息失败");
    }

    /**
     * Stores the new SignPerson for the entRepList lookups, closes any loading dialog and replaces
     * the adapter data.
     */
    public void refreshList(SignPerson baseBean) {
        this.baseBean = null;
        this.baseBean = baseBean;
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        List<SignPerson.AllsignBean> allsign = baseBean.getAllsign();
        // A null allsign leaves the previous rows on screen and only shows a message.
        if (allsign != null) {
            adapter.refresh(allsign);
        } else {
            showMsg("获取签名人员信息失败");
        }
    }

    /**
     * Maps the allowed-ways string by substring checks: "2" gives hand signing, "1" certificate
     * signing, "3" the SDK signing, each at most once. For example "12" yields hand and
     * certificate. An empty result falls back to certificate signing alone, or to all three when
     * Config.AREA is "001".
     */
    public void getQmfs(String qmfs) {
        List<String> signs = new ArrayList<>();
        if (qmfs.contains("2")) {
            signs.add("手写签名");
        }
        if (qmfs.contains("1")) {
            signs.add("信安证书签名");
        }
        if (qmfs.contains("3")) {
            signs.add("北京CA签名");
        }
        if (signs.size() == 0 && !"001".equals(Config.AREA)) {
            signs.add("信安证书签名");
        }
        if (signs.size() == 0 && "001".equals(Config.AREA)) {
            signs.add("手写签名");
            signs.add("信安证书签名");
            signs.add("北京CA签名");
        }
        if (signs.size() > 0) {
            selectSignModel(signs);
        } else {
            ToastUtil.getInstance().showMsg("获取当前支持签名方式失败");
        }
    }

    /**
     * Shows a one-level picker; the chosen label is mapped back to a sign-model code, and any
     * label other than the two checked explicitly becomes "3".
     */
    private void selectSignModel(List<String> list) {
        OptionsPickerView pvOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // 返回的分别是三个级别的选中位置
                String sign = list.get(options1);
                if ("手写签名".equals(sign)) {
                    signModel = "4";
                    checkRealName();
                } else if ("北京CA签名".equals(sign)) {
                    signModel = "8";
                    queryBJCA();
                } else {
                    signModel = "3";
                    mobileQueryCer();
                }
            }
        }).build();
        pvOptions.setPicker(list);
        pvOptions.show();
    }

    /**
     * 手写签名前检测是否做过实名认证
     */
    private void checkRealName() {
        present.isCheckRealName(name, cerNo, new MessageCallback<String, String>() {
            @Override
            public void success(String response) {
                if (!"0".equals(response)) {
                    LogUtil.e(name + "：做过实名认证");
                    bean.setMobtel(response);
                    sendMsg(response);
                } else {
                    //跳转实名，然界面处理
                    CommonUtil.getInstance().startToRealCertifyCheck(SignListActivity.this, cerNo, name, bean.getMobtel(), Config.AREA, "", 199);

                }
            }

            @Override
            public void fail(String msg) {
                ToastUtil.getInstance().showMsg("获取实名信息失败，请稍后再试");
            }
        });
    }


    /**
     * Chain: send an SMS code, show the phone's tail, ask for the code in an edit dialog, verify
     * it with checkCode, and only then download the PDF. For an 11-character number, substring(7)
     * shows its last four characters.
     */
    public void sendMsg(String phone) {
        dialog = new LoadingDialog(this, "短信发送中");
        dialog.show();
        CommonUtil.getInstance().sendMessagePhone(phone, new MessageCallback<String, String>() {

            @Override
            public void success(String response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                ToastUtil.getInstance().showMsg("短信已发送至尾号为：" + phone.substring(7) + "的手机上");
                CommonUtil.getInstance().showEditDialog(SignListActivity.this, new MessageCallback<String, String>() {
                    @Override
                    public void success(String response) {
                        CommonUtil.getInstance().checkCode(phone, response, new MessageCallback<String, String>() {
                            @Override
                            public void success(String response) {
                                downLoadPdf();
                            }

                            @Override
                            public void fail(String msg) {
                                ToastUtil.getInstance().showMsg("短信校验失败");
                            }
                        });
                    }

                    @Override
                    public void fail(String msg) {
                        ToastUtil.getInstance().showMsg(msg);
                    }
                });
            }

            @Override
            public void fail(String msg) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                ToastUtil.getInstance().showMsg(msg);

            }
        });
    }


    @SuppressLint("HandlerLeak")
    private void downLoadPdf() {
        dialog = new LoadingDialog(this, "获取中...");
        dialog.show();
        LogUtil.e("PDF地址：" + pdfUrl);
        AppUtils.getInstance().downLoadFile(System.currentTimeMillis() + "", pdfUrl, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        getSignCoord(msg.getData().getString("path"));
                        break;
                    case 1:
                        LogUtil.e("下载进度：" + msg.getData().getString("progress"));
                        break;
                    case 2:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        LogUtil.e("下载失败：" + msg.getData().getString("value"));
                        break;
                }
            }
        });
    }

    /**
     * Asks the server for the signature box for this person and sign model, then packs the file
     * name, identity and coordinates into intentSign and dispatches to the signing step for
     * signModel.
     */
    private void getSignCoord(String path) {
        File pdf = new File(path);
        String model = "";
        // Model code "1" matches none of these and sends an empty model string.
        if (HAND_SIGN.equals(signModel)) {
            model = "sxqm";
        } else if (XACA_SIGN.equals(signModel)) {
            model = "smca";
        } else if (BJCA_SIGN.equals(signModel)) {
            model = "bjca";
        }

        // In "hztzs" mode the coordinates are requested for the id from the intent extra;
        // otherwise for the row's own cerno.
        String tempId = hztzsId == null ? baseId : hztzsId;
        LogUtil.e("签名坐标获取：" + tempId);
        present.getSignCoord(baseName, busiId, tempId, model, tag, new MessageCallback<String, String>() {
            @Override
            @SuppressLint("HandlerLeak")
            public void success(String response) {
                closeDialog();
                SignCoodr coodr = new Gson().fromJson(response, SignCoodr.class);
                // Both the success flag and a non-empty page number are required; the page number
                // is parsed with Integer.parseInt for the intent extra, but stays a string in the
                // pageIndex field.
                if (coodr.isSuccess() && !TextUtils.isEmpty(coodr.getPagenum())) {
                    x0 = coodr.getX0();
                    x1 = coodr.getX1();
                    y0 = coodr.getY0();
                    y1 = coodr.getY1();
                    pageIndex = coodr.getPagenum();

                    intentSign = new Intent();
                    intentSign.putExtra("pdfName", pdf.getName());
                    intentSign.putExtra("userId", cerNo);
                    intentSign.putExtra("baseId", baseId);
                    intentSign.putExtra("baseName", baseName);
                    intentSign.putExtra("busiId", busiId);
                    intentSign.putExtra("busiType", busiType);
                    intentSign.putExtra("pageIndex", Integer.parseInt(pageIndex));
                    intentSign.putExtra("x0", x0);
                    intentSign.putExtra("y0", y0);
                    intentSign.putExtra("x1", x1);
                    intentSign.putExtra("y1", y1);
                    // Token and signModel are passed only in "hztzs" mode so the signing screen
                    // can tell which upload it belongs to.
                    if ("hztzs".equals(tag)) {
                        intentSign.putExtra("hztzs", "hztzs");
                        intentSign.putExtra("token", SystemUtil.getSharedString("token"));
                        intentSign.putExtra("signModel", signModel);
                    }

                    // "3" and "1" open the certificate signing screen (request 999), "4" the
                    // hand-signing screen (request 899); "8" needs no screen and goes straight to
                    // the server request for a document id.
                    switch (signModel) {
                        case XACA_SIGN:
                        case "1":
                            signCA(intentSign);
                            break;
                        case HAND_SIGN:
                            handSign(intentSign);
                            break;
                        case BJCA_SIGN:
                            getBJCASignData(busiId, pageIndex, x0, y0, x1, y1, name, cerNo);
                            break;
                        default:
                            ToastUtil.getInstance().showMsg("不支持的签名方式");
                            break;

                    }

                } else {
                    ToastUtil.getInstance().showMsg(coodr.getMsg());
                }
            }

            @Override
            public void fail(String msg) {
                closeDialog();
                ToastUtil.getInstance().showMsg("获取签名位置失败");
            }
        });

    }

    @SuppressLint("HandlerLeak")
    private void getBJCASignData(String busiId, String pageNo, String x0, String y0, String x1, String y1, String signName, String signCerNo) {
        String url = AppUtils.getInstance().getUrl("qmjk_bj");
        HashMap<String, String> map = new HashMap<>();
        map.put("busiId", busiId);
        map.put("nPageNo", pageNo);
        map.put("x0", x0);
        map.put("y0", y0);
        map.put("x1", x1);
        map.put("y1", y1);
        map.put("hztzs", tag);
        map.put("signname", signName);
        map.put("signcerno", signCerNo);
        LogUtil.e("北京CA签名data请求值：" + map.toString());
        dialog = new LoadingDialog(this, "获取签名信息中");
        dialog.show();
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                closeDialog();
                String value = msg.getData().getString("value");
                LogUtil.e("获取北京签名data的返回值：" + value);
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常");
                } else {
                    try {
                        JSONObject object = new JSONObject(value);
                        if (object.optBoolean("success", false)) {
                            docuId = object.optString("docuId");
                            submitBJCA(docuId);
                        } else {
                            ToastUtil.getInstance().showMsg(object.optString("msg", "获取签名信息出错"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("签名信息数据出错");
                    }
                }
            }
        });
    }

    /**
     * Uses msspId from queryBJCA, registerCallBack or findBackUserCallBack; the outcome arrives in
     * signDataCallBack.
     */
    private void submitBJCA(String docuId) {
        bjSdkInstance.signData(this, msspId, docuId);
    }

    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        // After a successful "hztzs" signature, back reports RESULT_OK to the caller; otherwise it
        // just closes.
        if (hztzsFlag) {
            initResult();
        } else {
            finish();
        }
    }


    /**
     * With newXinAn set, XinAnUtil is tried first and the PDF is downloaded on success. Its
     * failure, or a false flag, falls through to queryByOld; the loading dialog stays open until
     * queryByOld's callback closes it.
     */
    public void mobileQueryCer() {
        dialog = new LoadingDialog(this, "证书查询中");
        dialog.show();
        if (newXinAn) {
            XinAnUtil.getInstance().queryCer(this, cerNo, new MessageCallback<String, String>() {
                @Override
                public void success(String response) {
                    closeDialog();
                    downLoadPdf();
                }

                @Override
                public void fail(String msg) {
                    queryByOld();
                }
            });
        } else {
            queryByOld();
        }
    }

    public void queryByOld() {
        ShieldSDK.getInstance(this).queryCert(cerNo, "10005", new QueryCertResultVo() {
            @Override
            public void queryCertCallBack(CertResultVo vo) {
                closeDialog();
                String resultCode = vo.getResultCode();
                // Result code "0" means a certificate was found. With newXinAn set, that
                // certificate must first be re-applied through mobileApplyCer, and cancelling the
                // prompt stops the flow. Any other code starts real-name certification (request
                // 199), which later reaches mobileApplyCer.
                if ("0".equals(resultCode)) {
                    if (newXinAn) {
                        new AlertDialog.Builder(SignListActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle("提示")
                                .setMessage("尊敬的用户，因为证书系统升级，您本地的证书需要同步升级，请核对个人信息后完成升级操作")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        mobileApplyCer();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .create().show();
                    } else {
                        downLoadPdf();
                    }
                } else {
                    CommonUtil.getInstance().startToRealCertifyCheck(SignListActivity.this, cerNo, name, bean.getMobtel(), Config.AREA, "", 199);
                }
            }
        });
    }

    /**
     * Thin public delegate to the presenter; with no presenter it only shows an error message.
     */
    public void getSignInfo(String userCard, String baseId) {
        if (present != null) {
            present.getSignInfo(userCard, baseId);
        } else {
            showMsg("系统错误");

        }

    }

    /**
     * Re-applies a certificate. With newXinAn set, the real-name lookup only pre-fills the phone
     * field in loadApply, and a "0" or failed lookup gives an empty field. Otherwise
     * ShieldSDK.applyCert is called directly, and result code "0" reports applyType "1" through
     * applyCACallback.
     */
    public void mobileApplyCer() {
        if (newXinAn) {
            dialog = new LoadingDialog(this, "查询中");
            dialog.show();
            present.isCheckRealName(name, cerNo, new MessageCallback<String, String>() {
                @Override
                public void success(String response) {
                    closeDialog();
                    if (!"0".equals(response)) {
                        LogUtil.e(name + "：做过实名认证");
                        loadApply(response);
                    } else {
                        loadApply("");
                    }
                }

                @Override
                public void fail(String msg) {
                    closeDialog();
                    loadApply("");
                }
            });
        } else {
            User user = new User();
            user.setUserName(name);
            user.setCardType("01");
            user.setCardNum(cerNo);
            user.setUnitName("工商系统电子政务");
            ShieldSDK.getInstance(this).applyCert(user, user.getCardNum(), "10005", new ApplyCertSynResultVo() {
                @Override
                public void applyCertSynCallBack(ResultVo vo) {
                    String resultCode = vo.getResultCode();
                    String resultDesc = vo.getResultDesc();
                    if (resultCode.equals("0")) {
                        applyCACallback("1");
                    } else {
                        ToastUtil.getInstance().showMsg("获取CA证书失败" + resultDesc);
                    }
                }

            });
        }
    }

    /**
     * Shows the application form at four fifths of the screen width (a 1080-pixel screen gives
     * 864) with name and number pre-filled.
     */
    private void loadApply(String phone) {
        View view = View.inflate(this, R.layout.item_apply_cer, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        dialog.show();
        int width = BaseUtil.getInstance().getScreenWidth(this);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width * 4 / 5;
        dialog.getWindow().setAttributes(params);
        TextView tvName = view.findViewById(R.id.tv_name);
        TextView tvCer = view.findViewById(R.id.tv_cer);
        tvName.setText(name);
        tvCer.setText(cerNo);
        Button btnSubmit = view.findViewById(R.id.btn_submit);
        EditText etPin1 = view.findViewById(R.id.et_pin1);
        EditText etPin2 = view.findViewById(R.id.et_pin2);
        EditText etPhone = view.findViewById(R.id.et_phone);
        etPhone.setText(phone);
        // Checks run in order: PIN length, the two PINs being equal, then phone format. Only when
        // all pass is the form closed and the application sent with etPin2's text as the PIN.
        btnSubmit.setOnClickListener(v -> {
            if (etPin1.getText().toString().trim().length() != 6 && etPin2.getText().toString().trim().length() != 6) {
                ToastUtil.getInstance().showMsg("密码长度只能为6位");
            } else if (!etPin1.getText().toString().trim().equals(etPin2.getText().toString().trim())) {
                ToastUtil.getInstance().showMsg("对不起，您两次输入的密码不一致");
            } else if (!BaseUtil.getInstance().isPhone(etPhone.getText().toString())) {
                ToastUtil.getInstance().showMsg("对不起，您的的手机号格式不正确");
            } else {
                // The local AlertDialog named dialog shadows the field, so the loading dialog must
                // be set through this.dialog.
                dialog.cancel();
                this.dialog = new LoadingDialog(this, "证书申请中");
                this.dialog.show();
                XinAnUtil.getInstance().applyCerNoPage(this, name, cerNo, etPhone.getText().toString().trim(), etPin2.getText().toString(), new MessageCallback<String, String>() {
                    @Override
                    public void success(String response) {
                        closeDialog();
                        applyCACallback("1");
                    }

                    @Override
                    public void fail(String msg) {
                        showMsg(msg);
                    }
                });
            }
        });
    }


    @SuppressLint("HandlerLeak")
    private void signCA(Intent intent) {
        intent.setClass(this, MobileSignAty.class);
        if (handWrite) {
            startToSignActivity(this, intent, 999);
        } else {
            SignUtils.getInstance(this).createSignPic(SystemUtil.getSharedString("serverUrl"), destFileDir, cerNo, name, new MessageCallback<String, String>() {
                @Override
                public void success(String response) {
                    if (response != null) {
                        intent.putExtra("signPicName", response);
                        startToSignActivity(SignListActivity.this, intent, 999);
                    } else {
                        ToastUtil.getInstance().showMsg("获取签名文件失败");
                    }
                }

                @Override
                public void fail(String msg) {
                    ToastUtil.getInstance().showMsg("获取签名文件失败");

                }
            });
        }
    }

    /**
     * Opens the hand-signing preview with request 899; the signer's display name is added because
     * the shared intent does not carry it.
     */
    private void handSign(Intent intent) {
        intent.setClass(this, HandSignPreviewActivity.class);
        intent.putExtra("userName", name);
        startToSignActivity(this, intent, 899);
    }

    private void startToSignActivity(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        if (bjSdkInstance != null) {
            MessageControler.messageHandle(this, intent);
        }
        switch (requestCode) {
            case 999:
                // For certificate signing the current PDF version is fetched first, because the
                // upload request must include it.
                CommonUtil.getInstance().pdfVersion(busiId, pdfFlag, new MessageCallback<Integer, String>() {
                    @Override
                    public void success(Integer pdfVersion) {
                        dealWithMobileCASignResult(pdfVersion, resultCode, intent);
                    }

                    @Override
                    public void fail(String msg) {
                        ToastUtil.getInstance().showMsg(msg);
                    }
                });

                break;
            case 899:
                dealWithMobileHandWriteSignResult(resultCode, intent);
                break;
            case 199:
                dealwithMobileRealCertifyResult(resultCode, intent);
                break;
        }
    }

    /**
     * Result code 199 from certification continues by sign model: hand signing downloads the PDF,
     * the SDK model applies for an SDK account, and any other model applies for a mobile
     * certificate. 100 and 198 carry an error text in the result intent.
     */
    private void dealwithMobileRealCertifyResult(int resultCode, Intent intent) {
        if (resultCode == 199) {
            if (HAND_SIGN.equals(signModel)) {
                downLoadPdf();
            } else if (BJCA_SIGN.equals(signModel)) {
                applyBJCA();
            } else {
                mobileApplyCer();
            }
        } else if (resultCode == 100) {
            ToastUtil.getInstance().showMsg(intent.getStringExtra("error"));
        } else if (resultCode == 198) {
            String msg = intent.getStringExtra("msg");
            ToastUtil.getInstance().showMsg(msg == null ? "认证失败" : msg);
        } else {
            Toast.makeText(this, "实名认证未成功,请检测信息填写是否正确,稍后重试!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the real-name result for name and cerNo and hands it, with the SDK instance, to
     * applyBeiJinCA; the SDK result handled in registerCallBack or findBackUserCallBack then
     * continues to applyCACallback("2").
     */
    private void applyBJCA() {
        CommonUtil.getInstance().isCheckReal(name, cerNo, new MessageCallback<String, String>() {
            @Override
            public void success(String msg) {
                if (bjSdkInstance == null) {
                    bjSdkInstance = SignetSDKInstance.getInstance("YOUR_BJCA_APP_ID");
                }
                QrCodeUtil.getInstance(SignListActivity.this).applyBeiJinCA(Config.AREA, name, cerNo, msg, bjSdkInstance);
            }

            @Override
            public void fail(String msg) {
                ToastUtil.getInstance().showMsg(msg);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void dealWithMobileCASignResult(final int pdfVersion,int resultCode, Intent intent) {
        if (resultCode == 999) {
            final String fileName = intent.getStringExtra("pdfName");
            String busiId = intent.getStringExtra("busiId");
            // Local busiId and tag come from the returned intent. tag here is the "hztzs" extra,
            // which picks the endpoint, while the token fields below depend on the activity's own
            // tag.
            String tag = intent.getStringExtra("hztzs");
            int pageIndex = intent.getIntExtra("pageIndex", 1);
            String x0 = intent.getStringExtra("x0");
            String y0 = intent.getStringExtra("y0");
            String x1 = intent.getStringExtra("x1");
            String y1 = intent.getStringExtra("y1");
            final File tempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/zsgs");
            if (!tempFile.exists()) {
                tempFile.mkdirs();
            }
            String syncFree = "";
            String url = Api.NORMAL_ACTION;
            if (tag != null && "hztzs".equals(tag)) {
                syncFree = SystemUtil.getSharedString("token");
                url = Api.HZTZS_ACTION;
            }

            Dialog dialog = LoadingUtils.createLoadingDialog(this, "上传材料中,请稍后...");
            url = SystemUtil.getSharedString("serverUrl") + url;
            HashMap<String, String> data = new HashMap<>();
            // userId is the row's own cerno (baseId), even when a representative's number was
            // passed to the signing screen.
            data.put("userId", baseId);
            data.put("busiId", busiId);
            data.put("nPageNo", pageIndex + "");
            data.put("x0", x0);
            data.put("y0", y0);
            data.put("x1", x1);
            data.put("y1", y1);
            if (this.tag != null && "hztzs".equals(this.tag)) {
                data.put("token", syncFree);
                data.put("checkModel", signModel);
            }

            data.put("pdfVersion", pdfVersion+"");
            File mFile = new File(tempFile.getAbsolutePath() + "/" + fileName);
            List<File> files = new ArrayList<>();
            files.add(mFile);
            LogUtil.e("上传pdf的参数："+" "+data.toString());
            AppUtils.getInstance().upLoadFile(this, url, files, data, "uploadfile", new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Upload handler codes: 1 carries the server response, 2 is progress, 3 is
                    // failure; the loading dialog is closed for 1 and 3.
                    switch (msg.what) {
                        case 1:
                            dialog.cancel();
                            String value = msg.getData().getString("value");
                            LogUtil.e("上传文件的返回值：" + value);
                            try {
                                JSONObject json = new JSONObject(value);
                                if (json.optBoolean("success", false)) {
                                    ToastUtil.getInstance().showMsg("云证书签名成功");
                                    // In "hztzs" mode the single row is marked signed locally and
                                    // hztzsFlag is set; otherwise the list is reloaded from the
                                    // server.
                                    if (SignListActivity.this.tag != null && "hztzs".equals(SignListActivity.this.tag)) {
                                        bean.setSigned("1");
                                        list.clear();
                                        list.add(bean);
                                        adapter.notifyDataSetChanged();
                                        if (SignListActivity.this.tag != null && "hztzs".equals(SignListActivity.this.tag)) {
                                            hztzsFlag = true;
                                        }
                                    } else {
                                        present.getSignList(busiId);
                                    }
                                } else {
                                    Toast.makeText(SignListActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtil.getInstance().showMsg("上传数据异常");
                            }
                            break;
                        case 2:
                            LogUtil.e("上传进度：" + msg.getData().getFloat("progress"));
                            break;
                        case 3:
                            dialog.cancel();
                            ToastUtil.getInstance().showMsg("签章上传失败");
                            LogUtil.e("上传失败：" + msg.getData().getString("value"));
                            break;
                    }
                }
            });
        } else if (resultCode == 998) {
            if (intent != null) {
                ToastUtil.getInstance().showMsg(intent.getStringExtra("msg"));
            } else {
                ToastUtil.getInstance().showMsg("电子签名未成功请稍后重试");
            }

        }

    }

    /**
     * 899 means the hand signature was accepted. The confirmation dialog restores portrait
     * orientation and updates the list in the same way as the certificate upload; 66 shows the
     * same dialog but changes nothing.
     */
    private void dealWithMobileHandWriteSignResult(int resultCode, Intent intent) {
        if (resultCode == 899) {
            MsgUtil.getInstance().showDialog(this, "您已成功完成电子签名,请进行后续业务办理!", new MsgUtil.DialogCallBack() {
                @Override
                public void execEvent() {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    ToastUtil.getInstance().showMsg("手写签名成功");
                    if (SignListActivity.this.tag != null && "hztzs".equals(SignListActivity.this.tag)) {
                        bean.setSigned("1");
                        list.clear();
                        list.add(bean);
                        adapter.notifyDataSetChanged();
                        if (SignListActivity.this.tag != null && "hztzs".equals(SignListActivity.this.tag)) {
                            hztzsFlag = true;
                        }
                    } else {
                        present.getSignList(busiId);
                    }
                }
            });
        } else if (resultCode == 66) {
            MsgUtil.getInstance().showDialog(this, "您已成功完成电子签名,请进行后续业务办理!", new MsgUtil.DialogCallBack() {
                @Override
                public void execEvent() {

                }
            });
        } else {
            Toast.makeText(this, "电子签名未成功请稍后重试!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Encrypts the query string with EncodeUtil.desEncode, strips whitespace so it stays one
     * unbroken string, and sends "type + url + ? + encrypted text" through the system share
     * chooser. Any exception is only printed.
     */
    private void share(String shareRealUrl, String object, String type) {
        try {
            LogUtil.e("share加密前: " + object);
            String objectEn = replaceBlank(EncodeUtil.desEncode(object.getBytes("utf-8")));

            LogUtil.e("share:加密后：" + objectEn);
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            share_intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
            share_intent.putExtra(Intent.EXTRA_TEXT, type + shareRealUrl + "?" + objectEn);
            share_intent = Intent.createChooser(share_intent, "分享");
            startActivity(share_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //去除字符串中的空格、回车、换行符、制表符
    private String replaceBlank(String str) {
        // Example: "ab c\n" becomes "abc"; a null input returns the empty string.
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors onViewClicked so the hardware back key also reports RESULT_OK after a successful
        // "hztzs" signature.
        if (keyCode == KeyEvent.KEYCODE_BACK && hztzsFlag) {
            initResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initResult() {
        Intent intent = new Intent();
        // The result intent carries no extras; only RESULT_OK tells the caller that signing
        // happened.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before super.onDestroy so it can drop its reference to this
        // view.
        if (present != null) {
            present.destroy();
        }
        super.onDestroy();
    }


    public void showMsg(String msg) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        ToastUtil.getInstance().showMsg(msg);
    }

    /**
     * Polls getUserList every 500 ms by re-posting itself with a fresh Handler while the result is
     * null. When the run count passes maxCount, the counter resets and callBack.fail is called, so
     * 21 null results fail after about 10.5 seconds. A non-null result resets the counter and
     * reports success, so the next query starts from zero.
     */
    private void queryBaseBJCA(MessageCallback<String, String> callBack) {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                count++;
                LogUtil.e("count:" + count);
                if (count > maxCount) {
                    count = 0;
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler = null;
                    closeDialog();
                    callBack.fail("查询失败");
                } else {
                    userList = bjSdkInstance.getUserList(SignListActivity.this);
                    if (userList == null) {
                        queryBaseBJCA(callBack);
                    } else {
                        callBack.success("查询成功");
                        count = 0;
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler = null;
                    }
                }
            }
        }, 500);
    }


    @SuppressLint("HandlerLeak")
    private void bjcaMixPdf(final int pdfVersion) {
        String url = AppUtils.getInstance().getUrl("bcpdf_bj");
        HashMap<String, String> map = new HashMap<>(10);
        map.put("busiId", busiId);
        map.put("hztzs", tag);
        map.put("cerNo", baseId);
        map.put("docId", Base64.encodeToString(docuId.getBytes(Charset.forName("utf-8")), Base64.DEFAULT));
        map.put("signWay", signModel);
        map.put("x0", x0);
        map.put("x1", x1);
        map.put("y0", y0);
        map.put("y1", y1);
        map.put("nPageNo", pageIndex);
        map.put("pdfVersion", pdfVersion+"");
        LogUtil.e("北京CA签名提交合成请求值：" + map.toString());
        dialog = new LoadingDialog(this, "签名信息提交中");
        dialog.show();
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String value = msg.getData().getString("value");
                closeDialog();
                LogUtil.e("北京CA请求合成返回值：" + value);
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常");
                } else {
                    try {
                        JSONObject object = new JSONObject(value);
                        if (object.optBoolean("success", false)) {
                            ToastUtil.getInstance().showMsg("签名成功");
                            if (tag != null && "hztzs".equals(tag)) {
                                bean.setSigned("1");
                                list.clear();
                                list.add(bean);
                                adapter.notifyDataSetChanged();
                                if (tag != null && "hztzs".equals(tag)) {
                                    hztzsFlag = true;
                                }
                            } else {
                                present.getSignList(busiId);
                            }
                        } else {
                            ToastUtil.getInstance().showMsg(object.optString("msg", "签名失败"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("数据异常");
                    }
                }
            }
        });

    }


    @Override
    public void offlineSignCallBack(OfflineSignResultEntity baseSignResult) {
    }

    @Override
    public void loginCallBack(ResultEntity resultEntity) {

    }

    /**
     * Status "0000" means the SDK account was created; its msspId is kept for signing, and
     * applyType "2" is reported before the PDF download continues.
     */
    @Override
    public void registerCallBack(ResultEntity resultEntity) {
        if (resultEntity.getStatus().equals("0000")) {
            msspId = resultEntity.getMsspID();
            applyCACallback("2");
        } else {
            ToastUtil.getInstance().showMsg("证书申请失败：" + resultEntity.getMsg());
        }
    }

    @Override
    public void qrLoginCallBack(ResultEntity resultEntity) {
    }

    @Override
    public void qrRegisterCallBack(ResultEntity resultEntity) {
    }

    @Override
    public void signDataCallBack(ResultEntity resultEntity) {
        LogUtil.e("签名的返回值：" + resultEntity.getStatus() + "，签名结果：" + resultEntity.getMsg());
        dialog = new LoadingDialog(SignListActivity.this, "处理中");
        dialog.show();
        if (resultEntity.getStatus().equalsIgnoreCase("0000")) {
            closeDialog();
            CommonUtil.getInstance().pdfVersion(busiId, pdfFlag, new MessageCallback<Integer, String>() {
                @Override
                public void success(Integer pdfVersion) {
                    bjcaMixPdf(pdfVersion);
                }

                @Override
                public void fail(String msg) {
                    ToastUtil.getInstance().showMsg(msg);
                }
            });

        } else {
            closeDialog();
            ToastUtil.getInstance().showMsg("签名失败：" + resultEntity.getMsg());
        }
    }

    @Override
    public void qrSignDataCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void findBackUserCallBack(ResultEntity resultEntity) {
        // Recovering an existing SDK account is handled like a new registration: the msspId is
        // stored and applyType "2" is reported.
        if (resultEntity.getStatus().equals("0000")) {
            msspId = resultEntity.getMsspID();
            LogUtil.e("找回的msspID：" + msspId);
            applyCACallback("2");
        } else {
            ToastUtil.getInstance().showMsg("找回证书失败：" + resultEntity.getMsg());
        }
    }

    @Override
    public void getDocuInfoCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void signDocuCallBack(ResultEntity resultEntity) {
        LogUtil.e("DOC签名的返回值：" + resultEntity.getStatus() + "，签名结果：" + resultEntity.getMsg());
        // Only shows the outcome; no merge request or list refresh follows from this callback.
        if (resultEntity.getStatus().equalsIgnoreCase("0000")) {
            ToastUtil.getInstance().showMsg("签名成功");
        } else {
            ToastUtil.getInstance().showMsg("签名失败：" + resultEntity.getMsg());
        }
    }

    @Override
    public void reqOfflineCertCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealSingleCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealImageSingleCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void selfRegisterCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void selfRegGetOcrCallBack(OCRInfoBean ocrInfoBean) {

    }

    @Override
    public void selfRegInfoCallBack(UserEntity userEntity) {

    }

    @Override
    public void setHandWritingCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void setFingerCallBack(ResultEntity resultEntity) {

    }

    @SuppressLint("HandlerLeak")
    private void applyCACallback(String type) {
        dialog = new LoadingDialog(this, "申请成功，信息同步中");
        dialog.show();
        String url = AppUtils.getInstance().getAppserver(Config.AREA) + Api.APPLY_CER_CALLBACK;
        HashMap<String, String> data = new HashMap<>();
        data.put("paperNumber", cerNo);
        data.put("applySign", "1");
        data.put("applyType", type);
        AppUtils.getInstance().doVolley(url, data, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                closeDialog();
                LogUtil.e("申请北京CA成功后的回调：" + msg.getData().getString("value"));
                switch (msg.what) {
                    case 1:
                        String response = msg.getData().getString("value");
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.optBoolean("success", false)) {
                                downLoadPdf();
                            } else {
                                ToastUtil.getInstance().showMsg("证书申请失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.getInstance().showMsg("数据异常");
                        }

                        break;
                    case 2:
                        ToastUtil.getInstance().showMsg("服务器异常");
                        break;
                    default:
                        ToastUtil.getInstance().showMsg("网络异常");
                        break;
                }
            }
        });
    }
}
