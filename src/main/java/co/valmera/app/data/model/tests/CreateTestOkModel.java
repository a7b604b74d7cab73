/*
 * Holds the reply under createTest. batchTestId is an int, so it reads 0 if never set, and
 * appShareabilityData is null until set.
 */
package co.valmera.app.data.model.tests;

import co.valmera.app.ui.common.appSharability.data.AppSharingData;

/** Answer to creating a test: {createTest: {batchTestId, appShareabilityData}}. */
public class CreateTestOkModel {

    private CreateTest createTest;

    public CreateTest getCreateTest() {
        return createTest;
    }

    public static class CreateTest {
        private int batchTestId;
        private AppSharingData appShareabilityData;

        public int getBatchTestId() {
            return batchTestId;
        }

        public AppSharingData getAppShareabilityData() {
            return appShareabilityData;
        }
    }
}
