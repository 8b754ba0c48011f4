// Stand-in of the platform API (kd.bos.*) for this project: a button.
package kd.bos.form.control;

public class Button extends Control {
}
