/*
 * Runs a chain of tasks one after another, each on either the bus's single worker thread or the
 * main thread. Each task's return value becomes the next task's input, and the first task gets
 * null. scheduleBack and scheduleMain append to the task list in run order; doTasks starts the
 * chain, and each step schedules the next only after its task returns. When the chain ends, the
 * subscription gets the last result and the list is cleared, while a throwing task stops the chain
 * and reports through onError.
 */
package com.duapps.ad.video.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 按顺序在后台线程或主线程中依次执行任务，上一个任务的结果作为下一个任务的输入
 */
public class SimpleObservable<T> {
    private static final int BACK = 0x1;
    private static final int MAIN = 0x0;
    private Subscription<T> subscription;

    public SimpleObservable<T> scheduleBack(Task<T> task) {
        if (task != null) {
            tasks.add(new ScheduledTask<T>(BACK, task));
        }
        return this;

    }

    public SimpleObservable<T> scheduleMain(Task<T> task) {
        if (task != null) {
            tasks.add(new ScheduledTask<T>(MAIN, task));
        }
        return this;
    }

    private void doTasksInner(final List<ScheduledTask<T>> tasks, final int index, final T data) {
        // Reached one past the last task; if onComplete throws, onError gets this index, e.g. 2
        // for a two-task chain.
        if (index >= tasks.size()) {
            if (subscription != null) {
                try {
                    subscription.onComplete(data);
                } catch (Exception e) {
                    handleException(e, index, data);
                }
            }
            // The list passed in is an unmodifiable view of this one, so clearing here empties it
            // for the next scheduling round.
            this.tasks.clear();
        } else {
            final ScheduledTask<T> currentTask = tasks.get(index);
            if (currentTask.type == BACK) {
                SimpleEventBus.instance.service.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            T t = currentTask.task.onDo(data);
                            doTasksInner(tasks, index + 1, t);
                        } catch (Exception e) {
                            // The failing task's position and its input go to onError, and no
                            // later task runs.
                            handleException(e, index, data);
                        }
                    }
                });
            } else if (currentTask.type == MAIN) {
                SimpleEventBus.instance.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            T t = currentTask.task.onDo(data);
                            doTasksInner(tasks, index + 1, t);
                        } catch (Exception e) {
                            handleException(e, index, data);
                        }
                    }
                });
            }
        }
    }

    private void handleException(Exception exception, int position, T data) {
        if (subscription != null) {
            subscription.onError(exception, position, data);
        }
    }

    public void doTasks() {
        doTasks(null);
    }

    public void doTasks(Subscription<T> subscription) {
        if (tasks.size() > 0) {
            // Stored in a field, so starting a new run replaces the subscription of a run still in
            // progress. An empty list does nothing and keeps the old subscription.
            this.subscription = subscription;
            doTasksInner(Collections.unmodifiableList(tasks), 0, null);
        }
    }

    ArrayList<ScheduledTask<T>> tasks = new ArrayList<>();

    static class ScheduledTask<T> {
        int type;

        Task<T> task;

        public ScheduledTask(int type, Task<T> task) {
            this.type = type;
            this.task = task;
        }
    }

    interface Subscription<T> {
        void onComplete(T data);

        void onError(Exception e, int position, T data);
    }

    public interface Task<T> {
        T onDo(T data);
    }
}
