/*
 * Wraps the caller's batches; getData returns the list itself, or null when the answer has none.
 */
package co.valmera.app.data.model.batch.list;

import co.valmera.app.data.model.base.BatchBaseModel;

import java.util.ArrayList;

/** The caller's batches: {data: [BatchBaseModel]}. */
public class BatchBaseListModel {

    private ArrayList<BatchBaseModel> data;

    public ArrayList<BatchBaseModel> getData() {
        return data;
    }
}
