// Stand-in of the platform API (kd.bos.*) for this project: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
