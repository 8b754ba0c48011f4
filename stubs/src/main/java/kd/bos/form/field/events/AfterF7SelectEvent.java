// Stand-in of the platform API (kd.bos.*) for this project: the rows chosen in an F7 lookup, before they are set.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }
}
