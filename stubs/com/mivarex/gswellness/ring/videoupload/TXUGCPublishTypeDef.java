// Stand-in for the cloud video upload SDK's types (the upload service can't be had here): the
// params, results and listeners that TXUGCPublish takes and reports. Written from the callers.
package com.mivarex.gswellness.ring.videoupload;

public class TXUGCPublishTypeDef {
    public static final int PUBLISH_RESULT_OK = 0;
    public static final int PUBLISH_ERR_EMPTY_SIGNATURE = 1001;
    public static final int PUBLISH_ERR_FILE_NOT_EXIST = 1002;
    public static final int PUBLISH_ERR_UPLOAD_FAILED = 1003;
    public static final int PUBLISH_ERR_CANCELLED = 1004;

    public interface ITXVideoPublishListener {
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }

    public interface ITXMediaPublishListener {
        void onMediaPublishProgress(long uploadBytes, long totalBytes);

        void onMediaPublishComplete(TXMediaPublishResult result);
    }

    public static class TXPublishParam {
        public String signature;
        public String videoPath;
        public String coverPath;
    }

    public static class TXMediaPublishParam {
        public String signature;
        public String mediaPath;
    }

    public static class TXPublishResult {
        public int retCode;
        public String descMsg;
        public String videoId;
        public String videoURL;
        public String coverURL;
    }

    public static class TXMediaPublishResult {
        public int retCode;
        public String descMsg;
        public String mediaId;
        public String mediaURL;
    }
}
