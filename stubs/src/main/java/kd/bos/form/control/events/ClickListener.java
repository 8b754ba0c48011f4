// Stand-in of the platform API (kd.bos.*) for this project: hears clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
