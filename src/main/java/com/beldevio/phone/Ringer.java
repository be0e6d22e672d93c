/*
 * Rings for an incoming call through one shared instance: it plays the default ringtone in a loop
 * and/or vibrates in a repeating pattern, chosen from the ringer mode and the vibrate-when-ringing
 * setting. The ringing flag blocks a second start() until stop() clears it. It also tells a
 * ringtone that finishes preparing late whether to start at all.
 */
package com.beldevio.phone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

/**
 * Native ringing of an incoming call: plays the device's ringtone
 * (USAGE_NOTIFICATION_RINGTONE) and vibrates according to the ringer mode.
 */
final class Ringer {
  private final Context app;
  private MediaPlayer player;
  private Vibrator vibrator;
  /**
   * True from start() until stop(), even in silent mode where nothing plays or vibrates.
   */
  private boolean ringing;

  // Vibrate one second, pause one second, repeated.
  private static final long[] PATTERN = {0, 1000, 1000};

  private static Ringer instance;

  static synchronized Ringer get(Context context) {
    // Holds the application context, so the shared instance never keeps the caller's own context
    // alive.
    if (instance == null) instance = new Ringer(context.getApplicationContext());
    return instance;
  }

  private Ringer(Context app) {
    this.app = app;
  }

  boolean isRinging() {
    return ringing;
  }

  /** Starts ringing according to the ringer mode (nothing in silent mode). */
  void start() {
    if (ringing) return;
    ringing = true;
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // Unknown mode? Assume normal ringing.
    int mode = audio == null ? AudioManager.RINGER_MODE_NORMAL : audio.getRingerMode();
    if (mode == AudioManager.RINGER_MODE_SILENT) return;
    // Vibrates in vibrate mode, or in normal mode when the system setting asks for it; silent mode
    // has already returned above.
    if (mode == AudioManager.RINGER_MODE_VIBRATE || vibrateWhenRinging()) vibrate();
    if (mode == AudioManager.RINGER_MODE_NORMAL) playRingtone();
  }

  void stop() {
    ringing = false;
    if (player != null) {
      try {
        // stop() throws IllegalStateException while the player is still preparing; release() runs
        // regardless.
        player.stop();
      } catch (IllegalStateException ignored) {
      }
      player.release();
      player = null;
    }
    if (vibrator != null) {
      vibrator.cancel();
      vibrator = null;
    }
  }

  private boolean vibrateWhenRinging() {
    try {
      // A missing setting reads as 0, which means no vibration.
      return Settings.System.getInt(app.getContentResolver(), "vibrate_when_ringing", 0) == 1;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private void playRingtone() {
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    if (uri == null) uri = Settings.System.DEFAULT_RINGTONE_URI;
    MediaPlayer candidate = null;
    try {
      candidate = new MediaPlayer();
      candidate.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
      candidate.setDataSource(app, uri);
      candidate.setLooping(true);
      candidate.setOnPreparedListener(
          prepared -> {
            // The call may have ended (or the ringer been replaced) while preparing.
            if (ringing && player == prepared) prepared.start();
          });
      // The field is set before prepareAsync() so the prepared listener can compare identities:
      // once stop() has nulled it, a late preparation never starts playback.
      player = candidate;
      candidate.prepareAsync();
    } catch (Exception e) {
      if (player != null) {
        player.release();
        player = null;
      } else if (candidate != null) {
        candidate.release(); // it failed before it became the player
      }
    }
  }

  private void vibrate() {
    Vibrator candidate;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager =
          (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      candidate = manager == null ? null : manager.getDefaultVibrator();
    } else {
      candidate = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }
    if (candidate == null || !candidate.hasVibrator()) return;
    vibrator = candidate;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Repeat index 0 loops the whole pattern until stop() calls cancel().
      candidate.vibrate(PATTERN, 0);
      return;
    }
    VibrationEffect effect = VibrationEffect.createWaveform(PATTERN, 0);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      candidate.vibrate(
          effect,
          VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE));
    } else {
      candidate.vibrate(
          effect,
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
    }
  }
}
