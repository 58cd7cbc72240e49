package com.fentador.qcdzhapp.web.mode;

import android.content.Context;

import com.fentador.qcdzhapp.web.callback.WebViewCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 业务网页调用的本地功能：文件选择、上传、本地数据库查询
 */
public interface WebModel {

    /**
     * 选择的文件路径，没有时由页面打开文件选择
     */
    List<String> fileSelect();

    /**
     * 上传文件
     */
    void fileUpLoad(Context context, ArrayList<String> filePath, HashMap<String, String> params, WebViewCallback callback);

    /**
     * 查询本地数据库，返回JSON
     */
    String queryDataBase(HashMap<String, String> params);
}
