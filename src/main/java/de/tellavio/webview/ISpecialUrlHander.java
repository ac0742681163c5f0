/*
 * Handles a special URL, then receives the resulting activity Intent.
 */
package de.tellavio.webview;

import android.content.Intent;

public interface ISpecialUrlHander {
    boolean handle(String url);

    void processResult(Intent intent);
}
