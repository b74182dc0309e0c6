/*
 * Runs TencentCOSOperator end to end against CosStub, an in-memory HTTPS server started once
 * before any test, and checks results directly in the stub's shared objects map. Most tests use
 * one static operator built from a fixed client with no STS mode; the STS test builds its own with
 * a null client. All tests share the map, so each uses its own key prefix to stay independent of
 * run order.
 */
package com.syrorex.cos.tencent;

import com.syrorex.cos.tencent.config.TencentCOSProperties;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.region.Region;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.StreamUtils;

import static org.junit.Assert.*;

public class TencentCOSOperatorTest {

    /**
     * These nine bytes are also the size the listing test expects for each stored object.
     */
    private static final byte[] DATA = "hello cos".getBytes();
    private static final TencentCOSOperator operator = new TencentCOSOperator(new COSClient(
            new BasicCOSCredentials("id", "key"), new ClientConfig(new Region("ap-shanghai"))),
            properties(null));

    @BeforeClass
    public static void startStub() throws Exception {
        CosStub.start();
    }

    private static TencentCOSProperties properties(Integer stsMode) {
        TencentCOSProperties properties = new TencentCOSProperties();
        properties.setSecretId("id");
        properties.setSecretKey("key");
        properties.setRegion("ap-shanghai");
        properties.setBucketName("examplebucket-1250000000");
        properties.setStsMode(stsMode);
        properties.setActions("name/cos:PutObject,name/cos:GetObject");
        properties.setResources("*");
        return properties;
    }

    /**
     * Stores each given key with DATA, then returns every key starting with the prefix in sorted
     * order as a list string. Called with no keys, it only reads, e.g. "[rm/b]" after a removal.
     */
    private static String stored(String prefix, String... keys) {
        for (String key : keys) {
            CosStub.objects.put(key, DATA);
        }
        // The upper bound prefix + Character.MAX_VALUE takes in every key that begins with the
        // prefix. "dirx/c" therefore counts under "dir", which the last test relies on.
        return CosStub.objects.subMap(prefix, prefix + Character.MAX_VALUE).keySet().toString();
    }

    @Test
    public void uploadsMultipartFileAndGivesItsDownloadUrl() throws Exception {
        operator.uploadFile(new MockMultipartFile("file", DATA), "up/file");
        assertArrayEquals(DATA, CosStub.objects.get("up/file"));
        URL url = new URL(operator.downloadFile("up/file"));
        assertArrayEquals(DATA, StreamUtils.copyToByteArray(url.openStream()));
    }

    @Test
    public void stsModeUploadsStreamWithTemporaryCredentials() {
        TencentCOSOperator sts = new TencentCOSOperator(null, properties(1));
        sts.uploadFile(new ByteArrayInputStream(DATA), "sts/file");
        assertArrayEquals(DATA, CosStub.objects.get("sts/file"));
        // Asserts that repeated cosClientBuild calls on one operator give the identical client
        // instance.
        assertSame(sts.cosClientBuild(), sts.cosClientBuild());
    }

    @Test
    public void multipartUploadFileJoinsParts() {
        // Six MiB of zeros with the last byte set to 1, so a lost or reordered part changes the
        // array being compared.
        byte[] data = new byte[6 * 1024 * 1024];
        data[data.length - 1] = 1;
        operator.multipartUploadFile(new MockMultipartFile("file", data), "mp/file");
        assertArrayEquals(data, CosStub.objects.get("mp/file"));
    }

    @Test
    public void removeFileRemovesGivenKeys() {
        stored("rm/", "rm/a", "rm/b", "rm/c");
        assertTrue(operator.removeFile(Arrays.asList("rm/a", "rm/c")));
        assertEquals("[rm/b]", stored("rm/"));
    }

    @Test
    public void getListObjectListsKeysUnderPrefixAfterMarker() {
        // "lsx/c" starts with "ls" but not "ls/", so it tests prefix filtering. The marker "ls/a"
        // is itself excluded, which leaves only "ls/b".
        stored("ls", "ls/a", "ls/b", "lsx/c");
        List<Map<String, Object>> objects = operator.getListObject("ls/", "ls/a");
        assertEquals(1, objects.size());
        assertEquals("ls/b", objects.get(0).get("key"));
        // The cast makes the expected value a boxed Long (9), so equals can match a long size.
        assertEquals((long) DATA.length, objects.get(0).get("size"));
    }

    @Test
    public void createDirAndRemoveDir() {
        assertTrue(operator.createDir("dir"));
        // createDir("dir") must store an empty object under "dir/", with the slash appended.
        assertEquals(0, CosStub.objects.get("dir/").length);
        stored("dir", "dir/a", "dir/sub/b", "dirx/c");
        assertTrue(operator.removeDir("dir"));
        // Only "dirx/c" may remain, so removeDir has to delete "dir/" itself, "dir/a" and the
        // nested "dir/sub/b", but not the sibling prefix.
        assertEquals("[dirx/c]", stored("dir"));
    }
}
