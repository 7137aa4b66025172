/*
 * Two shared thread pools: one runs at the lowest Android thread priority, the other at background
 * priority, and the latter's threads also get a Looper. Both are sized to twice the processor
 * count and backed by unbounded queues, so excess tasks wait rather than being rejected. Callers
 * submit work through executeLowPriority and executeHighPriority. ApiCallback reads the thread
 * priority to skip redirects on the low-priority threads.
 */
package unnamed;

import android.os.Looper;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {


    private static ThreadPools instance = new ThreadPools();


    private static BlockingQueue<Runnable> lowPriorityQueue = new LinkedBlockingQueue<>();
    private static BlockingQueue<Runnable> highPriorityQueue = new LinkedBlockingQueue<>();

    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    private final static TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * With an unbounded queue, ThreadPoolExecutor never grows past the core size. On a 4-core
     * device each pool runs at most 8 threads, and the rest of the tasks queue.
     */
    public static ThreadPoolExecutor lowPriorityExecutor =
            new ThreadPoolExecutor(
                    cpuCount*2,
                    cpuCount*2,
                    1,
                    keepAliveUnit,
                    lowPriorityQueue,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(final Runnable r) {
                            // The wrapper runs once per worker thread, around the executor's own
                            // worker loop, so the priority is set once before the thread takes its
                            // first task.
                            return new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                                    r.run();
                                }
                            },"Lowest_Priority_Thread");
                        }
                    }
            );

    public static ThreadPoolExecutor highPriorityExecutor =
            new ThreadPoolExecutor(
                    cpuCount*2,
                    cpuCount*2,
                    1,
                    keepAliveUnit,
                    highPriorityQueue,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(final Runnable r) {
                            return new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Looper.prepare gives each worker a message queue so tasks
                                    // can create Handlers on it. It may be called only once per
                                    // thread, which holds because the wrapper runs once per
                                    // thread.
                                    Looper.prepare();
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                    r.run();
                                }
                            },"Highest_Priority_Thread");
                        }
                    }
            );

    /**
     * instance is created eagerly, so the null check matters only if the field is cleared; the
     * class keeps only static state.
     */
    public static ThreadPools getInstance(){
        if(instance == null) instance = new ThreadPools();
        return instance;
    }

    public static void executeHighPriority(Runnable r){
        highPriorityExecutor.execute(r);
    }

    public  static void executeLowPriority(Runnable r){
        lowPriorityExecutor.execute(r);
    }
}
