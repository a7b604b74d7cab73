package co.valmera.app.data.network.retrofit;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Response;

/**
 * Every failed backend call ends in this exception (see RxErrorHandlingCallAdapterFactory). Callers read the
 * status as code, errorCode or statusCode and the server's message as errorResponse or errorMessage: each pair
 * is one value.
 */
public class RetrofitException extends RuntimeException {

    public enum Kind {
        /** No answer: the connection failed or timed out (the IOException is the cause). */
        NETWORK,
        /** The server answered with a status outside 2xx. */
        HTTP,
        /** Anything else, such as a response that could not be parsed. */
        UNEXPECTED
    }

    private final Kind kind;
    private final int code;
    private final JSONObject errorBody;
    private final boolean tokenRefreshable;

    private RetrofitException(String message, Throwable cause, Kind kind, int code, JSONObject errorBody,
                              boolean tokenRefreshable) {
        super(message, cause);
        this.kind = kind;
        this.code = code;
        this.errorBody = errorBody;
        this.tokenRefreshable = tokenRefreshable;
    }

    /** A 401 is refreshable unless it answered the token refresh itself. */
    public static RetrofitException httpError(Response<?> response, boolean isTokenRefreshCall) {
        JSONObject body = null;
        try {
            if (response.errorBody() != null) body = new JSONObject(response.errorBody().string());
        } catch (IOException | JSONException e) {
            // A body that is not a JSON object leaves errorBody null.
        }
        return new RetrofitException(response.code() + " " + response.message(), null, Kind.HTTP, response.code(),
                body, response.code() == 401 && !isTokenRefreshCall);
    }

    public static RetrofitException networkError(IOException exception) {
        return new RetrofitException(exception.getMessage(), exception, Kind.NETWORK, 0, null, false);
    }

    public static RetrofitException unexpectedError(Throwable exception) {
        return new RetrofitException(exception.getMessage(), exception, Kind.UNEXPECTED, 0, null, false);
    }

    public Kind getKind() {
        return kind;
    }

    /** The HTTP status, 0 when there was no answer. */
    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }

    public int getStatusCode() {
        return code;
    }

    public boolean isHttpError() {
        return kind == Kind.HTTP;
    }

    public boolean isTokenRefreshable() {
        return tokenRefreshable;
    }

    public boolean isRefreshable() {
        return tokenRefreshable;
    }

    /** The JSON error body the server sent, or null. */
    public JSONObject getErrorBody() {
        return errorBody;
    }

    /** The "message" of the server's error body, or null. */
    public String getErrorResponse() {
        return errorBody == null ? null : errorBody.optString("message", null);
    }

    public String getErrorMessage() {
        return getErrorResponse();
    }
}
