/*
 * Finds a device encoder for a MIME type through MediaCodecList and stores the result in
 * SharedPreferences for later runs. detectEncoder first picks an encoder and stores its name, or
 * "not_found". It then picks an input color format from a fixed priority list and stores it as a
 * decimal string. If the encoder's capabilities cannot be read, it configures a test AVC encoder
 * instead. Keys are chosen by whether the MIME type contains the AVC or the H.263 constant, so any
 * other type stores nothing. capitalize is a separate string helper.
 */
package app.codec;

import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.ArrayList;

import logging.Logger2;

/**
 * Holds only static members, and being abstract it cannot be created with new.
 */
public abstract class MediaCodecUtil {

    public static boolean h263Supported = false;
    public static boolean h264Supported = false;
    public static boolean mediaCodecChecked;
    /**
     * The reference is final and shared by all callers, but the list's contents can still change.
     */
    public static final ArrayList codecList = new ArrayList<>();

    /**
     * Returns "" for null or empty input, the string unchanged when its first char is already
     * upper case, and otherwise the upper-cased first char joined to the rest. For example
     * "camera" gives "Camera", and "1080p" gives "1080p" because toUpperCase leaves digits as they
     * are.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Requires a non-null mimeType and pref, since both are dereferenced without checks. Each
     * value is saved with its own commit(), which writes synchronously, so one call may do several
     * disk writes.
     */
    public static void detectEncoder(String mimeType, SharedPreferences pref) {

        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo enCodecInfo = null;
        // The loop stops as soon as enCodecInfo is set, so the first matching encoder in
        // MediaCodecList index order wins.
        for (int i = 0; i < numCodecs && enCodecInfo == null; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            // Every codec is logged, including decoders that are skipped below.
            Logger2.info("name : " + codecInfo.getName() + " isEncoder = " + codecInfo.isEncoder());

            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                boolean found = false;
                for (int j = 0; j < types.length && !found; j++) {
                    // This is a substring test, so a supported type counts when it contains
                    // mimeType rather than equals it.
                    if (types[j].contains(mimeType)) {
                        found = true;
                    }
                }
                // An encoder without a matching type is skipped and the scan goes on to the next
                // index.
                if (!found) {
                    continue;
                }
                enCodecInfo = codecInfo;
            }
        }
        // With no encoder found, only the name key is set to "not_found". The early return skips
        // color format detection, so the color format keys keep whatever earlier runs stored.
        if (enCodecInfo == null) {

            Logger2.error("codecInfo null");

            // AVC is tested before H.263, and a mimeType containing neither writes nothing here.
            if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                pref.edit().putString("video_available_mediacodec_h264_encoder_name", "not_found").commit();
                Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : NOT_FOUND");
            } else if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_H263)) {
                pref.edit().putString("video_available_mediacodec_h263_encoder_name", "not_found").commit();
                Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : NOT_FOUND");
            }
            return;
        } else {
            // The match on "mtk" ignores case. The name is stored and the ffmpeg library is
            // selected for the next run. The return below then skips color format detection, so no
            // color format key is written for these encoders.
            if (enCodecInfo.getName().toLowerCase().contains("mtk")) {
                if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    pref.edit().putString("video_available_mediacodec_h264_encoder_name", enCodecInfo.getName()).commit();
                    //make sure that ffmpeg becomes the library for encoding
                    pref.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                    Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME :  %s", enCodecInfo.getName());
                    Logger2.info("saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : VIDEO_CODEC_LIBRARY_FFMPEG");
                } else if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_H263)) {
                    pref.edit().putString("video_available_mediacodec_h263_encoder_name", enCodecInfo.getName()).commit();
                    //make sure that ffmpeg becomes the library for encoding
                    pref.edit().putString("video_selected_codec_for_next_run_for_h263", "video_codec_library_ffmpeg").commit();
                    Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME :  %s", enCodecInfo.getName());
                    Logger2.info("saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H263 : VIDEO_CODEC_LIBRARY_FFMPEG");
                }
                return;
            } else {
                // Other encoders have their name stored and go on to color format detection below.
                if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    pref.edit().putString("video_available_mediacodec_h264_encoder_name", enCodecInfo.getName()).commit();
                    Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME :  %s", enCodecInfo.getName());
                } else if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_H263)) {
                    pref.edit().putString("video_available_mediacodec_h263_encoder_name", enCodecInfo.getName()).commit();
                    Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME :  %s", enCodecInfo.getName());
                }
            }
        }

        try {
            // This throws when the exact mimeType is not one of the codec's types, which the
            // substring match above allows. That sends control to the probing code in the catch
            // block.
            MediaCodecInfo.CodecCapabilities codecCapabilities = enCodecInfo.getCapabilitiesForType(mimeType);

            // Logs every color format the codec reports as a raw int, before any selection.
            for (int cntr = 0; cntr < codecCapabilities.colorFormats.length; ++cntr)
                Logger2.info(" %s", codecCapabilities.colorFormats[cntr]);

            // The five loops form a priority list: SemiPlanar, PackedSemiPlanar, TI
            // PackedSemiPlanar, Planar, PackedPlanar. Each loop scans the whole array, so the
            // codec's own order does not matter. For example, [Planar, SemiPlanar] stores
            // SemiPlanar because this loop runs first.
            for (int m = 0; m < codecCapabilities.colorFormats.length; m++) {
                if (codecCapabilities.colorFormats[m] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {  //  This SP(Semi Planar)
                    Logger2.info("COLOR_FormatYUV420SemiPlanar found!");
                    if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        // Prefixing "" turns the int constant into its decimal string, so readers
                        // of this key must parse it back to an int.
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h264", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                    } else if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_H263)) {
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h263", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420SemiPlanar");
                    }
                    // Returning on the first hit keeps the lower-priority loops from overwriting
                    // the stored format.
                    return;
                }
            }
            for (int m = 0; m < codecCapabilities.colorFormats.length; m++) {
                if (codecCapabilities.colorFormats[m] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {  //  This SP(Semi Planar)
                    Logger2.info("COLOR_FormatYUV420PackedSemiPlanar found!");
                    if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h264", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedSemiPlanar");
                    } else if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_H263)) {
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h263", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedSemiPlanar");
                    }
                    return;
                }
            }
            for (int m = 0; m < codecCapabilities.colorFormats.length; m++) {
                // Third choice, the TI-specific packed semi-planar constant.
                if (codecCapabilities.colorFormats[m] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                    Logger2.info("COLOR_TI_FormatYUV420PackedSemiPlanar found!");
                    if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h264", "" + MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_TI_FormatYUV420PackedSemiPlanar");

                    } else if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_H263)) {
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h263", "" + MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_TI_FormatYUV420PackedSemiPlanar");

                    }
                    return;
                }
            }
            for (int m = 0; m < codecCapabilities.colorFormats.length; m++) {
                if (codecCapabilities.colorFormats[m] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    Logger2.info("COLOR_FormatYUV420SemiPlanar found!");
                    if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h264", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                    } else if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_H263)) {
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h263", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420Planar");
                    }
                    return;
                }
            }
            for (int m = 0; m < codecCapabilities.colorFormats.length; m++) {
                // Last choice; if this loop also finds nothing, control leaves the try and reaches
                // the "not_found" writes at the end.
                if (codecCapabilities.colorFormats[m] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                    Logger2.info("COLOR_FormatYUV420PackedPlanar found!");
                    if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h264", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedPlanar");

                    } else if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_H263)) {
                        pref.edit().putString("video_available_mediacodec_colorformat_for_h263", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar).commit();
                        Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedPlanar");

                    }
                    return;
                }
            }
        } catch (Exception e) {
            // Reached when the capability lookup or any later step in the try throws.
            e.printStackTrace();

            // Capabilities could not be read: probe a test codec with the known color formats instead
            MediaCodec mc = null;

            try {
                // The probe always creates an AVC encoder whatever mimeType was passed, and a
                // success is stored only under the H.264 key.
                mc = MediaCodec.createEncoderByType("video/avc");
                // A small fixed format; the probe only needs configure to accept or reject the
                // color format set on it.
                MediaFormat mf = MediaFormat.createVideoFormat("video/avc", 320, 240);
                mf.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
                mf.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                mf.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
                mf.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);


                try {
                    mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    // A configure that returns without throwing is taken as proof that the encoder
                    // accepts SemiPlanar input.
                    mc.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    pref.edit().putString("video_available_mediacodec_colorformat_for_h264", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar).commit();
                    Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");

                    // The finally block still runs on this return, so the test codec is released.
                    return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Logger2.error("Exception while trying to configure mediacodec with COLOR_FormatYUV420SemiPlanar");
                }


                try {
                    // Second attempt, with Planar input on the same codec instance after the
                    // SemiPlanar configure threw.
                    mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    mc.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    pref.edit().putString("video_available_mediacodec_colorformat_for_h264", "" + MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar).commit();
                    Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");

                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Logger2.error("Exception while trying to configure mediacodec with COLOR_FormatYUV420Planar");
                }

            } catch (Exception e1) {
                // Reached when the test encoder cannot be created; mc stays null, so finally skips
                // release.
                e1.printStackTrace();
                Logger2.error("Error while creating the testing mediacodec");
            } finally {
                // Runs on every exit from the probe, including the returns after a successful
                // configure.
                if (mc != null) {
                    mc.release();
                }
            }
        }

        // Reached when no listed color format was found or both probe configures failed. It
        // overwrites any earlier color format value with "not_found".
        if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            pref.edit().putString("video_available_mediacodec_colorformat_for_h264", "not_found").commit();
            Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : NOT_FOUND");
        } else if (mimeType.contains(MediaFormat.MIMETYPE_VIDEO_H263)) {
            pref.edit().putString("video_available_mediacodec_colorformat_for_h263", "not_found").commit();
            Logger2.info("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : NOT_FOUND");
        }
    }
}
