/*
 * Hosts the game as a MIDlet. The constructor builds the GameCanvas and publishes itself in the
 * static instance, and every startApp restarts the canvas thread. The first start makes the canvas
 * current; later starts only call showNotify, and pauseApp calls hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

	private boolean firstStart;
        public static Midlet instance;
	private GameCanvas gameCanvas;
       

	public Midlet() {
            gameCanvas = new GameCanvas();
            instance = this;
            firstStart = true;
        }
	public void startApp() {
            gameCanvas.startThread();
            if(firstStart) {
                Display.getDisplay(this).setCurrent(gameCanvas);
                firstStart = false;
            }else{
                gameCanvas.showNotify();
            }
        }

        public void pauseApp() {
            gameCanvas.hideNotify();
        }

        public void destroyApp(boolean isForced) {
            Display.getDisplay(this).setCurrent(null);
        }
        public void openForum()
        {
            // Any exception from platformRequest is caught and ignored, so a failed request has no
            // visible effect.
            try{
                platformRequest("http://forum.example/index.php?showforum=5");
            }catch(Exception e){
            }
        }
        public void quit()
        {
            // Clears the current display before notifyDestroyed tells the platform the MIDlet has
            // ended.
            destroyApp(true);
            notifyDestroyed();
        }
}
