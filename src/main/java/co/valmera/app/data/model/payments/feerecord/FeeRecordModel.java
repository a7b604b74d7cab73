/*
 * Wraps one FeeRecord; the field stays null unless something fills it.
 */
package co.valmera.app.data.model.payments.feerecord;

/** {"feeRecord": {...}}. */
public class FeeRecordModel {

    private FeeRecord feeRecord;

    public FeeRecord getFeeRecord() {
        return feeRecord;
    }
}
