// Stand-in of the platform API (kd.bos.*) for this project: a base-data field with its F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> before = new ArrayList<>();
    private final List<AfterF7SelectListener> after = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        before.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        after.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return before;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return after;
    }
}
