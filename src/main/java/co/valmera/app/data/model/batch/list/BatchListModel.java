package co.valmera.app.data.model.batch.list;

import java.util.ArrayList;

/** The caller's batches as the fee filters list them: {data: [BatchList]}. */
public class BatchListModel {

    private ArrayList<BatchList> data;

    public ArrayList<BatchList> getData() {
        return data;
    }
}
