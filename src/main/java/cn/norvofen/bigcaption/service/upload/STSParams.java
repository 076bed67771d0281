/*
 * Temporary OSS credentials that Gson fills by field name. With getters only, the three strings
 * stay as parsed, and any the reply omits are null.
 */
package cn.norvofen.bigcaption.service.upload;

/**
 * OSS临时授权（STS）参数，由 sts/sts-params 或 oss-file/oss-params 返回，Gson 解析
 */
public class STSParams {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
