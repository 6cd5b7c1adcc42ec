/**
 * Daemon thread that blocks until go(), then repeatedly waits for the view's next paint and calls
 * AMove, one step per paint, until halt() is set.
 */
class Animator extends Thread {
	boolean halt;
	BrdView theapp;
	public synchronized void go() {
		halt = false;
		notify();
	}
	private synchronized void  dowait() {
		try {
			while (halt)
				wait();
		} catch (InterruptedException e) {}
	}
	public void run() {
		while (true) {
			dowait();
			do {
				theapp.waitPainted();
				theapp.AMove();
			} while (!halt);
		}
	}
	public Animator(BrdView app) {
		theapp = app;
		halt = true;
		setDaemon(true);
	}
	public void halt() {
		halt = true;
	}
}
