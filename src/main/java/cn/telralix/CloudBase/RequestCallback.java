package cn.telralix.CloudBase;

/**
 * Callback interface for handling successful request.
 * 请求成功处理回调接口
 */
public interface RequestCallback {
    void onSuccess(int responseCode, String data, int totalCount, int affectedRows);
}
