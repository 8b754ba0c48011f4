// Stand-in of the platform API (kd.bos.*) for this project: a business error whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
