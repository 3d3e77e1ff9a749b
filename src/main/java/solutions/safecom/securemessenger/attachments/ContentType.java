/*
 * Static checks on a MIME string, each lowercasing it first so "Image/PNG" counts as an image.
 */
package solutions.safecom.securemessenger.attachments;

/**
 * Tells attachment kinds apart by MIME type. A null type is none of them.
 */
public class ContentType {

    public static boolean isAudioType(String contentType) {
        // Prefix match, so any audio subtype passes.
        return contentType != null && contentType.toLowerCase().startsWith("audio/");
    }

    public static boolean isImageType(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("image/");
    }

    /**
     * The video containers the platform's player opens: 3GPP, MPEG-4, WebM and Matroska.
     */
    public static boolean isSupportedVideoType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.toLowerCase();
        // Exact match, so a type with parameters such as "video/mp4; codecs=x" fails.
        return type.equals("video/3gpp") || type.equals("video/mp4") || type.equals("video/webm")
                || type.equals("video/x-matroska");
    }
}
