/*
 * Single-method interface for any object that can supply a View.
 */
package ads.mediation;

import android.view.View;

public interface ViewProvider {
    View getView();
}
