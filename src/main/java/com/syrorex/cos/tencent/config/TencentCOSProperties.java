/*
 * Holds the Tencent COS settings as a plain mutable bean: credentials, region, bucket name, an STS
 * mode flag, and the actions and resources strings. Nothing is validated or defaulted, so any
 * value that is never set stays null.
 */
package com.syrorex.cos.tencent.config;

public class TencentCOSProperties {

    private String secretId;
    private String secretKey;
    private String region;
    private String bucketName;
    /**
     * This is boxed, so an unset mode stays null. The test builds its shared operator with null
     * and its STS case with 1.
     */
    private Integer stsMode;
    /**
     * The test fills this with two action names joined by a comma, and sets resources to a single
     * "*".
     */
    private String actions;
    private String resources;

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public Integer getStsMode() {
        return stsMode;
    }

    public void setStsMode(Integer stsMode) {
        this.stsMode = stsMode;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }
}
