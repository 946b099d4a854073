/*
 * Turns user-picked files into appearance assets for a HubAppearanceStore. Images, video clips,
 * full videos and GIF or WebP animations are checked and resized or trimmed, then passed to seal.
 * seal hashes each file and stores it under its SHA-256 name, returning a JSON record of it. copy
 * first brings a content Uri into a size-capped temp file. convertVideo sends unsupported video to
 * the account server and gets back a checked MP4. Every path rechecks that the store owner is
 * still the signed-in account, because imports run long and the account can change midway.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class HubAppearanceAssets {
    /**
     * Cap on a stored asset, 16 MiB. Only videos from a restriction-exempt account may exceed it
     * in seal.
     */
    static final long ASSET_LIMIT = 16L << 20;
    static final long IMAGE_INPUT_LIMIT = 32L << 20;
    static final long VIDEO_INPUT_LIMIT = 128L << 20;
    /**
     * Runs submitted tasks one at a time, in submission order, on a single background thread.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Cache budget of 2 MiB, measured in bitmap allocation bytes rather than entry count. Preset
     * thumbnails are evicted least-recently-used once the budget is exceeded.
     */
    static final LruCache<String, Bitmap> THUMBS = new LruCache<String, Bitmap>(2 << 20) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getAllocationByteCount(); }
    };

    /**
     * Copies the Uri into a temp file in dir, failing if the content can't be opened, is empty or
     * exceeds limit. The caller owns the returned file and must delete it.
     */
    static File copy(Context app, Uri uri, File dir, long limit) throws Exception {
        File file = File.createTempFile("import-", ".tmp", dir);
        boolean complete = false;
        try {
            try (InputStream in = app.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                if (in == null) throw new IOException("Не удалось открыть файл");
                byte[] chunk = new byte[32 << 10]; long total = 0;
                for (int read; (read = in.read(chunk)) != -1; ) {
                    total += read;
                    // The limit is checked before writing, so a too-large source stops within one
                    // 32 KiB chunk of the limit. It does not read the whole stream first.
                    if (total > limit) throw new IOException("Файл слишком большой");
                    out.write(chunk, 0, read);
                }
                if (total == 0) throw new IOException("Пустой файл");
                // Only set once the whole stream was copied. Any throw leaves it false, so the
                // finally block removes the partial temp file.
                complete = true;
            }
            return file;
        } finally {
            if (!complete) file.delete();
        }
    }

    /**
     * Decodes a file into a bitmap whose longer side is at most maxSide, never upscaling. For
     * example, 4000x3000 with maxSide 1024 gives a scale of 0.256 and a 1024x768 result.
     */
    static Bitmap image(File file, int maxSide) throws IOException {
        android.graphics.ImageDecoder.Source source =
            android.graphics.ImageDecoder.createSource(file);
        return android.graphics.ImageDecoder.decodeBitmap(source,
            (decoder, info, src) -> {
                int w=info.getSize().getWidth(),h=info.getSize().getHeight();
                // Rejects zero or absurd dimensions from the header before any pixel memory is
                // allocated.
                if (w<1||h<1||w>40_000||h>40_000) throw new IllegalArgumentException("invalid_image");
                double scale=Math.min(1.0,(double)maxSide/Math.max(w,h));
                // The Math.max(1, …) keeps very thin images from rounding a side to zero.
                decoder.setTargetSize(Math.max(1,(int)(w*scale)),Math.max(1,(int)(h*scale)));
                // Requests a software-backed bitmap rather than a hardware one, so the result can
                // be compressed to WebP in the image method below.
                decoder.setAllocator(android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE);
            });
    }

    /**
     * Encodes the bitmap as lossy WebP at quality 90 into a temp file, then seals it with a
     * duration of 0.
     */
    static JSONObject image(HubAppearanceStore store, Bitmap bitmap) throws Exception {
        File out=File.createTempFile("image-",".tmp",store.directory());
        try (FileOutputStream stream=new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY,90,stream))
                throw new IOException("Не удалось сохранить изображение");
        }
        // If seal renamed the temp file into the store, the delete in finally finds nothing. If an
        // identical asset already existed, the leftover temp copy is removed here.
        try { return seal(store,out,"webp","image/webp",bitmap.getWidth(),bitmap.getHeight(),0); }
        finally { out.delete(); }
    }

    /**
     * Moves source into the store under its SHA-256 name and returns the metadata record (file,
     * sha256, mime, bytes, width, height, durationMs). Files over ASSET_LIMIT are allowed only for
     * video mimes and only when the account is restriction-exempt.
     */
    static JSONObject seal(HubAppearanceStore store, File source, String extension, String mime, int width, int height, long duration) throws Exception {
        if (!store.owner.equals(HubAppearanceStore.owner(store.context)))
            throw new IOException("Аккаунт изменился. Выберите файл повторно.");
        if (source.length() < 1) throw new IOException("Пустой файл");
        boolean large = source.length() > ASSET_LIMIT;
        if (large) {
            // For large videos, the account's rights are refreshed first, so exemption is judged
            // on current server data. That may mean a network call.
            if (mime.startsWith("video/")) refreshImportPolicy(store);
            if (!mime.startsWith("video/")
                || !SkazkaAccountAccess.userRestrictionsExempt(store.context))
                throw new IOException("Оформление должно занимать не больше 16 МБ");
        }
        String id=digest(source);
        // Exemption is checked again after hashing, which can take a while on a large file. A
        // change of rights during the digest still blocks the import.
        if (large) {
            refreshImportPolicy(store);
            if (!SkazkaAccountAccess.userRestrictionsExempt(store.context))
                throw new IOException("Доступ группы «Разработчик» не подтверждён");
        }
        // Owner is checked again just before the file is stored, so an account switch during
        // hashing doesn't store the asset for the wrong user.
        if (!store.owner.equals(HubAppearanceStore.owner(store.context)))
            throw new IOException("Аккаунт изменился. Выберите файл повторно.");
        File object=new File(store.directory(),id+"."+extension);
        // Storage is content-addressed: a file with the same hash and extension is reused, and
        // source is left in place for the caller to delete. A failed rename is an error.
        if (!object.exists() && !source.renameTo(object)) throw new IOException("Не удалось сохранить файл");
        return new JSONObject().put("file",object.getName()).put("sha256",id).put("mime",mime)
            .put("bytes",object.length()).put("width",width).put("height",height).put("durationMs",duration);
    }

    /**
     * Fails if the store's owner is no longer the current account. A registered account must also
     * refresh its rights successfully; unregistered accounts skip the refresh.
     */
    static void refreshImportPolicy(HubAppearanceStore store) throws IOException {
        if (!store.owner.equals(HubAppearanceStore.owner(store.context)))
            throw new IOException("Аккаунт изменился. Выберите файл повторно.");
        if (SkazkaAccountAccess.registered(store.context)
            && !SkazkaAccountAccess.refreshForWork(store.context))
            throw new IOException(
                "Не удалось проверить права аккаунта. Повторите импорт при подключении к сети.");
    }

    /**
     * Streams the file through SHA-256 in 32 KiB chunks and returns 64 lowercase hex characters.
     * Locale.ROOT keeps the formatting independent of device locale.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try (InputStream in=new FileInputStream(file)) {
            byte[] chunk=new byte[32<<10];
            for (int read; (read=in.read(chunk))!=-1; ) digest.update(chunk,0,read);
        }
        StringBuilder hex=new StringBuilder();
        for (byte value:digest.digest()) hex.append(String.format(Locale.ROOT,"%02x",value&255));
        return hex.toString();
    }

    /**
     * Uploads source to the account server for conversion, polls once per second until the job is
     * ready, then downloads the result into a temp MP4. The download is checked against the size
     * and hash the server reported. active is polled between steps so the caller can cancel; the
     * returned file belongs to the caller.
     */
    static File convertVideo(
        HubAppearanceStore store,
        File source,
        BooleanSupplier active
    ) throws Exception {
        Context app = store.context;
        SkazkaAccountStore account = new SkazkaAccountStore(app);
        // User id, token and base URL are captured once. Every later request and check uses this
        // snapshot, so a sign-in change midway is detected rather than silently followed.
        String capturedUserId = account.userId();
        String capturedToken = account.token();
        String capturedBase = account.sessionBase();
        if (!store.owner.equals(capturedUserId)
            || !HubAppearanceSync.current(app, capturedUserId, capturedToken)
            || !SkazkaAuthClient.trustedBases(app).contains(capturedBase))
            throw new IOException("Для конвертации видео войдите в аккаунт Skazka");
        refreshImportPolicy(store);
        // Exempt accounts may upload without the VIDEO_INPUT_LIMIT cap. They may also ask for
        // original quality when the videoOriginalQuality preference is on.
        boolean exemptVideo = SkazkaAccountAccess.userRestrictionsExempt(app);
        HttpURLConnection connection=HubAppearanceSync.open(
            capturedBase+"/api/account/video/import",capturedToken);
        JSONObject job;
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
        connection.setReadTimeout(120_000);
            connection.setRequestProperty("Content-Type","application/octet-stream");
            // A fresh random id is sent with every upload attempt.
            connection.setRequestProperty("X-Skazka-Import-Id",UUID.randomUUID().toString());
            connection.setRequestProperty("X-Skazka-Video-Quality",
                exemptVideo && store.prefs.getBoolean("videoOriginalQuality",false)
                    ? "original" : "automatic");
            // Fixed-length streaming sends the file without buffering it all in memory. The body
            // must then be exactly source.length() bytes.
            connection.setFixedLengthStreamingMode(source.length());
            try (InputStream in=new FileInputStream(source); OutputStream out=connection.getOutputStream()) {
                HubAppearanceSync.transfer(in,out,exemptVideo ? Long.MAX_VALUE : VIDEO_INPUT_LIMIT);
            }
            int status=connection.getResponseCode();
            // 200 and 202 both count as an accepted job. 429 gets its own message because the
            // server is busy rather than the video being at fault.
            if (status!=200 && status!=202)
                throw new IOException(status == 429
                    ? "Сервер конвертации занят. Попробуйте позже"
                    : "Не удалось загрузить видео для конвертации");
            job=HubAppearanceSync.readJson(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        String jobId=job.optString("jobId");
        // Requires a 36-character id of lowercase hex and dashes before it is put into later URL
        // paths.
        if (!jobId.matches("[a-f0-9-]{36}"))
            throw new IOException("Не удалось проверить конвертацию видео");
        // Poll the conversion job until the server reports it ready
        while (!job.optString("status").equals("ready")) {
            // Cancellation and session validity are checked on every round, before the failed
            // status, so a cancelled import reports cancellation.
            if (!active.getAsBoolean() || !HubAppearanceSync.current(
                app,capturedUserId,capturedToken))
                throw new IOException("Импорт видео отменён");
            if (job.optString("status").equals("failed"))
                throw new IOException("Видео повреждено или его формат не поддерживается конвертером");
            Thread.sleep(1_000);
            job=HubAppearanceSync.json("GET",capturedBase+"/api/account/video/import/"+jobId,
                null,capturedToken);
            // Every poll response must name the captured user, or the job is treated as belonging
            // to another account.
            if (!capturedUserId.equals(job.optString("userId")))
                throw new IOException("Аккаунт изменился. Выберите файл повторно.");
        }
        JSONObject asset=job.getJSONObject("asset");
        // Rights are refreshed again before download, since the exemption may have changed during
        // a long conversion. Non-exempt accounts keep the 128 MiB cap on the result.
        refreshImportPolicy(store);
        boolean exemptResult=SkazkaAccountAccess.userRestrictionsExempt(app);
        File converted=File.createTempFile("converted-",".mp4",store.directory());
        boolean resultComplete=false;
        HttpURLConnection download=HubAppearanceSync.open(
            capturedBase+"/api/account/video/import/"+jobId+"/file",capturedToken);
        try {
            if (download.getResponseCode() != 200)
                throw new IOException("Не удалось получить готовое видео");
            try (InputStream in=download.getInputStream();
                OutputStream out=new FileOutputStream(converted)) {
                HubAppearanceSync.transfer(in,out,
                    exemptResult ? Long.MAX_VALUE : VIDEO_INPUT_LIMIT);
            }
            // Checked after the download, because the transfer itself can take long enough for the
            // user to cancel or sign out.
            if (!active.getAsBoolean() || !HubAppearanceSync.current(
                app,capturedUserId,capturedToken))
                throw new IOException("Импорт видео отменён");
            // The downloaded bytes must match both the byte count and the SHA-256 from the job's
            // asset record. A truncated or different file is rejected and deleted in finally.
            if (converted.length()!=asset.optLong("bytes")
                || !digest(converted).equals(asset.optString("sha256")))
                throw new IOException("Не удалось проверить готовое видео");
            resultComplete=true;
            return converted;
        } finally {
            download.disconnect();
            if (!resultComplete) converted.delete();
        }
    }

    /**
     * Metadata read by videoInfo. compatible means an AVC video track with no non-AAC audio.
     * supported also requires at most 1280x720 in either orientation and at most 30 fps. playable
     * means some video track exists.
     */
    static final class VideoInfo { long duration; int width, height, rotation; boolean supported, compatible, playable; String mime = "video/mp4"; }

    /**
     * Reads size, rotation and duration from the retriever, then classifies tracks with
     * MediaExtractor. Throws if duration, width or height is missing or zero. A missing duration
     * also throws from parseLong.
     */
    static VideoInfo videoInfo(File file) throws Exception {
        MediaMetadataRetriever meta=new MediaMetadataRetriever();
        try {
            meta.setDataSource(file.getAbsolutePath()); VideoInfo info=new VideoInfo();
            String foundMime=meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // Falls back to the default video/mp4 when the retriever reports no mime or a
            // non-video one.
            if (foundMime != null && foundMime.startsWith("video/")) info.mime=foundMime;
            info.width=number(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.height=number(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.rotation=number(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            info.duration=Long.parseLong(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            MediaExtractor extractor=new MediaExtractor();
            try {
                extractor.setDataSource(file.getAbsolutePath());
                // Only the first video track decides compatibility
                for (int i=0;i<extractor.getTrackCount();i++) {
                    String mime=extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime!=null&&mime.startsWith("video/")) {
                        info.playable = true;
                        MediaFormat format=extractor.getTrackFormat(i);
                        double frameRate=frameRate(format);
                        info.compatible = "video/avc".equals(mime);
                        // Orientation-agnostic limits: 720x1280 portrait passes just like 1280x720
                        // landscape, but 1920x1080 fails on the long side.
                        info.supported = info.compatible
                            && Math.max(info.width,info.height)<=1280
                            && Math.min(info.width,info.height)<=720
                            && frameRate<=30;
                        break;
                    }
                }
                // Any audio track that isn't AAC clears both flags, whatever the video track was.
                // Videos with no audio stay unaffected.
                for (int i=0;i<extractor.getTrackCount();i++) {
                    String mime = extractor.getTrackFormat(i)
                        .getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")
                        && !mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                        info.compatible = false;
                        info.supported = false;
                    }
                }
            } finally { extractor.release(); }
            if (info.duration<1||info.width<1||info.height<1)
                throw new IOException("Видео не читается");
            return info;
        } finally { meta.release(); }
    }

    /**
     * A format with no frame-rate entry is treated as 30 fps, which still passes the at-most-30
     * check.
     */
    static double frameRate(MediaFormat format) {
        Number value = format.getNumber(MediaFormat.KEY_FRAME_RATE);
        return value == null ? 30.0 : value.doubleValue();
    }

    /**
     * Stores a whole video without trimming or codec limits, for restriction-exempt accounts only.
     * It only needs a video track, and the extension string is passed to seal as is. seal still
     * applies its own large-file rules.
     */
    static JSONObject fullVideo(HubAppearanceStore store,File file,VideoInfo info) throws Exception {
        refreshImportPolicy(store);
        if (!store.owner.equals(HubAppearanceStore.owner(store.context))
            || !SkazkaAccountAccess.userRestrictionsExempt(store.context))
            throw new IOException("Доступ группы «Разработчик» не подтверждён");
        if (!info.playable)
            throw new IOException("Видео не читается");
        return seal(store,file,"video",info.mime,
            info.width,info.height,info.duration);
    }

    /**
     * Null or non-numeric metadata becomes 0. A missing rotation means none, while a missing width
     * or height is later rejected by videoInfo.
     */
    static int number(String value) { try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; } }

    /**
     * Cuts a fragment of up to 10 s from a supported H.264 MP4 by copying samples, without
     * re-encoding, into a new MP4, then seals it. AAC audio is copied only when original is true;
     * otherwise the fragment is video only.
     */
    static JSONObject video(HubAppearanceStore store, File source, long start, long duration, boolean original) throws Exception {
        VideoInfo info=videoInfo(source);
        if (!info.supported) throw new IOException("Выберите MP4 H.264 до 720p и 30 кадров/с");
        // start and duration are in milliseconds. duration must be 250 to 10000 and start must lie
        // inside the video.
        if (start<0||start>=info.duration||duration<250||duration>10_000) throw new IOException("Выберите фрагмент до 10 секунд");
        MediaExtractor extractor=new MediaExtractor();
        MediaMuxer muxer=null;
        File out=File.createTempFile("video-",".mp4",store.directory());
        boolean started=false;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            muxer=new MediaMuxer(out.getAbsolutePath(),MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The source rotation is carried over as an orientation hint, since samples are copied
            // without re-encoding.
            if (info.rotation!=0) muxer.setOrientationHint(info.rotation);
            HashMap<Integer,Integer> outputTracks=new HashMap<>();
            int videoIn=-1;
            for (int i=0;i<extractor.getTrackCount();i++) {
                MediaFormat format=extractor.getTrackFormat(i);
                String mime=format.getString(MediaFormat.KEY_MIME);
                boolean audio = original
                    && MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime);
                if (mime!=null&&(mime.startsWith("video/") || audio)) {
                    outputTracks.put(i,muxer.addTrack(format)); extractor.selectTrack(i);
                    if (mime.startsWith("video/")) videoIn=i;
                }
            }
            if (videoIn<0) throw new IOException("В файле нет видео");
            // Seeks to the sync frame at or before start, so the fragment begins on a keyframe. It
            // may therefore start somewhat earlier than requested.
            muxer.start(); started=true; extractor.seekTo(start*1000,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // A 2 MiB buffer per sample. A single sample larger than this is not handled by the
            // loop.
            ByteBuffer buffer=ByteBuffer.allocate(2<<20); MediaCodec.BufferInfo sample=new MediaCodec.BufferInfo();
            long base=-1,end=0,last=0,total=0;
            // The fragment starts at the first video sample after the seek point
            while (extractor.getSampleTrackIndex()>=0) {
                long time=extractor.getSampleTime();
                if (base<0) {
                    if (extractor.getSampleTrackIndex()!=videoIn) { extractor.advance(); continue; }
                    // Timing is anchored to the first video sample. Example: start 2000 ms, a 10 s
                    // video, duration 5000, first keyframe at 1.9 s gives base 1_900_000 µs and
                    // end 6_900_000 µs. Near the end of the file the span is shortened to what
                    // remains.
                    base=time; end=time+Math.min(duration,info.duration-time/1000)*1000;
                }
                if (time>=end) break;
                buffer.clear();
                int read=extractor.readSampleData(buffer,0);
                if (read<0) break;
                // Bytes read are counted even for samples that are not written. This stops a large
                // fragment before it is muxed rather than after.
                total+=read; if (total>ASSET_LIMIT) throw new IOException("Фрагмент превышает 16 МБ");
                int output=extractor.getSampleTrackIndex();
                // Audio samples timed before base are read but dropped, so output timestamps never
                // go negative.
                if (outputTracks.containsKey(output)&&time>=base) {
                    sample.offset=0; sample.size=read; sample.presentationTimeUs=time-base;
                    sample.flags=(extractor.getSampleFlags()&MediaCodec.BUFFER_FLAG_KEY_FRAME)!=0?MediaCodec.BUFFER_FLAG_KEY_FRAME:0;
                    muxer.writeSampleData(outputTracks.get(output),buffer,sample);
                    last=Math.max(last,sample.presentationTimeUs);
                }
                extractor.advance();
            }
            if (base<0||last<1) throw new IOException("Не удалось извлечь фрагмент");
            // The muxer must be stopped and released before seal hashes the file. Nulling both
            // prevents a second stop or release in finally.
            muxer.stop(); muxer.release(); muxer=null; extractor.release(); extractor=null;
            JSONObject result=seal(store,out,"mp4","video/mp4",info.width,info.height,
            Math.min(10_000,(last+33_333)/1000)); return result;
        } finally {
            if (extractor != null) extractor.release();
            if (muxer != null) {
                if (started) try { muxer.stop(); } catch (Exception ignored) {}
                muxer.release();
            }
            // Always removes the temp file. After a successful seal it has already been renamed
            // away, so this only cleans up failures or duplicates.
            out.delete();
        }
    }

    /**
     * Checks a GIF or WebP animation by walking its container in memory and summing frame
     * durations. It then requires 2 to 500 frames, at most 1280x720 and 10 s, and an animated
     * decode. The source file itself is then sealed.
     */
    static JSONObject animated(HubAppearanceStore store, File source) throws Exception {
        if (source.length()>ASSET_LIMIT) throw new IOException("Анимация превышает 16 МБ");
        byte[] data; try (InputStream input=new FileInputStream(source)) { data=Streams.read(input); }
        int width=0,height=0,frames=0; long duration=0; String mime,extension;
        if (data.length>=13&&new String(data,0,6,StandardCharsets.US_ASCII).startsWith("GIF8")) {
            // GIF logical screen width and height are little-endian at offsets 6 and 8. Frames
            // start after the 13-byte header and the optional global color table.
            width=le16(data,6); height=le16(data,8); mime="image/gif"; extension="gif";
            int position=13; int delay=100;
            // Skip the global color table
            if ((data[10]&0x80)!=0) position += (1 << ((data[10] & 7) + 1)) * 3;
            while (position<data.length) {
                // Each top-level GIF block is an extension (0x21), an image (0x2c) or the trailer
                // (0x3b). Anything else is treated as corruption.
                int block=data[position++]&255;
                if (block==0x3b) break;
                if (block==0x21) {
                    if (position>=data.length) throw new IOException("Повреждённая анимация");
                    int label=data[position++]&255;
                    // Graphic control extension carries the frame delay in 1/100 s
                    if (label==0xf9&&position+5<data.length&&data[position]==4)
                        delay=Math.max(20,le16(data,position+2)*10);
                    position=blocks(data,position);
                } else if (block==0x2c) {
                    // Skips the 9-byte image descriptor, whose last byte holds the local color
                    // table flags.
                    position+=9;
                    if (position>=data.length) throw new IOException("Повреждённая анимация");
                    int flags=data[position-1]&255;
                    if ((flags&0x80)!=0) position += (1 << ((flags & 7) + 1)) * 3;
                    // The extra byte is the LZW minimum code size, followed by the image data
                    // sub-blocks.
                    position++; position=blocks(data,position); duration+=delay; frames++;
                    if (frames>500) throw new IOException("Слишком много кадров");
                } else throw new IOException("Повреждённая анимация");
            }
            if (frames<2) throw new IOException("Выберите анимированный GIF");
        } else if (data.length>=20&&ascii(data,0,4).equals("RIFF")&&ascii(data,8,4).equals("WEBP")) {
            // Chunks follow the 12-byte RIFF/WEBP header.
            mime="image/webp"; extension="webp"; int position=12;
            // Walk RIFF chunks: VP8X holds the canvas size, each ANMF is one frame
            while (position+8<=data.length) {
                // Rejects a chunk whose stated size runs past the end of the data. This keeps the
                // fixed-offset reads below inside the array.
                long size=le32(data,position+4); if (size<0 || size > data.length - position - 8)
                    throw new IOException("Повреждённая анимация");
                String name=ascii(data,position,4);
                // VP8X stores canvas width-1 and height-1 as 24-bit values after 4 bytes of flags,
                // hence the +1.
                if (name.equals("VP8X")&&size>=10) { width=le24(data,position+12)+1; height=le24(data,position+15)+1; }
                // Each ANMF frame's 24-bit duration in ms sits after its 12 bytes of offset and
                // size. It gets the same 20 ms floor as GIF.
                if (name.equals("ANMF")&&size>=16) { duration+=Math.max(20,le24(data,position+20)); frames++; }
                // Chunk payloads are padded to an even length, so an odd size skips one extra
                // byte.
                position+=8+(int)size+(int)(size&1);
            }
            if (frames<2||frames>500) throw new IOException("Выберите анимированный WebP");
        } else throw new IOException("Поддерживаются MP4, GIF и анимированный WebP");
        if (width<1||height<1||Math.max(width,height)>1280||Math.min(width,height)>720
            ||duration<1||duration>10_000)
            throw new IOException("Анимация: до 10 секунд и 720p");
        // The header walk can't prove the image data decodes. A real decode, scaled to at most 720
        // on the long side, must yield an AnimatedImageDrawable.
        if (!(android.graphics.ImageDecoder.decodeDrawable(
            android.graphics.ImageDecoder.createSource(source), (decoder, info, src) ->
            decoder.setTargetSize(Math.max(1,widthFor(info,720)),
                Math.max(1,heightFor(info,720)))) instanceof android.graphics.drawable.AnimatedImageDrawable))
            throw new IOException("Анимация не читается");
        return seal(store,source,extension,mime,width,height,duration);
    }

    /**
     * Scales width so the longer side fits max, never upscaling. For 1280x720 with max 720 the
     * scale is 0.5625, giving 720, and heightFor gives 405.
     */
    static int widthFor(android.graphics.ImageDecoder.ImageInfo i, int max) {
        return (int)(i.getSize().getWidth()*Math.min(1.0,(double)max/Math.max(i.getSize().getWidth(),i.getSize().getHeight())));
    }

    static int heightFor(android.graphics.ImageDecoder.ImageInfo i, int max) {
        return (int)(i.getSize().getHeight()*Math.min(1.0,(double)max/Math.max(i.getSize().getWidth(),i.getSize().getHeight())));
    }

    // Skips GIF data sub-blocks and returns the position after the terminator
    static int blocks(byte[] data,int position) throws IOException {
        // Each sub-block is a length byte followed by that many bytes. Running past the end of
        // data counts as corruption.
        while (position<data.length) {
            int size = data[position++] & 255;
            if (size == 0) return position;
            position += size;
            if (position>data.length) break;
        }
        throw new IOException("Повреждённая анимация");
    }

    /**
     * Little-endian readers. le32 masks to an unsigned value held in a long.
     */
    static int le16(byte[] data,int p) { return (data[p]&255)|((data[p+1]&255)<<8); }
    static int le24(byte[] data,int p) { return le16(data,p)|((data[p+2]&255)<<16); }
    static long le32(byte[] data,int p) { return le24(data,p)&0xffffffffL|((long)(data[p+3]&255)<<24); }
    static String ascii(byte[] data,int p,int n) { return new String(data,p,n,StandardCharsets.US_ASCII); }

    /**
     * Loads a bundled avatar, falling back to fox for unknown names, and caches it per name and
     * size. Smaller requests decode at 1/4 or 1/2 scale. Cached bitmaps are shared between
     * callers.
     */
    static Bitmap preset(Context app, String value, int max) throws Exception {
        if (!HubAppearanceStore.preset(value)) value = "fox";
        String key=value+":"+max; Bitmap cached=THUMBS.get(key); if (cached!=null) return cached;
        try (InputStream input=app.getAssets().open("profile/avatars/"+value+".webp")) {
            BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inSampleSize=max<=64?4:max<=128?2:1;
            Bitmap bitmap=BitmapFactory.decodeStream(input,null,bounds); if (bitmap==null) throw new IOException("avatar_asset"); THUMBS.put(key,bitmap); return bitmap;
        }
    }
}
