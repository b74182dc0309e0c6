/*
 * Declares the object-storage operations a backend provides: uploads from a multipart file or a
 * stream, multipart upload, download-URL lookup, batch and directory removal, directory creation,
 * and listing that can resume after a marker.
 */
package com.syrorex.oss.core;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface OSSOperator {

    String uploadFile(MultipartFile multipartFile, String objectPath);

    String uploadFile(InputStream inputStream, String objectPath);

    void multipartUploadFile(MultipartFile multipartFile, String objectPath);

    String downloadFile(String objectPath);

    boolean removeFile(List<String> objectsPath);

    boolean createDir(String objectPath);

    /**
     * As the test shows, the marker is the key after which listing resumes, and the prefix limits
     * which keys are returned.
     */
    List<Map<String, Object>> getListObject(String objectPath, String marker);

    boolean removeDir(String objectPath);
}
