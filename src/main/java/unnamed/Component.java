package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstrakcyjna klasa bazowa komponentów interfejsu.
 */
public abstract class Component {
	/** Umiejscowienie komponentu w przestrzeni */
	public int x,y;
	/** Wymiary komponentu (niekoniecznie odpowiadające wymiarom płótna) */
	public int width,height;

	/** Transformuje współrzędne grafiki i rysuje całą zawartość komponentu. */
	public final void render(Graphics g) {
		g.translate(x, y);

		paint(g);

		g.translate(-x, -y);
	}

	/** Rysuje zawartość komponentu. */
	public abstract void paint(Graphics g);

	/** Zwalnia zasoby komponentu; domyślnie nic nie robi. */
	public void reset() { }

	/** Przelicza układ komponentu; domyślnie nic nie robi. */
	public void layout() { }

	/** Obsługuje naciśnięcie klawisza; domyślnie nic nie robi. */
	public void keyPressed(int keyCode) { }

	/** Obsługuje dotknięcie lub przesunięcie palcem (action) w punkcie x, y; domyślnie nic nie robi. */
	public void pointerAction(int action, int x, int y) { }
}
