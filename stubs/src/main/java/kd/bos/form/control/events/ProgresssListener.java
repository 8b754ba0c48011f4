// Stand-in of the platform API (kd.bos.*) for this project: hears progress ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
