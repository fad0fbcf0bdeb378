/*
 * Posted by PageDelayTask after a page's update animation, then starts that page's pulse unless
 * the drag has since stopped.
 */
package com.lorvivan.roleplayerpages;

class ShowPageDelayTask implements Runnable {

    final PageDelayTask task;

    ShowPageDelayTask(PageDelayTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // stopDrag may have run during the delay, so a closed overlay gets no new pulse.
        if(!task.dragDrop.isActive()) return;
        task.page.startPulse(task.dragDrop.getContext());
    }
}
