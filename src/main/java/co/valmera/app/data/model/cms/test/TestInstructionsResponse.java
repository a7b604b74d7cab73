package co.valmera.app.data.model.cms.test;

/** The answer of the test-instructions call: {"testInstructionsData": {"testInstructions": "..."}}. */
public class TestInstructionsResponse {

    private TestInstructionsData testInstructionsData;

    public TestInstructionsData getTestInstructionsData() {
        return testInstructionsData;
    }

    public static class TestInstructionsData {
        private String testInstructions;

        public String getTestInstructions() {
            return testInstructions;
        }
    }
}
