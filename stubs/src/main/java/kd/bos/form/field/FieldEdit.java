// Stand-in of the platform API (kd.bos.*) for this project: the control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import standin.FormView;

public class FieldEdit extends Control {
    public IDataEntityProperty getProperty() {
        return ((FormView) view).findProperty(key);
    }
}
