// Stand-in of the platform API (kd.bos.*) for this project: hears the rows chosen in F7 lookups.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
