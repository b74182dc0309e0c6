/*
 * Implements OSSOperator over a COS client, acting on the single bucket named in the properties:
 * single or multipart uploads, presigned download URLs, deletes, directory marker keys and prefix
 * listings. Every operation gets its client from cosClientBuild, which returns either the client
 * given to the constructor or, when stsMode is 1, the shared STS client carrying newly fetched
 * temporary credentials. The boolean operations run through succeeds, which logs a
 * CosClientException and turns it into false. The properties are read on every call, so their
 * values at call time decide the bucket, region and mode.
 */
package com.syrorex.cos.tencent;

import com.syrorex.cos.tencent.config.TencentCOSProperties;
import com.syrorex.oss.core.OSSOperator;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.BasicSessionCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.COSObjectSummary;
import com.qcloud.cos.model.CompleteMultipartUploadRequest;
import com.qcloud.cos.model.DeleteObjectsRequest;
import com.qcloud.cos.model.InitiateMultipartUploadRequest;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PartETag;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.PutObjectResult;
import com.qcloud.cos.model.UploadPartRequest;
import com.qcloud.cos.region.Region;
import com.tencent.cloud.CosStsClient;
import com.tencent.cloud.Policy;
import com.tencent.cloud.Response;
import com.tencent.cloud.Statement;
import com.tencent.cloud.cos.util.Jackson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class TencentCOSOperator implements OSSOperator {

    private static final Logger log = LoggerFactory.getLogger(TencentCOSOperator.class);
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so presigned URLs expire thirty minutes after they are
     * generated.
     */
    private static final long DOWNLOAD_URL_EXPIRATION = 30 * 60 * 1000L;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per part; only the last part can be smaller.
     */
    private static final long PART_SIZE = 5 * 1024 * 1024L;
    private COSClient cosClient;
    /**
     * Built the first time createCosStsClient runs, then reused, with only its credentials
     * replaced on later calls.
     */
    private COSClient stsClient;
    private TencentCOSProperties properties;


    @Override
    public String uploadFile(MultipartFile multipartFile, String objectPath) {
        InputStream inputStream;
        try {
            // Reads the whole upload into memory; an IOException is rethrown unchecked before any
            // request is sent.
            inputStream = new ByteArrayInputStream(multipartFile.getBytes());
        }catch (IOException e){
            throw new RuntimeException(e);
        }
        ObjectMetadata objectMetadata = new ObjectMetadata();
        PutObjectRequest putObjectRequest = new PutObjectRequest(
                properties.getBucketName(), objectPath, inputStream, objectMetadata);
        cosClientBuild().putObject(putObjectRequest);

        return null;
    }

    @Override
    public String uploadFile(InputStream inputStream, String objectPath) {
        ObjectMetadata objectMetadata = new ObjectMetadata();
        PutObjectRequest putObjectRequest = new PutObjectRequest(
                properties.getBucketName(), objectPath, inputStream, objectMetadata);
        PutObjectResult putObjectResult = cosClientBuild().putObject(putObjectRequest);
        System.out.println(putObjectResult);
        return null;
    }

    @Override
    public void multipartUploadFile(MultipartFile multipartFile, String objectPath) {
        COSClient client = cosClientBuild();
        String bucketName = properties.getBucketName();
        // This upload ID ties every part request and the final complete call to the same multipart
        // upload.
        String uploadId = client.initiateMultipartUpload(
                new InitiateMultipartUploadRequest(bucketName, objectPath)).getUploadId();
        List<PartETag> partETags = new ArrayList<PartETag>();
        try (InputStream inputStream = multipartFile.getInputStream()) {
            // A 12 MiB file loops at offsets 0, 5 MiB and 10 MiB, giving two 5 MiB parts and a
            // last part of 12 − 10 = 2 MiB. All parts read in turn from one open stream, so each
            // request consumes exactly its part size. A zero-byte file runs no iteration and
            // completes with an empty ETag list.
            for (long offset = 0; offset < multipartFile.getSize(); offset += PART_SIZE) {
                partETags.add(client.uploadPart(new UploadPartRequest().withBucketName(bucketName)
                        .withKey(objectPath).withUploadId(uploadId).withInputStream(inputStream)
                        .withPartNumber(partETags.size() + 1).withPartSize(
                                Math.min(PART_SIZE, multipartFile.getSize() - offset))).getPartETag());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The collected ETags tell the service which parts to join, in part-number order.
        client.completeMultipartUpload(
                new CompleteMultipartUploadRequest(bucketName, objectPath, uploadId, partETags));
    }

    @Override
    public String downloadFile(String objectPath) {
        Date expiration = new Date(System.currentTimeMillis() + DOWNLOAD_URL_EXPIRATION);
        return cosClientBuild().generatePresignedUrl(
                properties.getBucketName(), objectPath, expiration).toString();
    }

    @Override
    public boolean removeFile(List<String> objectsPath) {
        // All keys go into one delete request; true only means the client threw no
        // CosClientException.
        return succeeds("remove files", () -> cosClientBuild().deleteObjects(new DeleteObjectsRequest(
                properties.getBucketName()).withKeys(objectsPath.toArray(new String[0]))));
    }

    @Override
    public boolean createDir(String objectPath) {
        // Adding the slash makes "a/b" and "a/b/" both give the marker key "a/b/".
        String dirPath = objectPath.endsWith("/") ? objectPath : objectPath + "/";
        // The directory is an empty object whose key ends in "/".
        return succeeds("create dir", () -> cosClientBuild().putObject(
                properties.getBucketName(), dirPath, ""));
    }

    @Override
    public List<Map<String, Object>> getListObject(String objectPath, String marker) {
        List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
        // One listing by prefix, starting after marker; with no delimiter, keys under nested
        // "folders" are returned as well.
        for (COSObjectSummary summary : cosClientBuild().listObjects(new ListObjectsRequest(
                properties.getBucketName(), objectPath, marker, null, null)).getObjectSummaries()) {
            // Each entry becomes a map with the key, size in bytes and last-modified date.
            Map<String, Object> object = new HashMap<String, Object>();
            object.put("key", summary.getKey());
            object.put("size", summary.getSize());
            object.put("lastModified", summary.getLastModified());
            objects.add(object);
        }
        return objects;
    }

    @Override
    public boolean removeDir(String objectPath) {
        COSClient client = cosClientBuild();
        // The slash keeps prefix "a" from also matching keys such as "ab/x".
        String dirPath = objectPath.endsWith("/") ? objectPath : objectPath + "/";
        return succeeds("remove dir", () -> {
            List<COSObjectSummary> summaries;
            // Each listing starts from the top again, as the keys of the one before are deleted.
            while (!(summaries = client.listObjects(properties.getBucketName(), dirPath)
                    .getObjectSummaries()).isEmpty()) {
                // Removes the batch just listed; the loop stops once a listing comes back with no
                // summaries.
                client.deleteObjects(new DeleteObjectsRequest(properties.getBucketName()).withKeys(
                        summaries.stream().map(COSObjectSummary::getKey).toArray(String[]::new)));
            }
        });
    }

    /**
     * Only CosClientException is caught; any other runtime exception reaches the caller.
     */
    private boolean succeeds(String action, Runnable call) {
        try {
            call.run();
            return true;
        } catch (CosClientException e) {
            log.error(action + " failed", e);
            return false;
        }
    }

    /**
     * Picks the client per call: stsMode exactly 1 gives one client new temporary credentials
     * on every call, while null or any other value reuses the client given to the constructor.
     */
    public COSClient cosClientBuild(){
        // The null check comes first so a missing stsMode falls through to the constructor's
        // client instead of failing on comparison.
        if(properties.getStsMode() != null && properties.getStsMode() == 1){
            return createCosStsClient();
        }else {
            return cosClient;
        }
    }

    /**
     * 获取临时sts密钥，创建cosClient
     *
     */
    public synchronized COSClient createCosStsClient() {
        // These keys and values form the request that CosStsClient.getCredential reads.
        TreeMap<String, Object> config = new TreeMap<String, Object>();
        try {
            config.put("secretId",properties.getSecretId());
            config.put("secretKey",properties.getSecretKey());

            Policy policy = new Policy();
            //临时密钥维持时间，单位是秒
            config.put("durationSeconds", 1800);
            //设置存储桶名称
            config.put("bucket", properties.getBucketName());
            //设置一个默认的存储桶地域
            config.put("region", properties.getRegion());

            // 权限列表和资源列表均为逗号分隔的配置项
            Statement statement = new Statement();
            statement.setEffect("allow");
            // Actions and resources are split on commas, so "a,b" adds two entries; a null value
            // throws inside the try and ends in the IllegalArgumentException below.
            String actions = properties.getActions();
            statement.addActions(actions.split(","));
            String resources = properties.getResources();
            statement.addResources(resources.split(","));
            policy.addStatement(statement);
            config.put("policy", Jackson.toJsonPrettyString(policy));


            // 获取临时密钥对
            Response response = CosStsClient.getCredential(config);
            // 1 获取临时访问凭证
            BasicSessionCredentials cred = new BasicSessionCredentials(response.credentials.tmpSecretId,
                    response.credentials.tmpSecretKey, response.credentials.sessionToken);
            // 2 设置 bucket 的区域

            Region region = new Region(properties.getRegion());
            ClientConfig clientConfig = new ClientConfig(region);

            // 3 生成 cos 客户端
            if (stsClient == null) {
                // Built only once; the method is synchronized, so two concurrent callers cannot
                // both create it.
                stsClient = new COSClient(cred, clientConfig);
            }
            // Replaces the credentials on the shared client, so all callers holding it use the
            // latest temporary keys; the region config built above only takes effect the first
            // time.
            stsClient.setCOSCredentials(cred);
            return stsClient;
        } catch (Exception e) {
            // Any failure in fetching credentials or building the client is printed here and
            // reported through the exception below, without the cause attached.
            e.printStackTrace();
        }

        throw new IllegalArgumentException("no valid secret !");
    }

    /**
     * Builds a client with permanent credentials over https in a fixed region, then uploads one
     * local file through the stream overload, with stsMode left unset.
     */
    public static void main(String[] args) throws Exception {

        TencentCOSProperties propertiesParams = new TencentCOSProperties();
        propertiesParams.setSecretId("YOUR_SECRET_ID");
        propertiesParams.setSecretKey("YOUR_SECRET_KEY");
        propertiesParams.setRegion("ap-shanghai");
        propertiesParams.setBucketName("YOUR_BUCKET_NAME");
        // 1 初始化用户身份信息(secretId, secretKey)
        COSCredentials cred = new BasicCOSCredentials(
                propertiesParams.getSecretId(),
                propertiesParams.getSecretKey()
        );
        // 2 设置 bucket 的区域
        Region region = new Region(propertiesParams.getRegion());
        ClientConfig clientConfig = new ClientConfig(region);
        // 这里建议设置使用 https 协议
        clientConfig.setHttpProtocol(HttpProtocol.https);
        // 3 生成 cos 客户端
        COSClient cos = new COSClient(cred, clientConfig);

        TencentCOSOperator tencentCOSOperator = new TencentCOSOperator(cos,propertiesParams);


        File file = new File("/Users/admin/Downloads/执行结果1.csv");
        InputStream inputStream = new FileInputStream(file);
        tencentCOSOperator.uploadFile(inputStream,"bb/执行结果1.csv");
    }

    /**
     * The given client is the one used whenever stsMode is not 1.
     */
    public TencentCOSOperator(final COSClient cosClient, final TencentCOSProperties properties){
        this.cosClient = cosClient;
        this.properties = properties;
    }



}
