/*
 * Declares a single source of text, returned wrapped in j_2<String> rather than as a plain String.
 */
package app.async;

import u5.j_2;

public interface TextProvider {
    j_2<String> fetchText();
}
