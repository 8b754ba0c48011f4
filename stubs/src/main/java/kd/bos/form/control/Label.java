// Stand-in of the platform API (kd.bos.*) for this project: a label; a new text is printed by the console host.
package kd.bos.form.control;

import standin.FormView;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        ((FormView) view).say("label " + key + " = " + text);
    }
}
