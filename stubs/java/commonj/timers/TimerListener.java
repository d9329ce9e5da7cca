// Stand-in for the application server's commonj.timers API (only what the code calls).
package commonj.timers;

public interface TimerListener {
	void timerExpired(Timer timer);
}
