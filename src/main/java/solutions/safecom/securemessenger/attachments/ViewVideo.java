/*
 * Activity that plays a single video file. onCreate reads the path from the "videoFilePath" extra,
 * sets it on the layout's VideoView, attaches a MediaController for playback controls and starts
 * playback at once.
 */
package solutions.safecom.securemessenger.attachments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import solutions.safecom.securemessenger.R;

public class ViewVideo extends Activity {

	private String filePath;
	VideoView vv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		Intent i = getIntent();
		// The starting intent must carry extras that include "videoFilePath".
		filePath = i.getExtras().getString("videoFilePath");
		setContentView(R.layout.activity_video_view);
		vv = (VideoView) findViewById(R.id.videoView);
		vv.setVideoPath(filePath);
		vv.setMediaController(new MediaController(this));
		vv.requestFocus();
		vv.start();
	}

}
