/*
 * An empty class that declares no fields or methods.
 */
package listitem;

public class ItemBinder {
}
