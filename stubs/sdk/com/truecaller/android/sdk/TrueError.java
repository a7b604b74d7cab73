// Stand-in for the Truecaller SDK's TrueError, which no registry serves. Called members only: the error type the
// callbacks read. The stand-in SDK never makes one.
package com.truecaller.android.sdk;

public class TrueError {
    private int errorType;

    public int getErrorType() {
        return errorType;
    }
}
