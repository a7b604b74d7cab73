/*
 * Holds the three states a Resource carries, set by its factory functions.
 */
package co.valmera.app.ui.base

enum class ResourceStatus {
    LOADING,
    SUCCESS,
    ERROR
}
