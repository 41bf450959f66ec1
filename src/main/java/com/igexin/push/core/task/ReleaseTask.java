package com.igexin.push.core.task;

import com.igexin.push.common.BaseTask;

/**
 * Task that runs the manager's release in order: preparation first, then handing back sessionTask.
 */
public final class ReleaseTask extends BaseTask {
    final TaskManager outer;

    public ReleaseTask(TaskManager outer) {
        this.outer = outer;
    }

    @Override
    public final void execute() throws Exception {
        TaskManager.prepareRelease();
        // Hand this task's session back to the manager for release
        TaskManager.releaseResource(sessionTask);
    }
}
