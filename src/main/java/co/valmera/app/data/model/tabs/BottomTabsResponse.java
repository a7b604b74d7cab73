/*
 * Holds the home setup under data. Data keeps the tab list plus the subscription, help line,
 * reviewer flag and toolbar items, and names two types from other packages in full instead of
 * importing them.
 */
package co.valmera.app.data.model.tabs;

import java.util.ArrayList;

/** {"data": {"tabs": [...], "toolbarItems": [...]}}: the bottom tabs of the user's home, in their order, and its toolbar icons. */
public class BottomTabsResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<BottomTabs> tabs;
        private co.valmera.app.data.model.dynamiccards.Fixed.FixedModel subscription;
        private CallHelpModel callHelp;
        /**
         * An Integer, so an unset value is null rather than 0 and callers must check it before
         * unboxing.
         */
        private Integer isReviewer;
        private ArrayList<co.valmera.app.data.model.base.ToolbarItem> toolbarItems;

        public ArrayList<co.valmera.app.data.model.base.ToolbarItem> getToolbarItems() {
            return toolbarItems;
        }

        public co.valmera.app.data.model.dynamiccards.Fixed.FixedModel getSubscription() {
            return subscription;
        }

        public CallHelpModel getCallHelp() {
            return callHelp;
        }

        public Integer getIsReviewer() {
            return isReviewer;
        }

        public ArrayList<BottomTabs> getTabs() {
            return tabs;
        }
    }
}
