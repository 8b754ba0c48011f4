// Stand-in of the platform API (kd.bos.*) for this project: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal, InCurrentForm
}
