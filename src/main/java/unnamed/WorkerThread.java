/*
 * Runs queued tasks on one background thread that starts on the first post. post stamps a task
 * with its due time, adds it to the shared tasks Vector and wakes the thread; run walks the vector
 * round-robin with a 50 ms pause per step, passes over tasks not yet due and services repaints
 * after each handled task. Type 0 tasks are removed once handled; type 1 tasks stay until the tab
 * reports ready; type 2 tasks reschedule themselves every 50 ms until clearRepeatTasks removes
 * them. When the queue is empty the thread waits on lock.
 */
package unnamed;

import java.util.Vector;

/**
 * Single background thread that cycles through time-stamped tasks; type 0 loads a page resource, 1
 * polls the tab, 2 re-runs a request.
 */
public final class WorkerThread extends Thread {
    
    /**
     * Shared by posting threads and the worker; scans that must not see a change part way through
     * hold the Vector's monitor.
     */
    private Vector tasks = null;
    private AppContext appContext = null;
    /**
     * Used only for wait and notify, apart from the monitor of tasks.
     */
    private Object lock = new Object();
    /**
     * Created when the class loads but started only by the first post.
     */
    private static WorkerThread instance = new WorkerThread();
    
    private WorkerThread() {
        tasks = new Vector(5);
        appContext = AppContext.getInstance();
    }
    
    public static WorkerThread getInstance() {
        return instance;
    }
    
    // a task is {type, due time, parameters}
    public static final Object[] newTask(byte type, Object[] params) {
        // The due time of 0 is replaced by post when it stamps the task. run expects params as
        // {Page, Resource, Integer key} for type 0 and {Request} for type 2.
        return new Object[]{new Byte(type), new Long(0), params};
    }
    
    /**
     * The task is added before notify is taken under lock. Since run checks the size again under
     * the same lock before waiting, a wake-up sent between its check and its wait cannot be lost.
     */
    private final boolean enqueue(Object[] task) {
        if (task == null)
            return false;
        tasks.addElement(task);
        synchronized (lock) {
            lock.notify();
        }
        return true;
    }
    
    /**
     * Matches only type 0 tasks, comparing the resource by reference and the key by value.
     */
    public final boolean hasTask(Resource res, int key) {
        synchronized (tasks) {
            int tcount = tasks.size();
            for (int i = 0; i < tcount; i++) {
                Object[] task = (Object[]) tasks.elementAt(i);
                if (((Byte) task[0]).byteValue() == 0) {
                    Object[] params = (Object[]) task[2];
                    if (params[1] == res && ((Integer) params[2]).intValue() == key)
                        return true;
                }
            }
        }
        return false;
    }
    
    private void removeTask(Object[] task) {
        tasks.removeElement(task);
    }
    
    /**
     * Walks backwards so that each removal shifts only entries already checked.
     */
    public final void clearRepeatTasks() {
        int tcount = tasks.size();
        if (tcount <= 0) {
            return;
        }
        synchronized (tasks) {
            tcount = tasks.size();
            for (int i = tcount - 1; i >= 0; i--) {
                Object[] task = (Object[]) tasks.elementAt(i);
                if (((Byte) task[0]).byteValue() == 2)
                    tasks.removeElementAt(i);
            }
        }
    }
    
    /**
     * Removes only the earliest type 1 task in the queue.
     */
    public final void removeFirstPollTask() {
        int tcount = tasks.size();
        if (tcount <= 0) {
            return;
        }
        synchronized (tasks) {
            tcount = tasks.size();
            for (int i = 0; i < tcount; i++) {
                Object[] task = (Object[]) tasks.elementAt(i);
                if (((Byte) task[0]).byteValue() == 1) {
                    tasks.removeElementAt(i);
                    break;
                }
            }
        }
    }
    
    public final void run() {
        // idx is the round-robin position in tasks, carried across turns of the loop.
        int idx = 0;
        for (Object[] task = null;;) {
            if (tasks.size() == 0) {
                try {
                    // wait until a task is queued
                    synchronized (lock) {
                        if (tasks.size() == 0)
                            lock.wait();
                    }
                    // After waking, the scan starts again from the first task.
                    idx = 0;
                }
                catch (Exception exception) {}
            }
            // Runs on every turn, so even with nothing due the loop checks the queue only about
            // every 50 ms.
            StreamUtil.pause(50L);
            long sysTime = System.currentTimeMillis();
            // The queue may have shrunk since idx was set, so it goes back to the start.
            if (idx >= tasks.size()) {
                idx = 0;
                continue;
            }
            task = null;
            try {
                task = (Object[]) tasks.elementAt(idx);
                long timestamp = ((Long) task[1]).longValue();
                // A task not yet due is passed over for now; with three tasks and idx 2 the next
                // turn looks at index 0.
                if (timestamp > sysTime && tasks.size() > 0) {
                    try {
                        idx = (idx + 1) % tasks.size();
                    }                           catch (Exception e) {
                    }
                    continue;
                }
                byte taskType = ((Byte) task[0]).byteValue();
                switch (taskType) {
                default:
                    break;
                case 0: {
                    Object[] params = (Object[]) task[2];
                    
                    Page    page = (Page)  params[0];
                    Resource res = (Resource)    params[1];
                    int key = ((Integer) params[2]).intValue();
                    
                    // If its page is no longer the one shown, the load task is dropped without
                    // running.
                    if (AppContext.getInstance().getCurrentTab().getCurrentPage() != page) {
                        removeTask(task);
                    } else {
                        // The page fetches its missing images itself; each shows as it comes.
                        page.startImages();
                        removeTask(task);
                        page.update();
                        AppContext.getInstance().postEvent(2048);
                    }
                    break;
                }
                case 1:
                    // the current tab's load: while it runs it is polled again about every 600 ms
                    if (appContext.getCurrentTab().isBusy()) {
                        schedule(task, 600L);
                        break;
                    }
                    if (appContext.getCurrentTab().isReady()) {
                        appContext.getCurrentTab().loadState = 2;
                        tasks.removeElement(task);
                    }
                    break;
                case 2: {
                    Object[] params = (Object[]) task[2];
                    Request req = (Request) params[0];
                    // Rescheduled before repainting, so the task is due again 50 ms after this
                    // turn, plus the loop's own pause.
                    schedule(task, 50L);
                    appContext.repaint(req.bounds[0], req.bounds[1], req.bounds[2], req.bounds[3]);
                    break;
                }
                }
                // The modulo keeps idx within the queue after a task was removed above.
                if (tasks.size() != 0)
                    idx = (idx + 1) % tasks.size();
            } catch (Exception e) {
                // A task that throws is dropped, not run again at every turn of the loop.
                tasks.removeElement(task);
            }
            // Reached only when a due task was handled or threw, since the skip paths continue
            // before it.
            AppContext.getInstance().serviceRepaints();
        }
    }

    private static void schedule(Object[] task, long delay) {
        stampTime(task, System.currentTimeMillis() + delay);
    }
    
    /**
     * Starts the thread if it is not yet running, sets the due time to now plus delay (0 means the
     * next turn), and returns true for any non-null task.
     */
    public final boolean post(Object[] task, long delay) {
        if (instance == null)
            instance = new WorkerThread();
        if (!instance.isAlive())
            instance.start();
        
        schedule(task, delay);
        return enqueue(task);
    }
    
    /**
     * Due times are stored as Long objects in slot 1, which is where run reads them.
     */
    private static void stampTime(Object[] task, long time) {
        task[1] = new Long(time);
    }
}
