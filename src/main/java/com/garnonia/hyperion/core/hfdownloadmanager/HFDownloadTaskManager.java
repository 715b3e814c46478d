/*
 * Keeps a single process-wide queue of download tasks and starts them up to the client's
 * connection limit. Tasks enter through startDownloadTask or addDownloadTask, are appended to
 * taskList, and get false in taskStateMap, meaning waiting. pick then takes the first waiting
 * task, marks it true, counts a connection in connNum and executes it. taskIdSet records which ids
 * are registered, so a repeated add is ignored unless that task finished short of full progress.
 * Cancel, remove and stop take tasks out of the list, the id set and the state map together.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class HFDownloadTaskManager {
    private static final String TAG = HFDownloadTaskManager.class.getSimpleName();

    /**
     * Guards startDownloadTask only; it is a separate monitor from the instance monitor that the
     * synchronized methods use.
     */
    private final Object lock = new Object();
    private static HFDownloadTaskManager instance = null;

    private LinkedList<HFDownloadTask> taskList = new LinkedList<>();
    private Set<String> taskIdSet = new HashSet<>();
    /**
     * Per task id, false means waiting to be picked and true means pick has started it;
     * getTaskState reads an absent id as true.
     */
    private HashMap<String, Boolean> taskStateMap = new HashMap<>();
    /**
     * Number of tasks pick has started; pick compares it with HFDownloadClient.getMaxConnections()
     * before starting another.
     */
    private int connNum;
    private boolean allSuccess = false;
    private boolean allDone = false;

    private HFDownloadTaskManager() {
    }

    /**
     * Lazily creates the singleton; synchronizing on the class means concurrent first calls share
     * one instance.
     */
    public static synchronized HFDownloadTaskManager getInstance() {
        if (instance == null) {
            instance = new HFDownloadTaskManager();
        }

        return instance;
    }

    /**
     * Returns the live set itself rather than a copy, so callers see later changes.
     */
    public synchronized Set<String> getTaskIdSet() {
        return this.taskIdSet;
    }

    /**
     * Returns the live list itself rather than a copy.
     */
    public synchronized LinkedList<HFDownloadTask> getTaskList() {
        return this.taskList;
    }

    public synchronized boolean isAllDone() {
        return this.allDone;
    }

    public synchronized void setAllDone(boolean allDone) {
        this.allDone = allDone;
    }

    public synchronized boolean isAllSuccess() {
        return this.allSuccess;
    }

    public synchronized void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public synchronized int getConnNum() {
        return this.connNum;
    }

    public synchronized void setConnNum(int connNum) {
        this.connNum = connNum;
    }

    /**
     * Linear scan by task id; this method is not synchronized.
     */
    public boolean containsTask(String taskID) {
        boolean contains = false;
        Iterator<HFDownloadTask> iterator = this.taskList.iterator();

        while (iterator.hasNext()) {
            HFDownloadTask task = iterator.next();
            if (task.getTaskId().equals(taskID)) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    public void startDownloadTask(String taskID, String finalFilePath, HFDownloadListener listener) {
        startDownloadTask(taskID, finalFilePath, null, listener);
    }

    /**
     * The task id also serves as the URL passed to requestTask, so callers pass the download URL
     * as taskID.
     */
    public void startDownloadTask(String taskID, String finalFilePath, HFRequestParam param, HFDownloadListener listener) {
        synchronized (this.lock) {
            // Reuses a queued task with the same id; otherwise a new task is built.
            HFDownloadTask task = getInstance().requestTask(taskID, taskID, finalFilePath, param, listener);
            // set before addDownloadTask, which may start the task at once
            task.setMaxRetries(5);
            task.setTimeout(10000);
            getInstance().addDownloadTask(task);
        }
    }

    public HFDownloadTask requestTask(String taskId, String url, String finalFilePath, HFDownloadListener listener) {
        return this.requestTask(taskId, url, finalFilePath, null, listener);
    }

    /**
     * Returns the queued task whose id matches and ignores the url, path, param and listener given
     * here. Only an unknown id builds a fresh task, and that task is not queued until
     * addDownloadTask.
     */
    public HFDownloadTask requestTask(String taskId, String url, String finalFilePath, HFRequestParam param, HFDownloadListener listener) {
        HFDownloadTask task = null;

        for (int i = 0; i < this.taskList.size(); ++i) {
            task = this.taskList.get(i);
            if (task.getTaskId().equals(taskId)) {
                return task;
            }
        }

        task = new HFDownloadTask(taskId, url, finalFilePath, param, listener);
        return task;
    }

    public synchronized void addDownloadTask(HFDownloadTask task) {
        String taskID = task.getTaskId();
        // Logs whether the task finished without reaching 100, the case that lets a known id be
        // queued again.
        HFLogger.d(TAG, "download isDown = " + (task.isDone() && task.getProgress() != 100));
        File file = new File(task.getFinalFilePath());
        HFLogger.d(TAG, "download is file exists = " + file.exists());

        // addTaskId runs first and registers a new id, so a new task is always queued. A known id
        // is queued again only when its task is done with progress other than 100. Example: a task
        // that ended at 40 is re-appended, while one at 100 or one still running is ignored.
        if (!this.addTaskId(taskID) || task.isDone() && task.getProgress() != 100) {
            // Any newly queued work clears the all-done and all-success flags.
            this.setAllDone(false);
            this.setAllSuccess(false);
            this.taskList.addLast(task);
            this.taskStateMap.put(task.getTaskId(), false);
            // If a connection is free, pick may start this task, or an earlier waiting one, right
            // away.
            this.pick();
        }

    }

    /**
     * Removes every task whose URL matches from the list, the id set and the state map without
     * cancelling its request. cancelDownloadTaskByUrl does the same and also cancels.
     */
    public synchronized void removeTask(String url) {
        if (!TextUtils.isEmpty(url) && this.taskList != null) {
            // backwards, so a removal does not skip the next task
            for (int i = this.taskList.size() - 1; i >= 0; --i) {
                HFDownloadTask task = this.taskList.get(i);
                if (url.equals(task.getUrl())) {
                    this.taskList.remove(task);
                    if (this.taskIdSet != null && this.taskStateMap != null) {
                        this.taskIdSet.remove(task.getTaskId());
                        this.taskStateMap.remove(task.getTaskId());
                    }
                }
            }
        }
    }

    public synchronized void setTaskState(String taskId, Boolean state) {
        this.taskStateMap.put(taskId, state);
    }

    public synchronized boolean getTaskState(String taskId) {
        HFLogger.d("taskstate", "getTaskState map = " + (this.taskStateMap == null) + ", taskId = " + taskId);
        // A missing entry reads as true, the same as a started task, so findPendingTask never
        // picks it.
        return this.taskStateMap.get(taskId) != null ? this.taskStateMap.get(taskId) : true;
    }

    /**
     * Returns the progress of the first task with this id, or -1 when no queued task has it.
     */
    public synchronized int getTaskProgress(String taskId) {
        Iterator<HFDownloadTask> iterator = this.taskList.iterator();

        HFDownloadTask task;
        do {
            if (!iterator.hasNext()) {
                return -1;
            }

            task = iterator.next();
        } while (!task.getTaskId().equals(taskId));

        return task.getProgress();
    }

    /**
     * Throws HFDownloadException with code -109 when no queued task has this id; isTaskSuccess
     * uses the same code.
     */
    public synchronized boolean isTaskDone(String taskId) throws HFDownloadException {
        Iterator<HFDownloadTask> iterator = this.taskList.iterator();

        HFDownloadTask task;
        do {
            if (!iterator.hasNext()) {
                throw new HFDownloadException(-109);
            }

            task = iterator.next();
        } while (!task.getTaskId().equals(taskId));

        return task.isDone();
    }

    public synchronized boolean isTaskSuccess(String taskId) throws HFDownloadException {
        Iterator<HFDownloadTask> iterator = this.taskList.iterator();

        HFDownloadTask task;
        do {
            if (!iterator.hasNext()) {
                throw new HFDownloadException(-109);
            }

            task = iterator.next();
        } while (!task.getTaskId().equals(taskId));

        return task.isSuccess();
    }

    /**
     * Walks the list from its head, so waiting tasks start in the order they were appended.
     */
    private synchronized HFDownloadTask findPendingTask() {
        HFDownloadTask task = null;

        for (int i = 0; i < this.taskList.size(); ++i) {
            task = this.taskList.get(i);
            if (!this.getTaskState(task.getTaskId())) {
                return task;
            }
        }

        return null;
    }

    // Returns true if the id was already registered; otherwise registers it and returns false.
    private synchronized boolean addTaskId(String taskId) {
        boolean exists = false;
        if (this.taskIdSet.contains(taskId)) {
            exists = true;
        } else {
            HFLogger.i("下载管理器增加下载任务：" + taskId);
            this.taskIdSet.add(taskId);
            // The new id starts out as waiting to be picked.
            this.taskStateMap.put(taskId, false);
        }

        return exists;
    }

    private HFDownloadTask takeNextTask() {
        HFDownloadTask task = this.findPendingTask();
        if (task != null) {
            HFLogger.i("取出任务" + task.getTaskId());
        }

        return task;
    }

    /**
     * Matches by task id but cancels the HTTP request by the given task's URL, then drops the task
     * from the list, the id set and the state map.
     */
    public synchronized void cancelDownloadTask(HFDownloadTask downloadTask) {
        if (downloadTask != null && !TextUtils.isEmpty(downloadTask.getUrl()) && this.taskList != null) {
            for (int i = 0; i < this.taskList.size(); ++i) {
                HFDownloadTask task = this.taskList.get(i);
                if (task.getTaskId().equals(downloadTask.getTaskId())) {
                    HFDownloadClient.cancelRequestByUrl(downloadTask.getUrl(), true);
                    this.taskList.remove(task);
                    if (this.taskIdSet != null && this.taskStateMap != null) {
                        this.taskIdSet.remove(downloadTask.getTaskId());
                        this.taskStateMap.remove(downloadTask.getTaskId());
                    }
                }
            }
        }

    }

    public synchronized void cancelDownloadTaskByUrl(String url) {
        if (!TextUtils.isEmpty(url) && this.taskList != null) {
            // backwards, so a removal does not skip the next task
            for (int i = this.taskList.size() - 1; i >= 0; --i) {
                HFDownloadTask task = this.taskList.get(i);
                if (url.equals(task.getUrl())) {
                    HFDownloadClient.cancelRequestByUrl(task.getUrl(), true);
                    this.taskList.remove(task);
                    if (this.taskIdSet != null && this.taskStateMap != null) {
                        this.taskIdSet.remove(task.getTaskId());
                        this.taskStateMap.remove(task.getTaskId());
                    }
                }
            }
        }
    }

    /**
     * Cancels every client request, empties the queue and the id and state records, and sets
     * allDone.
     */
    public synchronized void stop() {
        HFDownloadClient.cancelAllRequests(true);

        while (this.taskList.size() > 0) {
            this.taskList.removeFirst();
        }

        this.setAllDone(true);
        this.taskIdSet.clear();
        this.taskStateMap.clear();
    }

    /**
     * Starts at most one task per call. If fewer than the client's maximum connections are
     * counted, it takes the first waiting task, counts its connection and marks it started before
     * execute, so no later pick selects it again.
     */
    public void pick() {
        if (this.getConnNum() < HFDownloadClient.getMaxConnections()) {
            HFDownloadTask task = this.takeNextTask();
            if (task != null) {
                HFLogger.i(TAG, "执行任务：" + task.getTaskId());
                this.setConnNum(this.getConnNum() + 1);
                this.setTaskState(task.getTaskId(), true);

                try {
                    task.execute();
                } catch (Exception e) {
                    // Example: with connNum at 2 and a failing execute, connNum goes to 3 and back
                    // to 2, while the task stays marked as started.
                    HFLogger.e(TAG, e);
                    // the connection was never used
                    this.setConnNum(this.getConnNum() - 1);
                }
            }
        }
    }
}
