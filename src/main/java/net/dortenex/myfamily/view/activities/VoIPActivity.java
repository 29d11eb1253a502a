/*
 * Runs a one-to-one SIP call screen with the user whose id arrives in the "UserID" intent extra.
 * onStart initializes and registers the SipClient singleton with this activity as listener and
 * builds a video window that hands render and preview surfaces to the core; onStop releases the
 * window and destroys the client. Pressing the call button starts a 60-second timeout and runs
 * VoIPTask, and a "myfamily_voip_complete" broadcast, handled only between onResume and onPause,
 * either places the call or reports an error. Each SipClient callback posts its UI update through
 * runOnUiThread, and a countdown limits an answered call to 600 seconds for premium users and 30
 * otherwise.
 */
package net.dortenex.myfamily.view.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.SipClient;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.VoIPRegisterCheckTask;
import net.dortenex.myfamily.model.tasks.VoIPTask;
import net.dortenex.myfamily.theme.ThemeManager;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class VoIPActivity extends BaseActivity implements  SipClient.SipClientListener {

    TextView counterText;
    TextView connectStatusText;

    SurfaceView remoteVideoView;
    SurfaceView localVideoView;


    RelativeLayout speakerContainer;
    ImageView speakerButton;
    LinearLayout callButton;
    ImageView cameraButton;
    TextView helpText;
    TextView callButtonLabel;
    RelativeLayout connectionStatusView;

    /**
     * Looked up in onCreate. When no user matches, onCreate returns before any view is bound or
     * any click listener is set.
     */
    private AbstractUser remoteUser;

    /**
     * Created in onStart only when the SIP core exists, and released and nulled in onStop;
     * onResume and onPause lock on it while attaching or detaching it from the core.
     */
    private AndroidVideoWindowImpl videoWindow;


    /**
     * Selects the branch in toggleCall; toggleCall's hang-up branch, onCallError and onCallEnded
     * clear it.
     */
    boolean callInProgress   = false;
    boolean micEnabled       = true;
    boolean videoEnabled     = false;
    /**
     * Reset to getCallDuration() whenever a call is hung up, fails or ends; callTimer does not
     * read it.
     */
    int callDurationSeconds = 30;// {30s for not premium}, {600s for premium mode}
    /**
     * Found in applyThemeColors, which onStart runs; toggleCall and the call callbacks recolor it,
     * so they rely on that lookup having succeeded.
     */
    GradientDrawable buttonShape;

    /**
     * A broadcast with no "error" extra counts as success: the timeout is cancelled and the call
     * is placed to the remote user's public id. Any error string goes to onCallError instead.
     */
    private BroadcastReceiver completionReceiver    = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String errorMessage = intent.getStringExtra("error");
            intent.getLongExtra("pid", 0);
            // Posted to the UI thread because the success path cancels a timer and starts a SIP
            // call, and the failure path changes views.
            VoIPActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (errorMessage == null) {
                            if(timeoutTimer!=null) timeoutTimer.cancel(); //cancel waitTimer
                            SipClient.getInstance().makeCall(remoteUser.getPublicId());
                            
                        } else {
                            onCallError();
                        }
                    }catch (Exception e){ e.printStackTrace();}
                }
            });
        }
    };
    /**
     * The length is fixed when the activity object is built, because this field initializer calls
     * getCallDuration() then. For a non-premium user that is 30,000 ms with a tick every 1,000 ms,
     * so a tick with 29,400 ms left shows "29". When it finishes, toggleCall runs with
     * callInProgress still true and hangs up.
     */
    CountDownTimer callTimer = new CountDownTimer(getCallDuration() * 1000, 1000) {
        public void onTick(long millisUntilFinished) {
            counterText.setText( String.valueOf(millisUntilFinished / 1000) );
        }
        public void onFinish() {
            toggleCall();
        }
    };

    //wait for 60 seconds before end call
    CountDownTimer timeoutTimer = new CountDownTimer(60*1000, 10*1000) {
        // Ticks every 10 seconds, but only the finish matters.
        public void onTick(long millisUntilFinished) {
            //nothing to do wait for callBack
        }
        // Reached only if nothing cancels the timer within 60 seconds of toggleCall starting it: a
        // successful completion broadcast, a hang-up, an error or an end of call.
        public void onFinish() {
            onCallError();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep the screen on during the call
        setContentView(R.layout.activity_voip);
        // Defaults to 0 when the extra is missing.
        long uId                      = getIntent().getLongExtra("UserID", 0 );
        remoteUser            = Model.getInstance().GetUserById(uId);
        if (remoteUser==null) return;

        setupNavigationView();

        connectStatusText   = (TextView) findViewById(R.id.txt_call_connect);
        counterText         = (TextView) findViewById(R.id.modal_call_counter);
        callButton          = (LinearLayout) findViewById(R.id.btn_call);
        callButtonLabel     = (TextView) findViewById(R.id.modal_call_lbl_btn_call);
        cameraButton        = (ImageView) findViewById(R.id.btn_camera);
        speakerButton       = (ImageView) findViewById(R.id.btn_speeker);
        speakerContainer    = (RelativeLayout) findViewById(R.id.div_speeker);
        helpText            = (TextView) findViewById(R.id.call_txt_help);
        connectionStatusView= (RelativeLayout) findViewById(R.id.connection_status);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCall();
            }
        });
        // Stays hidden until onRegistrationOk reveals it.
        callButton.setVisibility(View.GONE);

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Non-premium users only get a dimmed button and a toast; micEnabled and the
                    // SIP mute state are left unchanged.
                    if(Model.getInstance().master.is_premium()) {
                        speakerButton.setAlpha(1f);
                        toggleMicrophone();
                    }else {
                        speakerButton.setAlpha(0.3f);
                        showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                    }
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Model.getInstance().master.is_premium()) {
                    cameraButton.setAlpha(1f);
                    toggleVideo();
                }else {
                    cameraButton.setAlpha(0.3f);
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                }
            }
        });

        // Every call starts audio-only, with the crossed-out camera icon.
        videoEnabled =  false;
        cameraButton.setImageResource(R.drawable.icon_video_call_no);
        if(!Model.getInstance().master.is_premium()){
            cameraButton.setAlpha(0.3f);speakerButton.setAlpha(0.3f);
        }
        // Both texts stay hidden until toggleCall or a call callback shows them.
        this.counterText.setVisibility(View.GONE);
        this.connectStatusText.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.msg("VoIPActivity", "onStart");

        setupToolbar();
        applyThemeColors();
        try {
            new VoIPRegisterCheckTask().execute();
            //and initialize linphone core
            SipClient.getInstance().initialize(this,this);
            // The initialize call above passes this activity as the listener, so the outcome of
            // this registration comes back through onRegistrationOk or onRegistrationFailed.
            SipClient.getInstance().register(0); //start register
            // Without a core no video window is built, and onResume and onPause then skip their
            // window handling.
            if (SipClient.getInstance().core != null) {
                remoteVideoView       = (SurfaceView) findViewById(R.id.videoSurfaceOpenGL);
                localVideoView       = (SurfaceView) findViewById(R.id.videoCaptureSurface);
                // Camera preview surfaces on older Android versions need the push-buffers type.
                localVideoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                // The render surface is given to the core with setVideoWindow and the capture
                // surface with setPreviewWindow, each once the surface reports ready; the
                // destroyed callbacks do nothing.
                videoWindow = new AndroidVideoWindowImpl(remoteVideoView, localVideoView, new org.linphone.mediastream.video.AndroidVideoWindowImpl.VideoWindowListener() {
                    @Override
                    public void onVideoRenderingSurfaceReady(org.linphone.mediastream.video.AndroidVideoWindowImpl vw, SurfaceView surface) {
                        remoteVideoView = surface;
                        SipClient.getInstance().core.setVideoWindow(vw);
                    }
                    @Override
                    public void onVideoRenderingSurfaceDestroyed(org.linphone.mediastream.video.AndroidVideoWindowImpl vw) {}
                    @Override
                    public void onVideoPreviewSurfaceReady(org.linphone.mediastream.video.AndroidVideoWindowImpl vw, SurfaceView surface) {
                        localVideoView = surface;
                        SipClient.getInstance().core.setPreviewWindow(localVideoView);
                    }
                    @Override
                    public void onVideoPreviewSurfaceDestroyed(org.linphone.mediastream.video.AndroidVideoWindowImpl vw) {}
                });
            }
        }catch (Exception e){ e.printStackTrace();}
    }
    @Override
    protected void onStop() {
        // The window is released before the client is destroyed, while the core it is attached to
        // still exists.
        if (videoWindow!=null){
            videoWindow.release();
            videoWindow = null;
        }
        SipClient.getInstance().destroy();
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // the timers would otherwise fire on the closed screen
        callTimer.cancel();
        timeoutTimer.cancel();
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so completion broadcasts are handled only while
        // the screen is in the foreground.
        registerReceiver(completionReceiver, new IntentFilter("myfamily_voip_complete"));
        try {
            // Reattaches the window that onPause detached.
            if (SipClient.getInstance().core != null && this.videoWindow!=null) {
                synchronized(videoWindow) {
                    SipClient.getInstance().core.setVideoWindow(videoWindow);
                }
            }
        }catch (Exception e){ e.printStackTrace(); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        // Detaches the window and hangs up, so leaving the foreground always ends any call in
        // progress.
        if (videoWindow!=null) {
            synchronized (videoWindow) {
                if (SipClient.getInstance().core != null) {
                    SipClient.getInstance().core.setVideoWindow(null);
                }
            }
        }
        if(SipClient.getInstance().core!=null)
            SipClient.getInstance().hangUp();
        super.onPause();
        // The receiver must be unregistered here; it is registered again on every onResume.
        unregisterReceiver(completionReceiver);
    }
    @Override
    public void onUpdateView() {
        super.onUpdateView();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(getString(R.string.action_voip));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    //Apply theme to components
    @Override
    public void applyThemeColors() {
        super.applyThemeColors();
        try {
            // The microphone starts enabled, so it gets the theme color, while video starts
            // disabled and gets grey.
            speakerButton.setColorFilter(ThemeManager.currentTheme.primaryColor);
            cameraButton.setColorFilter(0xFF888888);
            // Expects the button background's current drawable to be a LayerDrawable with a
            // btn_shape layer; any failure is caught and leaves buttonShape unset.
            buttonShape = (GradientDrawable) ((LayerDrawable) callButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
            buttonShape.setColor(ThemeManager.currentTheme.primaryColor);
        }catch (Exception e){e.printStackTrace();}
    }
    private int getCallDuration(){
        // Both values are in seconds: 600 for premium, 30 otherwise.
        return Model.getInstance().master.is_premium()? 600 : 30; // IN Seconds
    }
    /**
     * Either hangs up and restores the idle controls, or moves to the calling state and starts the
     * call set-up. When there is no core, the error dialog appears but the timeout has already
     * started, so onCallError still resets the controls 60 seconds later.
     */
    public void toggleCall(){
            if(callInProgress){ //hangup the call
                callInProgress = false;
                callButton.setAlpha(1f);
                buttonShape.setColor(ThemeManager.currentTheme.primaryColor);
                callButtonLabel.setText(getString(R.string.modal_call_lbl_btn_call));
                this.counterText.setVisibility(View.GONE);this.connectStatusText.setVisibility(View.GONE);
                SipClient.getInstance().hangUp();
                // Both timers are cancelled below, so a late tick or finish cannot act on a call
                // that is already over.
                this.callDurationSeconds = getCallDuration();
                this.callTimer.cancel();
                this.timeoutTimer.cancel();
            }else{
                this.callInProgress = true;
                callButtonLabel.setText(getString(R.string.modal_call_btn_call_inprocess));
                buttonShape.setColor(Color.RED);
                callButton.setAlpha(0.7f);
                           this.connectStatusText.setVisibility(View.VISIBLE);
                           this.connectStatusText.setTextColor(Color.DKGRAY);
                           this.connectStatusText.setText(getString(R.string.modal_call_lbl_status));
                           // Bounds the wait for the completion broadcast; a successful broadcast
                           // cancels it before the call is placed.
                           this.timeoutTimer.start();//Will raised error Callback in 60seconds
                if(SipClient.getInstance().core==null) {
                    Navigator.showDialog(this, getString(R.string.error_arch), getString(R.string.ok),  getString(R.string.error), null);
                }else new VoIPTask(this, remoteUser).execute();
            }
    }
    public void toggleMicrophone(){
        try{
            // Each press flips micEnabled and swaps the icon and tint to match.
            if(micEnabled){
                micEnabled = false;
                speakerButton.setImageResource(R.drawable.icon_no_micro);
                speakerButton.setColorFilter(0xFF888888);
            }else{
                micEnabled = true;
                speakerButton.setImageResource(R.drawable.icon_micro);
                speakerButton.setColorFilter(ThemeManager.currentTheme.primaryColor);
            }
            // Mutes when the microphone has just been disabled and unmutes when it has just been
            // enabled.
            SipClient.getInstance().setMicMuted(!micEnabled);//mute mic for linphone core
        }catch (Exception e){e.printStackTrace();}
    }
    public void toggleVideo(){
        try {
            // Each press flips videoEnabled and tells the core to match; the remote view itself
            // only changes on the next answered or updating callback.
            if(videoEnabled){
                videoEnabled = false;
                cameraButton.setImageResource(R.drawable.icon_video_call_no );
                cameraButton.setColorFilter(0xFF888888);
                SipClient.getInstance().setVideoEnabled(false); //disable video for linphone core
            }else{
                videoEnabled = true;
                cameraButton.setImageResource(R.drawable.icon_video_call );
                cameraButton.setColorFilter(ThemeManager.currentTheme.primaryColor);
                SipClient.getInstance().setVideoEnabled(true);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    //Call was answered: start the counter and show the remote video
    @Override
    public void onCallAnswered() {
        VoIPActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The countdown starts only on answer, so ringing time does not count against the
                // call length.
                callTimer.start();
                counterText.setVisibility(View.VISIBLE);
                connectStatusText.setVisibility(View.GONE);
                // The remote view is shown only when video was already enabled.
                if(videoEnabled) remoteVideoView.setVisibility(View.VISIBLE ); //show remote side video Stream
            }
        });
    }
    //Call error: reset the call controls
    @Override
    public void onCallError() {
        // Same reset as onCallEnded, except that the status text stays visible in red with an
        // error message.
        VoIPActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callInProgress = false;
                    counterText.setVisibility(View.GONE);
                    connectStatusText.setVisibility(View.VISIBLE);
                    connectStatusText.setTextColor(Color.RED);
                    connectStatusText.setText(getString(R.string.modal_call_error_msg_r));
                    // Both timers are stopped whichever one, if any, is running.
                    if (callTimer!=null)
                        callTimer.cancel();
                    if (timeoutTimer!=null)
                        timeoutTimer.cancel();
                    callButton.setAlpha(1f);
                    buttonShape.setColor(ThemeManager.currentTheme.primaryColor);
                    callButtonLabel.setText(getString(R.string.modal_call_lbl_btn_call));
                    // Hangs up on the client even after a failure, so the SIP side is left with no
                    // call.
                    SipClient.getInstance().hangUp();
                    callDurationSeconds = getCallDuration();
                    remoteVideoView.setVisibility(View.GONE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onCallEnded() {
        // Clears all call UI, including the status text, and hangs up on the client.
        VoIPActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callInProgress = false;
                    counterText.setVisibility(View.GONE);
                    connectStatusText.setVisibility(View.GONE);
                    if (callTimer != null)
                        callTimer.cancel();
                    if (timeoutTimer != null)
                        timeoutTimer.cancel();
                    callButton.setAlpha(1f);
                    buttonShape.setColor(ThemeManager.currentTheme.primaryColor);
                    callButtonLabel.setText(getString(R.string.modal_call_lbl_btn_call));
                    SipClient.getInstance().hangUp();
                    callDurationSeconds = getCallDuration();
                    remoteVideoView.setVisibility(View.GONE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onCallUpdating() {
        // Keeps the remote view in line with the local videoEnabled flag whenever the call is
        // renegotiated.
        VoIPActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(videoEnabled) remoteVideoView.setVisibility(View.VISIBLE );
                    else remoteVideoView.setVisibility(View.GONE );
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    //SiP Client events
    //Registration status
    @Override
    public void onRegistrationOk() {
        // Calls become possible only now: the call button appears and the status bar turns green.
        VoIPActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callButton.setVisibility(View.VISIBLE);
                    connectionStatusView.setBackgroundColor(Color.rgb(24,134,45));
                }catch (Exception e){ e.printStackTrace();}
            }
        });
    }
    @Override
    public void onRegistrationFailed() {
        // Hides the call button again and turns the status bar red, so no call can start without
        // registration.
        VoIPActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callButton.setVisibility(View.GONE);
                    connectionStatusView.setBackgroundColor(Color.RED);
                }catch (Exception e){ e.printStackTrace();}
            }
        });
    }
}
