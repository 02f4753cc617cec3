// Stand-in for the com.yzq.zxinglibrary QR scanner library (not served by any registry): result callback of DecodeImgThread.
package com.yzq.zxinglibrary.decode;

import com.google.zxing.Result;

public interface DecodeImgCallback {
    void onImageDecodeSuccess(Result result);

    void onImageDecodeFailed();
}
