package co.valmera.app.data.model.batch.list;

import co.valmera.app.data.model.base.BatchBaseModel;

/** A batch as the batch lists and details show it. */
public class BatchList extends BatchBaseModel {
}
