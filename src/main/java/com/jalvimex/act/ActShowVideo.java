/*
 * Builds a VideoView with a media controller and plays either the stored copy of the video or a
 * server URL built from the GUID; with no id the screen closes at once.
 */
package com.jalvimex.act;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppConstants;
import com.jalvimex.util.file.UtilStoredFiles;

import java.io.File;

/**
 * Plays the video whose GUID comes in guid-image-id (guid-image holds the item JSON): the stored
 * copy when present, otherwise the server file, with the URL rule the downloader uses.
 */
public class ActShowVideo extends ActBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_show_video);

        Object id = extras != null ? extras.get("guid-image-id") : null;
        if (id == null) {
            finish();
            return;
        }
        String guid = id.toString();

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);

        File video = UtilStoredFiles.getVideoFromGUID(this, guid);
        if (video != null) {
            videoView.setVideoPath(video.getAbsolutePath());
        } else {
            String url;
            // V4 servers serve the video through the company path with the encryption flag; others
            // use the GUID split into folders, e.g. "abcd" gives OtherContents/Videos/a/b/cd.mp4.
            if (AppConstants.MODULO_V4) {
                url = AppConfiguration.base_url(this) + sp.getString("COMPANY", "") + "/Videos/" + guid + ".aspx?&enc=" + AppConstants.MODULO_CRITTOGRAFIA();
            } else {
                url = AppConfiguration.base_url(this) + "OtherContents/Videos/" + guid.charAt(0) + "/" + guid.charAt(1) + "/" + guid.substring(2) + ".mp4";
            }
            videoView.setVideoURI(Uri.parse(url));
        }
        // Playback is requested right after the source is set; the VideoView starts once the
        // source is prepared.
        videoView.start();
    }
}
