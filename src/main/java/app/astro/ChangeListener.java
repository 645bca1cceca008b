/*
 * Single-method callback interface that receives a ThemeController.
 */
package app.astro;

import app.theme.ThemeController;

public interface ChangeListener {
    void onChanged2(ThemeController controller);
}
