/*
 * Declares an empty class with no fields or methods.
 */
package tv.ixtavik.publisher.tools;

public class ParseHtml {
}
