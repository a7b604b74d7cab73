/*
 * Wraps a list of base batch records in a holder whose list reference is fixed when it is
 * constructed.
 */
package co.valmera.app.data.model.batch.list;

import java.util.ArrayList;

import co.valmera.app.data.model.base.BatchBaseModel;

/** The tutor's batches a fee structure may be limited to. */
public class GetBatchesModel {

    public static class BatchesModel {
        /**
         * Final, and set once from the constructor argument without copying, so changes to that
         * list through another reference show up here too.
         */
        private final ArrayList<BatchBaseModel> batchesList;

        public BatchesModel(ArrayList<BatchBaseModel> batchesList) {
            this.batchesList = batchesList;
        }

        public ArrayList<BatchBaseModel> getBatchesList() {
            return batchesList;
        }
    }
}
