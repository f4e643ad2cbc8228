/*
 * Shows a full-screen in-house ad built from one semicolon-separated "data" extra. onCreate splits
 * it into store, video, image, icon, close-button, margin and loop parts. It then loads the
 * background and icon images from local paths or by download, sizes the ad frame to the screen,
 * and starts a looping or one-shot ExoPlayer video inside that frame. The margin step stores the
 * ad size in screenW and screenH, and SetupVideo then uses them to scale the video margins, so the
 * order inside onCreate matters. Pause and resume keep the playback position in currentPos. Close
 * and store taps report to InHouseAdsPlugin before the activity leaves.
 */
package com.welvolia.inhouseads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class InHouseAdsActivity extends Activity implements VideoRendererEventListener {

    private static final String TAG = "MainActivity";
    private Button backgroundArea;
    private Button iconArea;
    Context mContext;
    private int vTop = 0;
    private int vLeft = 0;
    private int vBottom = 0;
    private int vRight = 0;
    /**
     * Ad frame size used by SetupVideo to scale video margins. These defaults stay in effect when
     * the data carries no valid four-part margin.
     */
    private int screenW = 640, screenH = 1136;
    /**
     * Parts of the data extra kept after parsing; each starts empty, so a missing or short extra
     * leaves them all as empty strings.
     */
    private String storeLink = "", videoLink = "", imageLink = "", iconLink = "",closestatus = "",showAdsType ="";
    public void setContext(Context context)
    {
        mContext = context;
    }
    public void updateContentSize()
    {

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_house_ads);
        Button btnClose1 = findViewById(R.id.buttonClose1);
        btnClose1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClose();
            }
        });
        Button btnClose2 = findViewById(R.id.buttonClose2);
        btnClose2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClose();
            }
        });
        backgroundArea = findViewById(R.id.background);
        backgroundArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });
        iconArea = findViewById(R.id.iconarea);
        FrameLayout inhouseMargin = findViewById(R.id.inhouselayout);

        // Every creation reads the extras, so a recreation with saved state builds the ad again.
        {
            Bundle extras = getIntent().getExtras();
            // Without extras, or with an empty "data" string, none of the ad content is set and
            // the layout is shown as inflated.
            if(extras != null) {
                String data= extras.getString("data");
                if(data != null && data.length() > 0) {
                    String []values = data.split(";");
                    // More than seven parts are required because values[7] is read below. With
                    // fewer parts, nothing from the extra is applied.
                    if(values!=null && values.length > 7 ) {

                        //1.store
                        storeLink =values[0];
                        //2.video-link
                        videoLink = values[1];
                        //3.image url
                        imageLink = values[2];
                        //4.icon url
                        iconLink = values[3];
                        //5.close status
                        closestatus = values[4];
                        //6.layout margin
                        String marginStr = values[5];
                        // An icon link of ten characters or fewer counts as absent, and the icon
                        // area is shown with its layout background. A link containing "http" is
                        // downloaded, with the area hidden until setImage shows it. Any other link
                        // is opened as a local file path.
                        if(iconLink!=null && iconLink.length() > 10) {
                            if (iconLink.contains("http")) {
                                iconArea.setVisibility(View.INVISIBLE);
                                new DownloadImage().execute(iconLink, "icon");
                            }
                            else
                            {
                                try {

                                    FileInputStream streamIcon = new FileInputStream(new File(iconLink));
                                    Bitmap bitmapImage = BitmapFactory.decodeStream(streamIcon);
                                    Drawable d = new BitmapDrawable(getResources(), bitmapImage);

                                    // decodeStream returns null for data it cannot decode. In that
                                    // case the icon keeps its layout background, but the area is
                                    // still made visible.
                                    if (bitmapImage != null) {
                                        iconArea.setBackground(d);
                                    }
                                    streamIcon.close();
                                    iconArea.setVisibility(View.VISIBLE);
                                }
                                catch (FileNotFoundException ex)
                                {
                                    Log.d(FileUtilities.TAG,"Exception Loading Image:"+ex.getMessage());
                                }
                                catch (IOException ex)
                                {
                                    Log.d(FileUtilities.TAG,"Exception Loading Image:"+ex.getMessage());
                                }
                                catch (Exception ex)
                                {
                                    Log.d(FileUtilities.TAG,"Exception Loading Image:"+ex.getMessage());
                                }
                            }

                        }
                        else iconArea.setVisibility(View.VISIBLE);
                        //7.play mode
                        showAdsType = values[6];

                        // values[7] matters only through whether it contains "loop", which picks
                        // endless or single playback in SetupVideo.
                        String loopStr = values[7];

                        //IMAGE
                        if(imageLink.length() > 5 ) {
                            // The background image is chosen the same way as the icon, with a
                            // threshold of more than five characters and no visibility change
                            // while downloading.
                            if (imageLink.contains("http"))
                                new DownloadImage().execute(imageLink, "background");
                            else
                            {
                                try {
                                    FileInputStream stream = new FileInputStream(new File(imageLink));
                                    Bitmap bitmapImage = BitmapFactory.decodeStream(stream);
                                    Drawable d = new BitmapDrawable(getResources(), bitmapImage);
                                    if (bitmapImage != null) {
                                        backgroundArea.setBackground(d);
                                    }
                                    stream.close();
                                }
                                catch (FileNotFoundException ex)
                                {
                                    Log.d(FileUtilities.TAG,"Exception Loading Image:"+ex.getMessage());
                                }
                                catch (IOException ex)
                                {
                                    Log.d(FileUtilities.TAG,"Exception Loading Image:"+ex.getMessage());
                                }
                                catch (Exception ex)
                                {
                                    Log.d(FileUtilities.TAG,"Exception Loading Image:"+ex.getMessage());
                                }
                            }
                        }
                        // Margins arrive as "left,top,right,bottom" integers, and only a list of
                        // exactly four parts is used. A part that is not an integer makes
                        // Integer.parseInt throw NumberFormatException.
                        if(marginStr.length() > 0) {

                            String[] margins = marginStr.split(",");
                            if (margins.length == 4) {

                                vLeft = Integer.parseInt(margins[0]);
                                vTop = Integer.parseInt(margins[1]);
                                vRight = Integer.parseInt(margins[2]);
                                vBottom = Integer.parseInt(margins[3]);
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                int screenHeightPixels = displayMetrics.heightPixels;
                                int screenWidthPixels = displayMetrics.widthPixels;
                                int defaultTop,defaultBottom;
                                // Example on a 1080x1920 display: defaultPad =
                                // (int)(0.08148148*1080)/2 = 88/2 = 44. The ad width is 1080-88 =
                                // 992 and the ad height is (int)(1.6273917*992) = 1614. Since 1614
                                // < 1920, top and bottom become (1920-1614)/2 = 153.
                                int defaultPad = (int)(0.08148148f * screenWidthPixels ) / 2;
                                int defaultLeft,defaultRight;
                                defaultLeft = defaultRight =  defaultPad;
                                defaultTop = defaultBottom = defaultPad;
                                int adsWidthDefault = screenWidthPixels - 2 * defaultPad;
                                int adsHeightDefault = (int)(1.6273917f * adsWidthDefault);
                                // Replacing the 640x1136 defaults makes SetupVideo scale against
                                // the frame that is actually laid out.
                                screenW = adsWidthDefault;
                                screenH = adsHeightDefault;
                                // If the computed height reaches or exceeds the screen height, top
                                // and bottom keep the side padding instead of centring the frame.
                                if(adsHeightDefault < screenHeightPixels) {
                                    defaultTop = defaultBottom = (screenHeightPixels - adsHeightDefault) / 2;
                                }
                                ViewGroup.MarginLayoutParams marginLayoutParams =
                                        (ViewGroup.MarginLayoutParams) inhouseMargin.getLayoutParams();
                                // Only the computed padding goes on the outer frame; the parsed
                                // vLeft, vTop, vRight and vBottom are kept for the video view.
                                marginLayoutParams.setMargins(defaultLeft, defaultTop, defaultRight, defaultBottom);
                                inhouseMargin.setLayoutParams(marginLayoutParams);
                            }
                        }
                        // Video setup runs after the margin step because SetupVideo reads screenW,
                        // screenH and the parsed margins.
                        if(videoLink!=null && videoLink.length() > 5 ) {
                            boolean isloop = false;
                            if(loopStr.contains("loop"))
                                isloop = true;
                            SetupVideo(videoLink, isloop);
                        }

                        // Close-status text containing "top", in any letter case, shows the first
                        // close button. Every other value, including an empty one, shows the
                        // second.
                        if (closestatus.toLowerCase().contains("top")) {
                            btnClose1.setVisibility(View.VISIBLE);
                            btnClose2.setVisibility(View.INVISIBLE);
                        } else {
                            btnClose1.setVisibility(View.INVISIBLE);
                            btnClose2.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a player, attaches it to the layout's player view without controls, sets that view's
     * margins and starts playback of videoURL. The video plays once, or Integer.MAX_VALUE times
     * when isLoop is true.
     */
    public void SetupVideo(String videoURL,boolean isLoop)
    {
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector( videoTrackSelectionFactory);

        player =
                ExoPlayerFactory.newSimpleInstance( this, trackSelector);

        simpleExoPlayerView = findViewById(R.id.player_view);

        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.setPlayer(player);
        simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        ViewGroup.MarginLayoutParams marginLayoutParams
                =  (ViewGroup.MarginLayoutParams)simpleExoPlayerView.getLayoutParams();
        // Horizontal margins scale by screenW/600 and vertical ones by screenH/1040. For example,
        // vLeft 30 with screenW 992 gives (int)(30*1.6533) = 49, and vTop 52 with screenH 1614
        // gives (int)(52*1.5519) = 80. The casts truncate toward zero.
        int vLeftWithRatio = (int)(vLeft * (screenW/600.0f));
        int vRightWithRatio = (int)(vRight * (screenW/600.0f));
        int vTopWithRatio = (int)(vTop * (screenH/1040.0f));
        int vBottomWithRatio = (int)(vBottom * (screenH/1040.0f));
        marginLayoutParams.setMargins(vLeftWithRatio, vTopWithRatio, vRightWithRatio, vBottomWithRatio);
        simpleExoPlayerView.setLayoutParams(marginLayoutParams);

        Uri mp4VideoUri =Uri.parse(videoURL);

        //Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();


        //Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "exoplayer2example"), bandwidthMeterA);

        //Produces Extractor instances for parsing the media data.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        //This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ExtractorMediaSource(mp4VideoUri, dataSourceFactory, extractorsFactory, null, null);

        // LoopingMediaSource plays its source this many times, so 1 means a single play-through
        // with no repeat.
        int loopfor = Integer.MAX_VALUE;
        if(isLoop == false)
            loopfor = 1;

        final LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource,loopfor);
        // Prepare the player with the source.
        player.prepare(loopingSource);

        // Most callbacks here only log. The state callback reveals the view, and the error
        // callback restarts playback.
        player.addListener(new Player.EventListener(){

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.v( TAG, "Listener-onTimelineChanged...");

            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.v( TAG, "Listener-onPositionDiscontinuity...");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Log.v( TAG, "Listener-onShuffleModeEnabledChanged...");
            }


            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.v( TAG, "Listener-onTracksChanged...");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v( TAG, "Listener-onLoadingChanged...isLoading:"+isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v( TAG, "Listener-onPlayerStateChanged..."+playbackState);
                // The player view is shown only once it can play.
                if(playbackState ==Player.STATE_READY)
                    simpleExoPlayerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

                Log.v( TAG, "Listener-onRepeatModeChanged...");
            }

            // On any playback error the same looping source is stopped, prepared again and played.
            // A video that keeps failing is therefore retried each time the error is reported.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.v( TAG, "Listener-onPlayerError...");
                player.stop();
                player.prepare(loopingSource);
                player.setPlayWhenReady(true);
            }

            @Override
            public void onSeekProcessed() {
                Log.v( TAG, "Listener-onSeekProcessed()..." );

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v( TAG, "Listener-onPlaybackParametersChanged...");
            }
        });
        // Playback begins as soon as the player reaches the ready state, which is also when the
        // listener makes the view visible.
        player.setPlayWhenReady(true);
    }
    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.v( TAG, "onVideoSizeChanged [" + " width: " + width + " height: " + height + "]");
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }
    /**
     * Created only in SetupVideo, so it stays null when the data has no usable video link; the
     * lifecycle methods check it for that reason.
     */
    private SimpleExoPlayer player;
    private SimpleExoPlayerView simpleExoPlayerView;
    @Override
    public void onStop() {
        super.onStop();
        Log.v( TAG, "onStop()..." );
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v( TAG, "onStart()..." );
    }

    /**
     * Seeks back to the position saved by onPause. Before any pause currentPos is 0, so the first
     * resume after creation seeks to the start.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.v( TAG, "onResume()..." );
        if(player!=null) {
            player.setPlayWhenReady(true);
            player.seekTo(currentPos);
        }
    }

    /**
     * Playback position in milliseconds, written by onPause and read by onResume.
     */
    long currentPos = 0;
    boolean isActiveVideo = false;
    @Override
    public void onPause() {
        super.onPause();
        if(player!=null) {
            isActiveVideo = true;
            currentPos = player.getCurrentPosition();
            player.setPlayWhenReady(false);
        }

        Log.v( TAG, "onPause()..." );
    }

    /**
     * Releasing frees the player's decoders and threads; this instance does not play again
     * afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v( TAG, "onDestroy()..." );
        if(player!=null) {
            player.release();
        }
        // A configuration change recreates the same ad, which still reports its clicks and close.
        if(!isChangingConfigurations())
            InHouseAdsPlugin.getInstance().Reset();
    }
    /**
     * Reports the close to the plugin, then onBackPressed finishes the activity. Any exception
     * from either call is caught here, so it does not leave the click handler.
     */
    public void OnClose()
    {
        try {
            Log.d(TAG, "OnClose: ");
            InHouseAdsPlugin.getInstance().OnCloseAds();
            onBackPressed();
        }
        catch (Exception ex)
        {

        }
    }
    /**
     * A tap on the background reports a click and then takes the same close path, so the plugin
     * receives a click report followed by a close report.
     */
    public void OnClickStore() {
        InHouseAdsPlugin.getInstance().OnClickedAds();
        OnClose();
    }

    /**
     * Loads a remote image off the main thread. execute takes the URL and a target name
     * ("background" or "icon"), and onPostExecute passes the result to setImage on the main
     * thread.
     */
    public class DownloadImage extends AsyncTask<String,Integer,Drawable>{
        private String type ="";
        @Override
        protected Drawable doInBackground(String... arg0) {
            return downloadImage(arg0[0],arg0[1]);
        }
        @Override
        protected void onPostExecute(Drawable result){
            setImage(result,type);
        }
        /**
         * Returns null when the URL is malformed, the connection fails or any step throws. If
         * decoding alone fails, the null bitmap is wrapped as it is.
         */
        private Drawable downloadImage(String _url,String _type){
            // The target name is stored on the task because onPostExecute receives only the
            // drawable and needs to know where it goes.
            type = _type;
            URL url;
            BufferedInputStream buf;
            Drawable drawableBackground = null;
            try{
                url = new URL(_url);

                InputStream in_stream = url.openStream();
                buf = new BufferedInputStream(in_stream);
                Bitmap bMap = BitmapFactory.decodeStream(buf);
                //close
                if(in_stream != null){
                    in_stream.close();
                }
                if(buf != null){
                    buf.close();
                }
                drawableBackground = new BitmapDrawable(bMap);
            }catch(Exception e){
                Log.e("Error reading file",e.toString());
            }
            return drawableBackground;
        }
    }

    /**
     * Only the names "background" and "icon" change anything. A null drawable, from a failed
     * download, clears that view's background.
     */
    private void setImage(Drawable image,String type) {
        if(backgroundArea!=null) {
            if(type =="background")
                backgroundArea.setBackground(image);
            if(type =="icon") {
                iconArea.setVisibility(View.VISIBLE);
                iconArea.setBackground(image);
            }
        }
    }
}
