/*
 * Shows and plays one audio or video item inside the reader as a view with a stage, status text,
 * seek bar and buttons, backed by a platform MediaPlayer. Playback decisions belong to a
 * MediaPlayback model. MediaCore gives it a Driver that opens, seeks, starts and releases the
 * player, a Scheduler built on a main-thread Handler, and a Listener that carries state changes
 * back. Each opened player is tagged with an attempt number, and a player callback is dropped
 * unless both the player and the attempt are still current. After each change the state is copied
 * into plain fields, saved as a reader checkpoint, and rendered to the views and the system media
 * session.
 */
package me.zaza.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Acts as its own SurfaceHolder callback so that video preparation can wait for a surface; audio
 * items never use the surface.
 */
final class MediaCore extends LinearLayout implements ReaderSurface,
        SurfaceHolder.Callback {
    /**
     * headers is copied in the constructor, so later changes to the caller's map do not reach the
     * data source; kind is forced to VIDEO for intro items.
     */
    final MainActivity activity; final JSONObject item; final Uri source; final Map<String,String> headers; final boolean intro; final ContentKind kind;
    final FrameLayout stage; final SurfaceView video; final TextView message, clock, subtitles; final SeekBar seek; final Button play, full, speedButton, retryButton, audioTracks, subtitleTracks;
    MediaPlayer player; final AudioManager audio; final AudioFocusRequest focus; final MediaSession session;
    final MediaPlayback playback;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * prepared, closed, playing, position and duration are mirrors that syncState refreshes from
     * the playback model, so they are current only after a sync; width and height are the decoded
     * video size that fit uses.
     */
    long duration, position; int width, height, focusResult; boolean dragging, playing, prepared, closed, fullscreen;
    /**
     * surfaceAvailable holds back video preparation until a surface exists; everPrepared lets
     * callbacks() run the ready hook at once for a listener attached late.
     */
    private boolean surfaceAvailable, everPrepared;
    /**
     * sound, cover and loop change only in the intro constructor: with sound off, focus is never
     * requested and the volume is 0; cover fills the stage instead of letterboxing; loop repeats
     * the intro.
     */
    boolean sound = true, cover, loop, played, complete;
    /**
     * Speed last pushed to the current player; it is reset to 1 with each new player, so
     * setPlaybackParams runs only when the requested speed differs.
     */
    private float appliedSpeed = 1f;
    /**
     * Attempt whose failure was already sent to the failed hook; -1 means none, so each attempt
     * reports at most once.
     */
    private long reportedFailure = -1;
    /**
     * notice is an extra line shown under the phase status until cleared; lastCheckpoint is the
     * key of the last saved state and is used to skip identical writes.
     */
    private String notice = "", lastCheckpoint = "";
    private AlertDialog trackDialog, speedDialog;
    /**
     * Track list of the prepared player, never null after readTracks; its indexes are the ones
     * passed to selectTrack.
     */
    MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[0];
    MediaPlaybackPreferences.Track[] audioChoices =
            new MediaPlaybackPreferences.Track[0];
    MediaPlaybackPreferences preferences = new MediaPlaybackPreferences();
    /**
     * No-op hooks until replaced; firstFrame runs on the first rendered video frame, and failed
     * runs once for each failed attempt.
     */
    Runnable ready=()->{}, changed=()->{}, next=()->{},
            firstFrame=()->{};
    Runnable failed=()->{};
    /**
     * Codes from the last player error; errorText chooses its message from lastExtra alone.
     */
    int lastError,lastExtra;
    /**
     * Pauses when audio output is about to become noisy, such as a headset being unplugged; it is
     * registered in the constructor and unregistered in destroy.
     */
    final BroadcastReceiver noisy=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){pause();}};
    /**
     * Once a second, while the model is ready, not restoring and playing, passes the player
     * position to the model; if the player throws, the current attempt fails without retry. It
     * reposts itself until closed, and destroy removes it from the handler.
     */
    final Runnable tick=new Runnable(){public void run(){if(closed) return;if(playback.ready()&&!playback.restoring()&&playback.playing()) try{playback.sample(player.getCurrentPosition());}catch(RuntimeException ignored){playback.failure(playback.attempt,false);}handler.postDelayed(this,1000);}};
    private MediaCore(MainActivity owner,JSONObject object,Uri media,Map<String,String> mediaHeaders,
            Runnable open,boolean intro){super(owner);this.intro=intro;activity=owner;item=object;source=media;
            headers=new HashMap<>(mediaHeaders);kind=intro?ContentKind.VIDEO:ContentDescriptor.from(item).kind;
            // Rejects any kind that ContentEngine does not route to this class, before any view or
            // system resource is created.
            if(!ContentEngine.usesMediaCore(kind)) throw new IllegalArgumentException("Expected media");
            // workTitle, when not empty, is shown on its own line above the item title.
            setOrientation(VERTICAL);HubTheme.background(this,0xFF10171C); TextView title=activity.library.text((object.optString("workTitle").isEmpty()?"":object.optString("workTitle")+"\n")+object.optString("title","Просмотр"),18,0xFFEDF2F2);title.setPadding(dp(16),dp(12),dp(16),dp(8));addView(title); if(intro)title.setVisibility(GONE);
            // Height 0 with weight 1 gives the stage all the vertical space left over.
            stage=new FrameLayout(activity);HubTheme.background(stage,0xFF000000);addView(stage,new LayoutParams(-1,0,1));
            video=new SurfaceView(activity);stage.addView(video,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));video.getHolder().addCallback(this);
            // Subtitles lie over the bottom of the stage and stay hidden until timed text arrives;
            // audio items hide the video surface.
            subtitles=activity.library.text("",16,0xFFFFFFFF);subtitles.setGravity(Gravity.CENTER);subtitles.setPadding(dp(12),dp(4),dp(12),dp(4));subtitles.setBackgroundColor(0x99000000);subtitles.setVisibility(GONE);stage.addView(subtitles,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));if(kind==ContentKind.AUDIO)video.setVisibility(GONE);
            // Each layout change of the stage runs fit again so the surface keeps the video's
            // aspect ratio.
            stage.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->fit());
            message=activity.library.text("",14,0xFFA2B2BC);message.setPadding(dp(16),dp(8),dp(16),0);addView(message); clock=activity.library.text("0:00 / 0:00",13,0xFFA2B2BC);clock.setPadding(dp(16),dp(8),dp(16),0);addView(clock);
            // The seek bar counts in thousandths of the duration, so 1000 means the end.
            seek=new SeekBar(activity);seek.setMax(1000);seek.setContentDescription(text("Позиция воспроизведения"));addView(seek,new LayoutParams(-1,dp(48)));
            // While the thumb is dragged only the clock follows it, and render stops moving it;
            // the seek happens on release. Example: a duration of 120000 ms and progress 250 seek
            // to 30000 ms.
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onStartTrackingTouch(SeekBar bar){dragging=true;}public void onStopTrackingTouch(SeekBar bar){dragging=false;seekTo(duration*bar.getProgress()/1000);}public void onProgressChanged(SeekBar bar,int progress,boolean user){if(user)clock.setText(time(duration*progress/1000)+" / "+time(duration));}});
            LinearLayout controls=new LinearLayout(activity);controls.setGravity(Gravity.CENTER);addView(controls);
            // The skip buttons move 10 s from the mirrored position; toggle decides from the
            // model's wanted state, not from the player.
            button(controls,"−10",()->seekTo(position-10000)); play=button(controls,"▶",this::toggle); button(controls,"+10",()->seekTo(position+10000)); full=button(controls,"⛶",()->fullscreen(!fullscreen)); full.setContentDescription(text("Полный экран"));
            speedButton=button(this,"Скорость воспроизведения",this::chooseSpeed); retryButton=button(this,"Повторить",this::retry); Button sourcePlayer=button(this,"Плеер источника",open);sourcePlayer.setTextSize(13); audioTracks=button(this,"Звуковая дорожка",()->chooseTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
            // In intro use every control and status line is hidden, which leaves only the stage.
            subtitleTracks=button(this,"Субтитры",()->chooseTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)); audioTracks.setVisibility(GONE); subtitleTracks.setVisibility(GONE); retryButton.setVisibility(GONE); if(intro){message.setVisibility(GONE);clock.setVisibility(GONE);seek.setVisibility(GONE);controls.setVisibility(GONE);sourcePlayer.setVisibility(GONE);speedButton.setVisibility(GONE);}
            AudioAttributes attributes=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(kind==ContentKind.AUDIO?AudioAttributes.CONTENT_TYPE_MUSIC:AudioAttributes.CONTENT_TYPE_MOVIE).build();
            // Intro playback asks for transient focus and regular items for full focus; any focus
            // change other than a gain pauses.
            audio=activity.getSystemService(AudioManager.class);focus=new AudioFocusRequest.Builder(intro?AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes).setOnAudioFocusChangeListener(change->{if(change!=AudioManager.AUDIOFOCUS_GAIN)pause();}).build();
            // Commands from outside the app reach the same play, pause and seek paths as the
            // buttons; stop only pauses.
            session=new MediaSession(activity,"Skazka Media");session.setCallback(new MediaSession.Callback(){public void onPlay(){play();}public void onPause(){pause();}public void onSeekTo(long millis){seekTo(millis);}public void onStop(){pause();}});
            session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,object.optString("title")).build());session.setActive(true);
            activity.registerReceiver(noisy,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),Context.RECEIVER_NOT_EXPORTED);
            // The Driver is the only code that works the MediaPlayer for the model; seek and
            // position expect a current player.
            playback=new MediaPlayback(new MediaPlayback.Driver(){
                    @Override public void open(long attempt){openPlayer(attempt,attributes);}
                    @Override public void release(){releasePlayer();}
                    @Override public void seek(long target){player.seekTo(target,MediaPlayer.SEEK_CLOSEST);}
                    @Override public long position(){return player.getCurrentPosition();}
                    @Override public float start(float speed){
                        // With sound on, the player starts only once focus is granted; otherwise a
                        // notice is set and -1 tells the model that the start failed.
                        if(sound){focusResult=audio.requestAudioFocus(focus);if(focusResult!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){notice=text("Воспроизведение приостановлено: звук занят другим приложением");return -1;}}
                        // A speed the device rejects falls back to 1×, and the player is reset
                        // only if it was not already at 1; the notice appears only when a speed
                        // other than 1 was asked for.
                        try{if(speed!=appliedSpeed)player.setPlaybackParams(new PlaybackParams().allowDefaults().setPitch(1).setSpeed(speed));}catch(IllegalArgumentException unsupported){if(speed!=1)notice=text("Эта скорость не поддерживается устройством. Используется 1×");if(appliedSpeed!=1)player.setPlaybackParams(new PlaybackParams().allowDefaults().setPitch(1).setSpeed(1));speed=1;}
                        // Returns the speed actually applied so the model can keep it.
                        appliedSpeed=speed;player.start();return speed;
                    }
                    // Pausing always gives up audio focus, even when there is no player.
                    @Override public void pause(){if(player!=null)player.pause();audio.abandonAudioFocusRequest(focus);}
            },new MediaPlayback.Scheduler(){
                    // Uptime and the main-thread handler mean that every timed model action runs
                    // on the UI thread.
                    @Override public long now(){return SystemClock.uptimeMillis();}
                    @Override public void post(Runnable action,long delay){handler.postDelayed(action,delay);}
                    @Override public void cancel(Runnable action){handler.removeCallbacks(action);}
            },new MediaPlayback.Listener(){
                    // Records that preparation has succeeded at least once, then mirrors the state
                    // before the host's ready hook runs.
                    @Override public void ready(){everPrepared=true;syncState();ready.run();}
                    @Override public void changed(){playbackChanged();}
                    // Focus is released before the host's next hook runs.
                    @Override public void completed(){audio.abandonAudioFocusRequest(focus);next.run();}
            },!intro&&networkSource());
            // Saved state is applied before the first render, so the clock, seek bar and speed
            // start from it; intro items never restore.
            if(!intro)restore(owner.loadReaderState(object),false);
            // Audio needs no surface, so it prepares on the next loop pass; video waits for
            // surfaceCreated.
            render();handler.post(tick);if(kind==ContentKind.AUDIO)post(this::prepare);}
    MediaCore(MainActivity owner,JSONObject object,Uri media,Map<String,String> mediaHeaders,Runnable open){this(owner,object,media,mediaHeaders,open,false);}
    /**
     * sound, cover and loop are set after the main constructor has run, which is still in time
     * because they are read only at preparation, at start and in fit.
     */
    MediaCore(MainActivity owner,Uri media,boolean mixSound,boolean crop,boolean repeat){this(owner,new JSONObject(),media,Collections.emptyMap(),()->{},true);sound=mixSound;cover=crop;loop=repeat;}
    /**
     * Buttons added straight to this view take the full width; buttons in a row share it equally
     * through weight 1.
     */
    private String text(String value){return Localization.text(activity,value);}  int dp(int v){return activity.library.dp(v);} Button button(LinearLayout parent,String title,Runnable click){Button result=new Button(activity);result.setText(text(title));HubTheme.button(result,false);result.setMinWidth(dp(48));result.setMinHeight(dp(48));result.setPadding(dp(10),0,dp(10),0);result.setOnClickListener(v->click.run());parent.addView(result,new LayoutParams(parent==this?-1:0,dp(48),parent==this?0:1));return result;}
    void prepare(){if(!closed&&(kind==ContentKind.AUDIO||surfaceAvailable))playback.prepare();}
    /**
     * A callback counts only if it comes from the player held now and from an attempt the model
     * still accepts, so events from released or replaced players are ignored.
     */
    private boolean current(MediaPlayer source,long attempt){return player==source&&playback.accepts(attempt);}
    private void openPlayer(long attempt,AudioAttributes attributes){
        // The new player is stored before any listener can fire, and appliedSpeed is reset because
        // a fresh player runs at 1×.
        MediaPlayer target=new MediaPlayer();player=target;appliedSpeed=1f;target.setAudioAttributes(attributes);target.setScreenOnWhilePlaying(true);
        target.setOnPreparedListener(owner->{
            // On prepare, attaches the surface if it already exists, records the video size, reads
            // the tracks, applies intro volume and looping, applies the saved audio track again
            // and reports a duration no lower than 0. Any exception fails the attempt without
            // retry.
            if(!current(owner,attempt))return;try{if(kind==ContentKind.VIDEO&&surfaceAvailable)owner.setDisplay(video.getHolder());width=owner.getVideoWidth();height=owner.getVideoHeight();fit();readTracks(owner);
            if(intro){owner.setVolume(sound?1:0,sound?1:0);owner.setLooping(loop);}restoreAudio(owner);playback.prepared(attempt,Math.max(0,owner.getDuration()));}catch(RuntimeException ignored){if(current(owner,attempt))playback.failure(attempt,false);}});
        target.setOnVideoSizeChangedListener((owner,videoWidth,videoHeight)->{if(current(owner,attempt)){width=videoWidth;height=videoHeight;fit();}});
        target.setOnCompletionListener(owner->{if(current(owner,attempt))playback.completed(attempt);});
        // Retry is allowed only outside intro, and only when the media server died or a network
        // source hit an IO or timeout error. Returning true marks the error as handled, so the
        // player does not also call its completion listener.
        target.setOnErrorListener((owner,what,extra)->{if(current(owner,attempt)){lastError=what;lastExtra=extra;boolean network=networkSource(),retry=!intro&&(what==MediaPlayer.MEDIA_ERROR_SERVER_DIED||(network&&(extra==MediaPlayer.MEDIA_ERROR_IO||extra==MediaPlayer.MEDIA_ERROR_TIMED_OUT)));playback.failure(attempt,retry);}return true;});
        // A null timed text hides the subtitle bar.
        target.setOnTimedTextListener((owner,text)->{if(current(owner,attempt)){subtitles.setText(text==null?"":text.getText());subtitles.setVisibility(text==null?GONE:VISIBLE);}});
        // Buffering start and end go to the model; returning false leaves every info event
        // otherwise unhandled.
        target.setOnInfoListener((owner,what,extra)->{if(!current(owner,attempt))return false;if(what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)firstFrame.run();if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START)playback.buffering(attempt,true);if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END)playback.buffering(attempt,false);return false;});
        // Reports the position the seek actually reached, which can differ from the target.
        target.setOnSeekCompleteListener(owner->{if(current(owner,attempt))try{playback.sought(attempt,owner.getCurrentPosition());}catch(RuntimeException ignored){playback.failure(attempt,false);}});
        // When setup fails, an IO error records MEDIA_ERROR_IO for errorText. Only IO errors on
        // network sources outside intro are retried. SSLException is itself an IOException, so it
        // has to be excluded by name.
        try{if(kind==ContentKind.VIDEO&&surfaceAvailable)target.setDisplay(video.getHolder());target.setDataSource(activity,source,headers);target.prepareAsync();}catch(Exception failure){
            if(!current(target,attempt))return;lastExtra=failure instanceof IOException?MediaPlayer.MEDIA_ERROR_IO:0;
            playback.failure(attempt,!intro&&networkSource()&&failure instanceof IOException&&!(failure instanceof SSLException));
        }}
    /**
     * Only http and https count as network sources, and only these get retries for IO and timeout
     * errors.
     */
    private boolean networkSource(){return "https".equalsIgnoreCase(source.getScheme())||"http".equalsIgnoreCase(source.getScheme());}
    /**
     * Clears player before releasing it, so callbacks from the old player fail current(); errors
     * from release are ignored. An open track dialog bound to the old player is closed first.
     */
    private void releasePlayer(){if(trackDialog!=null){trackDialog.dismiss();trackDialog=null;}MediaPlayer old=player;player=null;if(old!=null)try{old.release();}catch(RuntimeException ignored){}audio.abandonAudioFocusRequest(focus);subtitles.setText("");subtitles.setVisibility(GONE);}
    /**
     * A surface that comes back while a prepared player exists is attached to it again;
     * preparation is asked for in either case, and the model decides whether it acts.
     */
    @Override public void surfaceCreated(SurfaceHolder holder){surfaceAvailable=true;if(!closed&&kind==ContentKind.VIDEO){if(player!=null&&playback.ready())try{player.setDisplay(holder);}catch(RuntimeException ignored){playback.failure(playback.attempt,false);}prepare();}}
    @Override public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){}
    /**
     * Losing the surface is passed to the model, because video cannot be shown without it.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder){surfaceAvailable=false;if(!closed&&kind==ContentKind.VIDEO)playback.surfaceLost();}
    /**
     * Scales the video to fit inside the stage, or in cover mode to fill it, keeping the aspect
     * ratio and centring it. Example: for a 1080×1920 stage and a 1920×1080 video, fit takes
     * min(0.5625, 1.78) and gives 1080×607, while cover takes 1.78 and gives 3413×1920, which the
     * stage crops. The params are replaced only when the size changes, because fit runs from the
     * stage's own layout listener.
     */
    void fit(){if(width<=0||height<=0||stage.getWidth()<=0||stage.getHeight()<=0)return;float scale=cover?Math.max(stage.getWidth()/(float)width,stage.getHeight()/(float)height):Math.min(stage.getWidth()/(float)width,stage.getHeight()/(float)height);int pixelWidth=Math.max(1,(int)(width*scale)),pixelHeight=Math.max(1,(int)(height*scale));if(video.getLayoutParams().width!=pixelWidth||video.getLayoutParams().height!=pixelHeight)video.setLayoutParams(new FrameLayout.LayoutParams(pixelWidth,pixelHeight,Gravity.CENTER));}
    /**
     * Looks at no more than 128 tracks and keeps no more than 64 audio choices, each with its
     * index, language, mime, channel count and sample rate for later matching. The audio button
     * appears only with two or more audio tracks and the subtitle button with at least one
     * timed-text track; neither appears in intro.
     */
    private void readTracks(MediaPlayer owner){try{tracks=owner.getTrackInfo();}catch(RuntimeException ignored){tracks=null;}if(tracks==null)tracks=new MediaPlayer.TrackInfo[0];List<MediaPlaybackPreferences.Track> choices=new ArrayList<>();int subtitleCount=0;final int maximumTracks=128,maximumAudio=64;for(int i=0;i<tracks.length&&i<maximumTracks;i++){MediaPlayer.TrackInfo track=tracks[i];if(track.getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO&&choices.size()<maximumAudio){MediaFormat format=null;try{format=track.getFormat();}catch(RuntimeException ignored){}choices.add(new MediaPlaybackPreferences.Track(i,track.getLanguage(),formatString(format,"mime"),formatInt(format,"channel-count"),formatInt(format,"sample-rate")));}if(track.getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)subtitleCount++;}audioChoices=choices.toArray(new MediaPlaybackPreferences.Track[0]);audioTracks.setVisibility(intro||choices.size()<=1?GONE:VISIBLE);subtitleTracks.setVisibility(intro||subtitleCount<=0?GONE:VISIBLE);}
    /**
     * A missing format, a missing key or a read error gives an empty string.
     */
    private static String formatString(MediaFormat format,String key){String value="";if(format!=null)try{if(format.containsKey(key))value=format.getString(key);}catch(RuntimeException ignored){}return value;}
    /**
     * A missing format, a missing key or a read error gives 0.
     */
    private static int formatInt(MediaFormat format,String key){int value=0;if(format!=null)try{if(format.containsKey(key))value=format.getInteger(key);}catch(RuntimeException ignored){}return value;}
    /**
     * Maps the saved audio preference to an index in the current choices; if it misses or
     * selection fails, a notice is shown and the player keeps its default track.
     */
    private void restoreAudio(MediaPlayer owner){if(preferences.audio==null)return;int selected=preferences.audio.resolve(audioChoices);if(selected<0){notice=text("Сохранённая звуковая дорожка недоступна в этом варианте видео");return;}try{owner.selectTrack(selected);}catch(RuntimeException failure){notice=text("Не удалось выбрать звуковую дорожку");}}
    /**
     * The dialog is bound to the player and attempt that were open when it was shown; a choice
     * made after they change only closes it. Subtitles get a leading entry with value -1 that
     * deselects the track selected before. Track numbers count only tracks of the requested type,
     * and a missing or "und" language gets a generic label.
     */
    void chooseTrack(int type){if(closed||!prepared||player==null)return;MediaPlayer source=player;long attempt=playback.attempt;List<Integer> values=new ArrayList<>();List<String> labels=new ArrayList<>();int current=-1;try{current=source.getSelectedTrack(type);}catch(RuntimeException ignored){}if(type==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT){values.add(-1);labels.add(text("Отключены"));}int number=0;for(int i=0;i<tracks.length&&i<128;i++)if(tracks[i].getTrackType()==type){number++;String language=tracks[i].getLanguage();values.add(i);labels.add(text("Дорожка")+" "+number+" · "+(language==null||language.equals("und")?text("Язык не указан"):new Locale(language).getDisplayLanguage(activity.getResources().getConfiguration().getLocales().get(0))));}
            // When no track is selected, indexOf returns -1 and no item is checked. An audio
            // choice is stored in the preferences and saved at once; subtitle text is cleared so
            // that the old track's line does not stay on screen.
            int previous=current;trackDialog=new AlertDialog.Builder(activity).setTitle(text(type==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO?"Звуковая дорожка":"Субтитры")).setSingleChoiceItems(labels.toArray(new String[0]),values.indexOf(current),(dialog,index)->{if(!current(source,attempt)||!prepared){dialog.dismiss();return;}try{int target=values.get(index);if(target>=0)source.selectTrack(target);else if(previous>=0)source.deselectTrack(previous);if(type==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)preferences.audio=MediaPlaybackPreferences.AudioChoice.selected(audioChoices,target);notice="";subtitles.setText("");subtitles.setVisibility(GONE);persistCheckpoint();render();}catch(RuntimeException failure){notice=text("Не удалось выбрать звуковую дорожку");render();}dialog.dismiss();trackDialog=null;}).setNegativeButton(text("Отмена"),null).show();}
    /**
     * Speeds are matched by exact float equality; when the current speed is not in the list, item
     * 2 is checked.
     */
    void chooseSpeed(){if(closed||intro)return;String[] labels=new String[MediaPlaybackPreferences.SPEEDS.length];int selected=2;for(int i=0;i<labels.length;i++){labels[i]=rate(MediaPlaybackPreferences.SPEEDS[i]);if(MediaPlaybackPreferences.SPEEDS[i]==playback.speed)selected=i;}speedDialog=new AlertDialog.Builder(activity).setTitle(text("Скорость воспроизведения")).setSingleChoiceItems(labels,selected,(dialog,index)->{if(!closed){notice="";setSpeed(MediaPlaybackPreferences.SPEEDS[index]);}dialog.dismiss();speedDialog=null;}).setNegativeButton(text("Отмена"),null).show();}
    void setSpeed(float speed){playback.speed(speed);}
    /**
     * rate drops a trailing ".0", so 1.0 shows as 1× and 1.5 as 1.5×.
     */
    void retry(){notice="";playback.retry(true);}  private static String rate(float value){String result=Float.toString(value);return (result.endsWith(".0")?result.substring(0,result.length()-2):result)+"×";}

    /**
     * The message depends only on lastExtra, so an error with an unknown extra gets the general
     * text.
     */
    String errorText(){return text(lastExtra==MediaPlayer.MEDIA_ERROR_UNSUPPORTED?
                    "Устройство не поддерживает формат или кодек этого видео":
                    lastExtra==MediaPlayer.MEDIA_ERROR_MALFORMED?
                    "Видеофайл повреждён или имеет неверный формат":
                    lastExtra==MediaPlayer.MEDIA_ERROR_TIMED_OUT?
                    "Проигрыватель не ответил вовремя":
                    lastExtra==MediaPlayer.MEDIA_ERROR_IO?
                    "Не удалось прочитать видео":
                    "Не удалось воспроизвести видео. Выберите другой вариант или плеер источника.");}
    /**
     * Collects each video MIME type that any decoder supports, once each, sorted by the TreeSet.
     */
    static List<String> videoDecoderTypes(){Set<String> result=new TreeSet<>();for(MediaCodecInfo codec:new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()){if(codec.isEncoder())continue;for(String type:codec.getSupportedTypes())if(type.startsWith("video/"))result.add(type);}return new ArrayList<>(result);}
    /**
     * isPlaying reads the mirror, so it reflects the model only as of the last sync.
     */
    boolean isPlaying(){return playing&&!closed;} void toggle(){if(playback.wantPlay)pause();else play();}
    void play(){if(closed)return;playback.play();}
    /**
     * Focus is given up here as well, whatever the model does next.
     */
    void pause(){if(playback==null||closed)return;playback.pause();audio.abandonAudioFocusRequest(focus);}
    void seekTo(long target){playback.seek(target);}
    /**
     * Every path that renders or reports state calls this first.
     */
    private void syncState(){prepared=playback.ready();closed=playback.closed();playing=playback.playing();played=playback.played;complete=playback.complete;position=playback.position;duration=playback.duration;}
    /**
     * Each change is mirrored, saved and rendered before the host's changed hook; a FAILED phase
     * runs failed only once for each attempt.
     */
    private void playbackChanged(){syncState();persistCheckpoint();render();changed.run();if(playback.phase==MediaPlayback.Phase.FAILED&&reportedFailure!=playback.attempt){reportedFailure=playback.attempt;failed.run();}}
    /**
     * Saves only for the chapter the activity is showing and only for items with an id. The key
     * joins position, total, completion and visual preferences, and a write happens only when the
     * key changes, so repeated ticks at the same state write once. Errors are swallowed so saving
     * cannot break playback.
     */
    private void persistCheckpoint(){if(intro||activity.readerSurface!=this||activity.activeChapter!=item||item.optString("id").isEmpty())return;try{ReaderState state=snapshot();String key=state.progress.position+":"+state.progress.total+":"+state.progress.complete+":"+state.visual;if(!key.equals(lastCheckpoint)){activity.getPreferences(Context.MODE_PRIVATE).edit().putString("readerState:"+item.optString("id"),state.toJson().toString()).apply();lastCheckpoint=key;}}catch(RuntimeException ignored){}}
    /**
     * Progress uses long arithmetic, so position 30000 of 120000 gives 250. The session state is
     * ERROR on failure and STOPPED on completion, BUFFERING when play is wanted but the model is
     * still preparing, restoring, buffering or waiting to retry, and otherwise PLAYING or PAUSED;
     * the speed reported is 0 unless playing.
     */
    void render(){if(closed)return;clock.setText(time(position)+" / "+time(duration));if(!dragging)seek.setProgress(duration>0?(int)((position*1000L)/duration):0);seek.setEnabled(prepared);play.setEnabled(playback.active);play.setText(playback.wantPlay?"Ⅱ":"▶");play.setContentDescription(text(playback.wantPlay?"Пауза":"Воспроизвести"));speedButton.setText(text("Скорость воспроизведения")+" · "+rate(playback.speed));boolean retryVisible=playback.phase==MediaPlayback.Phase.RETRY_WAIT||playback.phase==MediaPlayback.Phase.FAILED;retryButton.setVisibility(!intro&&retryVisible?VISIBLE:GONE);retryButton.setEnabled(playback.active);String status;switch(playback.phase){case PREPARING:status=text("Подготовка видео…");if(!playback.wantPlay)status+=" · "+text("Пауза");break;case RESTORING:status=text("Восстановление позиции…");break;case BUFFERING:status=text("Загрузка видео…");break;case RETRY_WAIT:status=text("Соединение прервано. Повторяем подключение…");break;case FAILED:status=errorText();break;case COMPLETE:status=text("Просмотр завершён");break;case PAUSED:case READY:case IDLE:status=text("Пауза");break;default:status="";}message.setText(notice.isEmpty()?status:(status.isEmpty()?notice:status+"\n"+notice));int state=PlaybackState.STATE_NONE;if(playback.phase==MediaPlayback.Phase.FAILED)state=PlaybackState.STATE_ERROR;else if(playback.phase==MediaPlayback.Phase.COMPLETE)state=PlaybackState.STATE_STOPPED;else if(playback.wantPlay&&(retryVisible||playback.phase==MediaPlayback.Phase.PREPARING||playback.restoring()||playback.phase==MediaPlayback.Phase.BUFFERING))state=PlaybackState.STATE_BUFFERING;else if(playing)state=PlaybackState.STATE_PLAYING;else if(prepared)state=PlaybackState.STATE_PAUSED;session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_SEEK_TO|PlaybackState.ACTION_STOP).setState(state,position,state==PlaybackState.STATE_PLAYING?playback.speed:0f).build());}
    /**
     * Negative times show as 0:00; 65000 ms gives 1:05 and 3725000 ms gives 1:02:05.
     */
    static String time(long millis){long seconds=Math.max(0,millis)/1000;return seconds<3600?String.format(Locale.ROOT,"%d:%02d",seconds/60,seconds%60):String.format(Locale.ROOT,"%d:%02d:%02d",seconds/3600,(seconds/60)%60,seconds%60);} 
    /**
     * Hides the activity bars; when the reader chrome is visible, it handles fullscreen and the
     * bars stay hidden both ways. In fullscreen a swipe shows the system bars only for a moment.
     */
    void fullscreen(boolean value){fullscreen=value;activity.bar.setVisibility(value?GONE:VISIBLE);activity.topBar.setVisibility(value?GONE:VISIBLE);if(!intro&&activity.readerChrome!=null&&activity.readerChrome.visible()){activity.readerChrome.fullscreen(value);activity.bar.setVisibility(GONE);activity.topBar.setVisibility(GONE);}WindowInsetsController controller=activity.getWindow().getInsetsController();if(controller!=null)if(value){controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);controller.hide(WindowInsets.Type.systemBars());}else controller.show(WindowInsets.Type.systemBars());}
    @Override public ContentKind kind(){return kind;} @Override public View view(){return this;}
    /**
     * Built from the model's values rather than the mirrors; the unit chosen depends on kind.
     */
    @Override public ContentProgress progress(){return kind==ContentKind.AUDIO?ContentProgress.audio(item.optString("id"),playback.position,playback.duration,playback.complete):ContentProgress.video(item.optString("id"),playback.position,playback.duration,playback.complete);}
    /**
     * The current speed is copied into the preferences so it is saved with the visual state.
     */
    @Override public ReaderState snapshot(){playback.capture();syncState();preferences.speed=playback.speed;return new ReaderState(progress(),preferences.visual());}
    /**
     * A state for another item, kind or unit is ignored entirely; null resets the position to 0
     * and keeps the current preferences. fresh keeps the saved preferences and total but starts at
     * 0, not complete. A prepared player has the saved audio track applied again.
     */
    @Override public void restore(ReaderState value,boolean fresh){if(closed)return;boolean valid=value!=null&&value.belongsTo(item.optString("id"),kind)&&value.progress.unit==ContentProgress.Unit.MEDIA_TIME_MS;if(value!=null&&!valid)return;if(valid){preferences=MediaPlaybackPreferences.read(value.visual);playback.speed(preferences.speed);}playback.restore(valid&&!fresh?value.progress.position:0,valid?value.progress.total:0,valid&&!fresh&&value.progress.complete);if(prepared&&player!=null)restoreAudio(player);}
    /**
     * Hooks installed after preparation get ready at once instead of waiting for an event that has
     * already passed.
     */
    @Override public void callbacks(Runnable isReady,Runnable progressChanged,Runnable completed){ready=isReady;changed=progressChanged;next=completed;if(everPrepared&&!closed)ready.run();}
    /**
     * Moves 10 s forward or back from the model's position.
     */
    @Override public void moveViewport(int direction){seekTo(playback.position+(direction>0?10000:-10000));}
    @Override public void stopMotion(){pause();}
    @Override public void resourcesActive(boolean active){playback.active(active);}
    @Override public boolean isRestoring(){return playback.restoring();}
    @Override public boolean atEnd(){return playback.complete;}
    @Override public boolean isClosed(){return playback.closed();}
    @Override public boolean isReady(){return playback.ready();}
    /**
     * Does nothing once closed. It drops every pending handler task, including the tick, and
     * leaves fullscreen before it releases the receiver, the focus and the session.
     */
    @Override public void destroy(){if(closed)return;playback.close();if(fullscreen)fullscreen(false);handler.removeCallbacksAndMessages(null);if(speedDialog!=null){speedDialog.dismiss();speedDialog=null;}activity.unregisterReceiver(noisy);audio.abandonAudioFocusRequest(focus);session.release();}
}
