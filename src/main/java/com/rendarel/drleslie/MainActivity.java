/*
 * A fullscreen portrait activity that shows a figure which plays a video while idle and, on each
 * tap, reads out the next line of a text asset with text-to-speech. A tap (toro) starts a random
 * looping sound, takes the next line from getlinefromfile, and calls speak. When the utterance
 * starts, the progress listener builds a frame animation from the letters of TEXT
 * (runDEFAULTANIMATION) and types the text out through characterAdder. When it ends or fails,
 * runIDLEANIMATION brings the idle video back. The fields TEXT, ISLOAD and DURATION are shared by
 * these steps, and ISLOAD blocks new taps while speech is playing.
 */
package com.rendarel.drleslie;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends AppCompatActivity {
    /**
     * Mouth-shape frames, loaded once in onCreate and reused for every animation that
     * runDEFAULTANIMATION builds.
     */
    private static BitmapDrawable frameA;
    private static BitmapDrawable frameE;
    private static BitmapDrawable frameMpb;
    private static BitmapDrawable frameO;
    private static BitmapDrawable frameStart;
    private static BitmapDrawable frameU;
    /**
     * Rebuilt on every utterance start and stopped by runIDLEANIMATION and onPause.
     */
    public AnimationDrawable DEFAULTANIMATION;
    public int HDISPLAY;
    public ImageView IMAGE;
    /**
     * The line being spoken. It is cleared to "" when speech ends or fails, and speak refills it
     * from an asset when it is empty.
     */
    public String TEXT;
    public TextView TXTANSWER;
    public VideoView VIDEOIDLE;
    public int WDISPLAY;
    public int countchars;
    public Uri videoUri;
    public String sLocale;
    public String uriNewUser;
    public String utteranceId;
    public MediaPlayer wheel;
    /**
     * Width of the figure views: the display width capped at 1080 pixels.
     */
    public int ww;
    private TextToSpeech TTS;
    /**
     * Text being typed by characterAdder, and the index of the next prefix length it will show.
     */
    private CharSequence mText;
    SharedPreferences prefs;
    int result;
    private Locale locale;
    private AdView mAdView;
    private int mIndex;

    /**
     * Height-to-width ratio used to size IMAGE and VIDEOIDLE.
     */
    public final float ratio = 1.17F;
    /**
     * True when a tap may start a new line. onStart clears it, and the end, error and pause paths
     * set it back.
     */
    public boolean ISLOAD = true;
    public boolean SUPERUSER = false;
    /**
     * Per-frame duration in milliseconds. runDEFAULTANIMATION recomputes it from the text length,
     * and the typing delay is derived from it.
     */
    public int DURATION = 95;
    /**
     * Zero-based index of the asset line shown by the last getlinefromfile call.
     */
    public int NUMBERLINE = 1;

    SharedPreferences.Editor editor;
    String MY_PREFS_NAME = "doctorsettings";
    /**
     * True only on the first launch, when the "newuser" key was not yet stored. It stays true
     * until the activity is recreated.
     */
    public boolean NEWUSER = false;

    // Delay between typed characters, in milliseconds.
    private long mDelay = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }

        // Portrait is requested in code, so the sizing below uses the width as measured at this
        // point.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        MobileAds.initialize(this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

        mAdView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        frameA = (BitmapDrawable) getResources().getDrawable(R.drawable.a);
        frameE = (BitmapDrawable) getResources().getDrawable(R.drawable.e);
        frameO = (BitmapDrawable) getResources().getDrawable(R.drawable.o);
        frameU = (BitmapDrawable) getResources().getDrawable(R.drawable.u);
        frameMpb = (BitmapDrawable) getResources().getDrawable(R.drawable.mpb);
        frameStart = (BitmapDrawable) getResources().getDrawable(R.drawable.start);

        // "newuser" is written with apply on first launch, so on later launches NEWUSER stays
        // false and the returning-user branch runs.
        prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        if (prefs.contains("superuser")) {
            SUPERUSER = prefs.getBoolean("superuser", false);
        }

        if (!prefs.contains("newuser")) {
            NEWUSER = true;
            editor = prefs.edit();
            editor.putInt("newuser", 1);
            editor.apply();
        }

        sLocale = Locale.getDefault().getDisplayLanguage();
        utteranceId = "doctorlesli";

        TXTANSWER = findViewById(R.id.txtanswer);
        TXTANSWER.setTextColor(Color.parseColor("#FED482"));
        Typeface myFont = Typeface.createFromAsset(this.getAssets(), "fonts/ttf.ttf");
        TXTANSWER.setTypeface(myFont);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.WDISPLAY = displayMetrics.widthPixels;
        this.HDISPLAY = displayMetrics.heightPixels;
        // The doctor takes the display width, and the cap below limits it to 1080.
        this.ww = this.WDISPLAY;

        if (this.ww > 1080) {
            this.ww = 1080;
        }

        // For example, a 1440 px wide display gives ww 1080 and hh round(1263.6) = 1264, while a
        // 720 px display gives hh round(842.4) = 842.
        int hh = Math.round(this.ww * this.ratio);
        this.IMAGE = findViewById(R.id.imageView);
        this.IMAGE.getLayoutParams().width = this.ww;
        this.IMAGE.getLayoutParams().height = hh;

        this.VIDEOIDLE = findViewById(R.id.videoView);
        this.VIDEOIDLE.getLayoutParams().width = this.ww;
        this.VIDEOIDLE.getLayoutParams().height = hh;

        // On first launch a locale-dependent video is played and no greeting is typed. Otherwise
        // the app_start text is typed over the looping idle video.
        if (NEWUSER) {
                if (this.sLocale.equalsIgnoreCase("русский"))
                    this.uriNewUser = "android.resource://com.rendarel.drleslie/2131492867";
                else {
                    this.uriNewUser = "android.resource://com.rendarel.drleslie/2131492866";
                }

                if (this.VIDEOIDLE != null) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.videoUri = Uri.parse(MainActivity.this.uriNewUser);

                            MainActivity.this.VIDEOIDLE.setVideoURI(MainActivity.this.videoUri);

                            MainActivity.this.VIDEOIDLE.bringToFront();
                            MainActivity.this.TXTANSWER.bringToFront();

                            MainActivity.this.VIDEOIDLE.start();
                            MainActivity.this.VIDEOIDLE.requestFocus();
                        }
                    });
                }

        } else {
            String appstart = getString(R.string.app_start);
            // DURATION is still its initial 95 here, so each character waits 95 / 2 - 4 = 43 ms.
            setCharacterDelay(DURATION / 2 - 4);
            animateText(appstart);
            if (this.VIDEOIDLE != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity.this.videoUri = Uri.parse("android.resource://com.rendarel.drleslie/2131492865");
                        MainActivity.this.VIDEOIDLE.setVideoURI(MainActivity.this.videoUri);

                        MainActivity.this.VIDEOIDLE.bringToFront();
                        MainActivity.this.TXTANSWER.bringToFront();

                        MainActivity.this.VIDEOIDLE.start();
                        MainActivity.this.VIDEOIDLE.requestFocus();

                        // VideoView keeps this listener across later setVideoURI calls, so the
                        // idle video that runIDLEANIMATION reloads also loops, until onResume's
                        // new-user branch sets a non-looping listener.
                        MainActivity.this.VIDEOIDLE.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.setLooping(true);
                            }
                        });

                    }
                });
            }
        }

        // The engine binds asynchronously. Language, rate, pitch and the progress listener are set
        // only once onInit reports success, and every failure path resets TEXT and ISLOAD so taps
        // keep working.
        TTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    MainActivity.this.TTS.setSpeechRate(0.9F);
                    MainActivity.this.TTS.setPitch(0.8F);
                    setTTSListener();
                    // The check compares the display name of the default language, not a locale
                    // code, so only a device whose display name reads exactly that way gets
                    // Russian speech and Russian tips.
                    if (sLocale.equalsIgnoreCase("русский")) {
                        locale = new Locale("ru");
                        MainActivity.this.result = MainActivity.this.TTS.setLanguage(locale);
                        DURATION = 95;
                    } else {
                        MainActivity.this.result = MainActivity.this.TTS.setLanguage(Locale.US);
                        DURATION = 85;
                    }

                    if ((MainActivity.this.result == TextToSpeech.LANG_MISSING_DATA) || (MainActivity.this.result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.app_error_language), Toast.LENGTH_LONG).show();
                        TEXT = "";
                        runIDLEANIMATION();
                        ISLOAD = true;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.app_error_init), Toast.LENGTH_LONG).show();
                    TEXT = "";
                    runIDLEANIMATION();
                    ISLOAD = true;
                }
            }
        });

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }
        });
    }


    /**
     * QUEUE_FLUSH drops any utterance still queued. Passing utteranceId, through the bundle
     * argument or through the params map before Lollipop, is what makes the engine report progress
     * to the listener set in setTTSListener.
     */
    public void speak() {
        if (isEmptyString(this.TEXT)) {
            if (this.sLocale.equalsIgnoreCase("русский")) this.TEXT = getlinefromfile("sovety.txt");
            else this.TEXT = getlinefromfile("sovetyen.txt");
        }

        runOnUiThread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    MainActivity.this.TTS.speak(MainActivity.this.TEXT, TextToSpeech.QUEUE_FLUSH, null, MainActivity.this.utteranceId);
                else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, MainActivity.this.utteranceId);
                    MainActivity.this.TTS.speak(MainActivity.this.TEXT, TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        });
    }

    /**
     * Progress callbacks may arrive off the main thread, so each one posts its view and state
     * changes through runOnUiThread. The pre-Jelly Bean branch has no start callback, so there the
     * frame animation never runs and ISLOAD is never cleared.
     */
    private void setTTSListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int listenerResult = TTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skipping empty text also keeps runDEFAULTANIMATION from dividing by
                            // a character count of zero.
                            if (!isEmptyString(MainActivity.this.TEXT)) {
                                runDEFAULTANIMATION();
                                // ISLOAD false blocks toro until onDone, onError, onPause or a
                                // failure path sets it back to true.
                                MainActivity.this.ISLOAD = false;
                            }
                        }
                    });
                }

                @Override
                public void onDone(String utteranceId) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.TEXT = "";
                            runIDLEANIMATION();
                            MainActivity.this.ISLOAD = true;
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.app_error_uterance2), Toast.LENGTH_LONG).show();
                            TEXT = "";
                            runIDLEANIMATION();
                            ISLOAD = true;
                        }
                    });
                }
            });

            if (listenerResult != TextToSpeech.SUCCESS) {
                Toast.makeText(getApplicationContext(), getString(R.string.app_error_uterance), Toast.LENGTH_LONG).show();
                TEXT = "";
                runIDLEANIMATION();
                ISLOAD = true;
            }
        } else {
            TTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.TEXT = "";
                            runIDLEANIMATION();
                            MainActivity.this.ISLOAD = true;
                        }
                    });
                }
            });
        }
    }

    /**
     * Treats null, blank or whitespace-only text, and the literal word null with surrounding
     * spaces, as empty; for example, "  null " returns true.
     */
    public static boolean isEmptyString(String text) {
        return (text == null || text.trim().equals("null") || text.trim().length() <= 0 || text.isEmpty());
    }

    /**
     * Counts '\n' bytes in an asset, reading 1024 bytes at a time. An empty file gives 0, a file
     * with no newline gives 1, and a last line without a trailing newline is not counted, so
     * "a\nb" gives 1.
     */
    public int getcountLines(String filename) throws IOException {

        InputStream is = getAssets().open(filename);
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = bis.read(c);
            if (readChars == -1) {
                // bail out if nothing to read
                return 0;
            }

            // The first loop handles only completely filled buffers. From the first short read
            // onward, the second loop scans just readChars bytes, so stale bytes left in the
            // buffer are never counted.
            while (readChars == 1024) {
                for (int i = 0; i < 1024; ) {
                    if (c[i++] == '\n') {
                        ++count;
                    }
                }
                readChars = bis.read(c);

            }

            // count remaining characters
            while (readChars != -1) {
                System.out.println(readChars);
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
                readChars = bis.read(c);

            }

            return count == 0 ? 1 : count;
        } finally {
            bis.close();
        }
    }

    public String getlinefromfile(String name) {
        String tmp = "";


        prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        if (!prefs.contains("numline")) {
            editor = prefs.edit();
            editor.putInt("numline", 1);
            editor.apply();
            NUMBERLINE = 0;
        } else {
            // The stored value is the index to show now, and the next index is written back before
            // the file is read.
            NUMBERLINE = prefs.getInt("numline", 0);
            editor = prefs.edit();
            editor.putInt("numline", NUMBERLINE + 1);
            editor.apply();
        }

        BufferedReader reader = null;
        try {
            InputStream is = getAssets().open(name);
            reader = new BufferedReader(new InputStreamReader(is));

            // For a file with 5 newline-terminated lines the calls show indices 0 through 4. When
            // the index reaches 5 it wraps to 0 and stores 1, the index of the next call.
            int numberlinemax = getcountLines(name);
            // The wrap is checked only against exact equality with the newline count.
            if (NUMBERLINE == numberlinemax) {
                editor = prefs.edit();
                editor.putInt("numline", 1);
                editor.apply();
                NUMBERLINE = 0;
            }
            int n = 0;
            // Skips the earlier lines one readLine at a time. If the file ends first, readLine
            // returns null and tmp is null.
            while (n < NUMBERLINE) {
                reader.readLine();
                n++;
            }

            tmp = reader.readLine();

        } catch (IOException e) {
            // On a read failure the counter has already advanced and tmp stays "", so only the
            // prefix and number are returned.
            e.printStackTrace();
        } finally {
            if (reader != null) try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return getString(R.string.app_sovet) + " " + (NUMBERLINE + 1) + "\n\n     " + tmp;
    }

    /**
     * Builds a one-shot frame animation whose frame times are scaled to the text length. For 40
     * characters the total is (40 / 8 + 1) * 1000 = 6000 ms, DURATION becomes 6000 / 40 = 150 ms,
     * half-length frames last 75 ms and the typing delay is 75 - 4 = 71 ms. onStart calls it only
     * when TEXT is non-blank.
     */
    public void runDEFAULTANIMATION() {
        if (this.VIDEOIDLE.isPlaying()) {
            this.VIDEOIDLE.pause();
        }

        this.DEFAULTANIMATION = new AnimationDrawable();
        DEFAULTANIMATION.setOneShot(true);
        int totalDuration = this.TEXT.length() / 8 + 1;
        totalDuration = totalDuration * 1000;
        this.countchars = 0;
        for (int i = 0; i < this.TEXT.length(); i++) {
            this.countchars++;
        }

        // countchars equals TEXT.length(). Because of integer division, a text longer than its
        // total in milliseconds would give DURATION 0.
        DURATION = totalDuration / this.countchars;

        // Splitting on spaces drops the spaces themselves, so frames come only from the characters
        // inside words, lower-cased, with both Latin and Cyrillic letters mapped to the same
        // shapes.
        String[] words = this.TEXT.split(" ");
        for (String word : words) {
            char[] charArray = word.toLowerCase().toCharArray();
            for (char symb : charArray) {
                switch (symb) {
                    case 'a':
                    case 'i':
                    case '\u0430':
                    case '\u0438':
                        DEFAULTANIMATION.addFrame(this.frameA, DURATION);
                        break;
                    case 'e':
                    case '\u0435':
                        DEFAULTANIMATION.addFrame(this.frameE, DURATION);
                        break;
                    case 'o':
                    case '\u043e':
                        DEFAULTANIMATION.addFrame(this.frameO, DURATION);
                        break;
                    case 'u':
                        DEFAULTANIMATION.addFrame(this.frameU, DURATION);
                        break;
                    case 'w':
                    case 'q':
                    case '\u0443':
                        DEFAULTANIMATION.addFrame(this.frameStart, DURATION);
                        break;
                    case 'f':
                    case 'v':
                    case '\u0444':
                        DEFAULTANIMATION.addFrame(this.frameStart, DURATION);
                        break;
                    case 'l':
                    case '\u043b':
                        DEFAULTANIMATION.addFrame(this.frameStart, DURATION);
                        break;
                    case 'm':
                    case 'b':
                    case 'p':
                    case '\u043c':
                        DEFAULTANIMATION.addFrame(this.frameMpb, DURATION / 2);
                        break;
                    case 'n':
                    case 't':
                    case 'd':
                    case 'r':
                    case '\u043d':
                    case '\u0442':
                    case '\u0434':
                        DEFAULTANIMATION.addFrame(this.frameMpb, DURATION / 2);
                        break;
                    case ' ':
                    case '.':
                        DEFAULTANIMATION.addFrame(this.frameStart, DURATION);
                        break;
                    default:
                        DEFAULTANIMATION.addFrame(this.frameStart, DURATION / 2);
                        break;
                }
            }
        }
        // set animation drawable as background on the view
        this.IMAGE.setVisibility(View.VISIBLE);
        this.IMAGE.bringToFront();
        // The typewriter text is started with the newly computed DURATION, so typing speed tracks
        // the mouth frames.
        setCharacterDelay(DURATION / 2 - 4);
        animateText(TEXT);
        IMAGE.setBackgroundDrawable(this.DEFAULTANIMATION);
        this.DEFAULTANIMATION.setVisible(true, true);
        // The animation is started 100 ms later, after it has been set as IMAGE's background,
        // rather than in the same step.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                MainActivity.this.DEFAULTANIMATION.start();
            }
        }, 100L);
    }

    /**
     * Stops the talking animation and reloads the idle video from the start. It is used after
     * speech ends or fails, and from onResume for returning users.
     */
    public void runIDLEANIMATION() {
        if ((this.DEFAULTANIMATION != null) && (this.DEFAULTANIMATION.isRunning())) this.DEFAULTANIMATION.stop();
        if (this.VIDEOIDLE != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.videoUri = Uri.parse("android.resource://com.rendarel.drleslie/2131492865");
                    MainActivity.this.VIDEOIDLE.setVideoURI(MainActivity.this.videoUri);

                    MainActivity.this.VIDEOIDLE.bringToFront();
                    MainActivity.this.TXTANSWER.bringToFront();

                    MainActivity.this.VIDEOIDLE.start();
                    MainActivity.this.VIDEOIDLE.requestFocus();
                }
            });
        }
    }

    private void stopPlayer() {
        if (this.wheel != null) {
            this.wheel.release();
            this.wheel = null;
        }
    }

    /**
     * Tap handler set from the layout. Each accepted tap replaces the previous sound with one of
     * eight, chosen uniformly by nextInt(8), which indexes 0..7 into the eight-entry array. The
     * sound loops until the next tap, onPause or onDestroy releases it.
     */
    public void toro(View view) {
        if (!ISLOAD) return;

        stopPlayer();

        Random rand = new Random();
        int n = rand.nextInt(8);

        final int[] soundIds = {R.raw.magic, R.raw.wheel, R.raw.wheel22, R.raw.piano, R.raw.wheel33, R.raw.wheel44, R.raw.wheel55, R.raw.wheel66};
        // MediaPlayer.create returns null when the player cannot be created, so the sound is
        // skipped but the speech still goes ahead.
        this.wheel = MediaPlayer.create(this, soundIds[n]);

        if (this.wheel != null) {
            this.wheel.setLooping(true);
            this.wheel.start();
        }

        // TEXT is set here, so speak never falls back to its own file read on this path.
        if (this.sLocale.equalsIgnoreCase("русский")) this.TEXT = getlinefromfile("sovety.txt");
        else this.TEXT = getlinefromfile("sovetyen.txt");

        speak();
    }

    @Override
    protected void onPause() {
        // Stops the animation, speech, video and sound while the activity is hidden. ISLOAD is
        // reset because a stopped utterance reports no completion.
        if ((this.DEFAULTANIMATION != null) && (this.DEFAULTANIMATION.isRunning()))
            this.DEFAULTANIMATION.stop();

        // stop discards queued speech, and a stopped utterance gets no onDone, so taps are let in
        // again here. The engine stays bound until onDestroy calls shutdown.
        if (this.TTS != null) this.TTS.stop();
        this.ISLOAD = true;

        if (this.VIDEOIDLE != null) {
            this.VIDEOIDLE.pause();
        }

        // The player is released but the field is not cleared, so the next toro's stopPlayer acts
        // on this same object again.
        if (this.wheel != null) this.wheel.release();

        super.onPause();
    }

    /**
     * onResume also runs right after onCreate, so on launch the video is set a second time here.
     * New users get the locale-dependent video without looping, and others get the idle video.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (NEWUSER) {
            if (this.sLocale.equalsIgnoreCase("русский"))
                this.uriNewUser = "android.resource://com.rendarel.drleslie/2131492867";
            else {
                this.uriNewUser = "android.resource://com.rendarel.drleslie/2131492866";
            }

            this.videoUri = Uri.parse(this.uriNewUser);

            this.VIDEOIDLE.setVideoURI(this.videoUri);

            this.VIDEOIDLE.bringToFront();
            this.VIDEOIDLE.start();
            this.VIDEOIDLE.requestFocus();
            this.VIDEOIDLE.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                }
            });
        } else runIDLEANIMATION();
    }

    @Override
    public void onDestroy() {
        // shutdown releases the engine binding that onPause's stop leaves in place.
        if (this.TTS != null) {
            this.TTS.stop();
            this.TTS.shutdown();
        }

        if (this.VIDEOIDLE != null) {
            this.VIDEOIDLE.stopPlayback();
            this.VIDEOIDLE.suspend();
        }

        if (this.wheel != null)
            this.wheel.release();

        super.onDestroy();
    }

    private final Handler mHandler = new Handler();
    /**
     * Each tick shows one more character, starting from the empty prefix. For "Hi" the ticks show
     * "", "H" and "Hi", and after the third tick mIndex is 3, which exceeds the length, so nothing
     * more is posted.
     */
    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {

            TXTANSWER.setText(mText.subSequence(0, mIndex++));
            TXTANSWER.setVisibility(View.VISIBLE);
            if (mIndex <= mText.length()) {
                mHandler.postDelayed(characterAdder, mDelay);
            }
        }
    };

    /**
     * Removing pending ticks first makes a new text restart the typing rather than run alongside
     * the old one. The first tick waits one mDelay, so setCharacterDelay must be called before
     * this to affect it.
     */
    public void animateText(CharSequence text) {
        mText = text;
        mIndex = 0;

        TXTANSWER.setText("");
        TXTANSWER.bringToFront();
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }
}
