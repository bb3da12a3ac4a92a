/*
 * Robolectric tests drive MainActivity through its lifecycle and check what it shows, says and
 * stores: the video clip URI and state, the text typed into the answer view, the words passed to
 * the speech engine, toasts and the "doctorsettings" preferences. Each test first calls launch,
 * which sets the shared controller and activity fields that every helper reads. It then calls
 * initSpeech on the engine the activity created, taps the layout root, and advances the main
 * looper. The success path needs a language added to ShadowTextToSpeech before initSpeech reports
 * SUCCESS.
 */
package com.rendarel.drleslie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of the android.resource URIs the activity gives its VideoView; each clip URI in the
     * tests is this prefix plus a number.
     */
    private static final String CLIP = "android.resource://com.rendarel.drleslie/";
    /**
     * The clip the tests expect at rest: after the first tap, after an utterance ends and after
     * every speech error.
     */
    private static final String IDLE = CLIP + "2131492865";

    /**
     * Kept so tests can drive pause, resume, stop and destroy after launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void knowTheSounds() {
        // Longer than any test idles, so that a looping sound does not spin the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Launches MainActivity as Android does; a later launch finds "newuser" already written. */
    private void launch(boolean later) {
        // The value must be in place before setup so that the activity's creation already sees a
        // returning user.
        if (later) {
            // Mode 0 is Context.MODE_PRIVATE, and commit writes synchronously, so the value is
            // stored before the build.
            RuntimeEnvironment.getApplication().getSharedPreferences("doctorsettings", 0).edit().putInt("newuser", 1).commit();
        }
        // setup runs create, start, postCreate, resume and visible in order, so the clip has
        // already started when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Plays the speech engine's part: it reports how its start went. */
    private ShadowTextToSpeech initSpeech(int status) {
        // The most recently created engine is the activity's own, so repeated calls in one test
        // reach the same instance.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Calls the activity's listener directly; the shadow never reports on its own.
        tts.getOnInitListener().onInit(status);
        return tts;
    }

    /** Taps the doctor: a click on the layout's root, which names toro. */
    private void tap() {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    /** Runs the main looper's tasks, the sound's among them, up to the engine's onStart. */
    private void untilSpeaking() {
        // Stops as soon as ISLOAD turns false, or after five tasks; callers then assert ISLOAD
        // false, so a run that never starts speaking fails there.
        for (int i = 0; i < 5 && activity.ISLOAD; i++) {
            shadowMainLooper().runOneTask();
        }
    }

    private String typed() {
        return ((TextView) activity.findViewById(R.id.txtanswer)).getText().toString();
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) activity.findViewById(R.id.videoView));
    }

    private List<String> tips(String asset) throws IOException {
        // One tip per line, so line n-1 is tip n.
        return new BufferedReader(new InputStreamReader(activity.getAssets().open(asset))).lines().collect(Collectors.toList());
    }

    @Test
    public void firstLaunchShowsTheIntroOnEveryResume() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        launch(false);
        // The first launch must record "newuser" so later launches skip the intro.
        assertTrue(activity.getSharedPreferences("doctorsettings", 0).contains("newuser"));
        assertEquals(CLIP + "2131492866", video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        // Speech must be ready before the tap, or the tap would not move the activity to the idle
        // clip.
        initSpeech(TextToSpeech.SUCCESS);
        tap();
        shadowMainLooper().idle();
        assertEquals(IDLE, video().getVideoURIString());

        // The intro clip is set again on resume because "newuser" is never read back as 1 in this
        // test.
        controller.pause().resume();
        assertEquals(CLIP + "2131492866", video().getVideoURIString());
        MediaPlayer player = new MediaPlayer();
        player.setLooping(true);
        // A looping player handed to the prepared listener comes back not looping, so the intro
        // plays once.
        video().getOnPreparedListener().onPrepared(player);
        assertFalse(player.isLooping());
    }

    @Test
    public void laterLaunchTypesTheGreetingOverTheLoopingIdleClip() {
        launch(true);
        assertEquals(IDLE, video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        // Ten seconds lets the greeting finish typing out.
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.app_start), typed());
        MediaPlayer player = new MediaPlayer();
        video().getOnPreparedListener().onPrepared(player);
        // The idle clip, unlike the intro, is set to loop.
        assertTrue(player.isLooping());
    }

    @Test
    public void tapsSpeakShowAndMouthTheNextTips() throws IOException {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        launch(true);
        ShadowTextToSpeech tts = initSpeech(TextToSpeech.SUCCESS);
        assertEquals(Locale.US, tts.getCurrentLanguage());
        assertNull(ShadowToast.getLatestToast());
        for (int n = 1; n <= 2; n++) {
            tap();
            assertTrue(activity.wheel.isPlaying());
            untilSpeaking();
            // For n = 1 the expected text is "Tip 1", a blank line, five spaces, then the first
            // line of sovetyen.txt.
            String tip = "Tip " + n + "\n\n     " + tips("sovetyen.txt").get(n - 1);
            assertEquals(tip, tts.getLastSpokenText());
            assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
            assertFalse(activity.ISLOAD);
            assertSame(activity.DEFAULTANIMATION, activity.IMAGE.getBackground());
            // One mouth frame per non-space character; for a line "Rest." the tip becomes
            // "Tip1\n\nRest." after spaces are removed, giving 11 frames.
            assertEquals(tip.replace(" ", "").length(), activity.DEFAULTANIMATION.getNumberOfFrames());
            shadowMainLooper().idleFor(Duration.ofMillis(200)); // onDone, and the mouth starts
            assertTrue(activity.DEFAULTANIMATION.isRunning());
            assertTrue(activity.ISLOAD);
            assertEquals(IDLE, video().getVideoURIString());
            // Fifteen seconds lets the whole tip finish typing.
            shadowMainLooper().idleFor(Duration.ofSeconds(15));
            assertEquals(tip, typed());
        }
    }

    @Test
    public void tapWhileSpeakingChangesNothing() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        launch(true);
        ShadowTextToSpeech tts = initSpeech(TextToSpeech.SUCCESS);
        tap();
        MediaPlayer sound = activity.wheel;
        untilSpeaking();
        tap();
        // A second tap while speaking starts no new sound, speaks nothing more and leaves the
        // stored "numline" at 1.
        assertSame(sound, activity.wheel);
        assertEquals(1, tts.getSpokenTextList().size());
        assertEquals(1, activity.getSharedPreferences("doctorsettings", 0).getInt("numline", 0));
        shadowMainLooper().idle(); // the engine's onDone
        tap();
        assertEquals(2, tts.getSpokenTextList().size());
    }

    @Test
    public void tipsWrapToTheFirstAndGoOn() throws IOException {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        launch(true);
        ShadowTextToSpeech tts = initSpeech(TextToSpeech.SUCCESS);
        int last = tips("sovetyen.txt").size();
        List<String> expected = new ArrayList<>();
        // last + 2 taps; with last = 3 the headers are Tip 1, 2, 3, 1, 2, showing the wrap and the
        // count going on.
        for (int n = 0; n < last + 2; n++) {
            expected.add("Tip " + (n % last + 1));
            tap();
            shadowMainLooper().idle();
        }
        // Only the header line before the first newline is compared.
        assertEquals(expected, tts.getSpokenTextList().stream().map(s -> s.split("\n")[0]).collect(Collectors.toList()));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDeviceGetsTheRussianIntroSpeechAndTips() throws IOException {
        // With the "ru" qualifier the activity must pick Russian, so only that locale is made
        // available.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        launch(false);
        assertEquals(CLIP + "2131492867", video().getVideoURIString());
        ShadowTextToSpeech tts = initSpeech(TextToSpeech.SUCCESS);
        assertEquals(new Locale("ru"), tts.getCurrentLanguage());
        tap();
        shadowMainLooper().idle();
        // Russian tips carry the "Совет" header and come from sovety.txt.
        assertEquals("Совет 1\n\n     " + tips("sovety.txt").get(0), tts.getLastSpokenText());
    }

    @Test
    public void speechFailuresShowTheirMessageAndLeaveTapsAccepted() throws InterruptedException {
        launch(false);
        ShadowTextToSpeech tts = initSpeech(TextToSpeech.SUCCESS); // no language is available
        assertShownAndIdle(R.string.app_error_language);
        // The same engine now reports a failed start.
        initSpeech(TextToSpeech.ERROR);
        assertShownAndIdle(R.string.app_error_init);

        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        initSpeech(TextToSpeech.SUCCESS);
        tap();
        untilSpeaking();
        // Runs the error callback off the main thread, as the engine does.
        Thread engine = new Thread(() -> tts.getUtteranceProgressListener().onError("doctorlesli"));
        engine.start(); // the engine reports from its own thread
        // join makes sure the callback has returned before the looper is idled and the toast is
        // checked.
        engine.join();
        shadowMainLooper().idle();
        assertShownAndIdle(R.string.app_error_uterance2);
    }

    private void assertShownAndIdle(int message) {
        // Each failure shows its own string as the latest toast.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(IDLE, video().getVideoURIString());
        assertTrue(activity.ISLOAD);
        // After a failure, no text is left to type.
        assertEquals("", activity.TEXT);
    }

    @Test
    public void pauseAndDestroyStopTheMouthSpeechClipAndSound() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        launch(true);
        ShadowTextToSpeech tts = initSpeech(TextToSpeech.SUCCESS);
        tap();
        untilSpeaking();
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null); // a stopped utterance gets no onDone
        // Matches the 200 ms after which the tips test finds the mouth running, so pause has an
        // animation to stop.
        shadowMainLooper().idleFor(Duration.ofMillis(200));
        MediaPlayer sound = activity.wheel;
        controller.pause();
        assertFalse(activity.DEFAULTANIMATION.isRunning());
        assertTrue(tts.isStopped());
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        // END means the tap's sound was released on pause, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());

        controller.resume();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        tap();
        // After resume a tap speaks again, giving a second utterance.
        assertEquals(2, tts.getSpokenTextList().size());
        controller.pause().stop().destroy();
        // Destroy shuts the engine down and suspends the video.
        assertTrue(tts.isShutdown());
        assertEquals(ShadowVideoView.SUSPEND, video().getCurrentVideoState());
    }
}
