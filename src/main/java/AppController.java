/*
 * The lifecycle contract for a controller: it is shown on a display, paused, resumed and
 * destroyed.
 */
import javax.microedition.lcdui.Display;

public interface AppController {

	void show(Display canvas);

	void pause();

	void destroy();

	void resume();
}
