/*
 * Three levels of holders mirror the tab response: the root's data, its list of tabs, and each
 * tab's id, label, active flag and order. Nothing here sorts or filters, so a caller that wants
 * the tabs in display order, or only the active ones, must work that out from getOrder and
 * getIsActive.
 */
package co.valmera.app.data.model.batch.settings;

import java.util.ArrayList;

/** The organisation's batch tabs: {data: {tabs: [{tabId, label, isActive, order}]}}. */
public class BatchTabsOrderSettings {

    private BatchTabsBaseModel data;

    public BatchTabsBaseModel getData() {
        return data;
    }

    public static class BatchTabsBaseModel {
        private ArrayList<BatchTabsModel> tabs;

        public ArrayList<BatchTabsModel> getTabs() {
            return tabs;
        }

        public static class BatchTabsModel {
            /**
             * All four tab values are boxed and may be null, so check for null before unboxing
             * them.
             */
            private Integer tabId;
            private String label;
            private Integer isActive;
            private Integer order;

            public Integer getTabId() {
                return tabId;
            }

            public String getLabel() {
                return label;
            }

            public Integer getIsActive() {
                return isActive;
            }

            public Integer getOrder() {
                return order;
            }
        }
    }
}
