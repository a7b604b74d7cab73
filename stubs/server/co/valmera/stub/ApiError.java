// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Thrown by a handler to answer with an HTTP status and {"status":false,"message":..,"errorCode":code}.
package co.valmera.stub;

public class ApiError extends RuntimeException {
    public final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
