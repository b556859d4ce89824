package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Grafinis vaizdas, atvaizduojantis sceną ir apdorojantis vartotojo įvestį
 */
public class GameView extends GameCanvas implements CanvasConstants {
	private AppController app; //nuoroda į valdiklį
	
	int width; //ekrano plotis pikseliais
	int height; //ekrano aukštis pikseliais
	
	private boolean pressed; //true - pabaksnota
	private int pressX; //pradinis X koordinatės spustelėjimas
	private int pressY; //pradinis Y koordinatės spustelėjimas
	private int lastX; //X koordinatė paskutinės tempimo operacijos metu
	private int lastY; //Y koordinatė paskutinės tempimo operacijos metu
	private long pressTime; //paspaudimo laikas (milisekundės)
	private long releaseTime; //iškėlimo laikas (milisekundės)
	private boolean dragged; //true - įvykdyta tempimo operacija
	private boolean scrolling; //true - atliekamas slinkimas
	private float dragEnergy; //tempimo slinkties energija, milisekundės
	private float flingVelocity; //slinkties paskutinio lašo greitis (jei inercinis slinkimas baigtas, lygus 0)
	private boolean flinging; //inercinio slinkimo būsena
	private boolean inputLocked; //true - neapdorojama vartotojo įvestis
	private int frameTime; //kadro paišymo laikas, milisekundės
	private TouchHandler pointerListener;
	
	GameView(AppController app) {
		super(false);
		
		this.app = app;
		
		super.setFullScreenMode(Settings.FULL_SCREEN);
        width = super.getWidth();
        height = super.getHeight();
        if (!hasPointerEvents())
        	app.onNoPointerEvents();
        
        paint();
	}

	public void paint() {
        Graphics g = getGraphics();
        g.setColor(AppController.getColor(1));
        g.fillRect(0, 0, width, height);
        Scene scene = app.scene;
        long now = System.currentTimeMillis();
        if (scene != null) {
        	if (!app.paused) {
        		// Inertial scrolling runs only after a release, and never while the finger is
        		// still scrolling.
        		if (app.flingActive && !scrolling && releaseTime - pressTime > 0) { //kon. slinktis
        			// The fling ends when no fling was started, the speed drops to 0.8 or below,
        			// the time since release reaches dragEnergy milliseconds, or the scene can no
        			// longer scroll. Otherwise the speed decays by 3.3% each frame.
        			if (!flinging || Math.abs(flingVelocity) <= 0.8F || System.currentTimeMillis() - releaseTime >= dragEnergy || !scene.scroll((int)flingVelocity)) {
        				flingVelocity = 0;
        				app.flingActive = false;
        			} else {
        				//slowdown
        				flingVelocity *= .967f;
        			}
        		}
        	}
        	// A failing scene paint must not stop the frame from being flushed.
        	try {
        		scene.paint(g, width, height);
        	} catch (Error e) {}
        }
        
        if (Settings.DEBUG) {
			g.setFont(FONT);
			String dbg = app.fps+" "+frameTime+" "+(int)(System.currentTimeMillis() - now)+" "+flingVelocity;
			int y = height - FONT_HEIGHT - 1;
			g.setColor(0x000000);
			g.drawString(dbg, 2, y, 0);
			g.drawString(dbg, 0, y, 0);
			g.drawString(dbg, 1, y-1, 0);
			g.drawString(dbg, 1, y+1, 0);
			g.setColor(0x00AA00);
			g.drawString(dbg, 1, y, 0);
		}
        
		// frameTime measures only the flush and shows in the next frame's debug line.
		now = System.currentTimeMillis(); //frame render time
 		flushGraphics();
 		frameTime = (int)(System.currentTimeMillis() - now);
	}

	public void update() {
	}
	
	private void forwardPointer(int x, int y, int duration) {
		Scene scene = app.scene;
		if (scene != null) {
			scene.tap(x, y, duration);
		}
	}

	public void pointerPressed(int x, int y) {
		// A listener returning true consumes the event, so no press state is recorded.
		if (pointerListener != null && pointerListener.onPress(x, y))
				return;
		
		app.onTouch();
		pressed = true;
		pressX = lastX = x;
		pressY = lastY = y;
		pressTime = System.currentTimeMillis();
		dragged = false;
		dragEnergy = 0;
		flinging = false;
		scrolling = false;
		requestRepaint();
	}

	public void pointerReleased(int x, int y) {
		if (pointerListener != null && pointerListener.onRelease(x, y))
			return;
		
		lastX = x;
		lastY = y;

		if (inputLocked) {
			requestRepaint();
			return;
		}
		
		releaseTime = System.currentTimeMillis();
		int duration = (int)(releaseTime - pressTime);
		int dx = Math.abs(x - pressX);
		int dy = y - pressY;
		int ady = Math.abs(dy);
		if (pressed) {
			Scene scene = app.scene;
			if (scene != null)
				scene.pointerUp(x, y);
			if (dragged) {
				// A release within 200 ms of the press keeps the motion going, but only if
				// vertical scrolling happened.
				if (duration < 200) {
					flinging = scrolling;
					app.flingActive = true;
				} else
					flinging = false;
			} else if (dx > 6 || ady > 6) {
				// With no drag events, a quick, mostly vertical swipe scrolls the whole distance
				// at once, in the finger's direction as a drag does.
				if (duration < 200 && dx < 12) { //jei greitas braukimas
					if (scene != null) {
						scene.scroll(dy);
					}
				}
			} else
				forwardPointer(x, y, duration);
			scrolling = false;
			pressed = false;
		}
		requestRepaint();
	}

	public void pointerDragged(int x, int y) {
		if (pointerListener != null && pointerListener.onDrag(x, y))
			return;
		
		if (inputLocked) {
			requestRepaint();
			return;
		}
		Scene scene = app.scene;
		if (scene != null
				&& !scene.isLocked()) {
			int dx = Math.abs(pressX - x);
			int dy = Math.abs(pressY - y);
			int sx = lastX - x; //slinkimo delta pastarojo ir dabartinio laike
			int sy = lastY - y; //slinkimo delta pastarojo ir dabartinio laike
			int absx = Math.abs(sx);
			// Only mostly vertical moves scroll, with a horizontal step under 16 px.
			if (Math.abs(sy) > 0 && absx < 16) {
				scrolling = true;
				// Each pixel of vertical movement adds 300 ms of fling time, so 8 px adds 2400 ms.
				dragEnergy += (float)Math.abs(sy) / 8 * 2400; //milisekundės
				float vch = -sy / 2.5f; //sukaupiamas parametras, kuris padidina velocity
				// A reversed push clears the built-up speed rather than fighting it.
				if ((flingVelocity > 0 && vch < 0) //paskutinio stūmimo kryptis neatitiko greičio krypties
					|| (flingVelocity < 0 && vch > 0)) {
					flingVelocity = 0; //nustatomas į 0, kad neužsivestų sustiprėjusi priešinga kryptis
				}
				// Above 60 the gain is damped. For example, at velocity 100 with vch 4, the result
				// is 95 + 3.2 = 98.2.
				if (Math.abs(flingVelocity) > 60) {
					flingVelocity *= .95;
					vch *= .8;
				}
				flingVelocity += vch;
				scene.scroll(-sy);
			}
			if (dy > 1 || dx > 1) {
				dragged = true;
				if (!app.flingActive) {
					requestRepaint();
					app.flingActive = true;
				}
			}
		}
		lastX = x;
		lastY = y;
	}
	
	public void keyPressed(int keyCode) {
		Scene scene = app.scene;
		if (scene != null)
			scene.keyPressed(keyCode);
		requestRepaint();
	}

	public void keyReleased(int keyCode) {
		Scene scene = app.scene;
		if (scene != null)
			scene.keyReleased(keyCode);
		requestRepaint();
	}

	public void keyRepeated(int keyCode) {
		Scene scene = app.scene;
		if (scene != null)
			scene.keyRepeated(keyCode);
		requestRepaint();
	}
	
	protected void sizeChanged(int w, int h) {
		width = w;
		height = h;
		Interpolator.reset();
		// app is null until the constructor assigns it.
		if (app != null)
			requestRepaint();
	}
	
    private void requestRepaint() {
    	app.refresh();
	}

	public void hideNotify() {
		if (app.scene != null)
			app.scene.hide();
	}

	public void showNotify() {
		if (app.scene != null)
			app.scene.show();
	}

	public void setPointerListener(TouchHandler pointerListener) {
		this.pointerListener = pointerListener;
	}
}
