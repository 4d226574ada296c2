package cn.telralix.CloudBase;

/**
 * Callback interface for handling HTTP response.
 * HTTP响应处理回调接口
 */
public interface ResponseHandler {
    void onSuccess(int responseCode, String response);
}
