/*
 * Gson fills the private fields by name from the reply, and there are no setters, so an instance
 * stays as parsed. An omitted available reads as false; omitted objects and strings read as null.
 */
package cn.norvofen.bigcaption.service.upload;

/**
 * 服务器下发的OSS上传参数（oss-file/oss-params 的 data），Gson 解析
 */
public class OSSParams {
    /**
     * 参数是否可用
     */
    private boolean available;
    private STSParams stsParams;
    private String bucketName;
    private String objectKey;

    public boolean isAvailable() {
        return available;
    }

    public STSParams getStsParams() {
        return stsParams;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }
}
