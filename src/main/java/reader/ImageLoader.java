/*
 * Declares an empty class with no fields or methods.
 */
package reader;

public class ImageLoader {
}
