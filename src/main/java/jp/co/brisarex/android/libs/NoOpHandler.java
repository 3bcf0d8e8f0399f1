/*
 * Accepts a tag and a message and discards both, doing nothing.
 */
package jp.co.brisarex.android.libs;

public class NoOpHandler {

    public static void ignore(String tag, String message) {}

}
