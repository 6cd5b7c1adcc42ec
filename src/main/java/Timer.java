/**
 * A one-shot daemon timer whose constructor starts its thread. go stores an interval, increments
 * handle and wakes the thread, which sleeps for that interval and then calls target.tick once. The
 * tick is skipped if halt was set during the sleep or if handle changed because go was called
 * again, so a new go cancels the pending one. After ticking, it sets halt and waits for the next
 * go. sleeping is true only while it waits.
 */
class Timer extends Thread {

        volatile boolean halt = true;

        private Timed target;

        private int interval;

        volatile int handle;

        public boolean sleeping;

        public synchronized void go(int interval) {
                this.interval = interval;
                handle++;
                halt = false;
                notify();
        }

        private synchronized void dowait() {
                try {
                        while (halt)
                                wait();
                } catch (InterruptedException e) {
                }
        }

        public Timer(Timed target) {
                this.target = target;
                interval = 0;
                handle = 0;
                setDaemon(true);
                sleeping = true;
                start();
        }

        public void run() {
                int sleeph = -1;
                while (true) {
                        sleeping = true;
                        dowait();
                        while (!halt) {
                                sleeping = false;
                                sleeph = handle;
                                try {
                                        if (interval != 0) {
                                                sleep(interval);
                                        }
                                } catch (InterruptedException e) {
                                }
                                if (!halt && sleeph == handle) {
                                        halt = true;
                                        target.tick(this);
                                }
                        }
                }
        }

        public void halt() {
                halt = true;
        }

}
