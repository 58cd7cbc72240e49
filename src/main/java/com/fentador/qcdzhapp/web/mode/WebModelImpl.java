/*
 * Serves requests coming from the web layer with two operations: uploading files, and querying a
 * local SQLite database. fileUpLoad builds the upload URL from the stored server URL, the project
 * name and the uploadUrl parameter, compresses large images, and hands the files to AppUtils. It
 * passes a Handler whose message codes 1, 2 and 3 map to success, a progress log and failure on
 * the WebViewCallback. queryDataBase opens baseDB.db under Constant.DATABASE_PATH and returns the
 * string DbUtil produces.
 */
package com.fentador.qcdzhapp.web.mode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.nanchen.compresshelper.CompressHelper;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.database.DbUtil;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.web.callback.WebViewCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebModelImpl implements WebModel {

    @Override
    public List<String> fileSelect() {
        return null;
    }

    /**
     * 文件的上传
     *
     * @param context  上下文
     * @param filePath 文件的路径
     * @param params   其他参数
     * @param callback 回调接口
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void fileUpLoad(Context context, ArrayList<String> filePath, HashMap<String, String> params, WebViewCallback callback) {

        // The three parts are joined with no separator added, so each part must carry its own
        // slashes.
        String url = SystemUtil.getSharedString("serverUrl") + Api.PROJECT_NAME + params.get("uploadUrl");

        List<File> files = new ArrayList<>();

        for (int i = 0; i < filePath.size(); i++) {
            File file = new File(filePath.get(i));
            long size = BaseUtil.getInstance().getFileSize(file);  //文件的大小
            String name = file.getName();
            LogUtil.e(name + "上传大小before：" + size);
            // The limit is 1024 * 1024 = 1,048,576 bytes. A 2 MB "a.jpg" is compressed, but a 2 MB
            // "a.gif" or "a.JPG" is sent as it is, because endsWith is case-sensitive.
            if (size > 1024 * 1024 && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                // With quality fixed at 100, shrinking comes mainly from scaling images wider than
                // 1080 pixels down to that width.
                CompressHelper mCompressHelper = new CompressHelper.Builder(context)
                        .setMaxWidth(1080)
                        .setQuality(100)
                        .build();
                // From here on, the log and the upload both use the compressed file.
                file = mCompressHelper.compressToFile(file);
            }
            LogUtil.e("上传大小after：" + file.length());
            files.add(file);
        }

        // The anonymous Handler binds to the calling thread's looper, so every callback below runs
        // on that thread.
        AppUtils.getInstance().upLoadFile(context, url, files, params, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        LogUtil.e("上传的返回值:" + msg.getData().getString("value"));
                        callback.upLoadSuccess(msg.getData().getString("value"));
                        break;

                    case 2:
                        LogUtil.e("文件上传进度：" + msg.getData().getFloat("progress"));
                        break;

                    case 3:
                        callback.upLoadFail("文件上传失败");
                        break;
                }
            }
        });
    }

    /**
     * 查询本地数据库的数据
     *
     * @param params 传入的参数
     * @return 返回的参数
     */
    @Override
    public String queryDataBase(HashMap<String, String> params) {

        //获取传过来的表名
        String table = params.get("table");
        // A missing itemName or controllerName becomes an empty string rather than null before
        // being passed to DbUtil.
        String itemName = (params.get("itemName") == null) ? "" : params.get("itemName");
        String controllerName = (params.get("controllerName") == null) ? "" : params.get("controllerName");


        // Returns before the database is opened, with a JSON message for the page.
        if (table == null) {
            return "{\"msg\":\"表名缺失，查询失败！\"}";
        }

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Constant.DATABASE_PATH + "/baseDB.db", null);

        DbUtil util = new DbUtil(db);

        List<String> namesList = new ArrayList<>();
        List<String> valuesList = new ArrayList<>();
        // Every key other than the four control keys becomes a column filter. For example,
        // {table:"t", id:"5", method:"q"} gives names ["id"] and values ["5"]. A name and its
        // value are added in the same step, so their indices stay paired even though HashMap order
        // is unspecified.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            if (!"table".equals(key) && !"itemName".equals(key) && !"controllerName".equals(key) && !"method".equals(key)) {
                namesList.add(key);
                valuesList.add(entry.getValue());
            }
        }

        // With no filters, every row of the table is returned.
        if (namesList.isEmpty()) {
            return util.queryAll(table, itemName, controllerName);
        }

        // The arrays are sized to the lists so that toArray fills them in place.
        String[] names = new String[namesList.size()];
        String[] values = new String[namesList.size()];

        return util.queryAllById(table, itemName, controllerName, null, namesList.toArray(names), valuesList.toArray(values));
    }
}
