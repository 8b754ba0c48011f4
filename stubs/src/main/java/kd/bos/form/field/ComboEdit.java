// Stand-in of the platform API (kd.bos.*) for this project: a combo field whose items a plug-in may set.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import standin.FormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
        StringBuilder b = new StringBuilder();
        for (ComboItem item : items) {
            b.append(b.length() == 0 ? "" : ", ").append(item.getValue()).append('=').append(item.getCaption());
        }
        ((FormView) view).say("combo " + key + " items: " + b);
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
