// Small working replacement for the cloud video upload SDK (the upload service can't be had
// here): it copies the file's bytes into an upload store, a directory set by the system property
// vod.upload.store (default: the app's cache dir, vod-store), reports progress from the bytes
// copied, and completes with an id (SHA-1 of the stored bytes) and the stored file's URL. An
// empty signature or a missing file is refused with an error code. Written from the callers.
package com.mivarex.gswellness.ring.videoupload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.ITXMediaPublishListener;
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.ITXVideoPublishListener;
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.TXMediaPublishParam;
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.TXMediaPublishResult;
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.TXPublishParam;
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.TXPublishResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BiConsumer;

/**
 * Unlike the real SDK, which sends the files over the network to its cloud service, this stub
 * copies them on a new thread into a local directory. The returned id is therefore the stored
 * file's name, and the video, cover and media URLs are file: URIs of the copies. Cancelling only
 * sets a flag, which the copy loop checks before writing each 64 KiB chunk; a cancelled upload
 * then completes with the cancelled code.
 */
public class TXUGCPublish {
    public static final String STORE = "vod.upload.store";

    private final File store;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ITXVideoPublishListener videoListener;
    private ITXMediaPublishListener mediaListener;
    private volatile boolean cancelled;

    public TXUGCPublish(Context context) {
        String dir = System.getProperty(STORE);
        store = dir != null ? new File(dir) : new File(context.getCacheDir(), "vod-store");
    }

    public void setListener(ITXVideoPublishListener listener) {
        videoListener = listener;
    }

    public void setListener(ITXMediaPublishListener listener) {
        mediaListener = listener;
    }

    public int publishVideo(TXPublishParam param) {
        int refused = refuse(param.signature, param.videoPath);
        if (refused != 0) {
            return refused;
        }
        File cover = param.coverPath == null || param.coverPath.isEmpty() ? null : new File(param.coverPath);
        new Thread(() -> {
            TXPublishResult result = new TXPublishResult();
            long total = new File(param.videoPath).length() + (cover != null ? cover.length() : 0);
            BiConsumer<Long, Long> progress = (done, all) -> main.post(() -> videoListener.onPublishProgress(done, all));
            try {
                File video = store(new File(param.videoPath), 0, total, progress);
                result.videoId = video.getName();
                result.videoURL = video.toURI().toString();
                if (cover != null) {
                    result.coverURL = store(cover, video.length(), total, progress).toURI().toString();
                }
            } catch (IOException e) {
                result.retCode = failure();
                result.descMsg = e.getMessage();
            }
            main.post(() -> videoListener.onPublishComplete(result));
        }, "vod-upload").start();
        return TXUGCPublishTypeDef.PUBLISH_RESULT_OK;
    }

    public int publishMedia(TXMediaPublishParam param) {
        int refused = refuse(param.signature, param.mediaPath);
        if (refused != 0) {
            return refused;
        }
        new Thread(() -> {
            TXMediaPublishResult result = new TXMediaPublishResult();
            File media = new File(param.mediaPath);
            try {
                File stored = store(media, 0, media.length(),
                        (done, all) -> main.post(() -> mediaListener.onMediaPublishProgress(done, all)));
                result.mediaId = stored.getName();
                result.mediaURL = stored.toURI().toString();
            } catch (IOException e) {
                result.retCode = failure();
                result.descMsg = e.getMessage();
            }
            main.post(() -> mediaListener.onMediaPublishComplete(result));
        }, "vod-upload").start();
        return TXUGCPublishTypeDef.PUBLISH_RESULT_OK;
    }

    public void canclePublish() {
        cancelled = true;
    }

    private int failure() {
        return cancelled ? TXUGCPublishTypeDef.PUBLISH_ERR_CANCELLED : TXUGCPublishTypeDef.PUBLISH_ERR_UPLOAD_FAILED;
    }

    private static int refuse(String signature, String path) {
        if (signature == null || signature.isEmpty()) {
            return TXUGCPublishTypeDef.PUBLISH_ERR_EMPTY_SIGNATURE;
        }
        return new File(path).isFile() ? 0 : TXUGCPublishTypeDef.PUBLISH_ERR_FILE_NOT_EXIST;
    }

    /**
     * Copies file into the store, reporting done-so-far bytes (after the first offset ones) of
     * total; the stored name is the content's SHA-1 with the file's extension.
     */
    private File store(File file, long offset, long total, BiConsumer<Long, Long> progress) throws IOException {
        if (!store.isDirectory() && !store.mkdirs()) {
            throw new IOException("no upload store " + store);
        }
        File part = File.createTempFile("upload", ".part", store);
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[64 * 1024];
            long done = offset;
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buffer, 0, n);
                sha1.update(buffer, 0, n);
                done += n;
                progress.accept(done, total);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        StringBuilder id = new StringBuilder();
        for (byte b : sha1.digest()) {
            id.append(String.format("%02x", b));
        }
        String name = file.getName();
        File stored = new File(store, id + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : ""));
        if (!part.renameTo(stored)) {
            part.delete();
            throw new IOException("cannot store " + stored);
        }
        return stored;
    }
}
