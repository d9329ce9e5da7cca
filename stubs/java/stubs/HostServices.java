// Stand-in for the application server's WorkManager and TimerManager: one small thread pool runs
// requested work at once and timer listeners at a fixed rate; a failing run does not stop later ones.
package stubs;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.websphere.asynchbeans.Work;
import com.ibm.websphere.asynchbeans.WorkManager;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

/**
 * Work and timer runs happen on this pool's threads, where WSSubject.getCallerPrincipal gives
 * null, because only the launcher's request filter sets that thread-local.
 */
public class HostServices implements WorkManager, TimerManager {
	private static final Logger log = Logger.getLogger(HostServices.class.getName());
	private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);

	public void startWork(Work work) {
		pool.execute(() -> runLogged(work));
	}

	public Timer scheduleAtFixedRate(TimerListener listener, Date firstTime, long period) {
		long delay = Math.max(0, firstTime.getTime() - System.currentTimeMillis());
		ScheduledTimer timer = new ScheduledTimer(listener);
		timer.future = pool.scheduleAtFixedRate(() -> runLogged(() -> listener.timerExpired(timer)), delay, period, TimeUnit.MILLISECONDS);
		return timer;
	}

	private static void runLogged(Runnable runnable) {
		try {
			runnable.run();
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Work failed: " + t, t);
		}
	}

	private static class ScheduledTimer implements Timer {
		private final TimerListener listener;
		private volatile ScheduledFuture<?> future;

		ScheduledTimer(TimerListener listener) {
			this.listener = listener;
		}

		public TimerListener getTimerListener() {
			return listener;
		}

		public boolean cancel() {
			return future.cancel(false);
		}
	}
}
