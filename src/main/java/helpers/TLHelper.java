/*
 * Only keeps the Context passed to its constructor.
 */
package helpers;

import android.content.Context;

public class TLHelper {

    // Context
    Context _context;

    public TLHelper(Context context) {
        this._context = context;
    }
}
