// Stand-in for the maker's common library (not available).
package com.hpplay.common.log;

public interface UploadLogCallback {
    void uploadStatus(int status);
}
