/*
 * libRecordImageUtil: the native side of cn.renrador.core.module.RecordImageAdaptor.
 * RecordModule converts board frames with rgba2yuv, then interleaves appendYUV and appendAudio
 * (16-bit mono PCM at 44100 Hz) by getTimeDifference; end() closes the file. The video is H.264
 * (libx264, or MPEG-4 part 2 where libavcodec has no libx264) and the audio AAC, in an MP4
 * written with FFmpeg. After setIsContinue(1), start() copies the packets of the existing file
 * into a new one, continues after them and end() puts the result in place of the old file.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libavcodec/bsf.h>
#include <libavformat/avformat.h>
#include <libavutil/opt.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#define AUDIO_RATE 44100
/* An Android bitmap copies out as R, G, B, A; a desktop host's (Skia's native order) as B, G, R, A. */
#ifdef __ANDROID__
#define BITMAP_PIX_FMT AV_PIX_FMT_RGBA
#else
#define BITMAP_PIX_FMT AV_PIX_FMT_BGRA
#endif
#define ERROR_START -3

static int fps = 15, frame_w, frame_h, video_w, video_h, is_continue;
static AVFormatContext *oc;
static AVCodecContext *venc, *aenc;
static AVStream *vst, *ast;
static AVFrame *vframe, *aframe;
static AVPacket *pkt;
static struct SwsContext *sws;
/* video_frames counts frames (1/fps), audio_samples samples appended, audio_pts the samples
 * handed to the encoder; all three start after the old packets when a file is continued. */
static int64_t video_frames, audio_samples, audio_pts;
static int16_t pcm[4096];
static int pcm_len;
static char final_path[4096], write_path[4096];

static int write_packets(AVCodecContext *enc, AVStream *st, AVFrame *frame) {
    int ret = avcodec_send_frame(enc, frame);
    while (ret >= 0) {
        ret = avcodec_receive_packet(enc, pkt);
        if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF)
            return 0;
        if (ret < 0)
            break;
        av_packet_rescale_ts(pkt, enc->time_base, st->time_base);
        pkt->stream_index = st->index;
        ret = av_interleaved_write_frame(oc, pkt);
    }
    return ret;
}

static AVCodecContext *open_encoder(const AVCodec *codec, AVStream **st) {
    AVCodecContext *c = avcodec_alloc_context3(codec);
    if (codec->type == AVMEDIA_TYPE_VIDEO) {
        c->width = video_w;
        c->height = video_h;
        c->pix_fmt = AV_PIX_FMT_YUV420P;
        c->time_base = (AVRational) {1, fps};
        c->framerate = (AVRational) {fps, 1};
        c->gop_size = fps * 2;
        if (codec->id == AV_CODEC_ID_H264)
            av_opt_set(c->priv_data, "preset", "ultrafast", 0);
        else
            c->bit_rate = (int64_t) video_w * video_h * fps / 4;
    } else {
        c->sample_fmt = AV_SAMPLE_FMT_FLTP;
        c->sample_rate = AUDIO_RATE;
        c->time_base = (AVRational) {1, AUDIO_RATE};
        c->bit_rate = 64000;
        av_channel_layout_default(&c->ch_layout, 1);
    }
    if (oc->oformat->flags & AVFMT_GLOBALHEADER)
        c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    *st = avformat_new_stream(oc, NULL);
    if (!*st || avcodec_open2(c, codec, NULL) < 0
            || avcodec_parameters_from_context((*st)->codecpar, c) < 0) {
        avcodec_free_context(&c);
        return NULL;
    }
    (*st)->time_base = c->time_base;
    return c;
}

static void release(void) {
    avcodec_free_context(&venc);
    avcodec_free_context(&aenc);
    av_frame_free(&vframe);
    av_frame_free(&aframe);
    av_packet_free(&pkt);
    if (oc) {
        if (oc->pb)
            avio_closep(&oc->pb);
        avformat_free_context(oc);
        oc = NULL;
    }
}

/* Copies every packet of the file being continued and moves the counters past its end. The
 * encoder's H.264 packets are Annex B, which the MP4 muxer converts; the old file's are
 * length-prefixed, so they are turned back into Annex B first. */
static int copy_old_file(const char *path) {
    AVFormatContext *ic = NULL;
    AVBSFContext *bsf = NULL;
    int64_t video_end = 0, audio_end = 0;
    if (avformat_open_input(&ic, path, NULL, NULL) < 0)
        return -1;
    int ret = avformat_find_stream_info(ic, NULL);
    for (unsigned i = 0; ret >= 0 && i < ic->nb_streams; i++) {
        if (ic->streams[i]->codecpar->codec_id == AV_CODEC_ID_H264 && !bsf) {
            ret = av_bsf_alloc(av_bsf_get_by_name("h264_mp4toannexb"), &bsf);
            if (ret >= 0 && (ret = avcodec_parameters_copy(bsf->par_in, ic->streams[i]->codecpar)) >= 0)
                ret = av_bsf_init(bsf);
        }
    }
    while (ret >= 0 && av_read_frame(ic, pkt) >= 0) {
        AVStream *in = ic->streams[pkt->stream_index];
        AVStream *out = in->codecpar->codec_type == AVMEDIA_TYPE_VIDEO ? vst
                : in->codecpar->codec_type == AVMEDIA_TYPE_AUDIO ? ast : NULL;
        if (!out) {
            av_packet_unref(pkt);
            continue;
        }
        int64_t end = pkt->pts + pkt->duration;
        if (out == vst) {
            end = av_rescale_q(end, in->time_base, venc->time_base);
            video_end = end > video_end ? end : video_end;
        } else {
            end = av_rescale_q(end, in->time_base, aenc->time_base);
            audio_end = end > audio_end ? end : audio_end;
        }
        int filtered = out == vst && bsf;
        if (filtered && (ret = av_bsf_send_packet(bsf, pkt)) < 0)
            break;
        while (ret >= 0 && (!filtered || av_bsf_receive_packet(bsf, pkt) == 0)) {
            av_packet_rescale_ts(pkt, in->time_base, out->time_base);
            pkt->stream_index = out->index;
            pkt->pos = -1;
            ret = av_interleaved_write_frame(oc, pkt);
            if (!filtered)
                break;
        }
    }
    av_packet_unref(pkt);
    av_bsf_free(&bsf);
    avformat_close_input(&ic);
    video_frames = video_end;
    audio_samples = audio_end;
    // The encoder puts its priming samples before the first frame's pts; they must not overlap
    // the old audio.
    audio_pts = audio_end + aenc->initial_padding;
    return ret < 0 ? ret : 0;
}

JNIEXPORT void JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_setVideoFormat(JNIEnv *env,
        jobject thiz, jint frameRate, jint frameWidth, jint frameHeight, jint videoWidth, jint videoHeight) {
    fps = frameRate;
    frame_w = frameWidth;
    frame_h = frameHeight;
    video_w = videoWidth;
    video_h = videoHeight;
}

JNIEXPORT void JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_setIsContinue(JNIEnv *env,
        jobject thiz, jint flag) {
    is_continue = flag;
}

JNIEXPORT jint JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_start(JNIEnv *env,
        jobject thiz, jstring jpath) {
    if (oc || fps <= 0 || video_w <= 0 || video_h <= 0)
        return ERROR_START;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    snprintf(final_path, sizeof(final_path), "%s", path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    av_log_set_level(AV_LOG_WARNING);
    int cont = is_continue && access(final_path, F_OK) == 0;
    is_continue = 0;
    snprintf(write_path, sizeof(write_path), cont ? "%s.part" : "%s", final_path);
    video_frames = audio_samples = audio_pts = 0;
    pcm_len = 0;

    const AVCodec *vcodec = avcodec_find_encoder_by_name("libx264");
    if (!vcodec)
        vcodec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
    const AVCodec *acodec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    if (avformat_alloc_output_context2(&oc, NULL, "mp4", write_path) < 0 || !vcodec || !acodec)
        goto fail;
    venc = open_encoder(vcodec, &vst);
    aenc = venc ? open_encoder(acodec, &ast) : NULL;
    vframe = av_frame_alloc();
    aframe = av_frame_alloc();
    pkt = av_packet_alloc();
    if (!aenc || !vframe || !aframe || !pkt)
        goto fail;
    vframe->format = AV_PIX_FMT_YUV420P;
    vframe->width = video_w;
    vframe->height = video_h;
    aframe->format = AV_SAMPLE_FMT_FLTP;
    aframe->nb_samples = aenc->frame_size;
    aframe->sample_rate = AUDIO_RATE;
    av_channel_layout_copy(&aframe->ch_layout, &aenc->ch_layout);
    if (av_frame_get_buffer(vframe, 0) < 0 || av_frame_get_buffer(aframe, 0) < 0
            || avio_open(&oc->pb, write_path, AVIO_FLAG_WRITE) < 0
            || avformat_write_header(oc, NULL) < 0)
        goto fail;
    if (cont && copy_old_file(final_path) < 0)
        goto fail;
    return 0;
fail:
    release();
    if (cont)
        remove(write_path);
    return ERROR_START;
}

JNIEXPORT jint JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_appendYUV(JNIEnv *env,
        jobject thiz, jbyteArray y, jbyteArray u, jbyteArray v) {
    if (!oc || av_frame_make_writable(vframe) < 0)
        return -1;
    jbyteArray planes[3] = {y, u, v};
    for (int i = 0; i < 3; i++) {
        int w = i ? video_w / 2 : video_w, h = i ? video_h / 2 : video_h;
        if ((*env)->GetArrayLength(env, planes[i]) < w * h)
            return -1;
        jbyte *data = (*env)->GetByteArrayElements(env, planes[i], NULL);
        av_image_copy_plane(vframe->data[i], vframe->linesize[i], (uint8_t *) data, w, w, h);
        (*env)->ReleaseByteArrayElements(env, planes[i], data, JNI_ABORT);
    }
    vframe->pts = video_frames++;
    return write_packets(venc, vst, vframe) < 0 ? -1 : 0;
}

static int encode_pcm(int samples) {
    if (av_frame_make_writable(aframe) < 0)
        return -1;
    float *out = (float *) aframe->data[0];
    for (int i = 0; i < samples; i++)
        out[i] = pcm[i] / 32768.0f;
    aframe->nb_samples = samples;
    aframe->pts = audio_pts;
    audio_pts += samples;
    pcm_len -= samples;
    memmove(pcm, pcm + samples, pcm_len * sizeof(int16_t));
    return write_packets(aenc, ast, aframe);
}

JNIEXPORT jint JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_appendAudio(JNIEnv *env,
        jobject thiz, jbyteArray data) {
    if (!oc)
        return -1;
    int n = (*env)->GetArrayLength(env, data) / 2, done = 0;
    while (done < n) {
        int take = n - done < (int) (sizeof(pcm) / 2) - pcm_len ? n - done : (int) (sizeof(pcm) / 2) - pcm_len;
        // Java's AudioRecord gives little-endian 16-bit samples.
        jbyte bytes[2 * 4096];
        (*env)->GetByteArrayRegion(env, data, done * 2, take * 2, bytes);
        for (int i = 0; i < take; i++)
            pcm[pcm_len + i] = (int16_t) ((uint8_t) bytes[2 * i] | ((uint8_t) bytes[2 * i + 1] << 8));
        pcm_len += take;
        done += take;
        while (pcm_len >= aenc->frame_size)
            if (encode_pcm(aenc->frame_size) < 0)
                return -1;
    }
    audio_samples += n;
    return 0;
}

JNIEXPORT jobjectArray JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_rgba2yuv(JNIEnv *env,
        jobject thiz, jbyteArray rgba) {
    if (frame_w <= 0 || frame_h <= 0 || (*env)->GetArrayLength(env, rgba) < frame_w * frame_h * 4)
        return NULL;
    sws = sws_getCachedContext(sws, frame_w, frame_h, BITMAP_PIX_FMT, video_w, video_h,
            AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
    AVFrame *dst = av_frame_alloc();
    if (!sws || !dst)
        return NULL;
    dst->format = AV_PIX_FMT_YUV420P;
    dst->width = video_w;
    dst->height = video_h;
    jobjectArray result = NULL;
    if (av_frame_get_buffer(dst, 0) >= 0) {
        jbyte *src = (*env)->GetByteArrayElements(env, rgba, NULL);
        const uint8_t *src_planes[1] = {(const uint8_t *) src};
        const int src_stride[1] = {frame_w * 4};
        sws_scale(sws, src_planes, src_stride, 0, frame_h, dst->data, dst->linesize);
        (*env)->ReleaseByteArrayElements(env, rgba, src, JNI_ABORT);
        result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "[B"), NULL);
        for (int i = 0; i < 3; i++) {
            int w = i ? video_w / 2 : video_w, h = i ? video_h / 2 : video_h;
            jbyteArray plane = (*env)->NewByteArray(env, w * h);
            for (int row = 0; row < h; row++)
                (*env)->SetByteArrayRegion(env, plane, row * w, w, (jbyte *) dst->data[i] + row * dst->linesize[i]);
            (*env)->SetObjectArrayElement(env, result, i, plane);
            (*env)->DeleteLocalRef(env, plane);
        }
    }
    av_frame_free(&dst);
    return result;
}

JNIEXPORT jfloat JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_getVideoTime(JNIEnv *env, jobject thiz) {
    return (jfloat) video_frames / fps;
}

JNIEXPORT jfloat JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_getAudioTime(JNIEnv *env, jobject thiz) {
    return (jfloat) audio_samples / AUDIO_RATE;
}

JNIEXPORT jfloat JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_getTimeDifference(JNIEnv *env, jobject thiz) {
    return (jfloat) video_frames / fps - (jfloat) audio_samples / AUDIO_RATE;
}

JNIEXPORT jint JNICALL Java_cn_renrador_core_module_RecordImageAdaptor_end(JNIEnv *env, jobject thiz) {
    if (!oc)
        return -1;
    int ret = 0;
    if (pcm_len > 0)
        ret |= encode_pcm(pcm_len);
    ret |= write_packets(venc, vst, NULL);
    ret |= write_packets(aenc, ast, NULL);
    ret |= av_write_trailer(oc);
    release();
    if (strcmp(write_path, final_path) != 0)
        ret |= rename(write_path, final_path);
    return ret < 0 ? -1 : 0;
}
