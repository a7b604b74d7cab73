// Stand-in for the droidninja Android-FilePicker document sort order, which no registry serves. Called members only:
// the two orders the callers pass. The stand-in picker leaves sorting to the system picker.
package droidninja.filepicker;

public enum SortOrder {
    NONE,
    NAME
}
