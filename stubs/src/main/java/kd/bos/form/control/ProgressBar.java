// Stand-in of the platform API (kd.bos.*) for this project: a progress bar; while started, each console "tick" calls its progress listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;
import standin.FormView;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public void start() {
        started = true;
        ((FormView) view).say("progress " + key + " started");
    }

    public void stop() {
        started = false;
        ((FormView) view).say("progress " + key + " stopped");
    }

    public boolean isStarted() {
        return started;
    }
}
