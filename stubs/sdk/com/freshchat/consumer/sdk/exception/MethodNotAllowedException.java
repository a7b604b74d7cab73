// Stand-in for the Freshchat SDK's MethodNotAllowedException, which no registry serves. Called members only: the type
// the home screen catches around setUser and setUserProperties. The stand-in never throws it.
package com.freshchat.consumer.sdk.exception;

public class MethodNotAllowedException extends Exception {
}
