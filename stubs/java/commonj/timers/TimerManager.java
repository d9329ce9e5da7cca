// Stand-in for the application server's commonj.timers API (only what the code calls).
package commonj.timers;

import java.util.Date;

public interface TimerManager {
	Timer scheduleAtFixedRate(TimerListener listener, Date firstTime, long period);
}
