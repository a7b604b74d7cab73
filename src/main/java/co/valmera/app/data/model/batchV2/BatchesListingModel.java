/*
 * Holds a paged batch listing. TotalBatchesNew carries the current page's batches together with
 * the archived and total counts, and each BatchNew carries a batch's code, name and student count.
 * Every value is exposed through a getter only.
 */
package co.valmera.app.data.model.batchV2;

import java.util.ArrayList;

/** One page of the tutor's batch listing (all or archived) with the counts of both lists. */
public class BatchesListingModel {

    private TotalBatchesNew totalBatches;

    public TotalBatchesNew getTotalBatches() {
        return totalBatches;
    }

    public static class TotalBatchesNew {
        private ArrayList<BatchNew> batchList;
        /**
         * Both counts are boxed Integers and can be null, unlike the int studentsCount below,
         * which reads 0 when unset.
         */
        private Integer archivedBatchesCount;
        private Integer totalBatchesCount;

        public ArrayList<BatchNew> getBatchList() {
            return batchList;
        }

        public Integer getArchivedBatchesCount() {
            return archivedBatchesCount;
        }

        public Integer getTotalBatchesCount() {
            return totalBatchesCount;
        }
    }

    public static class BatchNew {
        private int batchId;
        private String batchCode;
        private String name;
        private int studentsCount;

        public String getBatchCode() {
            return batchCode;
        }

        public String getName() {
            return name;
        }

        public int getStudentsCount() {
            return studentsCount;
        }
    }
}
