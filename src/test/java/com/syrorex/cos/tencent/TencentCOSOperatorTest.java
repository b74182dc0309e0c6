package com.syrorex.cos.tencent;

import com.syrorex.cos.tencent.config.TencentCOSProperties;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.region.Region;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class TencentCOSOperatorTest {

    private static final byte[] DATA = "hello cos".getBytes();
    private static COSClient cosClient;

    @BeforeClass
    public static void startStub() throws Exception {
        CosStub.start();
        ClientConfig clientConfig = new ClientConfig(new Region("ap-shanghai"));
        clientConfig.setHttpProtocol(HttpProtocol.https);
        cosClient = new COSClient(new BasicCOSCredentials("id", "key"), clientConfig);
    }

    private static TencentCOSProperties properties(Integer stsMode, String actions) {
        TencentCOSProperties properties = new TencentCOSProperties();
        properties.setSecretId("id");
        properties.setSecretKey("key");
        properties.setRegion("ap-shanghai");
        properties.setBucketName("examplebucket-1250000000");
        properties.setStsMode(stsMode);
        properties.setActions(actions);
        properties.setResources("*");
        return properties;
    }

    private static TencentCOSOperator operator() {
        return new TencentCOSOperator(cosClient, properties(null, null));
    }

    @Test
    public void uploadsMultipartFile() {
        operator().uploadFile(new MockMultipartFile("file", DATA), "up/file.txt");
        assertArrayEquals(DATA, CosStub.objects.get("up/file.txt"));
    }

    @Test
    public void uploadsStream() {
        operator().uploadFile(new ByteArrayInputStream(DATA), "up/stream.txt");
        assertArrayEquals(DATA, CosStub.objects.get("up/stream.txt"));
    }

    @Test
    public void stsModeUploadsWithTemporaryCredentials() {
        int issued = CosStub.tokens.size();
        new TencentCOSOperator(null, properties(1, "name/cos:PutObject,name/cos:GetObject"))
                .uploadFile(new ByteArrayInputStream(DATA), "sts/file.txt");
        assertArrayEquals(DATA, CosStub.objects.get("sts/file.txt"));
        assertEquals(issued + 1, CosStub.tokens.size());
    }

    @Test
    public void stsModeWithoutActionsFails() {
        TencentCOSOperator operator = new TencentCOSOperator(null, properties(1, null));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> operator.uploadFile(new ByteArrayInputStream(DATA), "sts/none.txt"));
        assertEquals("no valid secret !", e.getMessage());
    }
}
