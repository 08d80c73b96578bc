/*
 * Delivers installer events to registered listeners on a background thread. FireEvent puts each
 * event on a SimpleQueue, and one daemon sender thread, created on the first submit, takes entries
 * from the head and passes each one to every listener in turn. Listeners are held in a
 * synchronized list, and adding or removing one clears a cached array copy, which the sender
 * rebuilds. Stop marks the sender as stopping, stops the queue and waits briefly for the thread to
 * drain and exit.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AE_TEventBus {

	private static Logger sLogger = LoggerFactory.getLogger(AE_TEventBus.class);
	private ArrayList iListeners = new ArrayList(10);
	/**
	 * Cached copy of iListeners used for delivery; null means it is stale and must be rebuilt
	 * under the list lock.
	 */
	private AE_IEventListener[] listenerArray;
	private TSender iSender = new TSender("Installer-EventSender");
	void Start() {
		iSender.Start();
	}

	void Stop() {
		iSender.Stop();
	}
	void addEventListener(AE_IEventListener listener) {
		synchronized (iListeners) {
			iListeners.add(listener);
			listenerArray = null;
		}
	}
	void removeEventListener(AE_IEventListener listener) {
		synchronized (iListeners) {
			iListeners.remove(listener);
			listenerArray = null;
		}
	}
	void FireEvent(AE_TEvent ev) {
		iSender.Submit(ev);
	}

	private class TSender
	implements Runnable {
		private String iName;
		private SimpleQueue iQueue;
		private Thread iThread = null;
		private boolean iContinue = true;

		private TSender(String name) {
			iName = name;
			iQueue = new SimpleQueue(40, 10);
			iQueue.StartWorking();
		}

		void Submit(AE_TEvent ev) {
			// Events submitted after Stop are dropped without notice; the first accepted event
			// starts the sender thread.
			if (iContinue == true) {
				DoStart();
				iQueue.AddQueueEntry(new SimpleQueueEntry(ev));
			}
		}

		void Start() {
			iContinue = true;
			iQueue.StartWorking();
		}

		private void DoStart() {
			if (iThread == null) {
				iThread = new Thread(this, iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		void Stop() {
			Thread t = iThread;

			iContinue = false;
			iQueue.StopWorking();
			if (t != null) {
				try {
					// Waits at most 600 ms; run clears iThread when it ends, so a non-null value
					// here means the thread has not finished.
					t.join(600L);
				} catch (Throwable e) {
					sLogger.warn("Problem joining thread " +
							t.getName());
				}
				if (iThread != null) {
					sLogger.warn("EventBus-sender still running.");
				}
			} else {
				sLogger.info("EventBus-sender thread already stopped.");
			}
		}

		public void run() {
			boolean done = false;
			sLogger.info("run: starting.");
			// Keep draining the queue; only finish once stopped and the queue is empty.
			while (!done) {
				try {
					while (true) {
						if (!iContinue) {
							if (iQueue.IsEmpty()) {
								break;
							}
						}
						SimpleQueueEntry qe = null;

						qe = iQueue.GetHeadEntry();
						if (qe != null) {
							DoIt((AE_TEvent) qe.GetTaskDescription());
						}
					}
					done = true;
				} catch (SimpleQueueNotActiveException e) {
					// Stop wakes the sender this way; the queue works again so it is drained
					if (!iContinue)
						iQueue.StartWorking();
					continue;
				} catch (Throwable t) {
					sLogger.error("Problem while processing:", t);
				}
			}
			// Clearing this lets DoStart create a new thread on a later submit after Start.
			iThread = null;
			sLogger.info("run: finished.");
		}

		void DoIt(AE_TEvent ev) {
			// The cached array is read once, so an add or remove that clears it does not change
			// the delivery already in progress.
			AE_IEventListener[] it = listenerArray;
			if (it == null) {
				synchronized (iListeners) {
					listenerArray = new AE_IEventListener[iListeners.size()];
					iListeners.toArray(listenerArray);
					it = listenerArray;
				}
			}
			for (int i = 0; i < it.length; i++) {
				// A listener that throws is logged, and the rest of the listeners still receive
				// the event.
				try {
					it[i].HandleEvent(ev);
				} catch (Throwable t) {
					sLogger.error("Problem processing event in " +
							it[i].getClass().getName(), t);
				}
			}
		}
	}
}
