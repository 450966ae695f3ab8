package com.telmevia.brochure.galapagos.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.folioview.ReaderHost;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.content.delegates.IPlayable.PlayState;
import com.telmevia.brochure.galapagos.content.overlays.AudioOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.AudioPlayable;
import com.telmevia.brochure.galapagos.content.overlays.CustomVideoView;
import com.telmevia.brochure.galapagos.content.overlays.VideoOverlayView;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;

/**
 * The sample article's audio overlay plays and pauses on taps with the media focus held by
 * MediaPlaybackManager, which passes the media buttons to it and pauses it when the output becomes
 * noisy (headphones unplugged); the video played inline takes the focus from it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackManagerTest {

	@Test
	public void mediaPlaysWithOneFocusAndAudioObeysMediaButtonsAndUnplug() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The article is copied into the app's files directory, and FolioActivity opens it from
		// the file uri in the "folio_dir" extra.
		File article = ReaderHost.copyArticle("RasterIssue/RasterOverlays", RuntimeEnvironment.getApplication().getFilesDir());
		for (String media : new String[] {"audio.mp3", "video.mp4"}) {
			// Each file gets a MediaInfo with a 10000 ms duration and a 0 ms preparation delay, so
			// the shadow players have media to prepare and play for these data sources.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(new File(article, media)).toString()),
					new ShadowMediaPlayer.MediaInfo(10000, 0));
		}
		Intent intent = new Intent(app, FolioActivity.class).putExtra("folio_dir", Uri.fromFile(article));
		final Activity reader = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
		// The audio overlay view appears only after the article loads, so the looper is pumped
		// until it is in the view tree.
		assertTrue(StandInHost.runUntil(() -> find(reader, AudioOverlayView.class) != null, 30000));
		// The navto uri moves the reader within the RasterOverlays article. A second of idle time
		// then lets the move finish before the taps.
		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class)
				.handleNavToUri(Uri.parse("navto://RasterOverlays#1"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);

		tap(reader, find(reader, AudioOverlayView.class));
		// The cast holds only if the tap made the audio overlay the focus holder.
		AudioPlayable audio = (AudioPlayable) manager.getFocusContent();
		assertEquals("audio", audio.getAudioOverlay().id);
		assertEquals(PlayState.PLAYING, audio.getPlayDelegate().getPlayState());
		tap(reader, find(reader, AudioOverlayView.class));
		assertEquals(PlayState.PAUSED, audio.getPlayDelegate().getPlayState());

		// PLAY_PAUSE turns the paused audio back to playing, which shows the manager passes the
		// button on to the focus holder.
		mediaButton(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(PlayState.PLAYING, audio.getPlayDelegate().getPlayState());
		// The broadcast is handled on the main looper, so it is idled before the assert.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayState.PAUSED, audio.getPlayDelegate().getPlayState());

		// The video plays inline once the screen gives its TextureView a surface, and takes the focus.
		mediaButton(app, KeyEvent.KEYCODE_MEDIA_PLAY);
		// The audio is playing again, so the video tap below has a playing focus holder to take
		// over from.
		assertEquals(PlayState.PLAYING, audio.getPlayDelegate().getPlayState());
		tap(reader, find(reader, VideoOverlayView.class));
		// The shadow never supplies a surface on its own, so the test calls the TextureView's
		// listener directly to let playback start.
		find(reader, TextureView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CustomVideoView.State.PLAYING, find(reader, CustomVideoView.class).getState());
		// Both asserts hold only if the video took the focus and the manager paused the audio, the
		// former holder.
		assertSame(find(reader, VideoOverlayView.class), manager.getFocusContent());
		assertEquals(PlayState.PAUSED, audio.getPlayDelegate().getPlayState());
	}

	/** A press of a headset button: the system sends its key-down and then its key-up. */
	private static void mediaButton(Application app, int keyCode) {
		// Each action is broadcast and then idled before the next, so the receiver sees the down
		// before the up.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A tap at the view's centre, fed to the reader as the screen delivers it. */
	private static void tap(Activity activity, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// This is the centre in screen coordinates: for example, a view at x 100 with width 200
		// gives x 200.
		float x = location[0] + view.getWidth() / 2f;
		float y = location[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, at the same point. The half second of idling after it
		// lets the tap's handling and any playback change run.
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Searches the tree breadth-first. views is both the queue and the list of visited views:
	 * children are appended while i moves forward, so the match nearest the root wins. The result
	 * is null when no view matches.
	 */
	private static <T> T find(Activity activity, Class<T> type) {
		List<View> views = new ArrayList<View>();
		views.add(activity.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			if (type.isInstance(views.get(i))) {
				return type.cast(views.get(i));
			}
			if (views.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) views.get(i);
				for (int j = 0; j < group.getChildCount(); j++) {
					views.add(group.getChildAt(j));
				}
			}
		}
		return null;
	}
}
