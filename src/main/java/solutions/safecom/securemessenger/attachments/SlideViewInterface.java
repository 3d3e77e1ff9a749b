/*
 * Contract for a view that shows one slide's text, image, video or audio. It adds media setters,
 * per-type visibility switches, and start, stop, pause and seek controls for audio and video to
 * the base view contract.
 */
package solutions.safecom.securemessenger.attachments;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

public interface SlideViewInterface extends ViewInterface {

    void setText(String text, String mimetype);

    void setImage(String mimetype, Bitmap bitmap);

    void setImageRegionFit(String mimetype);

    void setVideo(String mimetype, Uri uri);

    void setVideoThumbnail(String mimetype, Bitmap thumbnail);

    void setAudio(Uri uri, String contentType, Map<String, ?> extras);

    void setImageVisibility(boolean visible);
    void setVideoVisibility(boolean visible);
    void setTextVisibility(boolean visible);

    public void stopAudio();
    public void startAudio();
    public void stopVideo();
    public void startVideo();

    public void pauseAudio();
    public void pauseVideo();

    public void seekAudio(int px);
    public void seekVideo(int px);
}
