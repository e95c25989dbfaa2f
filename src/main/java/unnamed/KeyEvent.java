package unnamed;

/** Naciśnięcie klawisza kierunku czekające w kolejce na ruch węża. */
public final class KeyEvent {
	public final int keyCode;
	public final long time;

	public KeyEvent(int keyCode, long time) {
		this.keyCode = keyCode;
		this.time = time;
	}
}
