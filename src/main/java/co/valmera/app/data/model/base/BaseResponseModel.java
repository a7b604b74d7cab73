package co.valmera.app.data.model.base;

/** An answer whose content the app does not read, only that the call succeeded. */
public class BaseResponseModel {
}
