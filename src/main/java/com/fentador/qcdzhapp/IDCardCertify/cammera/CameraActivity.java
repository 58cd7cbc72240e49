/*
 * Shows a camera preview with a framing overlay and saves one picture. The "path" and "type"
 * extras choose the output file and the overlay kind. The camera opens when the preview surface is
 * created. A tap on capture takes a JPEG that is written to the path, and the page finishes with
 * RESULT_OK only when the write succeeded. The camera is released when the surface or the activity
 * is destroyed.
 */
package com.fentador.qcdzhapp.IDCardCertify.cammera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 证件拍照页：相机预览上叠加取景框，拍照后保存到 path
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Null until the surface exists and again after release; the capture handler and releaseCamera
     * both check it.
     */
    private Camera camera;
    private String path;

    @Override
    protected int setViewId() {
        return R.layout.activity_camera;
    }

    @Override
    protected void initView() {
        path = getIntent().getStringExtra("path");
        CameraTopRectView topRect = findViewById(R.id.top_rect);
        topRect.setCammerTopType(getIntent().getIntExtra("type", 0));
        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);
        findViewById(R.id.btn_capture).setOnClickListener(v -> {
            if (camera != null) {
                // Disabling the button stops a second takePicture before the first one returns.
                v.setEnabled(false);
                // The third callback receives JPEG data; the activity finishes after saving, so
                // the button never needs re-enabling.
                camera.takePicture(null, null, (data, c) -> savePicture(data));
            }
        });
    }

    /**
     * 保存照片并返回
     */
    private void savePicture(byte[] data) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            setResult(RESULT_OK);
        } catch (Exception e) {
            LogUtil.e("照片保存失败：" + e.getMessage());
            ToastUtil.getInstance().showMsg("照片保存失败");
        }
        // Finishes on success and on failure; on failure the result stays at its default.
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() opens the first back-facing camera; any failure here, including no
            // camera being available, shows a message and closes the page.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.e("相机打开失败：" + e.getMessage());
            ToastUtil.getInstance().showMsg("相机打开失败");
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        // Nulling the field after release makes a second call, such as onDestroy after
        // surfaceDestroyed, do nothing.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
