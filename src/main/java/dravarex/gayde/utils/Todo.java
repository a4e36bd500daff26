/*
 * Declares an empty class with no fields or methods.
 */
package dravarex.gayde.utils;

public class Todo {
}
