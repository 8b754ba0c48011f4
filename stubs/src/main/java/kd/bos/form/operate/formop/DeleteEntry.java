// Stand-in of the platform API (kd.bos.*) for this project: the operation that deletes the selected rows of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    private final String entryKey;

    public DeleteEntry(String entryKey) {
        super("deleteentry");
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
