// Stand-in for Nokia's buzzer API (com.nokia.mid.sound.Sound), which no registry serves: a phone buzzer is a
// device, so this plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }
}
