package co.valmera.app.data.model.cms.test;

/** The answer of the test-instructions call: {"testInstructionsData": {"testInstructions": "...", "testUrl": "..."}}. */
public class TestInstructionsResponse {

    private TestInstructionsData testInstructionsData;

    public TestInstructionsData getTestInstructionsData() {
        return testInstructionsData;
    }

    public static class TestInstructionsData {
        private String testInstructions;
        private String testUrl;

        public String getTestInstructions() {
            return testInstructions;
        }

        /** Where the test is taken. */
        public String getTestUrl() {
            return testUrl;
        }
    }
}
