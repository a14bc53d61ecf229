package POP;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	// Data
    MusicPlayer musicPlayer;
    /**
     * Static so other classes can reach the controller without the MIDlet instance.
     */
    static PrinceGameCanvas controller;
    
    static cMIDlet instance;
    
    // Methods
    public cMIDlet() {
        instance = this;
        // Instantiate the music player
        musicPlayer = new MusicPlayer();
        
        // Instantiate the game controller
        controller = new PrinceGameCanvas();
    }
    
    /**
     * Called by the system to indicate to an application that it is about to be paused.
     */
    public final void pauseApp() {
        // Forward the order
        controller.hideNotify();
    }
    
    
    /**
     * Called by the system to indicate to an application that the game is being terminated.
     */
    public final void destroyApp(boolean unconditional) {
        // Forward the order
        controller.shutdown();
        
        // Tell that the game was properly destroyed
        notifyDestroyed();
    }
    
    
    /**
     * Called by the system to indicate to an application that it may start.
     */
    public final void startApp() {
        // Start the music player
        musicPlayer.start();
        
        // Forward the order
        controller.showNotify();
    }
}
