/*
 * Nests the settings response: BatchSettings holds a list of owners, each known only by a numeric
 * id, and a list of co-owner settings, each known only by a type string. Every getter returns the
 * stored reference as it is, so either list may be null if it was never set.
 */
package co.valmera.app.data.model.batch.settings;

import java.util.List;

/** A batch's settings: its owners and co-owner settings. */
public class BatchSettingsModel {

    private BatchSettings batchSettings;

    public BatchSettings getBatchSettings() {
        return batchSettings;
    }

    public static class BatchSettings {
        private List<Owner> owner;
        private List<CoownerSetting> batchCoownerSettings;

        public List<Owner> getOwner() {
            return owner;
        }

        public List<CoownerSetting> getBatchCoownerSettings() {
            return batchCoownerSettings;
        }
    }

    public static class Owner {
        private int id;

        public int getId() {
            return id;
        }
    }

    public static class CoownerSetting {
        private String type;

        public String getType() {
            return type;
        }
    }
}
