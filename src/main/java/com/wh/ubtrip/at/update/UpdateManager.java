/*
 * Offers an app update and, once the user accepts, downloads the package with OkHttp while a
 * dialog shows progress. The response body is streamed to a file on OkHttp's worker thread, and
 * each UI change is posted to the two Handlers, which update the views and report the outcome
 * through myCallBack. The worker and the handlers share the progress, interceptFlag and
 * saveFilePath fields. Callers construct the object, set the callback, then call checkUpdateInfo.
 * The Handlers are created during construction, so construction needs a thread with a Looper,
 * normally the main one.
 */
package com.wh.ubtrip.at.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wh.ubtrip.at.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateManager {


    private Context mContext;

    private Dialog noticeDialog;

    private AlertDialog downloadDialog;

    /**
     * Last computed download percent (0–100), written by the download thread and read by mHandler
     * on DOWN_UPDATE. It keeps its previous value when the content length is unknown.
     */
    private int progress;

    /**
     * Percent messages go to the separate handle Handler, so a percent of 1, 2 or 3 is never
     * mistaken for one of these codes.
     */
    private static final int DOWN_UPDATE = 1;

    private static final int DOWN_OVER = 2;

    private static final int DOWN_FAIL = 3;

    //apk下载保存路径
    private static String saveFilePath = null;

    /**
     * The DOWN_OVER and DOWN_FAIL paths skip this callback when it is null. The non-forced
     * prompt's later button calls it directly, so set it before checkUpdateInfo.
     */
    private myCallBack myCallBack;


    ProgressBar mProgress;

    private TextView progressCount_text;

    private TextView progress_cancle;

    private TextView tv_dju;

    private TextView tv_lf;

    private TextView tv_text;


    private Window window;


    private String updateMsg = "有最新的软件包哦，亲快下载吧~";

    // 下载安装包的网络路径
    private String apkUrl = null;

    /**
     * The cancel button sets this on the UI thread, and the download loop checks it before every
     * read. A cancel therefore stops the download after at most the chunk in progress. It is never
     * reset for this instance.
     */
    private boolean interceptFlag = false;

    // 是否强制更新，下载失败时告诉调用方
    private boolean isForced;


    private static final int down_step_custom = 2;

    public UpdateManager(Context context, String apk) {
        apkUrl = apk;
        mContext = context;
    }

    public void setMyCallBack(UpdateManager.myCallBack myCallBack) {
        this.myCallBack = myCallBack;
    }

    /**
     * 显示提示更新对话框
     */
    public void checkUpdateInfo(boolean flag, String str) {
        isForced = flag;
        showNoticeDialog(flag, str);
    }

    private void initView() {
        downloadDialog = new AlertDialog.Builder(mContext).create();
        downloadDialog.show();
        downloadDialog.setCanceledOnTouchOutside(false);
        window = downloadDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(R.layout.update_dialog);
        mProgress = window.findViewById(R.id.progress_update);
        progressCount_text = window.findViewById(R.id.tv_pbtext);
        progressCount_text.setTextColor(Color.rgb(35, 197, 102));
        progress_cancle = window.findViewById(R.id.tv_cancle);
        progress_cancle.setTextColor(Color.rgb(136, 136, 136));
        tv_dju = window.findViewById(R.id.tv_dju);
        tv_dju.setTextColor(Color.rgb(136, 136, 136));
        tv_lf = window.findViewById(R.id.tv_lf);
        tv_lf.setTextColor(Color.rgb(136, 136, 136));
        tv_text = window.findViewById(R.id.tv_text);
        tv_text.setTextColor(Color.rgb(136, 136, 136));

    }


    /**
     * 显示提示更新对话框
     */
    private void showNoticeDialog(boolean flag, String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        builder.setMessage(str);
        // When forced, the prompt has only a download button, and setCancelable(false) below
        // leaves no other way out. Otherwise a second button dismisses the prompt and reports
        // fail(false), a voluntary skip rather than the forced flag.
        if (flag) {
            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showDownloadDialog();
                }
            });
        } else {
            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showDownloadDialog();
                }
            });
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    myCallBack.fail(false);
                }
            });
        }
        noticeDialog = builder.create();
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }

    /**
     * 显示下载对话框
     */
    private void showDownloadDialog() {
        // initView must run first: the download posts messages whose handlers touch mProgress,
        // progressCount_text and downloadDialog, and initView assigns them.
        initView();
        downloadApk();
        progress_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag is set here. If the download is still running, the loop stops and
                // posts DOWN_FAIL, which dismisses the dialog and reports fail(isForced).
                interceptFlag = true;
                downloadDialog.dismiss();
            }
        });

    }

    /**
     * 下载apk的线程
     */
    private void downloadApk() {
        // The file name is fixed, in the app's external files directory. Any earlier file there is
        // deleted so an old package is not left in place of the new one.
        saveFilePath = mContext.getExternalFilesDir(".").getAbsolutePath() + "/ubtrip.apk";
        File destFile = new File(saveFilePath);
        if (destFile.exists()) {
            destFile.delete();
        }
        //创建okhttp的请求信息
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .build();
        Request mRequest = new Request.Builder()
                .url(apkUrl)
                .get()
                .build();
        //开启异步请求
        okHttpClient.newCall(mRequest).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败监听
                mHandler.sendEmptyMessage(DOWN_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //回调的方法执行的是子线程。
                if (response.isSuccessful()) {
                    writeFile(response);
                } else {
                    response.close();
                    mHandler.sendEmptyMessage(DOWN_FAIL);
                }
            }
        });
    }


    private void writeFile(Response response) {
        // contentLength is -1 when the server sends no length. The total > 0 check below handles
        // that by leaving progress unchanged.
        final long total = response.body().contentLength();
        long current = 0;
        InputStream is = response.body().byteStream();
        File apkFile = new File(saveFilePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(apkFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            response.close();
            mHandler.sendEmptyMessage(DOWN_FAIL);
            return;
        }
        byte[] buf = new byte[2048];
        int len = 0;
        try {
            // 点击取消后停止下载
            while (!interceptFlag && (len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                current += len;
                // 没有文件长度时不计算进度
                if (total > 0) {
                    // Float division comes before scaling. With total 1,000,000 and current 2,048
                    // this gives 0.2048, stored as 0; at current 500,000 it gives 50. Integer
                    // division would stay 0 until the end.
                    progress = (int) (((float) current / total) * 100);
                }
                // 下载中
                Message m = handle.obtainMessage();
                m.what = progress;
                handle.sendMessage(m);

                mHandler.sendEmptyMessage(DOWN_UPDATE);
            }
            fos.flush();

        } catch (IOException e) {
            e.printStackTrace();
            // 下载中断，安装包不完整
            mHandler.sendEmptyMessage(DOWN_FAIL);
            return;
        } finally {
            response.close();
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 下载完成，取消时不再安装
        mHandler.sendEmptyMessage(interceptFlag ? DOWN_FAIL : DOWN_OVER);

    }

    /**
     * 更新下载进度文字
     */
    Handler handle = new Handler() {
        public void handleMessage(Message msg) {
            progressCount_text.setText(msg.what + "%");
        }
    };

    private Handler mHandler = new Handler() {

        // DOWN_UPDATE copies the shared progress to the bar. DOWN_OVER reports the path and leaves
        // the dialog open. DOWN_FAIL closes the dialog and reports isForced.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    break;
                case DOWN_OVER:
                    if (myCallBack != null) {
                        myCallBack.success(saveFilePath);
                    }
                    break;
                case DOWN_FAIL:
                    downloadDialog.dismiss();
                    if (myCallBack != null) {
                        myCallBack.fail(isForced);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * success receives the absolute path of the saved file. fail receives false when the user
     * chose to update later, and the forced flag when a download fails or is cancelled.
     */
    public interface myCallBack {
        void success(String savePath);

        void fail(boolean flag);
    }
}
