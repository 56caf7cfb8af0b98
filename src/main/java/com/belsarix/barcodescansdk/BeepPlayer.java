/*
 * Plays short sound clips through a SoundPool, keyed by ids the caller picks. loadSound registers
 * a clip under an id, and playSound looks that id up, so an id must be loaded before it can sound.
 * Volume either follows the device's media volume or is full.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class BeepPlayer
{
    private Context context = null;
    private SoundPool soundPool = null;
    private HashMap<Integer, Integer> soundIds = null;
    private AudioManager audioManager = null;

    public BeepPlayer(Context context)
    {
        this.context = context;

        SoundPool.Builder spBuilder = new SoundPool.Builder();

        // Up to eight clips can sound at once; USAGE_MEDIA ties playback to the media stream that
        // playSound reads its volume from.
        spBuilder.setMaxStreams(8);
        spBuilder.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());

        soundPool = spBuilder.build();
        soundIds = new HashMap<>();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns the stream id from SoundPool.play, or 0 when the id was never loaded.
     */
    public int playSound(int id, boolean player_controlled)
    {
        Integer sid = soundIds.get(id);

        if (sid == null)
            return 0;

        float volume;

        if (player_controlled)
            volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        else
            volume = 1.0f;

        return soundPool.play(sid, volume, volume, 100, 0, 1f);
    }

    public void loadSound(int id, int raw)
    {
        // SoundPool.load decodes in the background, so playing right after loading may produce no
        // sound.
        int soundID = soundPool.load(context, raw, 1);
        soundIds.put(id, soundID);
    }
}
