// Stand-in of the platform API (kd.bos.*) for this project: hears F7 lookups about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
