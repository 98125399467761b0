/*
 * Plays the bytes as an audio file through javax.sound.sampled whatever type says, whereas Nokia's
 * Sound reads FORMAT_TONE data as a tone sequence.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Stand-in for Nokia Sound, which no registry serves. A WAV (type 5) plays through the JDK's
 * javax.sound.sampled; where the machine has no audio line the sound stays silent.
 */
public class Sound
{
   public static final int FORMAT_WAV = 5;
   private Clip            clip;

   public Sound(byte[] data, int type)
   {
      this.init(data, type);
   }

   /**
    * The bytes are decoded here, so the caller may reuse its buffer.
    */
   public void init(byte[] data, int type)
   {
      if (this.clip != null) {
         this.clip.close();
         this.clip = null;
      }
      try {
         Clip newClip = AudioSystem.getClip();
         newClip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
         this.clip = newClip;
      } catch (Exception e) {}
   }

   /**
    * loop is how many times the sound plays; 0 repeats it until stop.
    */
   public void play(int loop)
   {
      if (this.clip != null) {
         this.clip.stop();
         this.clip.setFramePosition(0);
         this.clip.loop(loop == 0 ? Clip.LOOP_CONTINUOUSLY : loop - 1);
      }
   }

   public void stop()
   {
      if (this.clip != null) {
         this.clip.stop();
      }
   }
}
